package com.dravira.ASMMobile.Utils.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The id this device is known by to the service.
 */
public class DeviceInfo {
    private static final String PREF_NAME = "DeviceInfo";
    private static final String KEY_IMEI = "imei";
    /**
     * Kinds of device id: the one the service gave at a login, or this device's Android id.
     */
    public static final String TYPE_SERVICE_ID = "DeviceID";
    public static final String TYPE_ANDROID_ID = "AndroidID";

    private final Context context;
    private final SharedPreferences pref;

    public DeviceInfo(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The id the service gave at the last login; before any login, this device's Android id (empty
     * where the device has none, and the service then gives a new one).
     */
    public String getIMEI() {
        String stored = pref.getString(KEY_IMEI, "");
        // An empty stored id counts as none, so after setIMEI("") the Android id is used again.
        if (!stored.isEmpty()) {
            return stored;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings can give null; callers get "" instead.
        return androidId == null ? "" : androidId;
    }

    public void setIMEI(String imei) {
        // apply writes in the background, but reads through this preferences file see the new
        // value at once.
        pref.edit().putString(KEY_IMEI, imei).apply();
    }

    /**
     * The kind of the id getIMEI() gives.
     */
    public String getDeviceType() {
        // Must agree with getIMEI: a stored non-empty id is the service's, otherwise it is the
        // Android id.
        return pref.getString(KEY_IMEI, "").isEmpty() ? TYPE_ANDROID_ID : TYPE_SERVICE_ID;
    }
}
