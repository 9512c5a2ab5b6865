package de.blinkt.mashang6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import de.blinkt.mashang6.activities.MainActivity;
import de.blinkt.mashang6.activities.SettingActivity;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.core.OpenVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/** What the tests share: the app's state back to a fresh start, and waiting on the app's threads. */
public class Harness {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's static state as at a fresh start, after StartPage has set the preferences. */
    public static void reset() {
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
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until the app starts an activity (at most 20 s). */
    public static Intent waitForActivity() {
        for (int i = 0; i < 40; i++) {
            idle(500);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null)
                return next;
        }
        return null;
    }

    /** Idles the main looper until the app broadcasts this status (at most 30 s). */
    public static boolean waitForStatus(int status) {
        for (int i = 0; i < 60; i++) {
            idle(500);
            for (Intent b : shadowOf(app()).getBroadcastIntents())
                if ("de.blinkt.mashang6.RECEIVER".equals(b.getAction()) && b.getIntExtra("status", -1) == status) {
                    idle(0);
                    return true;
                }
        }
        return false;
    }

    /** What the phone does with LaunchVPN's intent: the permission given, LaunchVPN starts the service. */
    public static void launchVpn(Intent launchVpn) {
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(LaunchVPN.class, launchVpn).setup();
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(OpenVpnService.class, service).create().startCommand(0, 1);
    }
}
