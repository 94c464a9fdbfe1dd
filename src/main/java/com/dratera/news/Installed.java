/*
 * Turns the installer's status broadcast into screen actions: a request for user confirmation
 * launches the intent it carries, success stays silent, and any other outcome except a user abort
 * shows a toast. Without a running MainActivity in now, nothing is shown.
 */
package com.dratera.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Receives the result of the install that MainActivity started.
public class Installed extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status counts as STATUS_FAILURE, so it ends in the failure toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        MainActivity app = MainActivity.now;

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android wants the user to confirm the install - show that screen
            Intent ask = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (ask != null && app != null) app.startActivity(ask);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // installed - nothing to report
        } else if (status != PackageInstaller.STATUS_FAILURE_ABORTED && app != null) {
            app.say("The update could not be installed. Please try again.");
        }
    }
}
