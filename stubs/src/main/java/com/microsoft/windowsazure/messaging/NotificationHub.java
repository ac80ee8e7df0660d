// Stand-in for the Azure Notification Hubs client (com.microsoft.windowsazure.messaging), which no
// registry here serves: only the members this app calls. Instead of registering with the cloud
// service it keeps the registration in the SharedPreferences named "NotificationHub" (keys
// "hubName", "userId", "channelId" and "tags", the tags joined by ","), where a run can read it back.
// The connection string is not kept.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.text.TextUtils;

public class NotificationHub {
    public static final String PREFS_NAME = "NotificationHub";

    private final String mNotificationHubPath;
    private final Context mContext;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        mNotificationHubPath = notificationHubPath;
        mContext = context.getApplicationContext();
    }

    /**
     * Unlike the real client, which registers over the network and returns a Registration, this
     * returns nothing.
     */
    public void registerBaidu(String userId, String channelId, String... tags) throws Exception {
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("hubName", mNotificationHubPath)
                .putString("userId", userId)
                .putString("channelId", channelId)
                .putString("tags", TextUtils.join(",", tags))
                .commit();
    }
}
