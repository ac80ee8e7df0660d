package com.dravira.pushmaster;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dravira.pushmaster.Model.PushTargetEnum;
import com.dravira.pushmaster.Model.ReceiverInfo;
import com.dravira.pushmaster.Receiver.BasePushBroadcastReceiver;
import com.dravira.stub.push.VendorPushService;

import java.util.Locale;

/**
 * Picks the push vendor for this device, registers with it and passes the vendor's events on to
 * the app's BasePushBroadcastReceiver as broadcasts.
 */
public class PushTargetManager {
    private static final String TAG = "PushTargetManager";

    private static PushTargetManager instance;

    private Context appContext;

    private PushTargetManager() {
    }

    /**
     * Needs no context; appContext is set only by init.
     */
    public static synchronized PushTargetManager getInstance() {
        if (instance == null) {
            instance = new PushTargetManager();
        }
        return instance;
    }

    /**
     * Registers with the vendor for Build.MANUFACTURER. The token arrives later as a register event.
     */
    public void init(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        appContext = app != null ? app : context;
        PushTargetEnum pushTarget = targetFor(Build.MANUFACTURER);
        Log.d(TAG, "init: manufacturer=" + Build.MANUFACTURER + ", target=" + pushTarget);
        // appContext is set before registering, so callbacks that come during registration are not
        // dropped.
        VendorPushService.register(pushTarget, new VendorListener());
    }

    /** Huawei and Honor devices use Huawei push, Xiaomi devices Xiaomi push, others Baidu. */
    private static PushTargetEnum targetFor(String manufacturer) {
        // Root-locale lower case, so "HUAWEI" and "Honor" match whatever the default locale is. A
        // null manufacturer gets Baidu.
        String m = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
        if (m.contains("huawei") || m.contains("honor")) {
            return PushTargetEnum.HUAWEI;
        }
        if (m.contains("xiaomi")) {
            return PushTargetEnum.XIAOMI;
        }
        return PushTargetEnum.BAIDUPUSH;
    }

    /**
     * Events before init are dropped, not queued.
     */
    private void send(String type, ReceiverInfo info) {
        Context context = appContext;
        if (context == null) {
            Log.w(TAG, "push event before init, dropped: " + info);
            return;
        }
        context.sendBroadcast(BasePushBroadcastReceiver.createIntent(context, type, info));
    }

    // Turns the vendor's callbacks into events for the app's receiver.
    private class VendorListener implements VendorPushService.Listener {
        @Override
        public void onToken(PushTargetEnum vendor, String token, String rawData) {
            send(BasePushBroadcastReceiver.TYPE_REGISTER, new ReceiverInfo(vendor, token, rawData));
        }

        @Override
        public void onNotification(PushTargetEnum vendor, String json) {
            // For notifications and openings, the JSON is both the content and the raw data.
            send(BasePushBroadcastReceiver.TYPE_NOTIFICATION, new ReceiverInfo(vendor, json, json));
        }

        @Override
        public void onOpened(PushTargetEnum vendor, String json) {
            send(BasePushBroadcastReceiver.TYPE_OPENED, new ReceiverInfo(vendor, json, json));
        }
    }
}
