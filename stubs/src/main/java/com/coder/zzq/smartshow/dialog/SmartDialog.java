// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls. Base of the dialogs: builds an android.app.AlertDialog in the
// activity given to showInActivity, afresh on each show unless it is already showing there.
package com.coder.zzq.smartshow.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public abstract class SmartDialog<D extends SmartDialog<D>> {
    protected boolean mCancelable = true;
    protected boolean mCancelableOnTouchOutside = true;
    protected String mConfirmLabel;
    protected DialogBtnClickListener mConfirmListener;
    protected String mCancelLabel;
    protected DialogBtnClickListener mCancelListener;
    private AlertDialog mDialog;
    private Activity mActivity;

    public D cancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public D cancelableOnTouchOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        return self();
    }

    public void showInActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isShowing()) {
            if (mActivity == activity) {
                return;
            }
            mDialog.dismiss();
        }
        mActivity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (mConfirmLabel != null) {
            builder.setPositiveButton(mConfirmLabel, null);
        }
        if (mCancelLabel != null) {
            builder.setNegativeButton(mCancelLabel, null);
        }
        build(activity, builder);
        mDialog = builder.create();
        mDialog.setCancelable(mCancelable);
        mDialog.setCanceledOnTouchOutside(mCancelable && mCancelableOnTouchOutside);
        mDialog.show();
        // replaces AlertDialog's own click handling, which would dismiss before the listener runs
        wireButton(DialogInterface.BUTTON_POSITIVE, mConfirmListener);
        wireButton(DialogInterface.BUTTON_NEGATIVE, mCancelListener);
    }

    public void dismiss() {
        if (isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    // Sets the title, message or content view of the dialog about to be shown.
    protected abstract void build(Activity activity, AlertDialog.Builder builder);

    // The value handed to a button's listener.
    protected Object buttonValue(int which) {
        return null;
    }

    public D confirmBtn(String label, DialogBtnClickListener listener) {
        mConfirmLabel = label;
        mConfirmListener = listener;
        return self();
    }

    public D cancelBtn(String label, DialogBtnClickListener listener) {
        mCancelLabel = label;
        mCancelListener = listener;
        return self();
    }

    @SuppressWarnings("unchecked")
    protected D self() {
        return (D) this;
    }

    private void wireButton(final int which, final DialogBtnClickListener listener) {
        Button button = mDialog.getButton(which);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBtnClick(SmartDialog.this, which, buttonValue(which));
                } else {
                    dismiss();
                }
            }
        });
    }
}
