package com.dravira.ASMMobile.Utils.Common;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravira.ASMMobile.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The logged-in session, kept in SharedPreferences. Each value is read under the name it is stored
 * under.
 */
public class MySession {
    private static final String PREF_NAME = "MySession";
    private static final String KEY_NAME = "name";
    private static final String KEY_BADGE = "badge";
    private static final String KEY_DEPT = "dept";
    private static final String KEY_SECURE_CODE = "secureCode";
    private static final String KEY_SESSION = "session";
    private static final String KEY_SESSION_TIME = "sessionTime";
    private static final String KEY_MY_SITE = "mySite";
    private static final String KEY_NOTIFICATION_STATUS = "notificationStatus";
    private static final String KEY_BEACON_NOTICE_FORBID = "beaconNoticeForbid";
    private static final int DEFAULT_BEACON_DETECT_DURATION = 5;

    private final Context context;
    private final SharedPreferences pref;

    public MySession(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setKeyName(String name) {
        pref.edit().putString(KEY_NAME, name).apply();
    }

    public void setKeyBadge(String badge) {
        pref.edit().putString(KEY_BADGE, badge).apply();
    }

    public void setKeyDept(String dept) {
        pref.edit().putString(KEY_DEPT, dept).apply();
    }

    public String getKeySecureCode() {
        return pref.getString(KEY_SECURE_CODE, "");
    }

    public void setKeySecureCode(String secureCode) {
        pref.edit().putString(KEY_SECURE_CODE, secureCode).apply();
    }

    public String getKeySession() {
        return pref.getString(KEY_SESSION, "");
    }

    public void setKeySession(String session) {
        pref.edit().putString(KEY_SESSION, session).apply();
    }

    public void setKeySessionTime(long time) {
        pref.edit().putLong(KEY_SESSION_TIME, time).apply();
    }

    public String getKeyMySite() {
        return pref.getString(KEY_MY_SITE, "");
    }

    public void setKeyMySite(String site) {
        pref.edit().putString(KEY_MY_SITE, site).apply();
    }

    /**
     * The company's sites; nothing stores a list, so it is the app's own.
     */
    public String[] getKeySites() {
        return context.getResources().getStringArray(R.array.sites);
    }

    public void setNotificationStatus(boolean status) {
        pref.edit().putBoolean(KEY_NOTIFICATION_STATUS, status).apply();
    }

    /**
     * Forgets the login (the session and what came with it); the device id stays in DeviceInfo.
     */
    public void clearSession() {
        // Name, badge, dept, site and the beacon list stay; only the login's own values are
        // removed.
        pref.edit().remove(KEY_SESSION).remove(KEY_SECURE_CODE).remove(KEY_SESSION_TIME)
                .remove(KEY_NOTIFICATION_STATUS).apply();
    }

    /**
     * A new random number for each URL.
     */
    public String getNonce() {
        // Values fall in 0 to 2147483646, since the bound given to nextInt is excluded.
        return String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
    }

    /**
     * The app's language, as a locale tag: the device's, as nothing in the app chooses another.
     */
    public String getLanguage() {
        // toLanguageTag uses hyphens, e.g. "en-US", not "en_US".
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * The `lang` the pages get: the language in lower case, e.g. "en-us" or "zh-hk".
     */
    public String getLanguageCode() {
        // Locale.ROOT keeps the lowering free of the device's own case rules, e.g. "en-US" becomes
        // "en-us" on any device.
        return getLanguage().toLowerCase(Locale.ROOT);
    }

    /**
     * Seconds a page's beacon search runs.
     */
    public int getBeaconDetectDuration() {
        return DEFAULT_BEACON_DETECT_DURATION;
    }

    /**
     * Web apps whose beacon notice was dismissed.
     */
    public List<String> getBeaconNoticeForbidArr() {
        // A copy, because the set getStringSet returns must not be changed in place.
        return new ArrayList<>(pref.getStringSet(KEY_BEACON_NOTICE_FORBID, new HashSet<String>()));
    }

    public void addBeaconNoticeForbidArr(String webAppID) {
        // A fresh set is stored rather than the one read. An id that is already there changes
        // nothing.
        Set<String> ids = new HashSet<>(getBeaconNoticeForbidArr());
        ids.add(webAppID);
        pref.edit().putStringSet(KEY_BEACON_NOTICE_FORBID, ids).apply();
    }
}
