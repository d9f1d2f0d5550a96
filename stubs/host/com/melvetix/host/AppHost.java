/*
 * The app's start on this machine (host code, not part of the app): starts the portal stand-in,
 * then launches a real activity of the app under Robolectric, as the launcher would, and works
 * through the steps given after its name:
 *   extra:key=value   an intent extra (true/false become booleans)    data:uri   the intent's data
 *   type:N=text       text into the N-th field (from 0)                press:Text press that view
 *   jobs              run the scheduled jobs                           back       press back
 *   choose:Label=Option  pick an option of the list described by Label
 *   bank:package=Label   install a banking app     allow-listener   allow notification access
 *   notify:package|title|text   that app posts a notification
 *   photo:file        answer the camera or photo picker with this image (its text in file.txt, for OCR)
 *   allow-location    allow location access     allow-notifications   allow notifications
 *   at:lat,lon        the phone is now at this place (then shown again)
 *   tap:Text          tap the notification with this title, or its button with this text
 *   reboot            restart the phone
 * After each step it prints the visible texts; at the end it saves target/screen.png.
 */
package com.melvetix.host;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public final class AppHost {
    public static void main(String[] args) throws Exception {
        Portal.start();
        System.out.println("Portal stand-in at " + System.getProperty("melvetix.portal")
                + " · account " + Portal.EMAIL + " / " + Portal.PASSWORD);
        // The session runs in Robolectric's own class loader, so the steps travel as a property.
        System.setProperty("melvetix.steps", String.join("\n", args.length == 0 ? new String[]{"FieldHome"} : args));
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        @Test public void run() throws Exception {
            List<String> steps = Arrays.asList(System.getProperty("melvetix.steps").split("\n"));
            Intent intent = new Intent();
            int i = 1;
            for (; i < steps.size() && steps.get(i).matches("(extra|data):.*"); i++) {
                String step = steps.get(i), value = step.substring(step.indexOf(':') + 1);
                if (step.startsWith("data:")) intent.setData(Uri.parse(value));
                else {
                    String key = value.substring(0, value.indexOf('=')), v = value.substring(key.length() + 1);
                    if (v.equals("true") || v.equals("false")) intent.putExtra(key, Boolean.parseBoolean(v));
                    else intent.putExtra(key, v);
                }
            }
            Screen screen = Screen.open(steps.get(0), intent);
            show(steps.get(0), screen);
            for (; i < steps.size(); i++) {
                String step = steps.get(i), value = step.substring(step.indexOf(':') + 1);
                if (step.startsWith("press:")) screen.press(value);
                else if (step.startsWith("type:"))
                    screen.type(Integer.parseInt(value.substring(0, value.indexOf('='))), value.substring(value.indexOf('=') + 1));
                else if (step.startsWith("choose:"))
                    screen.choose(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
                else if (step.startsWith("bank:"))
                    Screen.bank(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
                else if (step.equals("allow-listener")) { Screen.allowListener(); screen.resume(); }
                else if (step.startsWith("notify:")) {
                    String[] parts = value.split("\\|", 3);
                    Screen.notify(parts[0], parts[1], parts[2]);
                    screen.settle();
                }
                else if (step.equals("allow-location")) screen.allow(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                else if (step.equals("allow-notifications")) screen.allow(android.Manifest.permission.POST_NOTIFICATIONS);
                else if (step.startsWith("tap:")) screen.tap(value);
                else if (step.equals("reboot")) { Screen.reboot(); screen.resume(); }
                else if (step.startsWith("at:")) {
                    String[] point = value.split(",");
                    screen.at(Double.parseDouble(point[0]), Double.parseDouble(point[1])).resume();
                }
                else if (step.startsWith("photo:")) screen.photo(new File(value));
                else if (step.equals("jobs")) { Screen.jobs(); screen.settle(); }
                else if (step.equals("back")) { screen.top().onBackPressed(); screen.settle(); }
                else throw new IllegalArgumentException("Unknown step " + step);
                show(step, screen);
            }
            File png = new File("target/screen.png");
            screen.screenshot(png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static void show(String step, Screen screen) {
            System.out.println("== " + step + " → " + screen.top().getClass().getSimpleName()
                    + (screen.top().isFinishing() ? " (finished, result " + org.robolectric.Shadows.shadowOf(screen.top()).getResultCode() + ")" : ""));
            screen.texts().forEach(t -> System.out.println("  " + t));
            screen.outside.forEach(t -> System.out.println("  opens " + (t.getData() != null ? t.getData() : t.getAction())));
            screen.outside.clear();
            Screen.notifications().forEach(n -> System.out.println("  notification: " + n));
            org.robolectric.shadows.ShadowToast.reset();
        }
    }
}
