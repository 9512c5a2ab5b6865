package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not the real thing: a small replacement for the servers that the app talks to, which
 * can't be had here. It runs on the address given to it (the loopback address by default) and has
 * two parts:
 * - the login server (port 2014): sign-in, registration, getting a password back, changing it, the
 *   version check, the notices (ads), the exit message, and the push (to the app's listen port
 *   2015) that signs out an earlier session of a user who signs in again from another address; a
 *   sign-in from the earlier session's own address is the same device signing in again: no push,
 *   the earlier connection is closed and the new one becomes the session; users live in memory;
 * - the VPN gateway (port 2016): answers each keep-alive frame (length 0) with one and drops the
 *   packets that it is sent.
 *
 * java stubs/StandInServer.java [--host 127.0.0.1] [--port 2014] [--gateway-port 2016]
 *     [--gateway ADDRESS:PORT (another gateway; then none of its own)] [--users FILE]
 *     [--ads stubs/ads.txt] [--newest-version VERSION] [--split-replies MS]
 * --split-replies writes each reply in two pieces, its type and length and MS later the rest, as a
 * network may deliver it.
 * A users file has a line a user: name,email,password,activated (1 or 0),score.
 * An ads file has a line a notice: text, a tab, its link.
 */
public class StandInServer implements Closeable {
    static final int APP_LISTEN_PORT = 2015;

    static class User {
        String name, email, password;
        boolean activated;
        int score;
        Socket session;
    }

    /** What it did, as it prints it: pushes and their answers, exits, mails. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, User> users = new HashMap<>();
    private final List<String[]> ads = new ArrayList<>();
    private String newestVersion = "马上6_2.0.0_beta";
    private String gatewayHost;
    private int gatewayPort = 2016;
    private int splitReplies = -1;
    private Gateway gateway;
    private ServerSocket server;
    private Thread acceptor;

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args);
        System.out.println("login server on " + s.server.getLocalSocketAddress() + ", gateway "
                + s.gatewayHost + ":" + s.gatewayPort);
        Thread.currentThread().join();
    }

    public static StandInServer start(String... args) throws IOException {
        StandInServer s = new StandInServer();
        String host = "127.0.0.1", ads = "stubs/ads.txt";
        int port = 2014;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--host": host = v; break;
                case "--port": port = Integer.parseInt(v); break;
                case "--gateway-port": s.gatewayPort = Integer.parseInt(v); break;
                case "--gateway":
                    s.gatewayHost = v.substring(0, v.lastIndexOf(':'));
                    s.gatewayPort = Integer.parseInt(v.substring(v.lastIndexOf(':') + 1));
                    break;
                case "--users":
                    for (String line : Files.readAllLines(Paths.get(v), StandardCharsets.UTF_8)) {
                        String[] f = line.split(",");
                        if (f.length == 5)
                            s.addUser(f[0], f[1], f[2], f[3].trim().equals("1"), Integer.parseInt(f[4].trim()));
                    }
                    break;
                case "--ads": ads = v; break;
                case "--newest-version": s.newestVersion = v; break;
                case "--split-replies": s.splitReplies = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        for (String line : Files.readAllLines(Paths.get(ads), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length == 2)
                s.ads.add(f);
        }
        InetAddress address = InetAddress.getByName(host);
        if (s.gatewayHost == null) {
            s.gateway = new Gateway(address, s.gatewayPort);
            s.gatewayHost = address.getHostAddress();
            s.gatewayPort = s.gateway.server.getLocalPort();
        }
        s.server = new ServerSocket();
        s.server.setReuseAddress(true);
        s.server.bind(new InetSocketAddress(address, port));
        s.acceptor = daemon(() -> {
            try {
                while (true) {
                    Socket client = s.server.accept();
                    daemon(() -> s.serve(client));
                }
            } catch (IOException e) {
                // closed
            }
        });
        return s;
    }

    private synchronized void addUser(String name, String email, String password, boolean activated, int score) {
        User u = new User();
        u.name = name;
        u.email = email;
        u.password = password;
        u.activated = activated;
        u.score = score;
        users.put(name, u);
    }

    private synchronized User find(String nameOrEmail) {
        for (User u : users.values())
            if (u.name.equals(nameOrEmail) || u.email.equals(nameOrEmail))
                return u;
        return null;
    }

    /** One connection: messages until it closes, or until an exit message ends its session. */
    private void serve(Socket client) {
        User signedIn = null;
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = new byte[in.readInt() - 5];
                in.readFully(body);
                DataInputStream b = new DataInputStream(new java.io.ByteArrayInputStream(body));
                switch (type) {
                    case 0x02: signedIn = login(c, b); break;
                    case 0x04: reply(c, 0x05, register(text(b, 256), text(b, 16), text(b, 16))); break;
                    case 0x06: reply(c, 0x09, getBack(text(b, 256))); break;
                    case 0x07: reply(c, 0x08, change(text(b, 256), text(b, 16), text(b, 16))); break;
                    case 0x0e: b.readByte(); reply(c, 0x0f, text(b, 32).equals(newestVersion) ? 0 : 1); break;
                    case 0x12: reply(c, 0x10, adsBody()); break;
                    case 0x0a:
                        note("exit: " + (signedIn == null ? "no session" : signedIn.name));
                        return;
                    default: note("unknown message " + type);
                }
            }
        } catch (IOException e) {
            // the connection closed
        } finally {
            if (signedIn != null)
                endSession(signedIn, client);
        }
    }

    private User login(Socket c, DataInputStream b) throws IOException {
        String name = text(b, 256), password = text(b, 16);
        b.readByte();
        text(b, 32);
        b.readInt();
        long lastOut = b.readLong();
        b.readInt();
        long lastIn = b.readLong();
        User u;
        Socket earlier = null;
        int state;
        synchronized (this) {
            u = users.get(name);
            state = u == null ? 1 : !u.password.equals(password) ? 2 : !u.activated ? 3 : 0;
            if (state == 0) {
                u.score += (int) ((lastIn + lastOut) / 1024);
                earlier = u.session;
                u.session = c;
            }
        }
        if (earlier != null && earlier.getInetAddress().equals(c.getInetAddress()))
            earlier.close();
        else if (earlier != null)
            pushSignedInElsewhere(earlier);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeByte(state);
        d.write(Arrays.copyOf(gatewayHost.getBytes(StandardCharsets.UTF_8), 128));
        d.writeInt(state == 0 ? u.score : 0);
        d.writeShort(gatewayPort);
        reply(c, 0x03, body.toByteArray());
        if (state != 0)
            c.close();
        return state == 0 ? u : null;
    }

    /** Tells the app of an earlier session that its account signed in elsewhere, then ends that session. */
    private void pushSignedInElsewhere(Socket earlier) {
        try (Socket push = new Socket()) {
            push.connect(new InetSocketAddress(earlier.getInetAddress(), APP_LISTEN_PORT), 5000);
            push.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(push.getOutputStream());
            out.write(new byte[] {0x08, 0, 0, 0, 6, 0x02});
            out.flush();
            int answer = push.getInputStream().read();
            note("push to " + earlier.getInetAddress().getHostAddress() + ": answer 0x" + Integer.toHexString(answer));
            // a while for the earlier session's own exit message
            for (int i = 0; i < 50 && !earlier.isClosed(); i++)
                Thread.sleep(100);
        } catch (IOException | InterruptedException e) {
            note("push failed: " + e);
        }
        try {
            earlier.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private synchronized void endSession(User u, Socket c) {
        if (u.session == c)
            u.session = null;
    }

    private synchronized int register(String email, String password, String name) {
        for (User u : users.values()) {
            if (u.email.equals(email))
                return 0x01;
            if (u.name.equals(name))
                return 0x02;
        }
        addUser(name, email, password, true, 0);
        return 0x10;
    }

    private synchronized int getBack(String nameOrEmail) {
        User u = find(nameOrEmail);
        if (u == null)
            return 1;
        if (!u.activated)
            return 2;
        note("mail to " + u.email + ": the password of " + u.name + " is " + u.password);
        return 0;
    }

    private synchronized int change(String name, String oldPassword, String newPassword) {
        User u = users.get(name);
        if (u == null || !u.password.equals(oldPassword))
            return 1;
        u.password = newPassword;
        return 0;
    }

    private synchronized byte[] adsBody() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(ads.size());
        for (String[] ad : ads) {
            for (String s : ad) {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                body.write(bytes.length);
                body.write(bytes);
            }
        }
        return body.toByteArray();
    }

    /** A text field: its width in bytes, zero-padded. */
    private static String text(DataInputStream b, int width) throws IOException {
        byte[] f = new byte[width];
        b.readFully(f);
        int len = 0;
        while (len < width && f[len] != 0)
            len++;
        return new String(f, 0, len, StandardCharsets.UTF_8);
    }

    private void reply(Socket c, int type, int result) throws IOException {
        reply(c, type, new byte[] {(byte) result});
    }

    /** Writes a reply in one piece, or in two with --split-replies. */
    private void reply(Socket c, int type, byte[] body) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(msg);
        d.writeByte(type);
        d.writeInt(5 + body.length);
        d.write(body);
        byte[] m = msg.toByteArray();
        OutputStream out = c.getOutputStream();
        if (splitReplies >= 0) {
            out.write(m, 0, 5);
            out.flush();
            try {
                Thread.sleep(splitReplies);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(m, 5, m.length - 5);
        } else {
            out.write(m);
        }
        out.flush();
    }

    private void note(String line) {
        System.out.println(line);
        log.add(line);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Closes the server socket and waits for its accepting thread, so that the port is free again. */
    private static void close(ServerSocket server, Thread acceptor) throws IOException {
        server.close();
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException {
        close(server, acceptor);
        if (gateway != null)
            gateway.close();
        synchronized (this) {
            for (User u : users.values())
                if (u.session != null)
                    u.session.close();
        }
    }

    /** The VPN gateway's part: answers each keep-alive frame (length 0) with one, drops packets. */
    public static class Gateway implements Closeable {
        final ServerSocket server;
        private final Thread acceptor;
        private final List<Socket> clients = new ArrayList<>();

        public Gateway(InetAddress address, int port) throws IOException {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(address, port));
            acceptor = daemon(() -> {
                try {
                    while (true) {
                        Socket c = server.accept();
                        synchronized (clients) {
                            clients.add(c);
                        }
                        daemon(() -> relay(c));
                    }
                } catch (IOException e) {
                    // closed
                }
            });
        }

        public int getPort() {
            return server.getLocalPort();
        }

        private static void relay(Socket c) {
            try (c) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                DataOutputStream out = new DataOutputStream(c.getOutputStream());
                byte[] packet = new byte[65535];
                while (true) {
                    int len = in.readUnsignedShort();
                    in.readFully(packet, 0, len);
                    if (len == 0) {
                        out.writeShort(0);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the connection closed
            }
        }

        /** Goes away: no more connections, and those open are closed. */
        @Override
        public void close() throws IOException {
            StandInServer.close(server, acceptor);
            synchronized (clients) {
                for (Socket c : clients)
                    c.close();
            }
        }
    }
}
