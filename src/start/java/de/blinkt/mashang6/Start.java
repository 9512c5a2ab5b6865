/*
 * run() opens StartPage, then loops every 250 ms. Each round it advances the main looper's clock
 * and real time, creates and starts each service the app started, and opens the app's own started
 * activities, printing any other intent. It also prints new toasts and dialogs. open keeps the
 * newest live activity in screen, and the sign-in steps act on that field. main runs the class as
 * a JUnit test and turns the result into the exit code.
 */
package de.blinkt.mashang6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.blinkt.mashang6.activities.IPv6CheckActivity;
import de.blinkt.mashang6.activities.LoginActivity;
import de.blinkt.mashang6.activities.StartPage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/**
 * The start: runs the app's launcher, StartPage, in its host here, Robolectric, and does the phone's
 * part. It opens each activity and starts each service that the app starts, grants the VPN
 * permission, runs the main looper and lets the app's own timers and threads run, and prints each
 * screen as it opens. Given a user name and a password (-Dmashang6.user, -Dmashang6.password), it
 * presses the IPv6 check's 登  录 and signs in. It stops after -Dmashang6.seconds (default 45).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The exit code is 0 only when the run passes; an exception thrown from the app fails it.
        boolean ok = JUnitCore.runClasses(Start.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    private Activity screen;
    /**
     * Each automated press happens at most once per run.
     */
    private boolean pressed, typed;
    /**
     * The last toast text and dialog printed, so each is printed again only when it changes.
     */
    private String toast;
    private Dialog dialog;

    @Test
    public void run() throws Exception {
        String user = System.getProperty("mashang6.user");
        String password = System.getProperty("mashang6.password");
        // Defaults to 45 s of wall time; for example, -Dmashang6.seconds=10 ends the loop after
        // 10000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("mashang6.seconds", 45);
        // A null prepare result makes VpnService.prepare return null, so LaunchVPN starts the
        // service without a permission dialog.
        ShadowVpnService.setPrepareResult(null);
        open(Robolectric.buildActivity(StartPage.class, new Intent(Intent.ACTION_MAIN)));
        while (System.currentTimeMillis() < end) {
            // Both clocks advance: the app's handlers run on the looper's clock, and its threads
            // run in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
            Intent next;
            // Each started intent is built as a new service instance, created and given one start
            // command, so a service started twice is created twice.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                System.out.println("-- service " + next.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class), next)
                        .create().startCommand(0, 1);
            }
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents with no component, or for another package, are printed instead of
                // opened.
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals("de.blinkt.mashang6"))
                    System.out.println("-- opens " + next);
                else
                    open(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
                System.out.println("-- toast: " + (toast = ShadowToast.getTextOfLatestToast()));
            // Only a dialog that is showing and has not been printed yet is printed.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing())
                print("dialog", (dialog = ShadowDialog.getLatestDialog()).getWindow().getDecorView());
            // Without a user name the run only watches and presses nothing.
            if (user == null || screen == null)
                continue;
            if (screen instanceof IPv6CheckActivity && !pressed) {
                Button login = screen.findViewById(R.id.login_btn_login);
                // The button is pressed only when it carries the sign-in label and is enabled;
                // with the check's other label, "选择网络", it is left alone.
                if (login.getText().toString().equals("登  录") && login.isEnabled()) {
                    pressed = true;
                    login.performClick();
                }
            } else if (screen instanceof LoginActivity && !typed && screen.findViewById(R.id.login_btn_login).isEnabled()) {
                typed = true;
                ((EditText) screen.findViewById(R.id.login_edit_account)).setText(user);
                ((EditText) screen.findViewById(R.id.login_edit_pwd)).setText(password);
                screen.findViewById(R.id.login_btn_login).performClick();
            }
        }
        System.out.println("-- stopped after the time given");
    }

    private void open(ActivityController<? extends Activity> controller) {
        Activity a = controller.setup().get();
        // An activity that finished during setup, such as LaunchVPN after it starts the service,
        // is neither made the screen nor printed.
        if (a.isFinishing())
            return;
        // Gives the activity window focus, as a phone does once the activity is shown.
        controller.windowFocusChanged(true);
        screen = a;
        print(a.getClass().getSimpleName(), a.getWindow().getDecorView());
    }

    private static void print(String title, View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + title + texts);
    }

    private static void collect(View v, StringBuilder texts) {
        // A hidden view (INVISIBLE or GONE) is skipped with its whole subtree, so its children's
        // texts are never printed.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Buttons and EditTexts are TextViews, so their labels and typed text are collected too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
