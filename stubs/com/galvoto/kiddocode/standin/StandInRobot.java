// Stand-in for an Explorer, Explorer2 or JRobot device (the robots are not rebuilt); an Explorer2
// is an Explorer that reports its video flag on from the start. It listens on a TCP
// control port of this machine and answers each command with one reply in the framing that
// ExplorerRobot and JRobotDevice parse; it keeps joints, motions and settings, streams JPEG
// frames (TCP for Explorer, UDP for JRobot), announces its name over UDP for UdpRobotFinder,
// registers over mDNS for MdnsRobotFinder, takes firmware uploads over HTTP, and with a secret set
// it makes Explorer log in with SRP-6a, acting as the server for SrpJniHandler. It takes Wi-Fi
// credentials from the smart-config stand-in (com.provision.wifi.task) and answers with its name.
package com.galvoto.kiddocode.standin;

import com.smartkiddo.kiddocode.libs.SrpJniHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

public class StandInRobot {
    public enum Kind { EXPLORER, EXPLORER2, JROBOT }

    private static final int SLOTS = 24;
    private static final int MAJOR = 1, MINOR = 2, PATCH = 20;
    // JRobot's answers to "<g2" .. "<g5": reply type and body size
    private static final int[] STATUS_TYPES = {0, 0, 0xFF05FF04, 0xFF05FF05, 0xFF05FF07, 0xFF05FF08};
    private static final int[] STATUS_SIZES = {0, 0, 80, 84, 100, 104};

    private final Kind kind;
    private final String kindName;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final byte[] id = new byte[10];
    private final SecureRandom random = new SecureRandom();
    private String deviceName;
    private String secret;

    // Joint slots: value, first/power, second/speed and lock flag, as the blocks report them.
    private final int[] values = new int[SLOTS];
    private final int[] firsts = new int[SLOTS];
    private final int[] seconds = new int[SLOTS];
    private final boolean[] locks = new boolean[SLOTS];
    private final Map<String, Integer> settings = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private volatile int motion = -1;
    private volatile long motionEnd;
    private volatile String userName = "";
    private String pendingName = "";
    private volatile Boolean authenticated;
    private volatile String sessionKey;
    private volatile int firmwareBytes;
    private NanoHTTPD firmwareServer;

    // SRP server state of the current challenge
    private byte[] salt;
    private BigInteger verifier, b, B, A;

    private ServerSocket server;
    private Socket client;
    private Thread serverThread, videoThread, beaconThread;
    private ServerSocket videoServer;
    private volatile boolean videoOn;
    private volatile int framesSent;
    private Object mdns;
    private DatagramSocket wifiSocket;
    private volatile String wifi;

    public StandInRobot(Kind kind, String deviceName) {
        this.kind = kind;
        this.kindName = kind == Kind.JROBOT ? "JRobot" : kind == Kind.EXPLORER ? "Explorer" : "Explorer2";
        this.deviceName = deviceName;
        random.nextBytes(id);
        for (int i = 0; i < SLOTS; i++)
            values[i] = 100 + i;
    }

    /**
     * Runs a robot on this machine until killed: kind (explorer, explorer2 or jrobot), name, control port,
     * UDP announce port, firmware HTTP port, and "srp" to make Explorer log in.
     */
    public static void main(String[] args) throws Exception {
        StandInRobot robot = new StandInRobot(Kind.valueOf(args[0].toUpperCase()), args[1]);
        if (args.length > 5 && args[5].equals("srp"))
            robot.setSecret(robot.derivedSecret());
        int port = robot.start(Integer.parseInt(args[2]));
        robot.announce(Integer.parseInt(args[3]));
        robot.startFirmwareServer(Integer.parseInt(args[4]));
        if (robot.kind != Kind.JROBOT)
            robot.registerMdns(port);
        System.out.println(robot.kindName + " " + args[1] + " on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** The password Explorer derives from what the robot sends: version and id in hex. */
    public String derivedSecret() {
        StringBuilder sb = new StringBuilder(String.format("%d%02d%03d", MAJOR, MINOR, PATCH));
        for (byte v : id)
            sb.append(String.format("%02x", v & 0xff));
        return sb.toString();
    }

    /** With a secret, Explorer must log in with SRP-6a before its session starts. */
    public void setSecret(String secret) {
        this.secret = secret;
    }

    /** Listens on the given TCP port of loopback (0 picks one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 4, loopback);
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "stand-in " + kindName);
        serverThread.setDaemon(true);
        serverThread.start();
        return server.getLocalPort();
    }

    /** Sends the robot's name to the UDP port every half second, as JRobot announces itself. */
    public void announce(final int udpPort) {
        beaconThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
                    byte[] name = deviceName.getBytes(StandardCharsets.UTF_8);
                    while (!Thread.currentThread().isInterrupted()) {
                        socket.send(new DatagramPacket(name, name.length, loopback, udpPort));
                        Thread.sleep(500);
                    }
                } catch (IOException | InterruptedException e) {
                    // stopped
                }
            }
        }, "stand-in beacon");
        beaconThread.setDaemon(true);
        beaconThread.start();
    }

    /**
     * Takes the network name, password and BSSID that SmartConfigTask sends to this UDP port of
     * loopback (0 picks one), answering each with the robot's name; returns the port.
     */
    public int listenForWifi(int port) throws IOException {
        wifiSocket = new DatagramSocket(port, loopback);
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                byte[] name = deviceName.getBytes(StandardCharsets.UTF_8);
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        wifiSocket.receive(packet);
                        int ssid = buffer[0] & 0xff, password = buffer[ssid + 1] & 0xff;
                        wifi = new String(buffer, 1, ssid, StandardCharsets.UTF_8) + "/"
                                + new String(buffer, ssid + 2, password, StandardCharsets.UTF_8);
                        wifiSocket.send(new DatagramPacket(name, name.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "stand-in wifi");
        listener.setDaemon(true);
        listener.start();
        return wifiSocket.getLocalPort();
    }

    /** Registers the robot as an "_skbot._tcp" service on loopback, as Explorer does. */
    public void registerMdns(int port) throws IOException {
        javax.jmdns.JmDNS jmdns = javax.jmdns.JmDNS.create(loopback, deviceName);
        jmdns.registerService(javax.jmdns.ServiceInfo.create("_skbot._tcp.local.", deviceName, port,
                "type=" + kindName));
        mdns = jmdns;
    }

    /**
     * Takes firmware as the multipart field "filespec1" posted to /update, or once logged in to
     * /{session key}; returns the HTTP port.
     */
    public int startFirmwareServer(int port) throws IOException {
        firmwareServer = new NanoHTTPD(loopback.getHostAddress(), port) {
            @Override
            public Response serve(IHTTPSession session) {
                String path = session.getUri().substring(1);
                boolean allowed = secret == null ? path.equals("update") : path.equals(sessionKey);
                if (session.getMethod() != Method.POST || !allowed)
                    return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "refused");
                Map<String, String> files = new HashMap<>();
                try {
                    session.parseBody(files);
                    firmwareBytes = (int) new java.io.File(files.get("filespec1")).length();
                } catch (Exception e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
                }
                return newFixedLengthResponse("OK");
            }
        };
        firmwareServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return firmwareServer.getListeningPort();
    }

    public synchronized void stop() {
        videoOn = false;
        if (firmwareServer != null)
            firmwareServer.stop();
        for (Thread t : new Thread[] {beaconThread, videoThread})
            if (t != null)
                t.interrupt();
        closeQuietly(client);
        closeQuietly(videoServer);
        closeQuietly(wifiSocket);
        try {
            if (server != null)
                server.close();
            if (mdns != null)
                ((javax.jmdns.JmDNS) mdns).close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public int joint(int slot) { return values[slot]; }
    public int power(int slot) { return firsts[slot]; }
    public Integer setting(String key) { return settings.get(key); }
    public int playingMotion() { return isPlaying() ? motion : -1; }
    public int framesSent() { return framesSent; }
    public String userName() { return userName; }
    public Boolean authenticated() { return authenticated; }
    public int firmwareBytes() { return firmwareBytes; }
    /** The Wi-Fi network's name and password last provisioned, as "name/password". */
    public String wifi() { return wifi; }
    public boolean connected() { return client != null && !client.isClosed(); }
    public List<String> commands() { return new ArrayList<>(commands); }

    private boolean isPlaying() {
        return motion >= 0 && System.currentTimeMillis() < motionEnd;
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    client = socket;
                }
                authenticated = null;
                session(socket);
            } catch (IOException e) {
                // client gone or server closed
            } finally {
                closeQuietly(client);
                videoOn = false;
            }
        }
    }

    /** A command is what arrives before the line goes quiet: the app waits for each reply. */
    private void session(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            socket.setSoTimeout(0);
            int n = in.read(buf);
            if (n < 0)
                return;
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            cmd.write(buf, 0, n);
            socket.setSoTimeout(30);
            try {
                while ((n = in.read(buf)) > 0)
                    cmd.write(buf, 0, n);
                if (n < 0)
                    return;
            } catch (SocketTimeoutException quiet) {
                // end of this command
            }
            byte[] reply = kind == Kind.JROBOT ? jrobot(cmd.toByteArray()) : explorer(cmd.toByteArray());
            out.write(reply);
            out.flush();
        }
    }

    private static int hex(String text, int from, int to) {
        return (int) Long.parseLong(text.substring(from, to), 16);
    }

    /** A 3-digit hex field as the app writes it: the low 12 bits of an int. */
    private static int signed12(String text, int from) {
        int v = hex(text, from, from + 3);
        return v >= 0x800 ? v - 0x1000 : v;
    }

    /** Joint, motor, setting, motion and video commands both robots share. */
    private void common(String c, byte[] raw) {
        if (c.startsWith("$an") || c.startsWith(">ho")) {
            values[hex(c, 3, 5)] = signed12(c, 5);
        } else if (c.startsWith(">ma")) {
            firsts[hex(c, 3, 5)] = signed12(c, 5);
        } else if (c.startsWith(">mi")) {
            seconds[hex(c, 3, 5)] = signed12(c, 5);
        } else if (c.startsWith(">jf")) {
            locks[hex(c, 3, 5)] = hex(c, 5, 6) == 1;
        } else if (c.startsWith("$mp")) {
            motion = hex(c, 3, 5);
            motionEnd = System.currentTimeMillis() + 300;
        } else if (c.startsWith("$ms")) {
            motion = -1;
        } else if (c.startsWith(">ac") || c.startsWith(">ap") || c.startsWith(">ih")
                || c.startsWith(">or")) {
            settings.put(c.substring(1, 3), hex(c, 3, c.length()));
        } else if (c.startsWith(">si")) {
            deviceName = text(raw, 3, 16);
        } else if (c.startsWith(">vi")) {
            video(c);
        }
    }

    private byte[] explorer(byte[] raw) {
        String c = new String(raw, StandardCharsets.ISO_8859_1);
        commands.add(c.length() > 16 ? c.substring(0, 3) : c);
        if (c.startsWith("<g")) {
            return secret != null && authenticated == null ? configReply() : modeReply();
        } else if (c.startsWith("<j")) {
            return keyBlock();
        } else if (c.startsWith(">hb")) {
            return reply(0xff05ff0a, isPlaying() ? motion : Math.max(motion, 0), isPlaying() ? 1 : 0);
        } else if (c.startsWith("$mp")) {
            common(c, raw);
            return reply(0xff05ff0a, motion, 1);
        } else if (c.startsWith("$sv0")) {
            A = SrpJniHandler.number(Arrays.copyOfRange(raw, 4, raw.length));
            return reply(0xff05ff00, 0);
        } else if (c.startsWith("$sv1")) {
            authenticated = checkEvidence(Arrays.copyOfRange(raw, 4, raw.length));
            return reply(0xff05ff0c, authenticated ? 1 : 0);
        } else if (c.startsWith(">un")) {
            pendingName += text(raw, 6, 21);
            if (hex(c, 5, 6) == 1) {
                userName = pendingName;
                pendingName = "";
            }
            return reply(0xff05ff00, 0);
        } else if (c.startsWith(">vi1")) {
            common(c, raw);
            return reply(0xff05ff09, hex(c, 12, 16));
        }
        common(c, raw);
        return reply(0xff05ff00, 0);
    }

    private byte[] jrobot(byte[] raw) {
        String c = new String(raw, StandardCharsets.ISO_8859_1);
        commands.add(c.length() > 16 ? c.substring(0, 3) : c);
        if (c.startsWith("<gi")) {
            return versionRecord(0xFF05FF03, 0).array();
        } else if (c.startsWith("<g")) {
            int level = c.charAt(2) - '0';   // 2..5: ever richer status
            ByteBuffer bb = versionRecord(STATUS_TYPES[level], 4 + 4 + 16 + 4);
            bb.putInt(908);                   // raw voltage, 80 %
            int flags = (videoOn ? 1 : 0) | (on("ih") ? 2 : 0) | (on("ap") ? 4 : 0) | (isPlaying() ? 16 : 0);
            bb.putInt(flags);
            bb.put(Arrays.copyOf(deviceName.getBytes(StandardCharsets.UTF_8), 16));
            bb.putInt(settingOr("ac", 6));
            return Arrays.copyOf(bb.array(), 4 + STATUS_SIZES[level]);
        } else if (c.startsWith("<j")) {
            return keyBlock();
        }
        common(c, raw);
        return reply(0xFF05FF00, 0);
    }

    private boolean on(String key) {
        return settingOr(key, 0) != 0;
    }

    private int settingOr(String key, int fallback) {
        Integer v = settings.get(key);
        return v == null ? fallback : v;
    }

    private static String text(byte[] raw, int from, int max) {
        int end = from;
        while (end < raw.length && end < from + max && raw[end] != 0)
            end++;
        return new String(raw, from, end - from, StandardCharsets.UTF_8);
    }

    private static ByteBuffer frame(int type, int size) {
        return ByteBuffer.allocate(4 + size).order(ByteOrder.LITTLE_ENDIAN).putInt(type);
    }

    private static byte[] reply(int type, int... ints) {
        ByteBuffer bb = frame(type, 4 * ints.length);
        for (int v : ints)
            bb.putInt(v);
        return bb.array();
    }

    /** The four 16-byte names and the version; extra bytes follow. */
    private ByteBuffer versionRecord(int type, int extra) {
        ByteBuffer bb = frame(type, 64 + 12 + extra);
        bb.put(Arrays.copyOf(deviceName.getBytes(StandardCharsets.UTF_8), 16));
        bb.put(new byte[48]);
        bb.putInt(MAJOR).putInt(MINOR).putInt(PATCH);
        return bb;
    }

    /** Bit 0, Explorer2's video flag, is what the lesson screen reads at connect. */
    private int explorerFlags() {
        return (kind == Kind.EXPLORER2 ? 1 : 0) | (on("ap") ? 4 : 0) | (isPlaying() ? 16 : 0) | (settingOr("or", 0) == 2 ? 32 : 0);
    }

    private byte[] modeReply() {
        ByteBuffer bb = versionRecord(0xff05ff08, 4 + 4 + 16 + 4);
        bb.putInt(0).putInt(explorerFlags());
        bb.put(Arrays.copyOf(kindName.getBytes(StandardCharsets.UTF_8), 16));
        bb.put((byte) settingOr("ac", 6));
        return bb.array();
    }

    /** Version, flags, screen size and the SRP challenge: id, salt and B. */
    private byte[] configReply() {
        salt = new byte[16];
        random.nextBytes(salt);
        BigInteger x = SrpJniHandler.privateKey(salt, kindName, secret);
        verifier = SrpJniHandler.g.modPow(x, SrpJniHandler.N);
        b = new BigInteger(256, random);
        B = SrpJniHandler.multiplier().multiply(verifier)
                .add(SrpJniHandler.g.modPow(b, SrpJniHandler.N)).mod(SrpJniHandler.N);

        ByteBuffer bb = versionRecord(0xff05ff0b, 4 + 4 + 124);
        bb.putInt(0).putInt(explorerFlags());
        bb.putInt(128).putInt(64).putInt(1024).putInt(10240);
        bb.put(Arrays.copyOf(kindName.getBytes(StandardCharsets.UTF_8), 16));
        bb.put((byte) settingOr("ac", 6));
        bb.put(id).put(salt).put(SrpJniHandler.pad(B));
        return bb.array();
    }

    private boolean checkEvidence(byte[] m1) {
        if (A == null || B == null || A.mod(SrpJniHandler.N).signum() == 0)
            return false;
        BigInteger u = SrpJniHandler.scrambler(A, B);
        BigInteger S = A.multiply(verifier.modPow(u, SrpJniHandler.N)).modPow(b, SrpJniHandler.N);
        byte[] key = SrpJniHandler.hash(SrpJniHandler.pad(S));
        StringBuilder hex = new StringBuilder();
        for (byte v : key)
            hex.append(String.format("%02x", v & 0xff));
        sessionKey = hex.toString();
        return Arrays.equals(m1, SrpJniHandler.evidence(kindName, salt, A, B, key));
    }

    /** Every joint slot: value, first (power), second (speed) and lock; both robots read it. */
    private byte[] keyBlock() {
        ByteBuffer bb = frame(0xff05ff06, SLOTS * 20 + 4);
        for (int i = 0; i < SLOTS; i++)
            bb.putInt(i).putInt(values[i]).putInt(firsts[i]).putInt(seconds[i]).putInt(locks[i] ? 1 : 0);
        bb.putInt(SLOTS);
        return bb.array();
    }

    /** ">vi1AABBCCDDPPPP" starts video to that address and port, ">vi0..." stops it. */
    private void video(String c) {
        videoOn = false;
        if (videoThread != null)
            videoThread.interrupt();
        closeQuietly(videoServer);
        if (c.charAt(3) != '1')
            return;
        final int port = hex(c, 12, 16);
        final byte[] address = new byte[4];
        for (int i = 0; i < 4; i++)
            address[i] = (byte) hex(c, 4 + 2 * i, 6 + 2 * i);
        try {
            videoServer = kind != Kind.JROBOT ? new ServerSocket(port, 1, loopback) : null;
        } catch (IOException e) {
            return;
        }
        final ServerSocket videoServer = this.videoServer;
        videoOn = true;
        videoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoServer != null)
                        streamTcp(videoServer);
                    else
                        streamUdp(InetAddress.getByAddress(address), port);
                } catch (IOException | InterruptedException e) {
                    // video stopped
                }
            }
        }, "stand-in video");
        videoThread.setDaemon(true);
        videoThread.start();
    }

    private void streamTcp(ServerSocket videoServer) throws IOException, InterruptedException {
        try {
            videoServer.setSoTimeout(10000);
            try (Socket s = videoServer.accept()) {
                OutputStream out = s.getOutputStream();
                while (videoOn && !Thread.currentThread().isInterrupted()) {
                    out.write(jpeg(framesSent));
                    out.flush();
                    framesSent++;
                    Thread.sleep(100);
                }
            }
        } finally {
            videoServer.close();
        }
    }

    private void streamUdp(InetAddress to, int port) throws IOException, InterruptedException {
        try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
            int seq = 0;
            while (videoOn && !Thread.currentThread().isInterrupted()) {
                byte[] jpeg = jpeg(framesSent);
                for (int off = 0; off < jpeg.length; off += 1400) {
                    int len = Math.min(1400, jpeg.length - off);
                    ByteBuffer bb = ByteBuffer.allocate(4 + len).putInt(seq++).put(jpeg, off, len);
                    socket.send(new DatagramPacket(bb.array(), bb.capacity(), to, port));
                }
                framesSent++;
                Thread.sleep(100);
            }
        }
    }

    /** A 160x120 camera picture: a red square that moves with the frame number. */
    static byte[] jpeg(int frame) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.RED);
        g.fillRect((frame * 8) % 140, 50, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void closeQuietly(java.io.Closeable socket) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
