/*
 * Static helpers that build a notification builder bound to a channel or a new notification
 * channel, and that pass receiver registration with explicit flags and unbind requests on to the
 * given objects. Each method is a single delegating call and keeps no state.
 */
package com.melvetix.app.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Calls into framework APIs that are newer than some supported releases, kept in one place.
 */
public final class ApiCompat {

    /** Notification builder bound to a channel. */
    public static Notification.Builder newBuilder(Context c, String channel) {
        return new Notification.Builder(c, channel);
    }

    /** A new notification channel. */
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /** Receiver registration with explicit export flags. */
    public static Intent registerReceiver(ReceiptDesk c, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        // The flags go unchanged to the given object's registerReceiver, and its result is
        // returned as is.
        return c.registerReceiver(receiver, filter, flags);
    }

    public static void unbind(BankListener listener) {
        // Simply forwards to the listener.
        listener.requestUnbind();
    }

    public static void noop() {}

    /**
     * Static helpers only; no instances.
     */
    private ApiCompat() {}
}
