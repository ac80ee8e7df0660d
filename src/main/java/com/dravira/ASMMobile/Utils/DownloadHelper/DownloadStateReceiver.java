package com.dravira.ASMMobile.Utils.DownloadHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.coder.zzq.smartshow.toast.SmartToast;
import com.dravira.ASMMobile.R;

/**
 * Tells the user the state DownloadService reports.
 */
public class DownloadStateReceiver extends BroadcastReceiver {

    /**
     * The handler is not needed: local broadcasts arrive on the main thread.
     */
    public DownloadStateReceiver(Handler handler) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra("state");
        // Any state other than "done" or "failed", a missing one included, shows the started text.
        int text = "done".equals(state) ? R.string.download_done
                : "failed".equals(state) ? R.string.download_failed : R.string.download_started;
        // The file name fills the chosen string's format argument.
        SmartToast.info(context.getString(text, intent.getStringExtra("filename")));
    }
}
