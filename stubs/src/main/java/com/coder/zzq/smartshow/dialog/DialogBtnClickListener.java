// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls.
package com.coder.zzq.smartshow.dialog;

public interface DialogBtnClickListener {
    // which: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; value: the typed text for
    // InputTextDialog's confirm button, else null. The dialog stays open until dismiss() is called.
    void onBtnClick(SmartDialog dialog, int which, Object value);
}
