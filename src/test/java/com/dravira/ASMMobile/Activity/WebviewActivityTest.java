/*
 * Drives WebviewActivity under Robolectric and checks how it loads URLs, handles its header
 * buttons and back press, answers the page's beacon, prompt, file and download requests, reacts to
 * certificate errors and saves long-pressed images. The harness has already started the backend,
 * and every test first logs in with a fixed device ID. The open helper builds an activity from a
 * urlType/para1/para2 intent, and web fetches its WebView. Most assertions read the shadow
 * WebView's last loaded URL or the latest dialog. Tests that wait on network answers call
 * waitUntil, which pumps the main looper.
 */
package com.dravira.ASMMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dravira.ASMMobile.AppHarness;
import com.dravira.ASMMobile.DownloadUtils.DownloadService;
import com.dravira.ASMMobile.R;
import com.dravira.ASMMobile.Utils.Common.DeviceInfo;
import com.dravira.ASMMobile.Utils.Common.MySession;
import com.sun.net.httpserver.HttpServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebviewActivityTest extends AppHarness {

    @Before
    public void logInOnDevice() {
        // The login stores a backend session, the secure code "secure-" plus the phone, and the
        // site. The tests rebuild the HMAC key from that secure code.
        logIn(MEMBER_PHONE, "AHK");
        // The tests expect this IMEI to show up as the DeviceID in every signed URL.
        new DeviceInfo(app).setIMEI("DEV1");
    }

    /**
     * The "title" extra matters beyond the header: the download and image tests expect files to
     * land in a folder named "Leave". setup() runs the activity through create, start and resume,
     * so the first page load has already happened when this returns.
     */
    private WebviewActivity open(String urlType, String para1, String para2) {
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("urlType", urlType)
                .putExtra("para1", para1).putExtra("para2", para2).putExtra("title", "Leave");
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    private static WebView web(WebviewActivity activity) {
        return activity.findViewById(R.id.wv_webview);
    }

    @Test
    public void openurlLoadsTheUrlWithPlaceholdersFilledAndSigned() throws Exception {
        // For openurl, para1 is unused and para2 carries the target URL.
        WebviewActivity activity = open("openurl", "", "https://apps.example/news?id=1");
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        // The nonce changes on every load, so the test reads it back from the URL and requires
        // only that it is all digits.
        String nonce = Uri.parse(url).getQueryParameter("nonce");
        assertTrue(nonce.matches("\\d+"));
        // This recomputes the expected tag: HMAC-SHA1 over the signed string, keyed with the
        // secure code, Base64 without line wraps, then URL-encoded. A mismatch in any of these
        // steps fails the equality below.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(("secure-" + MEMBER_PHONE).getBytes("UTF-8"), "HmacSHA1"));
        String signed = "DeviceID=DEV1&IDType=DeviceID&nonce=" + nonce;
        String tag = URLEncoder.encode(Base64.encodeToString(mac.doFinal(signed.getBytes("UTF-8")), Base64.NO_WRAP), "UTF-8");
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(m);
        // The expected order is: the original query, then Source, Width and Height taken from the
        // window's display metrics, the signed part, tag and lang. Because the URL already has
        // "?id=1", everything is joined with "&" rather than a second "?".
        assertEquals("https://apps.example/news?id=1&Source=asmobile&Width=" + m.widthPixels + "&Height=" + m.heightPixels
                + "&" + signed + "&tag=" + tag + "&lang=en-us", url);
    }

    @Test
    public void withoutALoginNoUnsignedUrlLoads() {
        // With no session there is no secure code to sign with. The test expects nothing at all to
        // be loaded, rather than the URL without a tag.
        new MySession(app).clearSession();
        assertNull(shadowOf(web(open("openurl", "", "https://apps.example/news"))).getLastLoadedUrl());
    }

    @Test
    public void openwebappLoadsTheUrlTheServiceGives() throws Exception {
        // For openwebapp, para1 is the app ID and para2 is the parameter passed on to the
        // backend's OpenWebApp call. The URL it answers with comes from the backend's data for
        // this app.
        final WebviewActivity activity = open("openwebapp", "A000137", "week2");
        // The backend answer arrives on Volley's threads, so the test waits, pumping the looper,
        // until a URL has loaded.
        waitUntil(() -> shadowOf(web(activity)).getLastLoadedUrl() != null);
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://apps.example/leave/index.aspx?Source=asmobile&Width="));
        assertTrue(url, url.contains("&DeviceID=DEV1&IDType=DeviceID&nonce=") && url.endsWith("&para=week2&lang=en-us"));
        // If any "{" remains, a placeholder in the service's URL was left unfilled.
        assertTrue(url, !url.contains("{"));
    }

    @Test
    public void linksToOtherHostsOpenUnsignedAndNeedNoMedium() {
        // A deep link whose path is openurl followed by a URL on another host. The test expects
        // that URL to load exactly as given, with no Source, device or tag parameters added.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("asmobile.a999999://hkg/openurl/https://other.example/page"),
                app, WebviewActivity.class).putExtra("security", true);
        WebviewActivity other = Robolectric.buildActivity(WebviewActivity.class, deepLink).setup().get();
        assertEquals("https://other.example/page", shadowOf(web(other)).getLastLoadedUrl());

        // A link on apps.example with Action=openurl is expected to load the Website parameter
        // instead of the link itself, signed (it must contain tag).
        Intent link = new Intent(app, WebviewActivity.class).putExtra("url", "https://apps.example/go?Action=openurl&Website=https://apps.example/news");
        String url = shadowOf(web(Robolectric.buildActivity(WebviewActivity.class, link).setup().get())).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://apps.example/news?Source=asmobile&") && url.contains("&tag="));
    }

    @Test
    public void browserOnlyUrlLeavesThroughAChooser() {
        // Register a single resolver, a browser package, for viewing this URL. The test expects
        // the activity to hand the URL to a chooser wrapping an intent pinned to that package,
        // then finish.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        WebviewActivity activity = open("openurl", "", "https://www.youtube.com");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.browser", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerRefreshReloadsBackGoesBackAndCloseFinishes() {
        WebviewActivity activity = open("openurl", "", "https://apps.example/news");
        // The test treats getRightImgBtn1 as refresh and getRightImgBtn as close.
        activity.getRightImgBtn1().performClick();
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
        // Without canGoBack, back would leave the screen instead of calling goBack on the WebView.
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        activity.getRightImgBtn().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void beaconsNearestFirstWithoutDuplicatesOrEmptyWithoutLocation() throws Exception {
        // Bluetooth LE support, an enabled adapter and coarse location are all set so that ranging
        // can start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With distance equal to minus the RSSI, RSSI -40 becomes distance 40, -50 becomes 50 and
        // -70 becomes 70. This makes the nearest-first order predictable.
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi);
        WebviewActivity activity = open("openurl", "", "https://apps.example/beacons");
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        // The second argument is 2, and the expected answer holds exactly two beacons.
        activity.triggerBeaconWithPara(uuid, 2);
        RangeNotifier notifier = BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next();
        // Four sightings: major 3 at distance 70, major 1 twice at 40, major 2 at 50. The expected
        // answer is major 1 and then major 2: sorted by distance, the repeated major 1 kept once,
        // and major 3 left out beyond the two asked for.
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(uuid, "3", -70), beacon(uuid, "1", -40), beacon(uuid, "1", -40), beacon(uuid, "2", -50)), null);
        // The answer is only expected after looper time has passed, so six seconds of virtual time
        // are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("javascript:getBeaconFromNative('[{\"uuid\":\"" + uuid + "\",\"major\":\"1\",\"minor\":\"1\"},"
                + "{\"uuid\":\"" + uuid + "\",\"major\":\"2\",\"minor\":\"1\"}]');", shadowOf(web(activity)).getLastLoadedUrl());

        // With location denied, the permission result and a tap on the dialog's positive button
        // should end with an empty list sent to the page.
        shadowOf((Application) app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.triggerBeaconWithPara(uuid, 2);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:getBeaconFromNative('[]');", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void beaconAuthFromThePageThreadShowsItsDialogsAndAnInterruptedRequestAnswersEmpty() throws Exception {
        // The adapter is left disabled here, so the first check fails on Bluetooth.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WebviewActivity activity = open("openurl", "", "https://apps.example/beacons");
        // getBeaconAuth runs on a worker thread, as a JavaScript bridge call would, and returns
        // false at once. The dialog it asks for is posted to the main looper, so the looper is
        // idled before the dialog is read.
        Callable<Boolean> auth = activity::getBeaconAuth;
        assertFalse(Executors.newSingleThreadExecutor().submit(auth).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dialog_title_bt_disable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is now on but location is denied. This check is expected to show an appcompat
        // dialog instead of the Bluetooth one.
        shadowOf((Application) app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(Executors.newSingleThreadExecutor().submit(auth).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        // Empty permission and result arrays stand for a request that was interrupted. After the
        // dialog is dismissed, the page still gets an empty list.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:getBeaconFromNative('[]');", shadowOf(web(activity)).getLastLoadedUrl());
    }

    /**
     * id3 is always "1", and the Bluetooth address ends in the major. So two beacons with the same
     * major are identical in both IDs and address, for example 00:11:22:33:44:01 for major 1.
     */
    private static Beacon beacon(String uuid, String major, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2(major).setId3("1").setRssi(rssi).setBluetoothAddress("00:11:22:33:44:0" + major).build();
    }

    @Test
    public void jsPromptAnswersWithTheTypedText() {
        WebviewActivity activity = open("openurl", "", "https://apps.example/form");
        // The receiver does nothing. getStringResult returns the text the dialog confirmed.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(web(activity)).getWebChromeClient().onJsPrompt(web(activity), "https://apps.example/form", "Your name?", "", result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("Ann");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Ann", result.getStringResult());
    }

    @Test
    public void pageDownloadIsSavedAndItsStateShown() throws Exception {
        // Port 0 picks a free port. The handler echoes the request's User-Agent, so the file's
        // content shows which agent the download used.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            byte[] body = ("for " + ex.getRequestHeaders().getFirst("User-Agent")).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        files.start();
        try {
            WebviewActivity activity = open("openurl", "", "https://apps.example/files");
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/docs/report.txt";
            // The page supplies the agent "PageAgent" and a content length of 0.
            shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "PageAgent", null, "text/plain", 0);
            // Robolectric only records started services, so the test builds DownloadService from
            // the recorded intent and runs startCommand itself.
            Intent intent = shadowOf((Application) app).getNextStartedService();
            Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            // The expected location is the app's external Download folder, then the title, then
            // the last segment of the URL's path.
            File file = new File(new File(app.getExternalFilesDir("Download"), "Leave"), "report.txt");
            // The download runs off the main thread, so the test waits for the toast that reports
            // it was saved before reading the file.
            waitUntil(() -> "report.txt saved".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("for PageAgent", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } finally {
            // The local server stops even when an assertion fails, with no delay for exchanges
            // still open.
            files.stop(0);
        }
    }

    @Test
    public void bridgeAndPageCallbacksReachTheScreen() throws Exception {
        WebviewActivity activity = open("openurl", "", "https://apps.example/app");
        // Hiding takes effect immediately. Showing is only expected after the main looper runs.
        activity.hideNavigationBar();
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.showNavigationBar();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportActionBar().isShowing());

        // An HTTP auth request is expected to hide the WebView and show the notice view. No
        // handler is passed.
        shadowOf(web(activity)).getWebViewClient().onReceivedHttpAuthRequest(web(activity), null, "apps.example", "corp");
        assertEquals(View.GONE, web(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_wv_notice).getVisibility());

        // A one-element array lets the callback lambda store the URIs it receives.
        Uri[][] chosen = {null};
        shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), uris -> chosen[0] = uris, null);
        // The file chooser is expected to start an activity for result. Feeding back RESULT_OK
        // with a data URI should reach the page's callback.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        assertEquals(Uri.parse("content://docs/7"), chosen[0][0]);

        activity.closeWebView();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void certificateErrorOffersNoWayPast() {
        WebviewActivity activity = open("openurl", "", "https://apps.example/app");
        String[] answer = {null};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        shadowOf(web(activity)).getWebViewClient().onReceivedSslError(web(activity), handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://apps.example/app"));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is hidden, so from this dialog the only way on is cancel.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The handler's answer is only expected after the click's work has run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer[0]);
    }

    @Test
    public void longPressedImageIsSavedToPictures() {
        WebviewActivity activity = open("openurl", "", "https://apps.example/gallery");
        WebView.HitTestResult hit = new WebView.HitTestResult();
        hit.setType(WebView.HitTestResult.IMAGE_TYPE);
        hit.setExtra("https://apps.example/img/logo.png");
        // The long-click listener reads this hit result to decide what was pressed.
        shadowOf(web(activity)).setHitTestResult(hit);
        shadowOf(web(activity)).getOnLongClickListener().onLongClick(web(activity));
        // The test expects a dialog holding a list of actions, and picks the first item to save
        // the image.
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(items).performItemClick(0);
        Intent download = shadowOf((Application) app).getNextStartedService();
        // The expected path is the public Pictures folder, then the title, then the image's file
        // name. The isImage extra marks the download as an image.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Leave/logo.png").getAbsolutePath(),
                download.getStringExtra("destinationPath"));
        assertTrue(download.getBooleanExtra("isImage", false));
    }
}
