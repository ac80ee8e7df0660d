// A stand-in for the app's backend service (ASMService.svc), for local runs and tests.
// It is NOT the real service: members, sites and apps come from a small data file
// (stubs/server/data.json) and all state lives in memory.
package com.dravira.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final String SERVICE_PATH = "/ASMService.svc/";
    // Methods that may be called without a session
    private static final Set<String> OPEN_METHODS = new HashSet<String>(
            Arrays.asList("GetSMSPasscode", "LoginVerification", "QRCodeLogin"));
    private static final Set<String> METHODS = new HashSet<String>(Arrays.asList(
            "GetSMSPasscode", "LoginVerification", "QRCodeLogin", "GetNativeAppListForAndroid",
            "OpenWebApp", "RegisterNotification", "RegisterHWNotification",
            "RegisterXMNotification", "GetNotificationHubDetail"));

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    // Data from the file
    private final int smsMaximum;
    private final Map<String, JsonObject> members = new HashMap<String, JsonObject>();
    private final Map<String, JsonArray> siteApps = new HashMap<String, JsonArray>();
    private final Map<String, String> webAppUrls = new HashMap<String, String>();
    private final JsonObject hub;

    // In-memory state
    private final Map<String, Integer> smsCount = new HashMap<String, Integer>();
    private final Map<String, String> passcodes = new HashMap<String, String>();
    private final Map<String, String> qrGuids = new HashMap<String, String>();      // guid -> phone
    private final Map<String, String[]> sessions = new HashMap<String, String[]>(); // session -> {phone, deviceID}
    private final Map<String, List<JsonObject>> registrations = new HashMap<String, List<JsonObject>>();

    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public BackendServer(Path dataFile) {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
        smsMaximum = data.get("smsMaximum").getAsInt();
        for (JsonElement m : data.getAsJsonArray("members")) {
            JsonObject member = m.getAsJsonObject();
            members.put(member.get("phone").getAsString(), member);
        }
        for (JsonElement s : data.getAsJsonArray("sites")) {
            JsonObject site = s.getAsJsonObject();
            siteApps.put(site.get("code").getAsString().toUpperCase(), site.getAsJsonArray("nativeApps"));
        }
        for (JsonElement w : data.getAsJsonArray("webApps")) {
            JsonObject app = w.getAsJsonObject();
            webAppUrls.put(app.get("AppID").getAsString(), app.get("Url").getAsString());
        }
        hub = new JsonObject(); // HubName and AccessKey only
        hub.add("HubName", data.getAsJsonObject("notificationHub").get("HubName"));
        hub.add("AccessKey", data.getAsJsonObject("notificationHub").get("AccessKey"));
    }

    // stubs/server/data.json, looked up from the working dir and its parents
    public static Path defaultDataFile() {
        Path relative = Paths.get("stubs", "server", "data.json");
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isRegularFile(dir.resolve(relative))) {
                return dir.resolve(relative);
            }
        }
        return relative.toAbsolutePath();
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        HttpServer s;
        ExecutorService e;
        synchronized (this) {
            s = server;
            e = executor;
            server = null;
        }
        // stopped outside the lock so requests in progress can finish
        if (s != null) {
            s.stop(0);
            e.shutdownNow();
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + SERVICE_PATH;
    }

    public synchronized String lastPasscode(String phone) {
        return passcodes.get(phone);
    }

    // A one-time guid for the member's QR code login; null for a non-member
    public synchronized String issueQrGuid(String phone) {
        if (phone == null || !members.containsKey(phone.trim())) {
            return null;
        }
        String guid = UUID.randomUUID().toString();
        qrGuids.put(guid, phone.trim());
        return guid;
    }

    // Logs the member in directly and returns the new session (null for a non-member)
    public synchronized String loginSession(String phone) {
        if (phone == null || !members.containsKey(phone.trim())) {
            return null;
        }
        JsonObject answer = validLogin(phone.trim(), "");
        return answer.get("Session").getAsString();
    }

    public synchronized List<JsonObject> registrations(String method) {
        List<JsonObject> list = registrations.get(method);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(list);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/qrcode")) {
                handleQrPage(ex);
                return;
            }
            String method = path.substring(path.lastIndexOf('/') + 1);
            if (!METHODS.contains(method)) {
                send(ex, 404, "text/plain", "unknown method " + method);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            JsonObject body;
            try {
                body = JsonParser.parseString(readBody(ex)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain", "bad JSON");
                return;
            }
            String value = call(method, body);
            JsonObject answer = new JsonObject();
            answer.addProperty(method + "Result", value);
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "server error");
        }
    }

    // GET /qrcode?phone=... answers a guid, as the company's web page would show in a QR code
    private void handleQrPage(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "GET only");
            return;
        }
        String phone = queryParam(ex.getRequestURI().getRawQuery(), "phone");
        String guid = issueQrGuid(phone);
        if (guid == null) {
            send(ex, 404, "text/plain", "not company member");
        } else {
            send(ex, 200, "text/plain; charset=utf-8", guid);
        }
    }

    // The service methods; each returns the value of <Method>Result
    private synchronized String call(String method, JsonObject body) {
        if (!OPEN_METHODS.contains(method) && !sessions.containsKey(str(body, "session"))) {
            return "InvalidSession";
        }
        switch (method) {
            case "GetSMSPasscode":
                return smsPasscode(str(body, "phone").trim());
            case "LoginVerification":
                return loginVerification(body);
            case "QRCodeLogin":
                return qrCodeLogin(body);
            case "GetNativeAppListForAndroid":
                JsonArray apps = siteApps.get(str(body, "site").trim().toUpperCase());
                return gson.toJson(apps == null ? new JsonArray() : apps);
            case "OpenWebApp":
                return openWebApp(str(body, "appID"), str(body, "para"));
            case "GetNotificationHubDetail":
                return gson.toJson(hub);
            default: // the Register*Notification methods
                registrations.computeIfAbsent(method, k -> new ArrayList<JsonObject>()).add(body.deepCopy());
                return "true";
        }
    }

    private String smsPasscode(String phone) {
        JsonObject result = new JsonObject();
        if (!members.containsKey(phone)) {
            result.addProperty("Description", "not company member");
            result.addProperty("Nonce", 0);
        } else {
            int nonce = smsCount.getOrDefault(phone, 0); // codes sent before this request
            if (nonce < smsMaximum) {
                String code = String.format("%06d", random.nextInt(1000000));
                passcodes.put(phone, code);
                smsCount.put(phone, nonce + 1);
                System.out.println("SMS to " + phone + ": " + code); // in place of the SMS
                result.addProperty("Description", "sent");
            } else {
                result.addProperty("Description", "run out");
            }
            result.addProperty("Nonce", nonce);
        }
        result.addProperty("Maximum", smsMaximum);
        return gson.toJson(result);
    }

    private String loginVerification(JsonObject body) {
        String phone = str(body, "phone").trim();
        String passcode = str(body, "passcode").trim();
        String expected = passcodes.get(phone);
        if (!members.containsKey(phone) || expected == null || !expected.equals(passcode)) {
            return gson.toJson(loginAnswer("invalid", str(body, "deviceID"), "", "-1", ""));
        }
        passcodes.remove(phone); // a passcode works once
        return gson.toJson(validLogin(phone, str(body, "deviceID")));
    }

    private String qrCodeLogin(JsonObject body) {
        String phone = qrGuids.remove(str(body, "guid").trim()); // a guid works once
        if (phone == null) {
            return gson.toJson(loginAnswer("invalid qr code", str(body, "deviceID"), "", "-1", ""));
        }
        return gson.toJson(validLogin(phone, str(body, "deviceID")));
    }

    // Makes a session for the member and builds the login answer
    private JsonObject validLogin(String phone, String deviceID) {
        if (deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, new String[] {phone, deviceID});
        JsonObject member = members.get(phone);
        JsonObject info = new JsonObject();
        for (String key : new String[] {"EmployeeName", "EmployeeBadge", "DeptName", "Site"}) {
            info.addProperty(key, member.get(key).getAsString());
        }
        String secureCode = UUID.randomUUID().toString().replace("-", "");
        return loginAnswer("valid", deviceID, secureCode, session, gson.toJson(info));
    }

    private static JsonObject loginAnswer(String loginResult, String deviceID, String secureCode,
                                          String session, String employeeInfo) {
        JsonObject result = new JsonObject();
        result.addProperty("LoginResult", loginResult);
        result.addProperty("DeviceID", deviceID);
        result.addProperty("SecureCode", secureCode);
        result.addProperty("Session", session);
        result.addProperty("EmployeeInfo", employeeInfo);
        return result;
    }

    private String openWebApp(String appID, String para) {
        String url = webAppUrls.get(appID.trim());
        if (url == null) {
            return "";
        }
        if (!para.isEmpty()) {
            String sep = url.endsWith("?") || url.endsWith("&") ? "" : (url.contains("?") ? "&" : "?");
            url = url + sep + "para=" + encode(para);
        }
        return url;
    }

    // A body field as text; "" when missing or null
    private static String str(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // A query parameter; a literal '+' stays a plus so "+852..." phones work unencoded
    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String readBody(HttpExchange ex) {
        Scanner scanner = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = new BackendServer(defaultDataFile());
        try {
            backend.start(port);
        } catch (IOException e) {
            System.err.println("cannot listen on port " + port + ": " + e);
            System.exit(1);
        }
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
    }
}
