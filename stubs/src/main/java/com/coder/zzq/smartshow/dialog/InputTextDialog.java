// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls. A title and a text field; confirm hands the typed text (a String)
// to its listener.
package com.coder.zzq.smartshow.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

public class InputTextDialog extends SmartDialog<InputTextDialog> {
    private CharSequence mTitle;
    private CharSequence mHint;
    private boolean mClearInputPerShow;
    private EditText mInput;
    private String mLastInput = "";

    public InputTextDialog title(CharSequence title) {
        mTitle = title;
        return this;
    }

    public InputTextDialog hint(CharSequence hint) {
        mHint = hint;
        return this;
    }

    public InputTextDialog clearInputPerShow(boolean clear) {
        mClearInputPerShow = clear;
        return this;
    }

    @Override
    protected void build(Activity activity, AlertDialog.Builder builder) {
        if (mInput != null) {
            mLastInput = mInput.getText().toString();
        }
        mInput = new EditText(activity);
        mInput.setSingleLine(true);
        mInput.setHint(mHint);
        if (!mClearInputPerShow) {
            mInput.setText(mLastInput);
        }
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(activity);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(mInput);
        builder.setTitle(mTitle).setView(frame);
    }

    @Override
    protected Object buttonValue(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && mInput != null) {
            return mInput.getText().toString();
        }
        return null;
    }
}
