/*
 * Checks push registration and notification handling after a login, depending on the device maker.
 * Xiaomi and Huawei send their vendor tokens to the backend, while a samsung device goes through
 * Baidu push and the notification hub. logInOn sets the maker, stores the session and device ID,
 * and runs RegisterDevice as login would. The tests then read the backend's recorded
 * registrations, shared preferences, broadcasts and started activities. VendorPushService injects
 * the tokens, notifications and opened-notification payloads.
 */
package com.dravira.ASMMobile.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.dravira.ASMMobile.Activity.MainActivity;
import com.dravira.ASMMobile.Activity.WebviewActivity;
import com.dravira.ASMMobile.AppHarness;
import com.dravira.ASMMobile.R;
import com.dravira.ASMMobile.Utils.Common.DeviceInfo;
import com.dravira.pushmaster.Model.PushTargetEnum;
import com.dravira.stub.push.VendorPushService;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

public class PushBroadcastReceiverImlTest extends AppHarness {

    /**
     * The tests read notificationStatus from these preferences.
     */
    private SharedPreferences session() {
        return app.getSharedPreferences("MySession", Context.MODE_PRIVATE);
    }

    /**
     * A login on a device of that maker, as LoginActivity ends it.
     */
    private void logInOn(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        logIn(MEMBER_PHONE, "AHK");
        new DeviceInfo(app).setIMEI("device-1");
        // The first argument is null, as the test does not supply it.
        new RegisterDevice().registerDevice(null, app);
    }

    @Test
    public void xiaomiAndHuaweiSendTheirTokens() throws Exception {
        logInOn("Xiaomi");
        // notificationStatus turning true marks the end of registration, so the test waits on it
        // before reading what the backend recorded.
        waitUntil(() -> session().getBoolean("notificationStatus", false));
        JsonObject xm = server.registrations("RegisterXMNotification").get(0);
        assertEquals(VendorPushService.getToken(PushTargetEnum.XIAOMI), xm.get("regID").getAsString());
        // The notification type is "5" for Xiaomi, and "3" for the Baidu path below.
        assertEquals("5", xm.get("notificationType").getAsString());
        assertEquals("device-1", xm.get("deviceID").getAsString());

        logInOn("HUAWEI");
        // This wait is on the recorded Huawei registration, which exists only once that request
        // has reached the backend.
        waitUntil(() -> !server.registrations("RegisterHWNotification").isEmpty());
        JsonObject hw = server.registrations("RegisterHWNotification").get(0);
        assertEquals(VendorPushService.getToken(PushTargetEnum.HUAWEI), hw.get("token").getAsString());
    }

    @Test
    public void baiduRegistersWithServerAndHub() throws Exception {
        // hub is static, so it is cleared to keep a value from an earlier test out of this one.
        PushBroadcastReceiverIml.hub = null;
        logInOn("samsung");
        SharedPreferences hub = app.getSharedPreferences("NotificationHub", Context.MODE_PRIVATE);
        // Both the hub's userId and the session flag must be set, since the hub and server
        // registrations finish independently.
        waitUntil(() -> hub.contains("userId") && session().getBoolean("notificationStatus", false));
        assertEquals("3", server.registrations("RegisterNotification").get(0).get("notificationType").getAsString());
        // The user and channel IDs stored for the hub must match Baidu's raw bind data. The tag
        // stored is the device ID.
        JSONObject raw = new JSONObject(VendorPushService.getRawData(PushTargetEnum.BAIDUPUSH));
        assertEquals(raw.getString("mUserId"), hub.getString("userId", null));
        assertEquals(raw.getString("mChannelId"), hub.getString("channelId", null));
        assertEquals("device-1", hub.getString("tags", null));
    }

    @Test
    public void notificationSetsBadgeAndReloadsTheOpenPage() throws Exception {
        logInOn("samsung");
        Intent page = new Intent(app, WebviewActivity.class).putExtra("urlType", "openurl")
                .putExtra("para1", "").putExtra("para2", "https://apps.example/news");
        WebView web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get().findViewById(R.id.wv_webview);
        // The badge arrives as the string "4". The test expects it broadcast as the int 4 naming
        // MainActivity, and expects the open page to reload once.
        VendorPushService.deliverNotification(PushTargetEnum.BAIDUPUSH, "{\"title\":\"t\",\"badge\":\"4\"}");
        waitUntil(() -> shadowOf(web).getReloadInvocations() == 1);
        List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
        Intent badge = null;
        // If more than one badge broadcast was sent, the last one is kept.
        for (Intent intent : sent) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                badge = intent;
            }
        }
        assertEquals(4, badge.getIntExtra("badge_count", -1));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void openedNotificationOpensItsPage() throws Exception {
        logInOn("HUAWEI");
        VendorPushService.deliverOpened(PushTargetEnum.HUAWEI,
                "{\"actionpara\":\"openurl\",\"para1\":\"\",\"para2\":\"https%3A%2F%2Fapps.example%2Fnews%3Fid%3D7\"}");
        Intent web = waitForStart();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("openurl", web.getStringExtra("urlType"));
        assertEquals("https://apps.example/news?id=7", web.getStringExtra("para2"));
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A payload without actionpara is expected to open MainActivity with no urlType. The final
        // check confirms nothing else was started.
        VendorPushService.deliverOpened(PushTargetEnum.HUAWEI, "{\"title\":\"hello\"}");
        Intent main = waitForStart();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.hasExtra("urlType"));
        assertNull(shadowOf((Application) app).peekNextStartedActivity());
    }

    /**
     * Peeking waits without consuming the intent. getNextStartedActivity then removes it, so the
     * next wait sees only later starts.
     */
    private Intent waitForStart() throws Exception {
        waitUntil(() -> shadowOf((Application) app).peekNextStartedActivity() != null);
        return shadowOf((Application) app).getNextStartedActivity();
    }
}
