/*
 * Checks TdpKitBridge against the TDPKit engine on Robolectric's main looper: the bridge passes
 * the file from its launch URI to the engine, logs in, lists robots and drives one. recorder turns
 * each callback into a string such as onBatteryLevel[VR2, 100], and idle clears that record and
 * runs the looper, so each assertion sees only the callbacks one step produced.
 */
package com.galvoto.kiddocode.robot2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import hk.com.belnozo.TDPKit.TDPKitManager;
import hk.com.belnozo.TDPKit.TDPKitView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TdpKitBridgeTest {
    private final List<String> calls = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // args is null for a method without parameters, hence the bare name.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        });
    }

    private List<String> idle() {
        calls.clear();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void bridgeLogsInToTheEngineAndDrivesAVirtualRobot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TdpKitBridge bridge = new TdpKitBridge(recorder(TdpKitCallback.class), activity.getApplicationContext(),
                "kiddocodetdp://opentdpfile/stage.tdp");
        // Only the file name after opentdpfile/ in the URI goes into the engine's launch
        // parameters.
        assertEquals("stage.tdp", TDPKitManager.getInstance().mLaunchParams.get("filepath"));

        new TDPKitView(activity);
        // Creating the view starts the engine, whose login reply arrives on the main looper.
        assertEquals("[onLoginSucceeded]", idle().toString());
        bridge.requestRobotList();
        idle();
        assertEquals("[VR1, VR2, VR3]", bridge.getRobotIds().toString());

        bridge.setListener(recorder(RobotEventListener.class));
        bridge.connectRobot("VR2");
        assertEquals("[onRobotConnected[VR2], onBatteryLevel[VR2, 100]]", idle().toString());
        bridge.sendCommand(new JSONObject("{action:radar,robotId:VR2,on:yes}"));
        // With the radar just switched on it reports -1; after the 80 cm move it reports 20 and
        // the battery falls from 100 to 99.
        assertEquals("[onRadarDistance[VR2, -1]]", idle().toString());
        bridge.sendCommand(new JSONObject("{action:move,robotId:VR2,dir:forward,distCm:'80'}"));
        assertEquals("[onBatteryLevel[VR2, 99], onRadarDistance[VR2, 20]]", idle().toString());
        bridge.disconnectRobot("VR2");
        assertEquals("[onRobotDisconnected[VR2]]", idle().toString());
        bridge.close();
    }
}
