/*
 * Runnable that decides whether and how to prompt for an upgrade when a nag is due and no paid
 * access exists. It quits if the activity is not created, reschedules through startNagTimer if it
 * is not resumed, and otherwise records the nag time. Installs from before release get a dialog
 * titled by trial state; later installs get a dialog only when the trial has expired, otherwise
 * the purchase flow starts directly.
 */
package com.zallalix.boatwatch;

import android.app.AlertDialog;
import android.content.DialogInterface;

class NagTask implements Runnable {

    NagTask(BoatWatchActivity activity){
        this.activity = activity;
    }

    final BoatWatchActivity activity;

    @Override
    public void run() {
        if (!activity.created) {
            return;
        }
        // Continues only when a nag is due and paid access is absent.
        if (!activity.isNagDue() || Prefs.hasPaidAccess(activity)) {
            return;
        }

        // Rescheduling instead of showing keeps dialogs off a paused activity; no nag time is
        // stored on this path.
        if ( !activity.resumed) {
            AppLog.debug("BoatWatchActivity","mNagTask - not resumed - startNagTimer");
            activity.startNagTimer();
            return;
        }
        // Saved before any prompt appears, so it is recorded whichever branch follows and
        // whichever button the user presses.
        Prefs.setLastNagTime(activity, System.currentTimeMillis());
        AppLog.debug("BoatWatchActivity","mNagTask calling buyUpgrade");
        if ( AppUtils.isInstalledBeforeRelease(activity)){

            boolean isTrialExpired = AppUtils.isTrialExpired(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The message is the same either way; only the title switches between expired and
            // policy-change wording.
            String title = isTrialExpired ? "Free use expired":"Policy change";
            builder.setTitle(title);

            String policyMsg = "Unfortunately the significantly increasing costs of live AIS data and customer support mean that free use will have to be limited to one month.";
            String message = "Dear BoatWatch user,\n\nThank you for using BoatWatch.\n\n"+policyMsg+"\n\nA lifetime or yearly upgrade is available to continue using BoatWatch for live ship positions.";
                    builder
                    .setMessage(message)
                    .setPositiveButton("Upgrade now", (DialogInterface.OnClickListener) (dialog, which) -> {
                        activity.startPurchaseUpgrade();
                    })
                    .setNegativeButton("Later", (DialogInterface.OnClickListener) (dialog, which) -> {
                        // Later only dismisses the dialog; the nag time was already saved above.
                        dialog.dismiss();
                    })
                    .show();
            return;
        } else {
            if (AppUtils.isTrialExpired(activity)) {
                String title = "Free use expired";
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage("Dear BoatWatch user,\n\nThank you for using BoatWatch.\n\nUnfortunately the significantly increasing costs of live AIS data and customer support mean that free use has had to be limited to one month.\n\nA lifetime or yearly upgrade is available to continue using BoatWatch for live ship positions.")
                        .setPositiveButton("Upgrade now", (DialogInterface.OnClickListener) (dialog, which) -> {
                            activity.startPurchaseUpgrade();
                        })
                        .setNegativeButton("Later", (DialogInterface.OnClickListener) (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
                return;
            }
            activity.startPurchaseUpgrade();
        }
    }
};
