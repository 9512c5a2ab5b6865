package de.blinkt.mashang6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.blinkt.mashang6.activities.LoginActivity;
import de.blinkt.mashang6.core.OpenVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubs.StandInServer;

/**
 * In a JVM of its own (surefire forks one a class): the push reaches whichever listening thread
 * accepts it, and only this test's ListenServerService may listen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = StandInServer.start("--users", "stubs/users.txt");
    }

    @After
    public void tearDown() throws Exception {
        OpenVpnService.stoptKeepAlive();
        server.close();
    }

    @Test
    public void signingInElsewhereSignsThisAppOut() throws Exception {
        Harness.signedIn("student", "secret123");
        // another device: a sign-in from another loopback address
        try (Socket elsewhere = new Socket(InetAddress.getByName("127.0.0.1"), 2014, InetAddress.getByName("127.0.0.2"), 0)) {
            DataOutputStream out = new DataOutputStream(elsewhere.getOutputStream());
            // The message is type 0x02 with a total length of 334: 5 header bytes, 256 for the
            // name, 16 for the password and one byte. Then come 32 + 24 bytes, which the server
            // reads as a 32-byte text and two int-and-long pairs; the traffic fields are zero, so
            // the score doesn't change.
            out.writeByte(0x02);
            out.writeInt(334);
            out.write(Arrays.copyOf("student".getBytes(StandardCharsets.UTF_8), 256));
            out.write(Arrays.copyOf("secret123".getBytes(StandardCharsets.UTF_8), 16));
            out.writeByte(0x01);
            out.write(new byte[32 + 24]);
            InputStream in = elsewhere.getInputStream();
            // Reads only the reply's type, its length and the first body byte; that byte is the
            // sign-in state, and 0 means success.
            byte[] reply = new byte[6];
            assertEquals(6, in.read(reply));
            assertEquals(0, reply[5]);
        }
        // The push must be answered with 0x13 and followed by the app's exit message.
        assertTrue(server.log.contains("push to 127.0.0.1: answer 0x13"));
        assertTrue(server.log.contains("exit: student"));
        Intent login = Harness.waitForActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals("您的账号在其他设备登录，如非本人操作，建议您修改密码", Harness.dialogMessage());
    }

}
