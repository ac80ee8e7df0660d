// Stand-in for the Azure Notification Hubs client (com.microsoft.windowsazure.messaging), which no
// registry here serves: only the members this app calls. Instead of registering with the cloud
// service it keeps the registration in the SharedPreferences named "NotificationHub" (keys
// "hubName", "userId", "channelId" and "tags", the tags joined by ","), where a run can read it back.
// The connection string is not kept.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationHub {
    public static final String PREFS_NAME = "NotificationHub";

    private final String mNotificationHubPath;
    private final Context mContext;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Context app = context.getApplicationContext();
        mNotificationHubPath = notificationHubPath;
        mContext = app != null ? app : context;
    }

    public void registerBaidu(String userId, String channelId, String... tags) throws Exception {
        if (userId == null || channelId == null) {
            throw new IllegalArgumentException("userId and channelId are required");
        }
        StringBuilder joined = new StringBuilder();
        if (tags != null) {
            for (String tag : tags) {
                if (tag == null) {
                    continue;
                }
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(tag);
            }
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean stored = prefs.edit()
                .putString("hubName", mNotificationHubPath)
                .putString("userId", userId)
                .putString("channelId", channelId)
                .putString("tags", joined.toString())
                .commit();
        if (!stored) {
            throw new Exception("could not store the registration");
        }
    }
}
