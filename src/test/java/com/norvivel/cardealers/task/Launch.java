/*
 * Boots the app under Robolectric against the in-process TaskServer. serve starts the server and
 * sends the JVM's plain-http traffic to it through the proxy properties. signIn seeds the
 * preferences and device id the screen reads. open builds and resumes the activity, then settle
 * waits out the request behind its "wait" dialog. serve and signIn must run before open, because
 * the screen reads that state while it is set up. TaskOneTest reuses these static helpers.
 */
package com.norvivel.cardealers.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.norvivel.cardealers.R;
import com.norvivel.cardealers.server.TaskServer;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the phone would, with the task server replacement behind the JVM's proxy:
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Must match a userid line in the server's users.csv; an unknown id such as "999" gets an
     * empty result.
     */
    static final String USER = "101";

    @Test
    public void start() throws Exception {
        serve();
        signIn(USER);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norvivel.cardealers");
        TaskOne screen = open(launch);
        TextView startBtn = screen.findViewById(R.id.startBtn);
        // Prints the title, both progress counters and the start button's text and state on one
        // line.
        System.out.println(screen.getSupportActionBar().getTitle()
                + " | impressions " + text(screen, R.id.completeImp)
                + " | clicks " + text(screen, R.id.completeClick)
                + " | " + startBtn.getText() + (startBtn.isEnabled() ? " (enabled)" : " (disabled)"));
    }

    static TaskServer serve() throws IOException {
        // Port 0 lets the server take any free port; the path is resolved against the working
        // directory.
        TaskServer server = new TaskServer(Paths.get("stubs/users.csv"), 0);
        // With http.proxyHost set, HttpURLConnection sends requests for any http host, such as
        // cardealer.example, to the local server, which matches only on the path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    // what the sign-in screens outside this project leave behind
    static void signIn(String user) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before the activity is built.
        app.getSharedPreferences("loginSession", Context.MODE_PRIVATE).edit()
                .putString("sessionId", user).putString("sessionMobile", "5550100")
                .putString("sessionEmail", user + "@example.com").commit();
        app.getSharedPreferences("code", Context.MODE_PRIVATE).edit()
                .putString("banner", "banner-unit").putString("inter", "inter-unit").commit();
        // Gives each user a distinct device id, e.g. "device-101".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + user);
    }

    static TaskOne open(Intent intent) throws ClassNotFoundException {
        // Resolves the activity from the intent's component, so a launch intent opens whatever the
        // manifest names. The cast below fails if that is not TaskOne.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate and resume, so the first request has begun before
        // settle runs.
        TaskOne opened = (TaskOne) Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return opened;
    }

    // waits for the background request behind the latest "wait" dialog
    static void settle() {
        // Waits at most 10 seconds and returns silently on timeout. If no dialog exists it returns
        // at once. Only the dialog found here is watched.
        long deadline = System.currentTimeMillis() + 10_000;
        Dialog latest = ShadowDialog.getLatestDialog();
        while (latest != null && latest.isShowing() && System.currentTimeMillis() < deadline) {
            // Runs posted main-thread work so the background result can be delivered. yield gives
            // the worker thread a chance to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
