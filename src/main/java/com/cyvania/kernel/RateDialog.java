package com.cyvania.kernel;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to rate the app once the app's own condition holds and the last ask lies more
 * than ASK_INTERVAL_MILLIS back. Each ask is stored as LastAskForRateMillis.
 */
public class RateDialog {
    public static final long ASK_INTERVAL_MILLIS = 1000L * 3600 * 24 * 3;

    public boolean isDue(SaAppSettings setts, boolean bCondition) {
        return bCondition && System.currentTimeMillis() - setts.lLastAskForRateMillis > ASK_INTERVAL_MILLIS;
    }

    /**
     * For the back key: the activity closes after the answer, or at once when no ask is due.
     */
    public AlertDialog getRateDialog(Activity act, SaApp app, SaAppSettings setts, boolean bCondition) {
        return show(act, app, setts, bCondition, true);
    }

    /**
     * The activity stays open whatever the answer.
     */
    public AlertDialog getRateDialogWithoutClosing(Activity act, SaApp app, SaAppSettings setts, boolean bCondition) {
        return show(act, app, setts, bCondition, false);
    }

    AlertDialog show(final Activity act, final SaApp app, SaAppSettings setts, boolean bCondition, final boolean bClose) {
        if (!isDue(setts, bCondition)) {
            if (bClose)
                act.finish();
            return null;
        }

        setts.lLastAskForRateMillis = System.currentTimeMillis();
        setts.save("LastAskForRateMillis", setts.lLastAskForRateMillis);

        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_msg)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        app.goToPlayStoreAppPage();
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (bClose)
                            act.finish();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
