// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls. A spinning ProgressBar with an optional message; showing it
// while it shows, or dismissing it while it does not, does nothing.
package com.coder.zzq.smartshow.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog extends SmartDialog<LoadingDialog> {
    private boolean mLarge;
    private CharSequence mMessage;
    private boolean mWithMsg;

    public LoadingDialog() {
        mCancelableOnTouchOutside = false;
    }

    public LoadingDialog large() {
        mLarge = true;
        return this;
    }

    public LoadingDialog message(CharSequence message) {
        mMessage = message;
        return this;
    }

    public LoadingDialog withMsg(boolean withMsg) {
        mWithMsg = withMsg;
        return this;
    }

    @Override
    protected void build(Activity activity, AlertDialog.Builder builder) {
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(activity, null, mLarge
                ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyle));
        if (mWithMsg && mMessage != null) {
            TextView text = new TextView(activity);
            text.setText(mMessage);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, pad / 2, 0, 0);
            layout.addView(text);
        }
        builder.setView(layout);
    }
}
