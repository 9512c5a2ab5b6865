/*
 * Runs the tunnel against a StandInServer.Gateway on a free loopback port, with AppParam pointed
 * at it; the gateway answers each zero-length keep-alive frame and drops everything else. Tests
 * bring the tunnel up through MainActivity or ConnectActivity, wait for status through Harness,
 * and close the gateway to force failures. Teardown stops the keep-alive before closing the
 * gateway.
 */
package de.blinkt.mashang6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import de.blinkt.mashang6.activities.ConnectActivity;
import de.blinkt.mashang6.activities.LoginActivity;
import de.blinkt.mashang6.activities.MainActivity;
import de.blinkt.mashang6.activities.SettingActivity;
import de.blinkt.mashang6.activities.StartPage;
import de.blinkt.mashang6.activities.TrafficStatics;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.core.OpenVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private StandInServer.Gateway gateway;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // Port 0 lets the system choose a free port, which getPort reads back for AppParam.
        gateway = new StandInServer.Gateway(InetAddress.getLoopbackAddress(), 0);
        AppParam.setGateWay("127.0.0.1");
        AppParam.GateWayPORT = gateway.getPort();
    }

    @After
    public void tearDown() throws Exception {
        OpenVpnService.stoptKeepAlive();
        gateway.close();
    }

    /**
     * Takes the next started activity off the queue and requires it to launch the "mashang6"
     * profile in LaunchVPN; a VpnProfile built again with that name is expected to give the same
     * UUID.
     */
    private static Intent launchVpnIntent() {
        Intent launch = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(new VpnProfile("mashang6").getUUID().toString(),
                launch.getStringExtra("de.blinkt.mashang6.shortcutProfileUUID"));
        return launch;
    }

    /** MainActivity's first focus starts LaunchVPN, which brings the tunnel up. */
    private void tunnelUp() {
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        Harness.launchVpn(launchVpnIntent());
        assertTrue(Harness.waitForStatus(1));
    }

    @Test
    public void mainScreenBringsTheTunnelUpAndCountsItsTraffic() {
        AppParam.bIsConnected = false;
        tunnelUp();
        assertTrue(AppParam.bIsConnected);
        // After five seconds of keep-alives, the in and out counters and the stored LastFlowIn
        // must all be above zero.
        Harness.idle(5000);
        assertTrue(AppParam.curIn > 0);
        assertTrue(AppParam.curOut > 0);
        assertTrue(AppParam.getPreferences().getLong("LastFlowIn", 0) > 0);

        TrafficStatics traffic = Robolectric.buildActivity(TrafficStatics.class).setup().get();
        String curUp = ((TextView) traffic.findViewById(R.id.CurUp)).getText().toString();
        // The sent count must be in bytes and start with a non-zero digit.
        assertTrue(curUp, curUp.matches("[1-9][0-9]* B / .*"));
        assertNotEquals("0 B", ((TextView) traffic.findViewById(R.id.totalDown)).getText().toString());
    }

    @Test
    public void settingsIPv4StopsTheTunnelAndIPv6StartsItAgain() {
        tunnelUp();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Drops the broadcasts recorded so far, so that only those following the click are left.
        shadowOf(Harness.app()).clearBroadcastIntents();
        setting.findViewById(R.id.setting_connect_v4).performClick();
        assertTrue(Harness.waitForStatus(0));
        assertFalse(AppParam.bIsConnected);

        // Choosing IPv6 again must start LaunchVPN anew.
        setting.findViewById(R.id.setting_connect_v6).performClick();
        launchVpnIntent();
    }

    @Test
    public void connectScreenReconnectsAndShowsAFailure() throws Exception {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.findViewById(R.id.btn_connect).performClick();
        Harness.launchVpn(launchVpnIntent());
        assertTrue(Harness.waitForStatus(1));
        assertEquals(MainActivity.class.getName(), Harness.waitForActivity().getComponent().getClassName());

        // Stopping the keep-alive and closing the gateway make the second connect fail. The result
        // must be status 2, the idle button label and the failure toast.
        OpenVpnService.stoptKeepAlive();
        gateway.close();
        shadowOf(Harness.app()).clearBroadcastIntents();
        connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.findViewById(R.id.btn_connect).performClick();
        Harness.launchVpn(launchVpnIntent());
        assertTrue(Harness.waitForStatus(2));
        assertEquals("点击连接", ((TextView) connect.findViewById(R.id.txt_connect)).getText().toString());
        assertEquals("连接失败！请检查网络是否通畅", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gatewayGoingAwayEndsInAFailure() throws Exception {
        tunnelUp();
        shadowOf(Harness.app()).clearBroadcastIntents();
        // Closing the gateway also closes its open client sockets, so the running tunnel loses its
        // connection; it must end at status 2, disconnected and not reconnecting.
        gateway.close();
        assertTrue(Harness.waitForStatus(2));
        assertFalse(AppParam.bIsConnected);
        assertFalse(OpenVpnService.isReConnecting);
    }

    @Test
    public void revokeMakesTheNextLaunchOpenConnect() {
        tunnelUp();
        // onRevoke is called on a new service instance and must set bIsRevoke to 1; a StartPage
        // built afterwards then opens ConnectActivity.
        Robolectric.buildService(OpenVpnService.class).create().get().onRevoke();
        assertEquals(1, AppParam.bIsRevoke);
        Robolectric.buildActivity(StartPage.class).setup();
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(Harness.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failed6over4OpensSignInWithItsDialog() throws Exception {
        // With the gateway closed and runMode 1, the launch fails. The app must set b6over4Failed
        // and open the sign-in screen, whose dialog describes the failure.
        gateway.close();
        AppParam.runMode = 1;
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        Harness.launchVpn(launchVpnIntent());
        Intent login = Harness.waitForActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(OpenVpnService.b6over4Failed);
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("节省带宽模式运行失败"));
    }

    @Test
    public void byteCountsAtTheirUnitEdges() {
        // With true, the count is bytes times 8 in SI units: 124 bytes is 992 bit, 125 is 1000 bit
        // (shown as 1.0 kbit), and 125000 is 1.0 Mbit. With false, the units are based on 1024, so
        // 1023 stays in B and 1024 becomes 1.0 KiB.
        assertEquals("0 bit", OpenVpnService.humanReadableByteCount(0, true));
        assertEquals("992 bit", OpenVpnService.humanReadableByteCount(124, true));
        assertEquals("1.0 kbit", OpenVpnService.humanReadableByteCount(125, true));
        assertEquals("1.0 Mbit", OpenVpnService.humanReadableByteCount(125000, true));
        assertEquals("1023 B", OpenVpnService.humanReadableByteCount(1023, false));
        assertEquals("1.0 KiB", OpenVpnService.humanReadableByteCount(1024, false));
        assertEquals("1.0 MiB", OpenVpnService.humanReadableByteCount(1024 * 1024, false));
    }
}
