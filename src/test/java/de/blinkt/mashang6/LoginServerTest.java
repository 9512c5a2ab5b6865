package de.blinkt.mashang6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.blinkt.mashang6.activities.ChangePassword;
import de.blinkt.mashang6.activities.GetBackPassword;
import de.blinkt.mashang6.activities.LoginActivity;
import de.blinkt.mashang6.activities.MainActivity;
import de.blinkt.mashang6.activities.RegisterActivity;
import de.blinkt.mashang6.api.AppParam;
import de.blinkt.mashang6.api.CheckAvailable;
import de.blinkt.mashang6.core.OpenVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginServerTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // With no other options, the server binds login port 2014, reads its notices from
        // stubs/ads.txt and opens its own gateway on port 2016, all on 127.0.0.1.
        server = StandInServer.start("--users", "stubs/users.txt");
    }

    @After
    public void tearDown() throws Exception {
        OpenVpnService.stoptKeepAlive();
        server.close();
    }

    /**
     * Sets the text of the view with this id; the id must name an EditText in the activity's
     * layout, or the cast throws.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void signInListsTheAdsAndRefusesWrongUsers() {
        LoginActivity login = Harness.signInScreen();
        // The server answers a wrong password with state 2 and an unknown name with state 1, then
        // closes the connection; each must show its own toast and start no activity.
        Harness.signIn(login, "student", "wrongpass1");
        assertTrue(Harness.waitForToast("密码错误"));
        Harness.signIn(login, "nobody", "secret123");
        assertTrue(Harness.waitForToast("用户不存在"));
        assertNull(shadowOf(Harness.app()).getNextStartedActivity());

        // The save-password box is ticked before the sign-in that succeeds, so the name and
        // password are expected in the preferences afterwards.
        login.findViewById(R.id.login_cb_savepwd).performClick();
        Harness.signIn(login, "student", "secret123");
        assertEquals(MainActivity.class.getName(), Harness.waitForActivity().getComponent().getClassName());
        assertEquals("student", AppParam.getPreferences().getString("UserName", ""));
        assertEquals("secret123", AppParam.getPreferences().getString("Password", ""));

        // A fresh MainActivity lists the notices from stubs/ads.txt; the server keeps each line
        // with exactly one tab as one entry, which gives two here.
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().getListView();
        assertEquals(2, list.getAdapter().getCount());
        View pinned = list.getAdapter().getView(0, null, list);
        assertEquals("校园IPv6网络免费开放", ((TextView) pinned.findViewById(R.id.ad_text)).getText().toString());
        // The first entry is expected with R.drawable.ad_up as its image, unlike the second.
        assertEquals(R.drawable.ad_up,
                shadowOf(((ImageView) pinned.findViewById(R.id.ad_image)).getDrawable()).getCreatedFromResId());
        View news = list.getAdapter().getView(1, null, list);
        assertEquals("新版客户端发布", ((TextView) news.findViewById(R.id.ad_text)).getText().toString());
    }

    @Test
    public void signInReadsWholeRepliesAndLongNotices() throws Exception {
        // "校园IPv6网络" is 16 UTF-8 bytes, so the text is 160 bytes, or 168 with the "[新闻]" prefix;
        // the link is 30 + 100 = 130 bytes. The server writes each length in a single byte, so
        // both lengths are above 127 and have the top bit set.
        String text = "校园IPv6网络".repeat(10), link = "http://www.example.edu/notice/" + "1".repeat(100);
        Path ads = Files.createTempFile("ads", ".txt");
        ads.toFile().deleteOnExit();
        Files.write(ads, ("[新闻]" + text + "\t" + link + "\n").getBytes(StandardCharsets.UTF_8));
        server.close();
        // With --split-replies 100, every reply arrives as its 5 bytes of type and length and then
        // the rest 100 ms later, so the app must wait for the whole reply. --gateway-port 40016 is
        // the port that the sign-in reply reports for the gateway.
        server = StandInServer.start("--users", "stubs/users.txt", "--ads", ads.toString(),
                "--gateway-port", "40016", "--split-replies", "100");
        ListView list = Harness.signedIn("student", "secret123").getListView();
        // The displayed text is expected without the "[新闻]" prefix that the file gives.
        assertEquals(text, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ad_text)).getText().toString());
        assertEquals(link, AppParam.getAdLinkList().get(0));
        assertEquals("127.0.0.1", AppParam.getGateWay());
        assertEquals(40016, AppParam.getGateWayPORT());
    }

    @Test
    public void aServerThatHangsUpIsAFailure() throws Exception {
        // The default server is closed so this socket can take port 2014; setReuseAddress lets the
        // bind succeed right after that close.
        server.close();
        try (ServerSocket hangsUp = new ServerSocket()) {
            hangsUp.setReuseAddress(true);
            hangsUp.bind(new InetSocketAddress("127.0.0.1", 2014));
            // Accepts each connection, reads up to 512 bytes of its request and closes it without
            // a reply. When the try block closes the socket, accept throws and the thread ends.
            Thread t = new Thread(() -> {
                try {
                    while (true)
                        try (Socket c = hangsUp.accept()) {
                            c.getInputStream().read(new byte[512]);
                        }
                } catch (IOException e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
            AppParam.addAdArray("[新闻]新版客户端发布", "http://www.example.edu/news/2");
            Harness.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "student", "secret123");
            // A connection that closes with no reply must count as a failure, both for signing in
            // and for registering.
            assertTrue(Harness.waitForToast("与服务器连接失败!"));
            register("newuser", "new@example.edu", "abc12345", "abc12345");
            assertTrue(Harness.waitForToast("register_error"));
        }
    }

    @Test
    public void adClickOpensItsLink() {
        MainActivity main = Harness.signedIn("student", "secret123");
        // Clicking the first notice must start an ACTION_VIEW intent for that notice's link from
        // stubs/ads.txt.
        shadowOf(main.getListView()).performItemClick(0);
        Intent view = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.edu/notice/1", view.getDataString());
    }

    /**
     * Fills the four registration fields and presses the button, then returns the screen so that
     * its state can be checked.
     */
    private RegisterActivity register(String name, String email, String password, String again) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_register_username, name);
        type(register, R.id.et_register_email, email);
        type(register, R.id.et_register_password, password);
        type(register, R.id.et_register_psw_again, again);
        register.findViewById(R.id.btn_register).performClick();
        return register;
    }

    @Test
    public void registerAddsAUserOnce() {
        // Mismatched passwords are caught on the device: the toast is already there without
        // waiting, and the button stays enabled.
        RegisterActivity mismatch = register("newuser", "new@example.edu", "abc12345", "abc12346");
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(mismatch.findViewById(R.id.btn_register).isEnabled());

        // The server reads email, password and name from the request in that order. A new name and
        // email give 0x10, and the user is added as activated with a score of 0.
        RegisterActivity ok = register("newuser", "new@example.edu", "abc12345", "abc12345");
        assertTrue(Harness.waitForToast("注册成功"));
        assertTrue(ok.isFinishing());
        // This attempt uses another email because the server checks each user's email before its
        // name; the same email would give 0x01 instead of the name's 0x02.
        register("newuser", "other@example.edu", "abc12345", "abc12345");
        assertTrue(Harness.waitForToast("用户名已注册"));
    }

    private void getBack(String nameOrEmail) {
        GetBackPassword getBack = Robolectric.buildActivity(GetBackPassword.class).setup().get();
        type(getBack, R.id.actv_getback_psw, nameOrEmail);
        getBack.findViewById(R.id.btn_getback_psw).performClick();
    }

    @Test
    public void getBackPasswordMailsKnownUsersOnly() {
        // An empty field is refused on the device, so its toast needs no wait.
        getBack("");
        assertEquals("用户名或邮箱不能为空！", ShadowToast.getTextOfLatestToast());
        // The server finds the user by name or by email; for an activated user it logs the mail
        // line instead of sending mail, and the log check reads that line.
        getBack("student@example.edu");
        assertTrue(Harness.waitForToast("密码找回成功，请查收邮箱"));
        assertTrue(server.log.contains("mail to student@example.edu: the password of student is secret123"));
        // An unknown name makes the server answer 1.
        getBack("nobody");
        assertTrue(Harness.waitForToast("用户名或邮箱未注册"));
    }

    /**
     * Types the new password into both new fields, so the two always match and only the old
     * password decides the result.
     */
    private void changePassword(String old, String changed) {
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        type(change, R.id.et_old_psw, old);
        type(change, R.id.et_new_psw, changed);
        type(change, R.id.et_new_psw_again, changed);
        change.findViewById(R.id.btn_change_psw).performClick();
    }

    @Test
    public void changePasswordNeedsTheOldOneAndSignsInWithTheNew() {
        Harness.signedIn("student", "secret123");
        // The server answers 1 when the old password doesn't match, and it leaves the stored
        // password unchanged.
        changePassword("wrongpass1", "newpass456");
        assertTrue(Harness.waitForToast("原密码错误"));
        changePassword("secret123", "newpass456");
        assertTrue(Harness.waitForToast("修改成功"));
        // After a successful change, the app must return to the sign-in screen and send the exit
        // message, which the server logs as "exit: student".
        assertEquals(LoginActivity.class.getName(), Harness.waitForActivity().getComponent().getClassName());
        assertTrue(Harness.waitFor(() -> server.log.contains("exit: student")));
        // the notices are held: this sign-in screen starts no listening service again
        Harness.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "student", "newpass456");
        Intent main = Harness.waitForActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Harness.assertStaysSignedIn(server);
    }

    @Test
    public void versionCheckNoticesANewerVersion() throws Exception {
        server.close();
        // A newest version that differs from the app's version makes the server answer 1 to the
        // version request; CheckVersion is set true before the sign-in screen is built.
        server = StandInServer.start("--users", "stubs/users.txt", "--newest-version", "马上6_2.1.0");
        AppParam.getEditor().putBoolean("CheckVersion", true).commit();
        Harness.signInScreen();
        assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
        assertEquals("有新版本！\n是否安装新版本？", Harness.dialogMessage());
    }

    @Test
    public void networkChangeSignsInAgain() {
        Harness.signedIn("student", "secret123");
        MainActivity.isFrist = false;
        ConnectivityManager cm = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network is reported as connected and then the connectivity broadcast is sent.
        // The app must sign in again, reach status 1 and start LaunchVPN.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Harness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Harness.waitForStatus(1));
        assertEquals(LaunchVPN.class.getName(), Harness.waitForActivity().getComponent().getClassName());
        Harness.assertStaysSignedIn(server);

        // the password was changed elsewhere: signing in again is refused and the sign-in screen opens
        AppParam.setPassword("wrongpass1");
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Harness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(LoginActivity.class.getName(), Harness.waitForActivity().getComponent().getClassName());
    }

    @Test
    public void checkAvailableRules() {
        CheckAvailable ck = new CheckAvailable();
        assertEquals(0, ck.CheckUserName("校园网用户"));
        assertEquals(1, ck.CheckUserName("校园网的用户名"));
        assertEquals(1, ck.CheckUserName(""));
        assertEquals(0, ck.CheckUserName("Stu_dent 1"));
        assertEquals(2, ck.CheckUserName("stu-dent"));
        assertEquals(0, ck.CheckPassword("secret123"));
        assertEquals(1, ck.CheckPassword("abc12"));
        assertEquals(1, ck.CheckPassword("abcdefghijklmnop"));
        assertEquals(2, ck.CheckPassword("abc密码"));
        assertEquals(0, ck.CheckEmail("stu.dent@example.edu"));
        assertEquals(1, ck.CheckEmail("a@b.c"));
        assertEquals(2, ck.CheckEmail("student@example"));
        assertEquals(2, ck.CheckEmail("stu dent@example.edu"));
    }
}
