// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls. A message with confirm and cancel buttons: the notification
// dialog, with the cancel button the base dialog offers.
package com.coder.zzq.smartshow.dialog;

public class EnsureDialog extends NotificationDialog {
}
