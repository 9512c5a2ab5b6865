/*
 * Checks the option, settings, traffic and IPv6-check screens, plus AppParam.setStage, without any
 * server. The screens are driven through Robolectric, and the tests read back preferences,
 * drawables, text and started activities. Each test starts from Harness.reset.
 */
package de.blinkt.mashang6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.blinkt.mashang6.activities.ChangePassword;
import de.blinkt.mashang6.activities.IPv6CheckActivity;
import de.blinkt.mashang6.activities.MainActivity;
import de.blinkt.mashang6.activities.OptionActivity;
import de.blinkt.mashang6.activities.SettingActivity;
import de.blinkt.mashang6.activities.StartPage;
import de.blinkt.mashang6.activities.TrafficStatics;
import de.blinkt.mashang6.api.AppParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class OptionTest {
    @Before
    public void setUp() {
        Harness.reset();
    }

    /**
     * Returns the resource id that the ImageView's current drawable was created from.
     */
    private static int drawable(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void optionScreenShowsTheUserAndOpensEachItem() {
        AppParam.setUserName("student");
        AppParam.setScore(120);
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        assertEquals("student", ((TextView) option.findViewById(R.id.option_username)).getText().toString());
        // A score of 120 falls in the third tier, whose limit is 200, so 80 points are left; the
        // tier limits are traced in setStageTiersAndPointsLeft.
        assertEquals("积分：120  距下一级还差80分", ((TextView) option.findViewById(R.id.option_score)).getText().toString());
        assertEquals(R.drawable.stage3, drawable(option, R.id.image_lv));

        int[] items = {R.id.me_change_psw, R.id.me_flow, R.id.me_setting, R.id.option_return};
        Class<?>[] screens = {ChangePassword.class, TrafficStatics.class, SettingActivity.class, MainActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Builds a new OptionActivity on each pass, since each item click must finish the
            // screen it was made on.
            option = Robolectric.buildActivity(OptionActivity.class).setup().get();
            option.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(Harness.app()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(option.isFinishing());
        }
    }

    @Test
    public void settingsToggleTheirPreferences() {
        AppParam.setUserName("student");
        AppParam.setPassword("secret123");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] toggles = {R.id.setting_auto_login, R.id.setting_auto_start, R.id.setting_version_check, R.id.setting_IPv6Env_check};
        String[] keys = {"AUTO_ISCHECK", "OPEN_AUTO_RUN", "CheckVersion", "CheckIPv6Env"};
        // The state each toggle starts from; only CheckIPv6Env starts on.
        boolean[] defaults = {false, false, false, true};
        for (int i = 0; i < toggles.length; i++) {
            for (int click = 1; click <= 2; click++) {
                setting.findViewById(toggles[i]).performClick();
                // The first click flips the default and the second restores it; for CheckIPv6Env,
                // on is false and then true. Passing !on as the getBoolean default makes a missing
                // key fail the check.
                boolean on = defaults[i] ^ (click == 1);
                assertEquals(keys[i], on, AppParam.getPreferences().getBoolean(keys[i], !on));
                assertEquals(keys[i], on ? R.drawable.setting_on : R.drawable.setting_off, drawable(setting, toggles[i]));
            }
        }
        // After all the toggles, the remember-password flag and both credentials are expected in
        // the preferences.
        assertEquals("yes", AppParam.getPreferences().getString("RemPsw", "no"));
        assertEquals("student", AppParam.getPreferences().getString("UserName", ""));
        assertEquals("secret123", AppParam.getPreferences().getString("Password", ""));
    }

    @Test
    public void trafficOffTheTunnelCountsFromTheScreenAndNoTime() {
        AppParam.bIsConnected = false;
        // The start time is 3723000 ms ago, which would be 1 h 2 min 3 s; with the tunnel off, the
        // timer must still read zero.
        AppParam.curSeconds = System.currentTimeMillis() - 3723000;
        ShadowTrafficStats.setTotalTxBytes(5000);
        // The first screen is built and destroyed while 5000 bytes count as sent. The second
        // screen sees 6000 but must show 0 B, so it counts only from its own start.
        Robolectric.buildActivity(TrafficStatics.class).setup().destroy();
        ShadowTrafficStats.setTotalTxBytes(6000);
        TrafficStatics traffic = Robolectric.buildActivity(TrafficStatics.class).setup().get();
        assertEquals("0 B / 0", ((TextView) traffic.findViewById(R.id.CurUp)).getText().toString());
        Harness.idle(1500);
        Harness.idle(0);
        assertEquals("0时0分0秒", ((TextView) traffic.findViewById(R.id.timer)).getText().toString());
    }

    @Test
    public void repairRestartsWifi() throws Exception {
        // These StartPage statics set the state that the check screen reads; with them, message 3
        // must turn the button into the repair button.
        StartPage.ipv6Module = true;
        StartPage.netType = 2;
        StartPage.netEnv = 3;
        StartPage.ipAddr = "2001:db8::5\n";
        StartPage.connectState = 0;
        IPv6CheckActivity check = Robolectric.buildActivity(IPv6CheckActivity.class).setup().get();
        check.SendMsg(3);
        Harness.idle(10);
        Button button = check.findViewById(R.id.login_btn_login);
        assertEquals("修  复", button.getText().toString());

        WifiManager wifi = (WifiManager) Harness.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        button.performClick();
        boolean seenOff = false;
        // Polls about once a millisecond, up to 2000 times, until Wi-Fi has been seen off and is
        // on again; seenOff stays true once it is set.
        for (int i = 0; i < 2000 && !(seenOff && wifi.isWifiEnabled()); i++) {
            seenOff |= !wifi.isWifiEnabled();
            Thread.sleep(1);
        }
        assertTrue("WiFi switched off", seenOff);
        assertTrue("WiFi switched on again", wifi.isWifiEnabled());
    }

    @Test
    public void setStageTiersAndPointsLeft() {
        // The cases fit tier limits that double from 50: stage1 goes up to 50, stage2 up to 100,
        // and stage12 ends at 102400 = 50 × 2^11. leftTime is the points left to the tier's limit,
        // so 51 leaves 49. Above 102400 or below 0, the result is 0.
        assertEquals(R.drawable.stage1, AppParam.setStage(0));
        assertEquals(50, AppParam.leftTime);
        assertEquals(R.drawable.stage1, AppParam.setStage(50));
        assertEquals(0, AppParam.leftTime);
        assertEquals(R.drawable.stage2, AppParam.setStage(51));
        assertEquals(49, AppParam.leftTime);
        assertEquals(R.drawable.stage12, AppParam.setStage(102400));
        assertEquals(0, AppParam.leftTime);
        assertEquals(0, AppParam.setStage(102401));
        assertEquals(0, AppParam.leftTime);
        assertEquals(0, AppParam.setStage(-1));
    }
}
