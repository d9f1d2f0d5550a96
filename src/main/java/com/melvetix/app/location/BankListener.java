/*
 * Watches notifications from one configured source app and turns qualifying ones into hashed
 * credit records. The static helpers turn the listener component on or off, check whether
 * notification access is granted, open the matching Android settings screen, and fingerprint the
 * source package's signing certificates. onNotificationPosted first runs cheap checks on the
 * calling thread: configuration, source package, posting user, flags and post time. It then queues
 * the rest on a single-thread executor, which rechecks the stored source, pin and since values,
 * builds text from title and body, and passes the parsed credit and an event fingerprint to
 * CreditStore.receive.
 */
package com.melvetix.app.location;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Optionaler Bankmonitor. */
public final class BankListener extends NotificationListenerService {
    /** Bank-Benachrichtigungen werden nacheinander verarbeitet. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static ComponentName component(Context context) {
        return new ComponentName(context, BankListener.class);
    }

    /**
     * DONT_KILL_APP keeps the app process running while the component state flips.
     */
    static void enableComponent(Context context, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(component(context),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns false on any RuntimeException and whenever neither check finds this component.
     */
    static boolean granted(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                return context.getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(component(context));
            }
            // Before API 27 the secure setting holds a colon-separated list of flattened component
            // names, which is compared entry by entry.
            String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (enabled != null) {
                for (String entry : enabled.split(":")) {
                    if (component(context).equals(ComponentName.unflattenFromString(entry))) return true;
                }
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    /**
     * On API 30 and later it first tries the detail screen for this exact component. If that is
     * missing or refused it falls back to the general listener list, and a toast is shown only
     * when that also fails.
     */
    static void settings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                activity.startActivity(new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                        .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", component(activity).flattenToString()));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        try { activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); }
        catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(activity, TrackingInfo.tr("Benachrichtigungszugriff in Android öffnen.", "Open notification access in Android settings."), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lookup errors such as an unknown package propagate, and a package with no signatures throws
     * SecurityException, so callers cannot mistake either case for a match.
     */
    static String signer(Context context, String source) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(source, PackageManager.GET_SIGNATURES);
        if (info.signatures == null || info.signatures.length == 0) throw new SecurityException();
        List<String> signers = new ArrayList<>();
        for (Signature signature : info.signatures) {
            signers.add(ReceiptLink.fingerprint(signature.toCharsString()));
        }
        // Sorting makes the result independent of the order of the signature array, so it can be
        // compared as a stored string.
        Collections.sort(signers);
        return signers.toString();
    }

    /**
     * Needs the current user, a non-empty source, and the posting package and the op package both
     * equal to source. Ongoing, group-summary and foreground-service notifications are rejected;
     * for example an ongoing notification leaves a non-zero masked value and returns false.
     */
    static boolean accept(String source, String sourcePackage, String packageName,
                          int flags, boolean currentUser) {
        return currentUser && !source.isEmpty() && source.equals(sourcePackage) && sourcePackage.equals(packageName)
                && (flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_GROUP_SUMMARY
                | Notification.FLAG_FOREGROUND_SERVICE)) == 0;
    }

    @Override
    public void onListenerConnected() {
        // Without configuration the listener asks to be unbound on API 24 and later. Below that it
        // stays bound, but onNotificationPosted ignores everything through the same configured
        // check.
        if (!CreditStore.configured(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) requestUnbind();
            return;
        }
        // Merkt sich, dass Android den Listener verbunden hat.
        CreditStore.prefs(this).edit().putBoolean("connected", true).apply();
    }

    @Override
    public void onListenerDisconnected() {
        CreditStore.prefs(this).edit().remove("connected").apply();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        if (notification == null || !CreditStore.configured(this)) return;
        SharedPreferences prefs = CreditStore.prefs(this);
        String source = prefs.getString("source", "");
        String sourcePackage = notification.getPackageName();
        // Checks the package before any other work, so unrelated notifications cost only one
        // string comparison.
        if (!source.equals(sourcePackage) || notification.getNotification() == null) return;
        // From API 29 the op package is also passed to accept, which requires it to equal source
        // as well.
        String packageName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? notification.getOpPkg() : notification.getPackageName();
        if (!accept(source, sourcePackage, packageName,
                notification.getNotification().flags, Process.myUserHandle().equals(notification.getUser()))) return;
        long post = notification.getPostTime();
        // A missing "since" value defaults to Long.MAX_VALUE, so nothing is processed until a
        // start time is stored.
        if (post < prefs.getLong("since", Long.MAX_VALUE)) return;
        // The single worker thread processes notifications one at a time, so CreditStore.receive
        // is never run concurrently from here.
        worker.execute(() -> {
            try {
                // Preferences may change between queueing and running, so source and since are
                // checked again. The live signer list must also equal the stored pin, which
                // rejects a package whose certificates differ from those recorded.
                if (!CreditStore.active(this) || !source.equals(prefs.getString("source", ""))
                        || !signer(this, source).equals(prefs.getString("pin", ""))
                        || post < prefs.getLong("since", Long.MAX_VALUE)) return;
                Bundle extras = notification.getNotification().extras;
                if (extras == null) return;
                String title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
                String text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT, "").toString();
                if (text.trim().isEmpty()) text = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
                // Prepends the title unless the body already starts with it; title "Gutschrift"
                // and body "CHF 50.00" give "Gutschrift CHF 50.00". An empty title leaves the text
                // unchanged.
                if (!text.startsWith(title)) text = title + " " + text;
                String key = CreditStore.token(this);
                JSONObject credit = CreditParser.parse(text, key, post);
                if (credit == null) return;
                // Combines key, owner, source, ShiftWindow.midnight(post, 0), currency, cents and
                // normalized text. Identical notifications with the same midnight value therefore
                // produce the same fingerprint.
                String fp = ReceiptLink.fingerprint(key + "|event|" + prefs.getString("owner", "") + "|"
                        + source + "|" + ShiftWindow.midnight(post, 0)
                        + "|" + credit.getString("currency") + "|" + credit.getLong("cents") + "|" + CreditParser.norm(text));
                CreditStore.receive(this, credit, key, source, fp);
            } catch (Exception ignored) {
                // Inhalte von Bankbenachrichtigungen werden weder geloggt noch angezeigt.
            }
        });
    }
}
