/*
 * Drives a robot that exists only behind a TdpKitBridge: each RobotController command override
 * builds a JSON message tagged with this robot's id and passes it to the bridge's sendCommand,
 * while bridge events come back through the RobotEventListener callbacks. The constructor
 * registers this object as the bridge's listener and then asks the bridge to connect the named
 * robot, so the later connected event can reach notifyAttached. Every callback carries a robot id
 * and is ignored unless it matches this robot's id, since one bridge may report several robots.
 * Each command override returns RobotStatus.None and prints, rather than throws, any exception
 * raised while building or sending its message.
 */
package com.galvoto.kiddocode.robot;

import org.json.JSONObject;

import com.galvoto.kiddocode.robot2.RobotEventListener;
import com.galvoto.kiddocode.robot2.TdpKitBridge;

public class VirtualRobot extends RobotController implements RobotEventListener {
    /**
     * Bridge that may be shared with other robots; it is set to null once the bridge reports this
     * robot disconnected, and from then on this object is no longer the bridge's listener.
     */
    private TdpKitBridge connection;
    /**
     * Same value as the name given to the constructor; it is the id written into every outgoing
     * message and the id that incoming callbacks must match.
     */
    private String robotId;

    public VirtualRobot(String name, TdpKitBridge connection) {
        super("Virtual", name);
        robotId = name;
        this.connection = connection;
        // The listener is set before connectRobot so that the connected event for this id is
        // delivered to onRobotConnected.
        this.connection.setListener(this);
        this.connection.connectRobot(name);
    }

    @Override
    protected RobotManager.RobotStatus setVectorX(float x) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "vector");
            msg.put("robotId", robotId);
            msg.put("dx", String.valueOf(x));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setVector(float x, float y) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "vector");
            msg.put("robotId", robotId);
            msg.put("dx", String.valueOf(x));
            msg.put("dy", String.valueOf(y));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setVectorY(float y) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "vector");
            msg.put("robotId", robotId);
            msg.put("dy", String.valueOf(y));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus moveForward(int speed, int timeMillis) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "move");
            msg.put("robotId", robotId);
            msg.put("dir", "forward");
            msg.put("speed", String.valueOf(speed));
            msg.put("timeMs", String.valueOf(timeMillis));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus moveBackward(int speed, int timeMillis) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "move");
            msg.put("robotId", robotId);
            msg.put("dir", "backward");
            msg.put("speed", String.valueOf(speed));
            msg.put("timeMs", String.valueOf(timeMillis));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus turnLeft(int degree, int speed) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "turn");
            msg.put("robotId", robotId);
            msg.put("dir", "left");
            msg.put("speed", String.valueOf(speed));
            msg.put("degree", String.valueOf(degree));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus turnRight(int degree, int speed) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "turn");
            msg.put("robotId", robotId);
            msg.put("dir", "right");
            msg.put("speed", String.valueOf(speed));
            msg.put("degree", String.valueOf(degree));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setRadarOn(boolean on) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "radar");
            msg.put("robotId", robotId);
            // The flag is sent as the string "yes" or "no", not as a JSON boolean.
            msg.put("on", on == true ? "yes" : "no");
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setChestColor(int r, int g, int b) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "chestColor");
            msg.put("robotId", robotId);
            msg.put("red", String.valueOf(r));
            msg.put("green", String.valueOf(g));
            msg.put("blue", String.valueOf(b));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus fallDown() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "falldown");
            msg.put("robotId", robotId);
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setIntParamL(int distanceCm) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "move");
            msg.put("robotId", robotId);
            msg.put("dir", "forward");
            msg.put("distCm", String.valueOf(distanceCm));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus setIntParamM(int distanceCm) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "move");
            msg.put("robotId", robotId);
            msg.put("dir", "backward");
            msg.put("distCm", String.valueOf(distanceCm));
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    protected RobotManager.RobotStatus stopMoving() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "stop");
            msg.put("robotId", robotId);
            connection.sendCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RobotManager.RobotStatus.None;
    }

    @Override
    public void reset() {
        super.reset();
        // The connection field is cleared only later, when the bridge reports the disconnect for
        // this id; once it is, the robot is already disconnected.
        if (connection != null) connection.disconnectRobot(robotId);
    }

    @Override
    public void handleCommand(JSONObject commandObj) {
        try {
            // The toString and parse round trip builds a separate JSONObject, so adding robotId
            // does not change the object the caller passed in.
            commandObj = new JSONObject(commandObj.toString()); // Copy JSON
            commandObj.put("robotId", robotId);
            connection.sendCommand(commandObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBatteryLevel(String robotId, int level) {
        if (!this.robotId.equals(robotId)) return;
        // The reported battery level is handed to setMode unchanged.
        setMode(level);
    }

    @Override
    public void onRadarDistance(String robotId, int distance) {
        if (!this.robotId.equals(robotId)) return;
        RadarState radarState;
        // Negative readings and readings above 30 both count as no object. For example, -1 gives
        // NoObject, 10 gives ObjectsIn10cm, 11 to 30 give ObjectsIn30cm, and 31 gives NoObject
        // again.
        if (distance < 0) radarState = RadarState.NoObject;
        else if (distance <= 10) radarState = RadarState.ObjectsIn10cm;
        else if (distance <= 30) radarState = RadarState.ObjectsIn30cm;
        else radarState = RadarState.NoObject;
        setRadarState(radarState);
    }

    @Override
    public void onRobotConnected(String robotId) {
        if (!this.robotId.equals(robotId)) return;
        notifyAttached();
    }

    @Override
    public void onRobotDisconnected(String robotId) {
        if (!this.robotId.equals(robotId)) return;
        // Listeners hear about the detach first. Then the bridge stops calling this object, and
        // connection becomes null, so a later reset skips disconnectRobot.
        notifyDetached();
        connection.setListener(null);
        connection = null;
    }
}
