/*
 * Shows a two-button confirmation dialog and routes the choice to a listener, so callers react to
 * positive or negative without handling the dialog itself.
 */
package com.mibevel.rearviewmirror.ui.phonefiles.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {
    public interface AlertDialogBtnClickListener {
        void clickNegative();

        void clickPositive();
    }

    /**
     * Shows a two-button alert; each button dismisses it and tells the listener.
     */
    public static void showAlertDialog(Context context, int iconId, String title, String message, String positiveText,
                                       String negativeText, boolean cancelable, final AlertDialogBtnClickListener listener) {
        // AlertDialog dismisses itself after either button. The listener must not be null, since
        // both clicks call it. With cancelable false, back and outside taps can't close the
        // dialog.
        new AlertDialog.Builder(context)
                .setIcon(iconId)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, (dialog, which) -> listener.clickPositive())
                .setNegativeButton(negativeText, (dialog, which) -> listener.clickNegative())
                .show();
    }
}
