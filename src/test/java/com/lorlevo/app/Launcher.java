/*
 * Runs the app end to end in a JVM: main runs the nested Robolectric test through JUnit and turns
 * its result into an exit code. The test sets an Android ID, starts WelcomeActivity, grants any
 * permission it asked for and lets its delays run. It then starts whatever activity the welcome
 * screen launched, with the same intent. After about five seconds of real time for network
 * answers, it prints that activity's class and an indented tree of its views.
 */
package com.lorlevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlevo.app.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app under Robolectric as Android would from the launcher icon, and prints what the
 * main screen shows. Run by the README's start command; not a test.
 */
public class Launcher {

    public static void main(String[] args) {
        // Exits with 0 only when the run passed, so a shell script can detect a failed start.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            // A device has an Android ID, which the app logs in with; Robolectric's is unset.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
            // Only the last permission request is answered; with none, the flow simply goes on.
            if (request != null) {
                // The user allows what the permission dialog asks for.
                shadowOf(welcome.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // The result is delivered by hand with every entry granted, so the activity's
                // result handler goes on as after an allow.
                welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            // Moves the main looper's clock on 2.5 s, so messages posted with delays up to that
            // time run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // The class is taken from the started intent, so the run follows whichever screen the
            // welcome screen chose.
            ActivityController<?> main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            // Let the login and score requests come back from the servers.
            for (int i = 0; i < 50; i++) {
                // Real sleeps give the HTTP threads time to answer; each idleFor then runs their
                // posted callbacks and 100 ms of timers, over 50 rounds.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("Screen: " + main.get().getClass().getSimpleName());
            print(main.get().getWindow().getDecorView(), "");
        }

        private static void print(View view, String indent) {
            // Only ids in the app's own package, whose top byte is 0x7f, are looked up by name.
            // Framework ids and ids with no resource stay unnamed, which avoids a lookup that
            // would throw.
            String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                    ? view.getResources().getResourceEntryName(view.getId()) : null;
            String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
            // Views with neither an app id nor text are not printed and add no indent, so their
            // children appear at the parent's level.
            if (id != null || view instanceof TextView) {
                String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
                System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " " + id : "") + text + shown);
                indent += "  ";
            }
            // The children of a hidden group are skipped, while the group itself is still printed
            // with its marker.
            if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }
}
