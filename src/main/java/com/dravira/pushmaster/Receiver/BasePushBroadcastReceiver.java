/*
 * Turns a push event broadcast back into a typed callback. createIntent packs a type string and a
 * serializable ReceiverInfo into an ACTION_RECEIVE intent limited to this app's package. onReceive
 * unpacks the intent and calls the one abstract method that the type names. The sender and the
 * receiver share the type constants, so a new event type needs a constant, a case in onReceive and
 * an abstract method. An intent with another action, no type, or an extra that is not a
 * ReceiverInfo gets no callback.
 */
package com.dravira.pushmaster.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravira.pushmaster.Model.ReceiverInfo;

/**
 * Receives the push events sent by PushTargetManager and hands each one to the matching callback.
 * The app's subclass is declared in the manifest with an intent-filter for ACTION_RECEIVE.
 */
public abstract class BasePushBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BasePushReceiver";

    /**
     * Changing this string also means changing the subclass's manifest intent-filter, or no
     * receiver gets the broadcasts.
     */
    public static final String ACTION_RECEIVE = "com.dravira.pushmaster.action.RECEIVE";
    public static final String EXTRA_TYPE = "com.dravira.pushmaster.extra.TYPE";
    public static final String EXTRA_INFO = "com.dravira.pushmaster.extra.INFO";

    // Values of EXTRA_TYPE
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_ALIAS = "alias";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_OPENED = "opened";

    /**
     * Builds the event broadcast, addressed to this app's package only.
     */
    public static Intent createIntent(Context context, String type, ReceiverInfo info) {
        Intent intent = new Intent(ACTION_RECEIVE);
        // The package makes the broadcast explicit to this app, so receivers in other apps with
        // the same action do not get the ReceiverInfo.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TYPE, type);
        // Stored as a Serializable extra, which is why onReceive reads it back with
        // getSerializableExtra and checks its class.
        intent.putExtra(EXTRA_INFO, info);
        return intent;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra(EXTRA_TYPE);
        Object extra = intent.getSerializableExtra(EXTRA_INFO);
        // instanceof is false for null as well, so a missing extra and an extra of another class
        // both log and return before the cast.
        if (type == null || !(extra instanceof ReceiverInfo)) {
            Log.w(TAG, "push event without type or info: " + type);
            return;
        }
        ReceiverInfo info = (ReceiverInfo) extra;
        // A switch on a String compares with equals, so the type must match a constant exactly,
        // case included; "Register" falls to default and is only logged.
        switch (type) {
            case TYPE_REGISTER:
                onRegister(context, info);
                break;
            case TYPE_ALIAS:
                onAlias(context, info);
                break;
            case TYPE_MESSAGE:
                onMessage(context, info);
                break;
            case TYPE_NOTIFICATION:
                onNotification(context, info);
                break;
            case TYPE_OPENED:
                onOpened(context, info);
                break;
            default:
                Log.w(TAG, "unknown push event type: " + type);
                break;
        }
    }

    /**
     * Each callback runs inside onReceive, on the thread and under the short time limit of a
     * broadcast receiver, so long work has to be handed off elsewhere.
     */
    public abstract void onRegister(Context context, ReceiverInfo receiverInfo);

    public abstract void onAlias(Context context, ReceiverInfo receiverInfo);

    public abstract void onMessage(Context context, ReceiverInfo receiverInfo);

    public abstract void onNotification(Context context, ReceiverInfo receiverInfo);

    public abstract void onOpened(Context context, ReceiverInfo receiverInfo);
}
