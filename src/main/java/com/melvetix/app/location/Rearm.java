/*
 * Receives Tracker's re-arm alarm, fired when the set of watched shifts changes, and the boot
 * broadcast, after which the alarms that JobNotices planned are gone; both re-arm tracking.
 */
package com.melvetix.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class Rearm extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        if (boot) JobNotices.plan(context);
        // Geofence requests settle asynchronously, so the broadcast stays alive until they have.
        // A reboot drops every geofence and location request, so an unchanged plan is armed anew.
        PendingResult result = goAsync();
        Tracker.arm(context, boot, result::finish);
    }
}
