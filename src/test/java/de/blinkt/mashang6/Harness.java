/*
 * Static helpers that put AppParam and other static flags back to fresh-start values, and that
 * advance the Robolectric main looper and real time together so the app's threads keep pace with
 * its handlers. waitFor polls a condition every 500 ms, and the wait helpers build on it. The
 * sign-in helpers chain screen setup, service start and clicks. Several helpers take intents off
 * the shadow application's started-activity and started-service queues, so each intent is seen
 * only once.
 */
package de.blinkt.mashang6;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import de.blinkt.mashang6.activities.LoginActivity;
import de.blinkt.mashang6.activities.MainActivity;
import de.blinkt.mashang6.activities.SettingActivity;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.api.ListenServerService;
import de.blinkt.mashang6.core.OpenVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/** What the tests share: the app's state back to a fresh start, and waiting on the app's threads. */
public class Harness {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's static state as at a fresh start, after StartPage has set the preferences. */
    public static void reset() {
        // The editor is made from these preferences, so the preferences are set first.
        AppParam.setPreferences(app().getSharedPreferences("mashang6", 0));
        AppParam.setEditor(AppParam.getPreferences().edit());
        AppParam.bIsConnected = true;
        AppParam.bIsRevoke = 0;
        AppParam.runMode = 0;
        AppParam.mainAct = null;
        AppParam.remoteLoginNotice = false;
        AppParam.socket = null;
        AppParam.setUserName("");
        AppParam.setIsRunning(false);
        AppParam.getAdArrayList().clear();
        AppParam.getAdLinkList().clear();
        MainActivity.isFrist = true;
        SettingActivity.isIPv6Net = true;
        OpenVpnService.b6over4Failed = false;
    }

    /** Runs the main looper for this time, on its clock and on the clock of the app's other threads. */
    public static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // Sleeping for as long as the looper idled gives the background threads the same time
            // to run.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until the condition holds (at most 30 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        // 60 rounds of 500 ms give about 30 s; the check after the loop gives the condition one
        // last chance.
        for (int i = 0; i < 60; i++) {
            if (condition.getAsBoolean())
                return true;
            idle(500);
        }
        return condition.getAsBoolean();
    }

    /** Idles the main looper until the app starts an activity. */
    public static Intent waitForActivity() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept in the
        // one-element array for the caller.
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Idles the main looper until the app broadcasts this status. */
    public static boolean waitForStatus(int status) {
        // Every broadcast recorded so far counts, including ones sent earlier in the same test.
        boolean seen = waitFor(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(b ->
                "de.blinkt.mashang6.RECEIVER".equals(b.getAction()) && b.getIntExtra("status", -1) == status));
        // the sending thread records a broadcast before it posts it to the receivers: let it post, then deliver
        idle(100);
        // idle(0) runs what is already due on the looper without moving its clock.
        idle(0);
        return seen;
    }

    public static boolean waitForToast(String text) {
        // Only the latest toast is compared, so a toast replaced before the check is missed.
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the services that the app has started, as the phone would. */
    public static void runStartedServices() {
        // Waits until at least one service has been started, then runs every started intent as
        // ListenServerService.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent s;
        while ((s = shadowOf(app()).getNextStartedService()) != null)
            Robolectric.buildService(ListenServerService.class, s).create().startCommand(0, 1);
    }

    /** The sign-in screen, with the listening service that it starts running. */
    public static LoginActivity signInScreen() {
        // setup runs create, start and resume; the service the screen starts then runs in
        // runStartedServices.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        runStartedServices();
        idle(500);
        return login;
    }

    /** Types the name and password into the sign-in screen and presses its button. */
    public static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_edit_account)).setText(user);
        ((EditText) login.findViewById(R.id.login_edit_pwd)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
    }

    /** Signs in through the sign-in screen and opens the main screen that it starts. */
    public static MainActivity signedIn(String user, String password) {
        signIn(signInScreen(), user, password);
        Intent main = waitForActivity();
        // When no activity starts within about 30 s, waitForActivity returns null and the next
        // call fails the test.
        org.junit.Assert.assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Idles past the 3 s that a push takes on a fresh main screen: the stand-in pushed nothing and no sign-in screen opened. */
    public static void assertStaysSignedIn(StandInServer server) {
        // 4000 ms covers the 3 s push delay with 1 s to spare.
        idle(4000);
        org.junit.Assert.assertTrue(server.log.stream().noneMatch(line -> line.startsWith("push")));
        Intent next;
        // Drains every started activity; none of them may be the sign-in screen.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null)
            org.junit.Assert.assertNotEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    public static String dialogMessage() {
        // The cast works only when the latest dialog is an AlertDialog.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** What the phone does with LaunchVPN's intent: the permission given, LaunchVPN starts the service. */
    public static void launchVpn(Intent launchVpn) {
        // With a null prepare result, LaunchVPN takes its no-dialog path and queues the service
        // start during setup.
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(LaunchVPN.class, launchVpn).setup();
        // That queued start is taken here and run as OpenVpnService.
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(OpenVpnService.class, service).create().startCommand(0, 1);
    }
}
