/*
 * Sets the badge count on the app's icon by broadcasting the badge-update intent with the count,
 * this package and its launcher activity's class. getLauncherClassName finds that class through
 * the package manager's launch intent. When there is none, setCount logs a warning and sends
 * nothing.
 */
package com.dravira.ASMMobile.Utils.Common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sets the number on the launcher icon through the launchers' badge broadcast.
 */
public class BadgeUtils {
    private static final String TAG = "BadgeUtils";

    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    public static final String EXTRA_BADGE_COUNT = "badge_count";
    public static final String EXTRA_BADGE_PACKAGE = "badge_count_package_name";
    public static final String EXTRA_BADGE_CLASS = "badge_count_class_name";

    private BadgeUtils() {
    }

    /** A count of 0 or less clears the badge. */
    public static void setCount(int count, Context context) {
        String launcherClass = getLauncherClassName(context);
        if (launcherClass == null) {
            Log.w(TAG, "no launcher activity, badge not set");
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // Math.max turns a negative count into 0, so -3 is sent as 0, the same as clearing the
        // badge.
        intent.putExtra(EXTRA_BADGE_COUNT, Math.max(count, 0));
        intent.putExtra(EXTRA_BADGE_PACKAGE, context.getPackageName());
        intent.putExtra(EXTRA_BADGE_CLASS, launcherClass);
        context.sendBroadcast(intent);
    }

    private static String getLauncherClassName(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        ComponentName component = launch.getComponent();
        // The launch intent may carry no component; that case gives null, just as a missing launch
        // intent does.
        return component == null ? null : component.getClassName();
    }
}
