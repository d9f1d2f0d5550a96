/*
 * The runner's hands and eyes on the app under Robolectric (host code, not part of the app): it
 * launches the app's real activities, follows the activities they start (results included),
 * presses views and dialog buttons by their text, types into fields, runs the jobs the app has
 * scheduled, allows permissions, moves the phone for the Play location stand-in, taps
 * notifications, restarts the phone, lists the visible texts and saves a screenshot.
 */
package com.melvetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public final class Screen {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requests = new ArrayDeque<>();
    /** Activities started outside the app, such as the portal's web pages. */
    public final List<Intent> outside = new ArrayList<>();
    private ShadowActivity.IntentForResult pending;

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Launches com.melvetix.app.location.<name> with the given intent (its component is set). */
    public static Screen open(String name, Intent intent) throws Exception {
        DeviceKeyStore.install();
        Screen screen = new Screen();
        screen.start(intent.setClassName(app(), "com.melvetix.app.location." + name), -1);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int request) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        stack.push(c);
        requests.push(request);
        c.setup();
        settle();
    }

    public Activity top() { return stack.peek().get(); }

    /** Lets background threads and posted work finish, then follows started and finished activities. */
    public Screen settle() throws Exception {
        idle();
        ShadowActivity shadow = shadowOf(top());
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next != null) {
            String name = next.intent.getComponent() == null ? "" : next.intent.getComponent().getClassName();
            if (name.startsWith("com.melvetix.app.") || name.startsWith("com.google.androidbrowserhelper.")) start(next.intent, next.requestCode);
            else { outside.add(next.intent); pending = next; }
        }
        if (top().isFinishing() && stack.size() > 1) {
            ShadowActivity finished = shadowOf(top());
            Intent started = top().getIntent();
            int request = requests.pop();
            stack.pop().pause().stop().destroy();
            if (request >= 0) shadowOf(top()).receiveResult(
                    started, finished.getResultCode(), finished.getResultIntent());
            stack.peek().resume();
            settle();
        }
        return this;
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : top().getWindow().getDecorView();
    }

    /** The texts of all shown text views, top to bottom, then the latest toast. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        List<Object> shown = new ArrayList<>();
        collect(root(), shown, null);
        shown.forEach(t -> out.add((String) t));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.add("toast: " + toast);
        return out;
    }

    /** Adds the shown texts to out, or with wanted set, the views that show it. */
    private static void collect(View v, List<Object> out, String wanted) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (wanted == null && !text.isEmpty()) out.add(text);
        if (wanted != null && (text.equals(wanted) || wanted.contentEquals(String.valueOf(v.getContentDescription()))))
            out.add(v);
        // List rows are matched through the adapter, by their whole text or its first line.
        if (v instanceof AdapterView && wanted != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if ((String.valueOf(list.getAdapter().getItem(i)) + "\n").startsWith(wanted + "\n"))
                    out.add(new AbstractMap.SimpleEntry<>(list, i));
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, wanted);
    }

    /** Clicks the first view showing this text that is, or lies in, a clickable view. */
    public Screen press(String text) throws Exception {
        List<Object> found = new ArrayList<>();
        collect(root(), found, text);
        for (Object match : found) {
            if (match instanceof Map.Entry) {
                AdapterView<?> list = (AdapterView<?>) ((Map.Entry<?, ?>) match).getKey();
                int position = (Integer) ((Map.Entry<?, ?>) match).getValue();
                list.performItemClick(null, position, list.getItemIdAtPosition(position));
                return settle();
            }
            View view = (View) match;
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (!view.isClickable()) continue;
            view.performClick();
            return settle();
        }
        throw new IllegalStateException("No view shows \"" + text + "\": " + texts());
    }

    /** Picks the option with this text in the spinner described by label. */
    public Screen choose(String label, String option) throws Exception {
        List<Object> found = new ArrayList<>();
        collect(root(), found, label);
        for (Object match : found)
            if (match instanceof Spinner) {
                Spinner spinner = (Spinner) match;
                for (int i = 0; i < spinner.getCount(); i++)
                    if (option.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
            }
        return settle();
    }

    /** Types into the index-th shown text field. */
    public Screen type(int index, String value) {
        List<EditText> fields = new ArrayList<>();
        fields(root(), fields);
        fields.get(index).setText(value);
        return this;
    }

    private static void fields(View v, List<EditText> out) {
        if (v instanceof EditText && v.getVisibility() == View.VISIBLE) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Answers the camera or the photo picker that the app started with this photo: the camera
     * writes it to the app's output URI, the picker returns its URI. The text seen on it, the
     * photo's sidecar "<photo>.txt", goes next to the page file the app makes from it, where the
     * text recognizer stand-in reads it.
     */
    public Screen photo(File image) throws Exception {
        boolean picker = Intent.ACTION_OPEN_DOCUMENT.equals(pending.intent.getAction());
        if (!picker) try (OutputStream out = app().getContentResolver().openOutputStream(
                pending.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(image.toPath()));
        }
        // The editor imports the photo as the next page of the receipt named by its "id" extra.
        File receipt = new File(app().getNoBackupFilesDir(), "receipts/" + top().getIntent().getStringExtra("id"));
        File[] pages = receipt.listFiles((dir, name) -> name.matches("page-[0-9]+\\.jpg"));
        File text = new File(image.getPath() + ".txt");
        if (text.isFile()) Files.copy(text.toPath(), new File(receipt,
                "page-" + (pages == null ? 1 : pages.length + 1) + ".jpg.txt").toPath());
        shadowOf(top()).receiveResult(pending.intent, Activity.RESULT_OK,
                picker ? new Intent().setData(Uri.fromFile(image.getAbsoluteFile())) : null);
        return settle();
    }

    /** Installs a launchable banking app, signed with a certificate of its own. */
    public static void bank(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(packageName.getBytes(StandardCharsets.UTF_8))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.applicationInfo = info.applicationInfo;
        activity.nonLocalizedLabel = label;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = activity;
        launcher.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /**
     * The user allows the app's notification listener in Android's settings; Android then binds
     * the listener, if the app has enabled it, and tells it that it is connected.
     */
    public static void allowListener() throws Exception {
        ComponentName component = new ComponentName(app(), "com.melvetix.app.location.BankListener");
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(component, true);
        if (app().getPackageManager().getComponentEnabledSetting(component)
                == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED) listener().onListenerConnected();
    }

    /** The app's notification listener, created as Android creates it when binding. */
    @SuppressWarnings("unchecked")
    private static NotificationListenerService listener() throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName("com.melvetix.app.location.BankListener");
        return (NotificationListenerService) Robolectric.buildService(type).create().get();
    }

    /** The user comes back to the app from another one, such as Android's settings. */
    public Screen resume() throws Exception {
        stack.peek().pause().stop().restart().start().resume();
        return settle();
    }

    /** A notification of another app, as Android hands it to the app's listener. */
    public static void notify(String packageName, String title, String text) throws Exception {
        NotificationListenerService listener = listener();
        Notification notification = new Notification.Builder(app(), "bank")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 10_123, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        Thread.sleep(300);
    }

    /** The user allows these permissions, answering the screen's request for them if it made one. */
    public Screen allow(String... names) throws Exception {
        shadowOf(app()).grantPermissions(names);
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        if (asked != null) top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        return settle();
    }

    /** The app's posted notifications, each as title, text and its buttons. */
    public static List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder line = new StringBuilder(n.extras.getString(Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action action : n.actions) line.append(" [").append(action.title).append(']');
            out.add(line.toString());
        }
        return out;
    }

    /** Taps a notification's button, or the notification itself, by the button's or title's text. */
    public Screen tap(String text) throws Exception {
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            PendingIntent target = text.equals(n.extras.getString(Notification.EXTRA_TITLE)) ? n.contentIntent : null;
            if (n.actions != null) for (Notification.Action action : n.actions) if (text.contentEquals(action.title)) target = action.actionIntent;
            if (target == null) continue;
            if (shadowOf(target).isActivityIntent()) start(new Intent(shadowOf(target).getSavedIntent()), -1);
            else { target.send(); idle(); }
            return settle();
        }
        throw new IllegalStateException("No notification shows \"" + text + "\": " + notifications());
    }

    /** The phone restarts: Play location forgets what was registered, then the boot broadcast goes out. */
    public static void reboot() throws Exception {
        for (PendingIntent receiver : LocationServices.getGeofencingClient(app()).fences().keySet())
            LocationServices.getGeofencingClient(app()).removeGeofences(receiver);
        for (PendingIntent receiver : FusedLocationProviderClient.requests().keySet())
            LocationServices.getFusedLocationProviderClient(app()).removeLocationUpdates(receiver);
        inside.clear();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    /** Which registered fences the phone is inside, by request id; a fence starts outside. */
    private static final Map<String, Boolean> inside = new HashMap<>();

    /**
     * The phone is now at this place: Play location reports the fences it crossed to the intent
     * they were registered with, then the fix to every live location request.
     */
    public Screen at(double latitude, double longitude) throws Exception {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        for (Map.Entry<PendingIntent, List<Geofence>> entry : LocationServices.getGeofencingClient(app()).fences().entrySet()) {
            List<String> entered = new ArrayList<>(), left = new ArrayList<>();
            for (Geofence fence : entry.getValue()) {
                float[] metres = new float[1];
                Location.distanceBetween(latitude, longitude, fence.getLatitude(), fence.getLongitude(), metres);
                boolean in = metres[0] <= fence.getRadius();
                if (in == inside.getOrDefault(fence.getRequestId(), false)) continue;
                inside.put(fence.getRequestId(), in);
                int wanted = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((fence.getTransitionTypes() & wanted) != 0) (in ? entered : left).add(fence.getRequestId());
            }
            if (!entered.isEmpty()) entry.getKey().send(app(), 0, crossed(Geofence.GEOFENCE_TRANSITION_ENTER, entered, fix));
            if (!left.isEmpty()) entry.getKey().send(app(), 0, crossed(Geofence.GEOFENCE_TRANSITION_EXIT, left, fix));
            idle();
        }
        for (PendingIntent receiver : FusedLocationProviderClient.requests().keySet()) {
            receiver.send(app(), 0, new Intent().putParcelableArrayListExtra(LocationResult.LOCATIONS, new ArrayList<>(List.of(fix))));
            idle();
        }
        return settle();
    }

    private static Intent crossed(int transition, List<String> ids, Location fix) {
        return new Intent().putExtra(GeofencingEvent.TRANSITION, transition)
                .putExtra(GeofencingEvent.FENCES, ids.toArray(new String[0])).putExtra(GeofencingEvent.LOCATION, fix);
    }

    /** Runs every job the app has scheduled once, as the platform's scheduler would. */
    @SuppressWarnings("unchecked")
    public static void jobs() throws Exception {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            JobService service = (JobService) Robolectric.buildService(type).create().get();
            service.onBind(new Intent());
            if (!job.isPeriodic() && job.getMinLatencyMillis() <= 0) scheduler.cancel(job.getId());
            JobParameters parameters = ReflectionHelpers.callConstructor(JobParameters.class,
                    ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, null),
                    ReflectionHelpers.ClassParameter.from(String.class, null),
                    ReflectionHelpers.ClassParameter.from(int.class, job.getId()),
                    ReflectionHelpers.ClassParameter.from(android.os.PersistableBundle.class, job.getExtras()),
                    ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null),
                    ReflectionHelpers.ClassParameter.from(android.content.ClipData.class, null),
                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    ReflectionHelpers.ClassParameter.from(android.net.Uri[].class, null),
                    ReflectionHelpers.ClassParameter.from(String[].class, null),
                    ReflectionHelpers.ClassParameter.from(android.net.Network.class, null));
            service.onStartJob(parameters);
        }
        idle();
    }

    /** Gives worker threads time and runs what they post to the main thread, delayed posts included. */
    private static void idle() throws InterruptedException {
        for (int round = 0; round < 12; round++) {
            Thread.sleep(80);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Draws the shown window into a PNG file. */
    public void screenshot(File file) throws Exception {
        View v = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
