/*
 * Drives several kinds of robot end to end through the RobotManager singleton: JRobot announced
 * over UDP, Explorer found over mDNS with a secret-checked login, MiP over Robolectric's Bluetooth
 * adapter, and a Virtual robot inside the TDPKit engine. Before each test, ports picks free
 * loopback ports into RobotSettings; start runs a StandInRobot on a free control port, and find
 * registers a driver, waits for discovery and connects. Events collects callbacks into lists that
 * await polls while pumping the main looper, and stop tears down every robot and driver after each
 * test.
 */
package com.galvoto.kiddocode.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.app.Activity;
import android.os.Looper;

import com.galvoto.kiddocode.robot.mip.bluetoothrobotcontrollib.b.b;
import com.galvoto.kiddocode.robot2.TdpKitBridge;
import com.galvoto.kiddocode.robot2.TdpKitCallback;
import com.galvoto.kiddocode.standin.StandInRobot;
import com.galvoto.kiddocode.tracking.ResultListener2;

import java.net.DatagramSocket;
import java.time.Duration;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.opencv.android.OpenCVLoader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import hk.com.belnozo.TDPKit.TDPKitView;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robot jobs through RobotManager as the app calls it, against the stand-in robots. */
@RunWith(RobolectricTestRunner.class)
public class RobotJobsTest {
    static {
        // Set during class initialisation, so the property is in place before
        // RobotManager.getInstance() runs for the manager field; the MiP test expects exactly
        // these two names.
        System.setProperty("kiddocode.mip.robots", "MiP,MiP2");
    }

    /**
     * A process-wide singleton shared by every test, which is why stop must disconnect everything
     * after each one.
     */
    private final RobotManager manager = RobotManager.getInstance();
    private final Events events = new Events();
    private final List<String> found = new CopyOnWriteArrayList<>();
    /**
     * Holds the robot started by start, if any, so find can wait for its commands and stop can
     * shut it down.
     */
    private StandInRobot stand;

    /** Records what the robots and finders report. */
    static class Events implements RobotEventListener, RobotEventListener2, ImageListener, RobotFinderListener,
            ResultListener2, RobotConnectionListener {
        /**
         * Copy-on-write, so callbacks can add to it while await reads it on the test thread.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();
        /**
         * Replaced wholesale by onRobotsFound, so it holds the latest list a finder reported.
         */
        List<String> names = new ArrayList<>();
        public void onCharEvent(char value) {}
        public void onIntEvent(int value) {}
        public void onRobotConnected(RobotController robot) { seen.add("connected"); }
        public void onRobotDisconnected(RobotController robot) { seen.add("disconnected"); }
        public void onRobotBytesEvent(RobotController robot, ArrayList<Byte> bytes) {}
        public void onRobotTextEvent(RobotController robot, String data) {}
        public void onRobotStateEvent(RobotController robot, RobotController.Orientation state) {}
        public void onRobotSensorEvent(RobotController robot, RobotController.RadarState state) { seen.add(state); }
        public void onRobotIntEvent(RobotController robot, int event) {}
        public void onRobotValueChanged(RobotController robot, int value) {}
        public void onImage(Bitmap image) { seen.add("image"); }
        public void onImageStopped() {}
        public void onRobotsFound(String type, List<String> list) { names = list; }
        public void onBluetoothDisabled() {}
        public void onBluetoothError() {}
        public void onResult(JSONArray results) { seen.add(results); }
        public void onEmpty() {}
        public void onReady() { seen.add("ready"); }
        public void onError(String message) { seen.add(message); }
    }

    @Before
    public void ports() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Binding to port 0 lets the system pick free ports; both sockets close at the end of the
        // block so the robot code can bind them itself.
        try (DatagramSocket udp = new DatagramSocket(0, loopback); ServerSocket tcp = new ServerSocket(0, 1, loopback)) {
            RobotSettings.announcePort = udp.getLocalPort();
            RobotSettings.videoPort = tcp.getLocalPort();
        }
        RobotSettings.videoAddress = loopback;
        RobotSettings.mdnsAddress = loopback;
    }

    @After
    public void stop() {
        // Runs even after a failed test, so the singleton manager starts the next test with no
        // robots or drivers.
        manager.disconnectAllRobots();
        manager.disconnectAllDrivers();
        if (stand != null)
            stand.stop();
    }

    private StandInRobot start(StandInRobot.Kind kind, String name) throws Exception {
        stand = new StandInRobot(kind, name);
        // Port 0 lets the robot choose a free port; the port it really listens on goes into
        // RobotSettings.controlPort.
        RobotSettings.controlPort = stand.start(0);
        return stand;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Each pass checks the 20 s deadline, runs main-looper tasks due within 20 ms, then sleeps
        // 20 ms of real time so threads outside the looper can progress; a condition that throws
        // ends the wait with that exception.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private RobotController find(String kind, String name) throws Exception {
        manager.addDriver(kind, events);
        manager.startDriver(kind);
        await(() -> events.names.contains(name));
        manager.connectRobotAndStart(kind, name, events);
        // More than one received command means the robot has heard beyond the first message; with
        // no StandInRobot, as for MiP and Virtual, registration in the manager is enough.
        await(() -> manager.getRobot(kind, name) != null && (stand == null || stand.commands().size() > 1));
        RobotController robot = manager.getRobot(kind, name);
        robot.addListener(events);
        return robot;
    }

    private boolean command(String json) throws Exception {
        // Every JSON command is aimed at robot index 0.
        return manager.sendJsonCommand(new JSONObject(json).put("robotIndexes", "0"));
    }

    @Test
    public void jrobotAnnouncedOverUdpIsDrivenAndStreamsVideo() throws Exception {
        // The robot announces itself on the UDP port chosen in ports, which is how the JRobot
        // finder learns of JR-7.
        start(StandInRobot.Kind.JROBOT, "JR-7").announce(RobotSettings.announcePort);
        RobotController robot = find("JRobot", "JR-7");

        robot.setIntIntBoolB(1, 40, true);
        command("{action:setJointValue,jointId:'2',value:'45'}");
        command("{action:playMotion,motionId:'3'}");
        robot.setIntParamE(5);
        // The trace: setIntIntBoolB(1, 40, true) shows up as power(0) 40, jointId 2 as joint(1) 45
        // and motionId 3 as playingMotion 3, so robot-side indexes are one lower than the app's.
        await(() -> stand.power(0) == 40 && stand.joint(1) == 45 && stand.playingMotion() == 3);
        robot.getJointInfo();
        int[] joint = new int[1], channel = new int[1];
        // The reads are polled after getJointInfo: setIntArrayAt(2, joint) must return None with
        // joint[0] 45, and setIntArrayE(channel) None with channel[0] 5, the value given to
        // setIntParamE.
        await(() -> robot.setIntArrayAt(2, joint) == RobotManager.RobotStatus.None && joint[0] == 45
                && robot.setIntArrayE(channel) == RobotManager.RobotStatus.None && channel[0] == 5);

        // The text command form puts the robot index last.
        manager.sendCommand(new String[] {"robot-video-on", "0"});
        await(() -> events.seen.contains("image"));
        manager.sendCommand(new String[] {"robot-video-off", "0"});

        assertTrue(manager.disconnectRobot("JRobot", "JR-7"));
        // disconnectRobot returns at once; the disconnected event and the removal from the manager
        // are both waited for.
        await(() -> events.seen.contains("disconnected") && manager.getRobot("JRobot", "JR-7") == null);
    }

    @Test
    public void explorerFoundOverMdnsLogsInWithSrpAndStreamsVideo() throws Exception {
        start(StandInRobot.Kind.EXPLORER, "EXP-1");
        // Giving the robot its derived secret lets the login succeed, unlike the next test.
        stand.setSecret(stand.derivedSecret());
        // Advertises the control port over mDNS on the address set in ports, which is how the
        // Explorer finder discovers EXP-1.
        stand.registerMdns(RobotSettings.controlPort);
        RobotController robot = find("Explorer", "EXP-1");

        // The login must have succeeded and the robot must have received "<j3" before joint values
        // are read.
        await(() -> Boolean.TRUE.equals(stand.authenticated()) && stand.commands().contains("<j3"));
        int[] joint = new int[1];
        // Index 3 on the app side matches joint(2) on the robot, one lower as with JRobot.
        await(() -> robot.setIntArrayAt(3, joint) == RobotManager.RobotStatus.None && joint[0] == stand.joint(2));
        command("{action:playMotion,motionId:'4'}");
        await(() -> stand.playingMotion() == 4);
        // The firmware server starts only now, and its port goes into RobotSettings.firmwarePort
        // before sendIr is called; the test expects all 1000 bytes to arrive and a ready event.
        RobotSettings.firmwarePort = stand.startFirmwareServer(0);
        robot.sendIr(new byte[1000]);
        await(() -> stand.firmwareBytes() == 1000 && events.seen.contains("ready"));

        manager.sendCommand(new String[] {"robot-video-on", "0"});
        await(() -> events.seen.contains("image"));
        assertTrue(manager.disconnectRobot("Explorer", "EXP-1"));
        await(() -> events.seen.contains("disconnected") && !stand.connected());
    }

    @Test
    public void explorerWithAnotherSecretRefusesTheLoginAndDisconnects() throws Exception {
        // Any secret other than derivedSecret makes the login fail.
        start(StandInRobot.Kind.EXPLORER, "EXP-2").setSecret("not the robot's secret");
        // As IpConnectDialog connects by address
        RobotController robot = new ExplorerRobot("Explorer", "127.0.0.1", InetAddress.getLoopbackAddress());
        // Without find, the manager is added as a listener by hand; notifyAttached then sets the
        // connection going.
        robot.addListener(manager);
        robot.addListener(events);
        robot.notifyAttached();

        await(() -> Boolean.FALSE.equals(stand.authenticated()) && events.seen.contains("disconnected"));
        // The refused robot never appears under its address in the manager.
        assertEquals(null, manager.getRobot("Explorer", "127.0.0.1"));
    }

    @Test
    public void mipIsFoundDrivenAndReportsRadarAndIr() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Enables the shadow Bluetooth adapter before the MiP driver starts.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        RobotController mip = find("MiP", "MiP");
        // MiP2 is connected through the same driver, to receive the IR code MiP sends.
        manager.connectRobotAndStart("MiP", "MiP2", events);
        await(() -> manager.getRobot("MiP", "MiP2") != null);
        RobotController mip2 = manager.getRobot("MiP", "MiP2");

        mip.handleRobotCommand(new String[] {"robot-radar-on-off", "1"});
        mip.handleRobotCommand(new String[] {"robot-move", "forward-dist", "40"});
        // After a 40 cm forward move the radar reports objects within 30 cm; the next line expects
        // 20 from distanceToWall.
        await(() -> events.seen.contains(RobotController.RadarState.ObjectsIn30cm));
        assertEquals(20f, b.a().f().get(0).distanceToWall(), 0f);

        mip2.handleRobotCommand(new String[] {"robot-ir-on-off", "1"});
        mip.handleRobotCommand(new String[] {"robot-send-ir", "hex", "01020304", "1"});
        // Hex 01020304 read as one number is 16909060 (1·2^24 + 2·2^16 + 3·2^8 + 4), which MiP2
        // must report once its IR receiver is on.
        await(() -> "16909060".equals(mip2.queryDevice(new String[] {"", "", "devGetIrCommand"})));
    }

    @Test
    public void virtualRobotIsFoundAndDrivenInTheKitsWorld() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every call on the callback returns null; this test needs none of its events.
        TdpKitCallback callback = (TdpKitCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TdpKitCallback.class}, (proxy, method, args) -> null);
        TdpKitBridge bridge = new TdpKitBridge(callback, activity.getApplicationContext(),
                "kiddocodetdp://opentdpfile/stage.tdp");
        // Creating the view and idling the main looper lets the engine log in before the virtual
        // driver is added.
        new TDPKitView(activity);
        shadowOf(Looper.getMainLooper()).idle();
        manager.addVirtualDriver(bridge, events);
        RobotController robot = find("Virtual", "VR2");

        manager.sendCommand(new String[] {"robot-radar-on-off", "1", "0"});
        // Moving 80 cm forward brings the robot within 30 cm of an object, which the radar then
        // reports.
        manager.sendCommand(new String[] {"robot-move", "forward-dist", "80", "0"});
        await(() -> events.seen.contains(RobotController.RadarState.ObjectsIn30cm));
        // reset ends the connection, seen as a disconnected event.
        robot.reset();
        await(() -> events.seen.contains("disconnected"));
        bridge.close();
    }

    @Test
    public void detectionResultsReachListenersWhileDetectionIsOn() throws Exception {
        OpenCVLoader.initDebug();
        // Built with no connection, only to check how handleCommand gates onResult.
        RobotController robot = new RobotController("Explorer", "token");
        robot.addListener(events);
        JSONArray before = new JSONArray("[1]"), during = new JSONArray("[2]"), after = new JSONArray("[3]");
        robot.onResult(before);
        robot.handleCommand(new JSONObject("{action:imageDetection,on:'true'}"));
        robot.onResult(during);
        robot.handleCommand(new JSONObject("{action:imageDetection,on:'false'}"));
        robot.onResult(after);
        // Only during gets through: the results sent before the on command and after the off
        // command are dropped.
        assertEquals(1, events.seen.size());
        assertTrue(events.seen.contains(during));
    }
}
