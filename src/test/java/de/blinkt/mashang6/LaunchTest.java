/*
 * Robolectric tests of the first screens. They check StartPage's version label and which screen it
 * opens depending on the CheckIPv6Env preference. They check how IPv6CheckActivity paints
 * StartPage's static check results and labels its button, and that a boot broadcast opens
 * StartPage only when OPEN_AUTO_RUN is set. Each test starts from Harness.reset, and the check
 * screen is driven by writing StartPage's static fields before it is built.
 */
package de.blinkt.mashang6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import de.blinkt.mashang6.activities.IPv6CheckActivity;
import de.blinkt.mashang6.activities.LoginActivity;
import de.blinkt.mashang6.activities.StartPage;
import de.blinkt.mashang6.api.AppParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        Harness.reset();
    }

    @Test
    public void startPageShowsVersionAndOpensTheCheckOrSignIn() throws Exception {
        // This page's started activity is taken off the queue below, so the second StartPage's
        // intent is the next one read.
        StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
        assertEquals("V2.0.0", ((TextView) page.findViewById(R.id.version_name)).getText().toString());
        Intent checkIntent = Harness.waitForActivity();
        assertEquals(IPv6CheckActivity.class.getName(), checkIntent.getComponent().getClassName());
        // this machine's IPv6 addresses as NetworkInterface gives them, without their scope
        String addresses = "";
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(nif.getInetAddresses()))
                if (a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                    addresses += InetAddress.getByAddress(a.getAddress()).getHostAddress() + "\n";
        IPv6CheckActivity check = Robolectric.buildActivity(IPv6CheckActivity.class, checkIntent).setup().get();
        // With no such address, for example on a machine with only IPv4, the screen shows the
        // fallback message.
        assertEquals(addresses.isEmpty() ? "获取不到当前IP地址" : addresses, text(check, R.id.text_ipaddr));

        // With the check turned off, a new StartPage opens the sign-in screen directly.
        AppParam.getEditor().putBoolean("CheckIPv6Env", false).commit();
        Robolectric.buildActivity(StartPage.class).setup();
        assertEquals(LoginActivity.class.getName(), Harness.waitForActivity().getComponent().getClassName());
    }

    /**
     * Every check result is fixed except connectState, so the two cases below differ only in the
     * connection texts and the button.
     */
    private IPv6CheckActivity check(int connectState) {
        StartPage.ipv6Module = true;
        StartPage.netType = 2;
        StartPage.netEnv = 3;
        StartPage.ipAddr = "2001:db8::5\n";
        // 0 gives the reachable screen and -1 the unreachable one, as the assertions below show.
        StartPage.connectState = connectState;
        return Robolectric.buildActivity(IPv6CheckActivity.class).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ipv6CheckPaintsAndItsButtonFollowsTheServer() {
        IPv6CheckActivity reachable = check(0);
        assertEquals("本机内核已安装了IPv6模块", text(reachable, R.id.text_module_check));
        assertEquals("当前网络连接类型是移动网络", text(reachable, R.id.text_net_check));
        assertEquals("2001:db8::5\n", text(reachable, R.id.text_ipaddr));
        assertEquals("当前网络环境是IPv4+IPv6双栈环境\n", text(reachable, R.id.text_net_env));
        assertEquals("IPv6连接网络成功", text(reachable, R.id.text_ipv6_state));
        Button button = reachable.findViewById(R.id.login_btn_login);
        assertEquals("登  录", button.getText().toString());
        // With the sign-in label, a click opens LoginActivity.
        button.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(Harness.app()).getNextStartedActivity().getComponent().getClassName());

        IPv6CheckActivity unreachable = check(-1);
        assertEquals("IPv6连接网络失败", text(unreachable, R.id.text_ipv6_state));
        // When IPv6 is unreachable the same button gets another label, and Start's automation
        // presses it only when it carries the sign-in label.
        assertEquals("选择网络", text(unreachable, R.id.login_btn_login));
    }

    @Test
    public void bootOpensStartPageOnlyWithOpenAutoRun() {
        // OPEN_AUTO_RUN is unset after reset, so this boot broadcast starts nothing.
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the receiver run before the activity queue is checked.
        Harness.idle(100);
        assertNull(shadowOf(Harness.app()).getNextStartedActivity());

        // With the preference set to true, the same broadcast opens StartPage.
        AppParam.getEditor().putBoolean("OPEN_AUTO_RUN", true).commit();
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Harness.idle(100);
        assertEquals(StartPage.class.getName(),
                shadowOf(Harness.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
