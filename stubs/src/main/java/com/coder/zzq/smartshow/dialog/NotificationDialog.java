// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls. A message with its buttons.
package com.coder.zzq.smartshow.dialog;

import android.app.Activity;
import android.app.AlertDialog;

public class NotificationDialog extends SmartDialog<NotificationDialog> {
    private CharSequence mMessage;

    public NotificationDialog message(CharSequence message) {
        mMessage = message;
        return this;
    }

    @Override
    protected void build(Activity activity, AlertDialog.Builder builder) {
        builder.setMessage(mMessage);
    }
}
