/*
 * Reacts to push events delivered through BasePushBroadcastReceiver. On registration it reports
 * the device to the app server, on a received notification it updates the launcher badge, and on a
 * tapped notification it opens the page named in the payload. Every server call builds a JSON body
 * from the session key, app ID, device ID and ID type and sends it through the shared Volley
 * queue. For the BAIDUPUSH target, registration also fetches a hub name and access key from the
 * server, builds the static NotificationHub, and only then registers the device with it on a
 * background thread. Notification and tap events end with a local broadcast of the RECEIVE action
 * so parts of the app can refresh.
 */
package com.dravira.ASMMobile.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dravira.ASMMobile.Activity.MainActivity;
import com.dravira.ASMMobile.Activity.WebviewActivity;
import com.dravira.ASMMobile.R;
import com.dravira.ASMMobile.Utils.Common.BadgeUtils;
import com.dravira.ASMMobile.Utils.Common.CommonMethod;
import com.dravira.ASMMobile.Utils.Common.DeviceInfo;
import com.dravira.ASMMobile.Utils.Common.MySession;
import com.dravira.ASMMobile.Utils.Common.NotificationChannelConfig;
import com.dravira.ASMMobile.Utils.HttpRequest.VolleySingleton;
import com.dravira.pushmaster.Model.PushTargetEnum;
import com.dravira.pushmaster.Model.ReceiverInfo;
import com.dravira.pushmaster.Receiver.BasePushBroadcastReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiverIml extends BasePushBroadcastReceiver
{
    private static String TAG = "MyPushNotification";

    /**
     * Static, so it outlives any single receiver instance; onRegister sets up the hub only while
     * this is null, so once it is built, later BAIDUPUSH registrations in the same process skip
     * the hub steps.
     */
    public static NotificationHub hub;

    @Override
    public void onRegister(Context context, ReceiverInfo receiverInfo) {
        Log.d(PushBroadcastReceiverIml.TAG,"推送注册成功\n" + receiverInfo.toString());
        // The content of a registration event is the platform token; only the HUAWEI and XIAOMI
        // branches send it to the server, while BAIDUPUSH registers without it.
        String token = receiverInfo.getContent();
        String notificationType;
        switch (receiverInfo.getPushTarget()) {
            case BAIDUPUSH: // 百度推送
                // 注册推送通知
                RegisterBDNotification(context);
                // 注册微软通知中心
                try {
                    if (hub==null)
                    {
                        // The raw registration data is parsed with Gson; if mUserId or mChannelId
                        // is absent, get returns null, the call on it throws, and the catch below
                        // only logs, so no hub is created on this pass.
                        Gson gson=new Gson();
                        JsonObject jsonElement=gson.fromJson(receiverInfo.getRawData().toString(),JsonObject.class);
                        // getAsString() gives the string value without its JSON quotes.
                        String mUserId=jsonElement.get("mUserId").getAsString();
                        String mChannelId=jsonElement.get("mChannelId").getAsString();
                        // The device IMEI is passed as the third argument to registerBaidu once
                        // the hub exists.
                        String mUserTag=new DeviceInfo(context).getIMEI();
                        createNotificationHub(context,mUserId,mChannelId,mUserTag);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                break;
            case HUAWEI: // 华为推送
                // The enum's brand value is parsed as an integer and sent as notificationType, so
                // it must be a numeric string such as "5".
                notificationType = receiverInfo.getPushTarget().brand;
                RegisterHWNotification(context, Integer.parseInt(notificationType),token);
                break;
            case XIAOMI: // 小米推送
                notificationType = receiverInfo.getPushTarget().brand;
                RegisterXMNotification(context, Integer.parseInt(notificationType), token);
                break;
            default:
                // Any other target is only logged, and no server registration is made for it.
                Log.d(PushBroadcastReceiverIml.TAG,"未知推送平台，不注册设备" + receiverInfo.toString());
                break;
        }
    }

    /**
     * Alias and custom-message events are only logged; nothing is sent or shown for them.
     */
    @Override
    public void onAlias(Context context, ReceiverInfo receiverInfo) {
        Log.d(PushBroadcastReceiverIml.TAG,"设置了别名\n" + receiverInfo.toString());
    }

    @Override
    public void onMessage(Context context, ReceiverInfo receiverInfo) {
        Log.d(PushBroadcastReceiverIml.TAG,"收到自定义消息\n" + receiverInfo.toString());
    }

    @Override
    public void onNotification(Context context, ReceiverInfo receiverInfo) {
        Log.d(PushBroadcastReceiverIml.TAG,"收到通知\n" + receiverInfo.toString());

        // Only a BAIDUPUSH payload is read for a badge count; for other targets the switch does
        // nothing and only the broadcast below runs.
        switch (receiverInfo.getPushTarget()) {
            case BAIDUPUSH: // 百度推送
                // 更新角标
                String msg = receiverInfo.getContent();
                // The content is expected to be a JSON object such as {"badge":"5"}; getString
                // also returns a number as text, so a badge of 5 in either form sets the launcher
                // count to 5. A missing or null badge key leaves the count unchanged.
                if (!TextUtils.isEmpty(msg)) {
                    JSONObject pMsg = null;
                    try {
                        pMsg = new JSONObject(msg);
                        if (!pMsg.isNull("badge")) {
                            String badge = pMsg.getString("badge");
                            if (!TextUtils.isEmpty(badge)) {
                                BadgeUtils.setCount(Integer.parseInt(badge), context);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

        // 广播收到推送
        Intent intent = new Intent("com.dravira.baidupush.action.RECEIVE");
        // Sent after the switch so it fires for every target, including those the switch ignores;
        // LocalBroadcastManager delivers it only within this app.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onOpened(Context context, ReceiverInfo receiverInfo) {
        Log.d(PushBroadcastReceiverIml.TAG,"点击了通知\n" + receiverInfo.toString());

        PushTargetEnum pushTarget = receiverInfo.getPushTarget();

        // The three known targets share one parsing path; any other target skips straight to the
        // broadcast and opens no page.
        switch (pushTarget) {
            case BAIDUPUSH:
            case HUAWEI:
            case XIAOMI:
                // Empty defaults mean that a payload without actionpara, or with no content at
                // all, leads sendNotificationIntent to open MainActivity.
                String urlType = "";
                String para1 = "";
                String para2 = "";
                if (!TextUtils.isEmpty(receiverInfo.getContent())) {
                    JSONObject pMsg = null;
                    try {
                        pMsg = new JSONObject(receiverInfo.getContent());
                        if (!pMsg.isNull("actionpara")) {
                            urlType = pMsg.getString("actionpara");
                        }
                        if (!pMsg.isNull("para1")) {
                            para1 = pMsg.getString("para1");
                        }
                        if (!pMsg.isNull("para2")) {
                            para2 = pMsg.getString("para2");
                            if (!TextUtils.isEmpty(para2)) {
                                // Only HUAWEI and XIAOMI values of para2 are URL-decoded as UTF-8,
                                // so "a%2Fb" becomes "a/b"; BAIDUPUSH values are used exactly as
                                // received.
                                if (pushTarget == PushTargetEnum.HUAWEI ||
                                        pushTarget == PushTargetEnum.XIAOMI) {
                                    try {
                                        para2 = URLDecoder.decode(para2, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // If the content is not valid JSON, the constructor throws before any
                        // field is read, all three values stay empty, and the tap opens
                        // MainActivity.
                        e.printStackTrace();
                    }

                }
                //点击跳转页面
                sendNotificationIntent(context, urlType, para1, para2);
                break;
            default:
                break;
        }

        // 广播收到推送
        Intent intent = new Intent("com.dravira.baidupush.action.RECEIVE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Chooses the screen a tap opens: WebviewActivity with the page type, both parameters and an
     * empty title when urlType is non-empty, otherwise MainActivity. Either way the
     * fade-transition extra is added, and NEW_TASK is set because the activity is started from a
     * receiver context rather than from an activity.
     */
    private void sendNotificationIntent(Context context, String urlType, String para1,String para2){
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(urlType)) {
            intent.setClass(context, WebviewActivity.class);

            intent.putExtra("urlType", urlType);
            intent.putExtra("para1", para1);
            intent.putExtra("para2", para2);
            intent.putExtra("title","");
        }
        try {
            // With an empty urlType neither a class nor extras were set above, so this check is
            // what assigns MainActivity; with a urlType the WebviewActivity class is kept.
            if (intent.getExtras() == null || intent.getExtras().get("urlType") == null) {
                intent.setClass(context, MainActivity.class);
            }
            intent.putExtra("ACTIVITY_FADE_TRANSITION", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            // A failed start is only printed, so the tap then opens nothing.
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts a system notification whose tap opens WebviewActivity for the given page.
     * On Android O and later the post is skipped when the user has set the general channel to no
     * importance.
     */
    private void sendNotification(Context context, String title, String content, String urlType, String para1,String para2) {

        Boolean sendNotification = true;

        // Masking with 0xFFFFFFF keeps the low 28 bits of the current time, so the ID is always a
        // non-negative int. The same value is used as the PendingIntent request code, so
        // notifications posted at different milliseconds keep separate intents and extras.
        int notifyID = (int) (System.currentTimeMillis() & 0xFFFFFFFL);

        // Without a urlType the content intent wraps an empty Intent that names no activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
        if (!TextUtils.isEmpty(urlType)) {
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("urlType", urlType);
            intent.putExtra("para1", para1);
            intent.putExtra("para2", para2);
            intent.putExtra("title",title);
            // CLEAR_TOP makes an existing WebviewActivity come forward instead of stacking a
            // second copy above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(context, notifyID, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder;
        // Channels are required from O onward; the general channel is created only if missing, so
        // user changes to it are kept, and its current importance is read on every call.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            NotificationChannel channel = manager.getNotificationChannel(NotificationChannelConfig.CHANNEL_ID_GENERAL);
            if(channel == null){
                channel = new NotificationChannel(NotificationChannelConfig.CHANNEL_ID_GENERAL,
                        NotificationChannelConfig.CHANNEL_NAME_GENERAL,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(true);
                manager.createNotificationChannel(channel);
            }

            // 用户关闭了该渠道的通知
            if(channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
            {
                sendNotification = false;
            }
            mBuilder =  new NotificationCompat.Builder(context, NotificationChannelConfig.CHANNEL_ID_GENERAL);

        } else {
            // Before O the builder takes no channel ID.
            mBuilder =  new NotificationCompat.Builder(context);
        }

        if(sendNotification)
        {
            mBuilder
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher_s1)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)
                    )
                    .setContentTitle(title)
                    .setContentText(content)
                    .setColor(Color.parseColor("#B33529"))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(contentIntent)

            ;
            // Posting under notifyID means a later notify with the same ID would replace this
            // notification instead of adding another.
            manager.notify(notifyID, mBuilder.build());
        }
    }

    /**
     * Sends the token to the RegisterHWNotification endpoint along with the session, app ID,
     * device ID, ID type and notificationType. When RegisterHWNotificationResult reads "true" in
     * any letter case, the session's notification status is set to true; any other value leaves it
     * unchanged.
     */
    public void RegisterHWNotification(Context context, int notificationType, String token) {
        Log.d(PushBroadcastReceiverIml.TAG, "RegisterHWNotification: " + "noditycationType-" + notificationType + ";token-" + token);
        String url = VolleySingleton.getAbsoluteUrl("RegisterHWNotification");
        String deviceID = (new DeviceInfo(context)).getIMEI();
        String idType = (new DeviceInfo(context)).getDeviceType();

        JSONObject body = new JSONObject();
        try {
            body.put("session", (new MySession(context)).getKeySession());
            body.put("appID", context.getString(R.string.appid));
            body.put("deviceID", deviceID);
            body.put("idType", idType);
            body.put("notificationType", notificationType);
            body.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject objectResponse) {
                // The session check runs on every response, before the result field is examined.
                CommonMethod.handleSessionError(context, objectResponse.toString());
                Log.d("RegisterHWNotification", objectResponse.toString());

                if (objectResponse != null) {
                    try {
                        // get throws JSONException when the result key is missing; that is caught
                        // and printed, and the status stays as it was.
                        if (objectResponse.get("RegisterHWNotificationResult").toString().equalsIgnoreCase("true")) {
                            (new MySession(context)).setNotificationStatus(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures show the generic server-error notice and leave the
                // notification status unchanged.
                CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));
            }
        });

        VolleySingleton.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * Follows the same flow as RegisterHWNotification, except the token is sent as regID to
     * RegisterXMNotification and success is read from RegisterXMNotificationResult.
     */
    public void RegisterXMNotification(Context context, int notificationType, String regid) {
        Log.d(PushBroadcastReceiverIml.TAG, "RegisterXMNotification: " + "noditycationType-" + notificationType + ";regid-" + regid);
        String url = VolleySingleton.getAbsoluteUrl("RegisterXMNotification");
        String deviceID = (new DeviceInfo(context)).getIMEI();
        String idType = (new DeviceInfo(context)).getDeviceType();

        JSONObject body = new JSONObject();
        try {
            body.put("session", (new MySession(context)).getKeySession());
            body.put("appID", context.getString(R.string.appid));
            body.put("deviceID", deviceID);
            body.put("idType", idType);
            body.put("notificationType", notificationType);
            body.put("regID", regid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject objectResponse) {
                CommonMethod.handleSessionError(context, objectResponse.toString());
                Log.d("RegisterXMNotification", objectResponse.toString());

                if (objectResponse != null) {
                    try {
                        if (objectResponse.get("RegisterXMNotificationResult").toString().equalsIgnoreCase("true")) {
                            (new MySession(context)).setNotificationStatus(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));
            }
        });

        VolleySingleton.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * Uses the same request shape without a token: notificationType is fixed at 3 for this target,
     * the endpoint is RegisterNotification, and success is read from RegisterNotificationResult.
     */
    public void RegisterBDNotification(final Context context){
        String url = VolleySingleton.getAbsoluteUrl("RegisterNotification");
        String deviceID = (new DeviceInfo(context)).getIMEI();
        String idType = (new DeviceInfo(context)).getDeviceType();

        JSONObject body = new JSONObject();
        try {
            body.put("session", (new MySession(context)).getKeySession());
            body.put("appID", context.getString(R.string.appid));
            body.put("deviceID", deviceID);
            body.put("idType", idType);
            body.put("notificationType", 3); // 3：百度推送
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject objectResponse) {
                CommonMethod.handleSessionError(context, objectResponse.toString());
                Log.d("RegisterNotification", objectResponse.toString());

                if (objectResponse != null) {
                    try {
                        if (objectResponse.get("RegisterNotificationResult").toString().equalsIgnoreCase("true")) {
                            (new MySession(context)).setNotificationStatus(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));
            }
        });

        VolleySingleton.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * Asks the server for the hub settings using only the session and app ID. Registration with
     * the hub is started from the response handler, so it runs only after the hub has been built.
     */
    private void createNotificationHub(final Context context, final String mUserId, final String mChannelId, final String mUserTag) {
        String url = VolleySingleton.getAbsoluteUrl("GetNotificationHubDetail");
        JSONObject body = new JSONObject();
        try {
            body.put("session", (new MySession(context)).getKeySession());
            body.put("appID", context.getString(R.string.appid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject objectResponse) {
                CommonMethod.handleSessionError(context, objectResponse.toString());
                // 响应中含有AccessKey，不输出内容
                Log.d("GetNotificationHub", "response received");
                if (objectResponse != null) {
                    try {
                        // The result field holds JSON as a string, e.g.
                        // {"HubName":"h","AccessKey":"k"}, so it is parsed a second time to read
                        // both keys; a missing key throws and leaves hub null.
                        String s = objectResponse.get("GetNotificationHubDetailResult").toString();
                        JSONObject jsonObject = new JSONObject(s);
                        String azureId = jsonObject.getString("HubName");
                        String azureKey = jsonObject.getString("AccessKey");

                        hub = new NotificationHub(azureId, azureKey, context);
                        Log.i(TAG, "Notification hub initialized");

                        // Must follow the assignment above, because registerWithNotificationHubs
                        // reads the static hub field rather than taking it as an argument.
                        registerWithNotificationHubs(mUserId, mChannelId, mUserTag);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure it only logs; hub stays null, so the next BAIDUPUSH registration runs
                // this request again.
                Log.d("GetNotificationHub", error.toString());
            }
        });
        VolleySingleton.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * Runs registerBaidu on an AsyncTask background thread so the blocking hub call stays off the
     * main thread. Errors are only logged, and because hub is already non-null by then, later
     * onRegister calls do not repeat this registration.
     */
    private void registerWithNotificationHubs(final String mUserId, final String mChannelId, final String mUserTag) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    hub.registerBaidu(mUserId, mChannelId, mUserTag);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                return null;
            }
        }.execute(null, null, null);
    }
}
