/*
 * The tunnel runs on two threads plus a timer. startTunnel, run off the main thread, connects a
 * socket to the gateway and builds the VPN interface once. One thread then wraps interface packets
 * into frames, and another writes the gateway's frames back into the interface. A Timer sends an
 * empty frame every KEEP_ALIVE_INTERVAL, moves the byte counters into AppParam and the
 * preferences, and reconnects when a send fails or no frame has arrived for two intervals.
 * Outcomes go out on the RECEIVER broadcast as status 1, 2 or 0.
 */
package de.blinkt.mashang6.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.blinkt.mashang6.LaunchVPN;
import de.blinkt.mashang6.VpnProfile;
import de.blinkt.mashang6.activities.LoginActivity;
import de.blinkt.mashang6.api.AppParam;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The VPN tunnel to the gateway that the sign-in names. Frames on the gateway connection are a
 * 2-byte big-endian length and that many bytes; a frame of length 0 is a keep-alive, which the
 * gateway answers with one.
 */
public class OpenVpnService extends VpnService implements OpenVPNManagement {
    /**
     * Set only when the first connection fails in runMode 1; in that case the sign-in screen is
     * opened instead of broadcasting a failure.
     */
    public static boolean b6over4Failed = false;
    /**
     * True while reconnect is retrying, readable from other classes.
     */
    public static boolean isReConnecting = false;

    private static final int KEEP_ALIVE_INTERVAL = 2000; // ms
    private static final int RECONNECT_ATTEMPTS = 3;
    private static final int RECONNECT_WAIT = 2000; // ms
    /**
     * The service that last received a start command; this lets the static stoptKeepAlive reach
     * it.
     */
    private static OpenVpnService mInstance = null;

    private String mName = "mashang6";
    /**
     * Volatile because the interface, gateway-reader and timer threads read these while reconnect
     * swaps them; mSocket also tells an ending reader whether it was still the current connection.
     */
    private volatile Socket mSocket = null;
    private volatile DataOutputStream mOut = null;
    private volatile Timer mTimer = null;
    private ParcelFileDescriptor mInterface = null;
    /**
     * Time of the last frame received; setting it to 0 forces the next keep-alive tick to
     * reconnect.
     */
    private volatile long mLastFrame = 0;
    /**
     * Bytes since the last tick, counting the 2-byte length of each frame; keepAlive takes them
     * and resets them to 0.
     */
    private final AtomicLong mBytesIn = new AtomicLong();
    private final AtomicLong mBytesOut = new AtomicLong();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mInstance = this;
        AppParam.setVPNManage(this);
        // With no intent, or no matching profile, mName keeps its default.
        VpnProfile profile = intent == null ? null : VpnProfile.get(intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (profile != null)
            mName = profile.mName;
        // Connecting can block for up to 5 s, so it runs off the main thread that delivers
        // onStartCommand.
        new Thread() {
            @Override
            public void run() {
                startTunnel();
            }
        }.start();
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void startTunnel() {
        // Any earlier timer, socket and interface are torn down first, so a second start command
        // replaces the tunnel rather than adding a second one.
        closeTunnel();
        if (connectGateway()) {
            // The session counters restart with each new tunnel, while totalIn and totalOut keep
            // accumulating.
            AppParam.curIn = 0;
            AppParam.curOut = 0;
            AppParam.bIsConnected = true;
            mTimer = new Timer();
            // The first tick comes one interval after connecting, and later ticks every 2000 ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    keepAlive();
                }
            }, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL);
            sendStatus(1);
        } else if (AppParam.runMode == 1) {
            // 节省带宽模式(6over4)运行失败，由登录界面提示
            b6over4Failed = true;
            Intent intent = new Intent(this, LoginActivity.class);
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            AppParam.bIsConnected = false;
            sendStatus(2);
        }
    }

    /**
     * Connects to AppParam.getGateWay():AppParam.getGateWayPORT() and, the first time, builds the tunnel
     * interface.
     */
    private boolean connectGateway() {
        Socket socket = new Socket();
        try {
            // protect keeps this socket outside the VPN; without it, the default route added to
            // the interface would send the socket's own packets back into the tunnel.
            protect(socket);
            // The connect times out after 5000 ms. Any exception up to the reader start, including
            // one from building the interface, closes the socket and returns false.
            socket.connect(new InetSocketAddress(AppParam.getGateWay(), AppParam.getGateWayPORT()), 5000);
            mOut = new DataOutputStream(socket.getOutputStream());
            mSocket = socket;
            // Starting the clock now keeps the first tick from seeing a stale time and
            // reconnecting before any frame could arrive.
            mLastFrame = System.currentTimeMillis();
            // On a reconnect the interface and its reader thread are kept; only the gateway side
            // is new.
            if (mInterface == null)
                buildInterface();
            startGatewayReader(socket);
            return true;
        } catch (Exception e) {
            Log.d("OpenVpnService", "gateway: " + e);
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    private void buildInterface() throws IOException {
        Builder builder = new Builder();
        builder.setSession(mName);
        // The prefix length is parsed as an integer, so getNetMask must give a bit count such as
        // 24; a non-numeric value throws NumberFormatException, and connectGateway returns false.
        builder.addAddress(InetAddress.getByName(AppParam.getDestAddr()), Integer.parseInt(AppParam.getNetMask()));
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        mInterface = builder.establish();
        // establish returns null when the app is not prepared for VPN; then no interface thread
        // starts, and the gateway reader drops what it receives.
        if (mInterface == null)
            return;
        // 虚拟网卡 -> 网关
        final FileInputStream tun = new FileInputStream(mInterface.getFileDescriptor());
        new Thread() {
            @Override
            public void run() {
                byte[] packet = new byte[32767];
                try {
                    int len;
                    // Each read returns one packet from the interface; a read of 0 or -1 ends the
                    // loop.
                    while ((len = tun.read(packet)) > 0) {
                        try {
                            sendFrame(packet, len);
                        } catch (IOException e) {
                            // no gateway at the moment: the packet is dropped
                        }
                    }
                } catch (IOException e) {
                    Log.d("OpenVpnService", "tun closed");
                }
            }
        }.start();
    }

    // 网关 -> 虚拟网卡
    private void startGatewayReader(final Socket socket) throws IOException {
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        // With no interface, frames are still read and counted but written nowhere.
        final FileOutputStream tun = mInterface == null ? null : new FileOutputStream(mInterface.getFileDescriptor());
        new Thread() {
            @Override
            public void run() {
                byte[] packet = new byte[65535];
                try {
                    while (true) {
                        // The length is read unsigned, 0 to 65535. readFully then blocks until
                        // exactly that many bytes arrive; a length of 0 reads nothing but still
                        // counts as a sign of life.
                        int len = in.readUnsignedShort();
                        in.readFully(packet, 0, len);
                        // Each frame counts as 2 + len bytes, so a keep-alive answer adds 2.
                        mBytesIn.addAndGet(2 + len);
                        mLastFrame = System.currentTimeMillis();
                        if (len > 0 && tun != null)
                            tun.write(packet, 0, len);
                    }
                } catch (IOException e) {
                    // the connection closed: the next keep-alive reconnects
                    if (socket == mSocket)
                        mLastFrame = 0;
                }
            }
        }.start();
    }

    private void sendFrame(byte[] packet, int len) throws IOException {
        // mOut is read once, so a concurrent closeGateway can't null it between the check and the
        // writes.
        DataOutputStream out = mOut;
        if (out == null)
            throw new IOException("no gateway");
        // Both the interface thread and the timer send frames; locking the stream keeps each
        // length and its bytes together.
        synchronized (out) {
            out.writeShort(len);
            out.write(packet, 0, len);
            out.flush();
        }
        mBytesOut.addAndGet(2 + len);
    }

    // 每两秒发送一次心跳，并统计这段时间的流量
    private void keepAlive() {
        boolean sent = true;
        try {
            sendFrame(new byte[0], 0);
        } catch (IOException e) {
            sent = false;
        }
        // getAndSet(0) hands over this tick's bytes and restarts the count, so difIn and difOut
        // are bytes per 2 s tick. For example, one 1000-byte packet plus one keep-alive answer
        // received gives difIn = 1002 + 2 = 1004.
        AppParam.difIn = mBytesIn.getAndSet(0);
        AppParam.difOut = mBytesOut.getAndSet(0);
        AppParam.curIn += AppParam.difIn;
        AppParam.curOut += AppParam.difOut;
        AppParam.totalIn += AppParam.difIn;
        AppParam.totalOut += AppParam.difOut;
        // The peaks are per tick, so they are measured in bytes per 2 s, not per second.
        AppParam.lastMaxSpeedIn = Math.max(AppParam.lastMaxSpeedIn, AppParam.difIn);
        AppParam.lastMaxSpeedOut = Math.max(AppParam.lastMaxSpeedOut, AppParam.difOut);
        // 下次登录时上报
        AppParam.editor.putLong("LastFlowIn", AppParam.preferences.getLong("LastFlowIn", 0) + AppParam.difIn);
        AppParam.editor.putLong("LastFlowOut", AppParam.preferences.getLong("LastFlowOut", 0) + AppParam.difOut);
        AppParam.editor.putLong("LastFlowSpeedIn", AppParam.lastMaxSpeedIn);
        AppParam.editor.putLong("LastFlowSpeedOut", AppParam.lastMaxSpeedOut);
        // commit writes the preferences synchronously on every tick, on the Timer thread.
        AppParam.editor.commit();

        // More than 4000 ms since the last frame means two intervals passed without even a
        // keep-alive answer. For example, a last frame at t=10000 and a tick at t=14001 trigger a
        // reconnect.
        if (!sent || System.currentTimeMillis() - mLastFrame > 2 * KEEP_ALIVE_INTERVAL)
            reconnect();
    }

    // 网关无响应：重连几次，失败则广播连接失败
    private void reconnect() {
        // reconnect runs on the Timer's single thread, so later ticks wait until it returns.
        isReConnecting = true;
        closeGateway();
        boolean ok = false;
        // mTimer becomes null when closeTunnel runs elsewhere (a stop or a new start), which ends
        // the retries. There are at most 3 attempts, each after a 2000 ms pause, so about 6 s plus
        // the connect timeouts.
        for (int i = 0; i < RECONNECT_ATTEMPTS && !ok && mTimer != null; i++) {
            try {
                Thread.sleep(RECONNECT_WAIT);
            } catch (InterruptedException e) {
                // An interrupt stops the retries, and the result counts as a failure.
                break;
            }
            AppParam.reconnectTimes++;
            ok = connectGateway();
        }
        if (ok) {
            sendStatus(1);
        } else if (mTimer != null) {
            closeTunnel();
            AppParam.bIsConnected = false;
            sendStatus(2);
        }
        isReConnecting = false;
    }

    private void closeGateway() {
        Socket socket = mSocket;
        // The fields are cleared before closing, so senders see no gateway at once. Closing the
        // socket also makes the reader thread's blocking read fail, so that thread ends.
        mSocket = null;
        mOut = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * synchronized because startTunnel, reconnect and stoptKeepAlive can reach it from different
     * threads.
     */
    private synchronized void closeTunnel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        closeGateway();
        if (mInterface != null) {
            try {
                mInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInterface = null;
        }
    }

    private void sendStatus(int status) {
        Intent intent = new Intent("de.blinkt.mashang6.RECEIVER");
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

    /**
     * Stops the keep-alive and closes the tunnel: not connected any more.
     */
    public static void stoptKeepAlive() {
        // Marks the tunnel as disconnected even when no service has ever been started.
        AppParam.bIsConnected = false;
        if (mInstance != null) {
            mInstance.closeTunnel();
            mInstance.sendStatus(0);
        }
    }

    @Override
    public void stopVPN() {
        stoptKeepAlive();
        stopSelf();
    }

    @Override
    public void onRevoke() {
        // The system calls onRevoke when the VPN permission is withdrawn; the flag is set to 1
        // before the tunnel stops.
        AppParam.bIsRevoke = 1;
        stopVPN();
    }

    /**
     * With mbit, bits in steps of 1000 ("0 bit", "1.0 kbit"); without, bytes in steps of 1024
     * ("1023 B", "1.0 KiB").
     */
    public static String humanReadableByteCount(long bytes, boolean mbit) {
        // With mbit, bytes are converted to bits first (1 byte gives "8 bit"), and the unit check
        // below uses the converted value.
        if (mbit)
            bytes = bytes * 8;
        int unit = mbit ? 1000 : 1024;
        if (bytes < unit)
            return bytes + (mbit ? " bit" : " B");
        int exp = 0;
        double value = bytes;
        // Dividing until the value falls below the unit picks the prefix; exp stops at 6 (E). For
        // example, 1536 bytes without mbit gives 1536/1024 = 1.5 with exp 1, so "1.5 KiB"; 1500
        // bytes with mbit gives 12000/1000 = 12, so "12.0 kbit".
        while (value >= unit && exp < 6) {
            value /= unit;
            exp++;
        }
        if (mbit)
            return String.format(Locale.US, "%.1f %sbit", value, "kMGTPE".charAt(exp - 1));
        return String.format(Locale.US, "%.1f %siB", value, "KMGTPE".charAt(exp - 1));
    }
}
