package com.dravira.ASMMobile.Utils.Common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.coder.zzq.smartshow.toast.SmartToast;
import com.dravira.ASMMobile.Activity.LoginActivity;
import com.dravira.ASMMobile.Activity.MainActivity;
import com.dravira.ASMMobile.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the screens: network state, the service's error answers, URL signing and
 * where downloads are saved.
 */
public class CommonMethod {
    /**
     * What the service answers, as the result value, for a session it does not know.
     */
    public static final String SESSION_ERROR = "InvalidSession";

    /**
     * True when a network is connected; otherwise the user is told, and false.
     */
    public static boolean isOnlineWithNotice(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        SmartToast.info(context.getString(R.string.notice_no_network));
        return false;
    }

    public static void handleServerError(Context context, String message) {
        SmartToast.info(message);
    }

    /**
     * When the service's answer says the session is unknown, the stored session is cleared and the
     * login screen opens; after the login it opens the main screen.
     */
    public static void handleSessionError(Context context, String response) {
        // Matched as a quoted JSON string, e.g. "InvalidSessionX" in quotes does not match.
        if (response == null || !response.contains("\"" + SESSION_ERROR + "\"")) {
            return;
        }
        // Cleared before the login screen opens, so that screen starts without the old session.
        new MySession(context).clearSession();
        SmartToast.info(context.getString(R.string.notice_session_expired));
        Intent login = new Intent(context, LoginActivity.class);
        // After the login the main screen opens, not the screen that got the error.
        login.putExtra("from_activity", MainActivity.class);
        // NEW_TASK lets a non-activity context start it. CLEAR_TASK drops the screens behind it,
        // so back cannot return to them.
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
    }

    /**
     * HMAC-SHA1 of value under key, Base64, URL-encoded so it can stand in a query string. An empty
     * key (no login yet) is an invalid key.
     */
    public static String HmacSHA1Encrypt(String value, String key)
            throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // SecretKeySpec rejects an empty key with IllegalArgumentException; this check turns that
        // into the declared InvalidKeyException.
        if (key == null || key.isEmpty()) {
            throw new InvalidKeyException("empty key");
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        byte[] digest = mac.doFinal(value.getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 on one line. The 20-byte SHA-1 digest gives 28 Base64
        // characters, and URL encoding turns '+', '/' and '=' into %2B, %2F and %3D.
        return URLEncoder.encode(Base64.encodeToString(digest, Base64.NO_WRAP), "UTF-8");
    }

    /**
     * The MIME type the url's file name suggests, or "" when it suggests none.
     */
    public static String getMimeType(String url) {
        // Only the path is looked at, so a query such as ?v=2 does not change the guess; e.g.
        // "/img/a.png" gives image/png.
        String type = URLConnection.guessContentTypeFromName(Uri.parse(url).getPath());
        return type == null ? "" : type;
    }

    /**
     * The file's display name for a content uri, else the uri's last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A null projection asks for all columns.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A missing column or an empty cursor falls back to the last path segment.
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // null for a uri with no path segments.
        return uri.getLastPathSegment();
    }

    /**
     * Where a web app's download is saved: the app's download folder, one folder a web app.
     */
    public static String getSDCardDir(Context context, String filename, String appName) {
        // App-specific external storage, removed with the app. The folders are not created here;
        // DownloadService creates the parents before writing.
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), appName);
        return new File(dir, filename).getAbsolutePath();
    }

    /**
     * Where a web app's image is saved: the shared pictures folder, one folder a web app.
     */
    public static String getSDCardImageDir(String filename, String appName) {
        // Shared public storage, unlike getSDCardDir. The folder is not created here.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        return new File(dir, filename).getAbsolutePath();
    }
}
