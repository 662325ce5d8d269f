package com.norvivel.cardealers.task;

import static com.norvivel.cardealers.task.Launch.USER;
import static com.norvivel.cardealers.task.Launch.settle;
import static com.norvivel.cardealers.task.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.norvivel.cardealers.R;
import com.norvivel.cardealers.RequestHandler;
import com.norvivel.cardealers.server.TaskServer;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskOneTest {
    /**
     * A new server per test, so every test starts at zero impressions and clicks.
     */
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = Launch.serve();
        Launch.signIn(USER);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once; the next setUp points the proxy properties at a new
        // port.
        server.stop();
    }

    /**
     * Opens TaskOne directly rather than through the launch intent.
     */
    private static TaskOne open() throws Exception {
        return Launch.open(new Intent(RuntimeEnvironment.getApplication(), TaskOne.class));
    }

    // the screen TaskOne started for itself, opened as the phone would
    private static TaskOne reopened(TaskOne screen) throws Exception {
        // The screen starts a fresh TaskOne after a credit; that started intent is reopened here
        // so the updated counts can be read.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TaskOne.class.getName(), next.getComponent().getClassName());
        return Launch.open(next);
    }

    private static Button startBtn(TaskOne screen) {
        return screen.findViewById(R.id.startBtn);
    }

    private static Dialog startAd(TaskOne screen) {
        startBtn(screen).performClick();
        // Five seconds of looper time carries the countdown through to the ad. At one second the
        // ad is not up yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Dialog ad) {
        // dismiss fires the stub's onAdClosed. idle runs the posted callback, and settle waits for
        // the credit request it starts.
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    private static void tap(Dialog ad) {
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /**
     * one, two and three must equal the user's uplines in users.csv, or task.php answers "no
     * verify" and the assertion fails.
     */
    private static void credit(String type, int times) {
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", USER);
        map.put("task", "1");
        map.put("type", type);
        map.put("one", "7");
        map.put("two", "8");
        map.put("three", "9");
        // Each call credits once, so credit("impression", 18) fills the impression target.
        for (int n = 0; n < times; n++) {
            assertEquals("Task Add Successfully", new RequestHandler()
                    .sendPostRequest("http://cardealer.example/12MyApps/car_dealer/task.php", map));
        }
    }

    @Test
    public void opensWithTitleUpBannerAndInstallIcon() throws Exception {
        TaskOne screen = open();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Task 1", bar.getTitle());
        // The up arrow shows only when the DISPLAY_HOME_AS_UP bit is set.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The banner is added as the first child of adViewtwo.
        assertTrue(((ViewGroup) screen.findViewById(R.id.adViewtwo)).getChildAt(0) instanceof AdView);
        // The first relative compound drawable is the start one, which holds the install icon.
        assertNotNull(((TextView) screen.findViewById(R.id.completeClick)).getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void savesUplinesForTheNextScreen() throws Exception {
        open();
        SharedPreferences code = RuntimeEnvironment.getApplication().getSharedPreferences("code", Context.MODE_PRIVATE);
        // The uplines 7, 8 and 9 come from upline_id.php for USER and are stored in the "code"
        // preferences.
        assertEquals("7 8 9", code.getString("one", "") + " " + code.getString("two", "") + " " + code.getString("three", ""));
    }

    @Test
    public void showsProgressAndFinish() throws Exception {
        TaskOne screen = open();
        // Targets are 18 impressions and 1 click.
        assertEquals("0/18", text(screen, R.id.completeImp));
        assertEquals("0/1", text(screen, R.id.completeClick));
        assertTrue(startBtn(screen).isEnabled());

        credit("impression", 18);
        credit("click", 1);
        // Reopened because the counts are read only when the screen starts.
        screen = open();
        assertEquals("18/18", text(screen, R.id.completeImp));
        assertEquals("1/1", text(screen, R.id.completeClick));
        assertEquals("Task Finish", startBtn(screen).getText().toString());
        assertFalse(startBtn(screen).isEnabled());
    }

    @Test
    public void unknownUserGetsAMessageAndNoStart() throws Exception {
        // Overrides setUp's sign-in with an id the server does not know.
        Launch.signIn("999");
        assertFalse(startBtn(open()).isEnabled());
        assertEquals("Sorry try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startCountsDownThenShowsTheAd() throws Exception {
        TaskOne screen = open();
        startBtn(screen).performClick();
        // Start is disabled as soon as the countdown begins.
        assertFalse(startBtn(screen).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int early = Integer.parseInt(text(screen, R.id.txt1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The countdown text has gone down between one and five seconds.
        assertTrue(Integer.parseInt(text(screen, R.id.txt1)) < early);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startComesBackWhenNoAdHasLoaded() throws Exception {
        // With no inter unit stored, the stub ad never loads. The screen must then enable start
        // again instead of showing an ad.
        RuntimeEnvironment.getApplication().getSharedPreferences("code", Context.MODE_PRIVATE)
                .edit().remove("inter").commit();
        TaskOne screen = open();
        startAd(screen);
        assertTrue(startBtn(screen).isEnabled());
    }

    @Test
    public void impressionIsCreditedOnTheFirstVisit() throws Exception {
        // no uplines stored yet: upline_id.php gives them
        TaskOne screen = open();
        close(startAd(screen));
        assertEquals("Impression SuccessFul", ShadowToast.getTextOfLatestToast());
        assertEquals("1/18", text(reopened(screen), R.id.completeImp));
    }

    @Test
    public void impressionWithTheServerOutOfReachAsksToTryAgain() throws Exception {
        TaskOne screen = open();
        Dialog ad = startAd(screen);
        // Stopping the server between showing and closing the ad makes the credit POST fail, so
        // RequestHandler gives "".
        server.stop();
        close(ad);
        assertEquals("Sorry try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installIsCreditedWhenAnAppWasAdded() throws Exception {
        // Impressions are already full, so this ad counts towards the click.
        credit("impression", 18);
        TaskOne screen = open();
        Dialog ad = startAd(screen);
        tap(ad);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.advertised";
        // A package added between the tap and the close stands for the user installing the
        // advertised app.
        shadowOf(screen.getPackageManager()).installPackage(installed);
        close(ad);
        assertEquals("Install SuccessFul", ShadowToast.getTextOfLatestToast());
        // 18/18 and 1/1 together finish the task.
        assertEquals("Task Finish", startBtn(reopened(screen)).getText().toString());
    }

    @Test
    public void installWithoutANewAppOrWithoutATapIsNotCredited() throws Exception {
        credit("impression", 18);
        TaskOne screen = open();
        Dialog ad = startAd(screen);
        tap(ad);
        close(ad);
        // A tap with no new package gives no toast and no credit.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("0/1", text(reopened(screen), R.id.completeClick));

        screen = open();
        ad = startAd(screen);
        close(ad);
        // Without a tap, closing brings up a different dialog that is still showing, and nothing
        // is credited.
        assertNotSame(ad, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0/1", text(reopened(screen), R.id.completeClick));
    }

    @Test
    public void upFinishesTheScreenAndItsCountdown() throws Exception {
        // Kept as a controller so the activity can be driven through destroy.
        ActivityController<TaskOne> controller = Robolectric.buildActivity(TaskOne.class).setup();
        settle();
        TaskOne screen = controller.get();
        startBtn(screen).performClick();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // After destroy, five more seconds pass without the countdown's ad appearing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
