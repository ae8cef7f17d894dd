/*
 * Static helpers for toggling the translucent status bar, showing a two-button confirmation dialog
 * and reading the default time zone id.
 */
package com.dorvevex.free.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

import java.util.TimeZone;

public class AppUtils {

    public static void setStatusBarTranslucent(boolean translucent, Window window) {
        // true adds the translucent-status flag to the given window and false clears it; calling
        // twice with the same value has no further effect.
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The dialog is shown at once; a button given a null listener still dismisses the dialog when
     * pressed.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    public static String getTimeZoneId() {
        // Gives an id such as Europe/Berlin, read again on each call so a change of the default
        // zone is seen.
        return TimeZone.getDefault().getID();
    }
}
