/*
 * Drives one robot connection from two command formats: handleRobotCommand takes commands already
 * split into words, and handleCommand takes JSON objects. Both turn each command into a call on
 * one of the many device methods, most of which return NotImplemented in this class. Events reach
 * listeners by type: each notify method walks the listener list under its monitor and calls only
 * the listeners that implement the matching interface. Vision work goes through frameBuffer, an
 * ImagePipeline to which the marker, image and color trackers are attached as processors;
 * processFrame pushes each bitmap through them, and queryDevice reads their findings back as
 * strings. Three locks are used: the token string for mode, level, radar state, orientation and IR
 * bytes, frameBuffer for tracker access, and listeners for notification.
 */
package com.galvoto.kiddocode.robot;

import android.graphics.Bitmap;

import com.galvoto.kiddocode.ml.MlCommandHandler;
import com.galvoto.kiddocode.robot.pose.MotionSequence;
import com.galvoto.kiddocode.tracking.BitmapCallback;
import com.galvoto.kiddocode.tracking.ColorTracker;
import com.galvoto.kiddocode.tracking.FrameAnalyzer;
import com.galvoto.kiddocode.tracking.ImagePipeline;
import com.galvoto.kiddocode.tracking.ImageTracker;
import com.galvoto.kiddocode.tracking.ObjectTracker;
import com.galvoto.kiddocode.tracking.ResultListener;
import com.galvoto.kiddocode.tracking.ResultListener2;
import com.galvoto.kiddocode.tracking.TrackerControls;
import com.galvoto.kiddocode.tracking.TrackerListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RobotController implements TrackerListener, ResultListener2, TrackerControls  {

    /**
     * Guarded by its own monitor, and every notification iterates while holding it. A listener may
     * add or remove listeners from inside a callback: each iteration goes over the list as it was.
     */
    protected final List<RobotListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Last mode given to setMode, read and written under the token lock. It starts at 0, so
     * setMode(0) on a fresh controller counts as no change and notifies nobody.
     */
    protected int mode = 0;
    /**
     * Written by setLevel under the token lock, with no notification.
     */
    protected int level = 0;
    /**
     * Current radar reading, set by setRadarState and compared by queryDevice's devGetRadar
     * branch. It starts as Invalid, so every devGetRadar question answers "false" until a real
     * state arrives.
     */
    protected RadarState radarState = RadarState.Invalid;
    /**
     * Set by setOrientation under the token lock; starts as Unknown.
     */
    protected Orientation orientation = Orientation.Unknown;
    /**
     * Ordered rotations and flips appended by handleCommand and emptied by videoPreprocessReset,
     * always under this list's own monitor. Duplicates are kept, so two 90-degree commands give
     * [CW90, CW90].
     */
    protected final List<VideoTransform> videoTransforms = new ArrayList<>();
    /**
     * Set while image detection is on (setImageDetection). While false, onResult, onEmpty,
     * onEmpty2 and onChanged2 drop their events instead of forwarding them.
     */
    protected boolean running = false;
    /**
     * Pipeline that the trackers join as processors. Its monitor also guards tracker state
     * whenever processFrame, queryDevice, setTarget, stop, setCalibration or setFeatureVisible
     * touch a tracker.
     */
    protected ImagePipeline frameBuffer = new ImagePipeline();
    /**
     * Marker tracker, created on first use by addMarkers and kept afterwards. While it is null,
     * queryDevice answers fixed defaults such as "false", "" or "0".
     */
    protected ObjectTracker markers = null;
    /**
     * Image tracker, created on first use by createImageDetector and then reused; this controller
     * is registered as its listener.
     */
    protected ImageTracker imageDetector = null;
    /**
     * Color tracker created on demand by ensureColorTracker. It is shared by color tracing, region
     * queries and the tuning path started by setTarget.
     */
    protected ColorTracker colorTracker = null;
    /**
     * True between setTarget and stop. While it is set, processFrame hands frames to a
     * BitmapCallback instead of to ImageListeners.
     */
    protected boolean tuning = false;
    /**
     * Raised by runCommands once a non-empty batch starts. It is lowered when a step fails, when a
     * batch is empty, or when the finishing Action runs.
     */
    protected boolean commandsRunning = false;
    protected String name;
    /**
     * Last IR bytes stored by setIrBytes. It starts empty and is read by getIrBytes under the
     * token lock.
     */
    protected ArrayList<Byte> irBytes;
    /**
     * Maps the sound keywords of robot-sound commands to Sound values. Lookups must match a key
     * exactly, and an unknown key falls back to Sound.Invalid.
     */
    private Map<String, Sound> commandMap;
    /**
     * Returned by getToken and also used as the lock object for mode, level, radarState,
     * orientation and irBytes. It must therefore be non-null, because synchronizing on null throws
     * NullPointerException.
     */
    private String token;

    /**
     * Stores name and token, starts with an empty IR byte list, and fills the fixed
     * keyword-to-Sound table used by handleRobotCommand.
     */
    public RobotController(String name, String token)
    {
        this.name = name;
        this.token = token;

        irBytes = new ArrayList<Byte>();

        // Lookups go by these exact lowercase keys, not by enum constant names; for example
        // "squeak" gives BallSqueak and "smallmovement" gives SwishSmallMovement.
        commandMap = new HashMap<String, Sound>();
        commandMap.put("angry", Sound.Angry);
        commandMap.put("sleepy", Sound.Sleepy);
        commandMap.put("happy", Sound.Happy);
        commandMap.put("sad", Sound.Sad);
        commandMap.put("tired", Sound.Tired);
        commandMap.put("bye", Sound.Bye);
        commandMap.put("dunno", Sound.Dunno);
        commandMap.put("go", Sound.Go);
        commandMap.put("gogogo", Sound.GoGoGo);
        commandMap.put("sigh", Sound.Sigh);
        commandMap.put("singing", Sound.Singing);
        commandMap.put("yeah", Sound.Yeah);
        commandMap.put("snore", Sound.Snore);
        commandMap.put("guns", Sound.Guns);
        commandMap.put("default", Sound.Default);
        commandMap.put("robot", Sound.Robot);
        commandMap.put("insect", Sound.Insect);
        commandMap.put("monster", Sound.Monster);
        commandMap.put("appmode", Sound.Appmode);
        commandMap.put("ball", Sound.Ball);
        commandMap.put("squeak", Sound.BallSqueak);
        commandMap.put("squeak2", Sound.BallSqueak2);
        commandMap.put("bark", Sound.Bark);
        commandMap.put("bark2", Sound.Bark2);
        commandMap.put("battlecry", Sound.BattleCry);
        commandMap.put("battlecry2", Sound.BattleCry2);
        commandMap.put("beatbox", Sound.BeatBox);
        commandMap.put("beatbox2", Sound.BeatBox2);
        commandMap.put("bigmovement", Sound.BigMovement);
        commandMap.put("boingsetting", Sound.BoingSitting);
        commandMap.put("booster", Sound.Booster);
        commandMap.put("bored", Sound.Bored);
        commandMap.put("burping", Sound.Burping);
        commandMap.put("burping2", Sound.Burping2);
        commandMap.put("confuse", Sound.Confuse);
        commandMap.put("confuse2", Sound.Confuse2);
        commandMap.put("convo", Sound.Convo);
        commandMap.put("convo2", Sound.Convo2);
        commandMap.put("cough", Sound.Cough);
        commandMap.put("cranky", Sound.Cranky);
        commandMap.put("cry", Sound.Cry);
        commandMap.put("curious", Sound.Curious);
        commandMap.put("demo", Sound.Demo);
        commandMap.put("disappoint", Sound.Disappoint);
        commandMap.put("dizzy", Sound.Dizzy);
        commandMap.put("eating", Sound.Eating);
        commandMap.put("eating2", Sound.Eating2);
        commandMap.put("energetic", Sound.Energetic);
        commandMap.put("excited", Sound.Excited);
        commandMap.put("excitedwoohoo", Sound.ExcitedWooHoo);
        commandMap.put("exciteyippie", Sound.ExcitedYippie);
        commandMap.put("fart", Sound.Fart);
        commandMap.put("growl", Sound.Growl);
        commandMap.put("growls", Sound.Growl2);
        commandMap.put("grumpy", Sound.Grumpy);
        commandMap.put("grunt", Sound.Grunt);
        commandMap.put("grunt2", Sound.Grunt2);
        commandMap.put("grunt3", Sound.Grunt3);
        commandMap.put("gulp", Sound.Gulp);
        commandMap.put("gulp2", Sound.Gulp2);
        commandMap.put("hum", Sound.Hum);
        commandMap.put("hum2", Sound.Hum2);
        commandMap.put("hungry", Sound.Hungry);
        commandMap.put("idea", Sound.Idea);
        commandMap.put("inlove", Sound.InLove);
        commandMap.put("inlove2", Sound.InLove2);
        commandMap.put("laugh", Sound.Laugh);
        commandMap.put("laugh2", Sound.Laugh2);
        commandMap.put("loveyou", Sound.LoveYou);
        commandMap.put("lowbattery", Sound.LowBattery);
        commandMap.put("meat", Sound.Meat);
        commandMap.put("miposaur", Sound.Miposaur);
        commandMap.put("muffle", Sound.Muffle);
        commandMap.put("music", Sound.Music);
        commandMap.put("nice", Sound.Nice);
        commandMap.put("ohoh", Sound.OhOh);
        commandMap.put("oops", Sound.Oops);
        commandMap.put("pant", Sound.Pant);
        commandMap.put("pant2", Sound.Pant2);
        commandMap.put("pewpew", Sound.PewPew);
        commandMap.put("purr", Sound.Purr);
        commandMap.put("roar", Sound.Roar);
        commandMap.put("roar2", Sound.Roar2);
        commandMap.put("roar3", Sound.Roar3);
        commandMap.put("sneeze", Sound.Sneeze);
        commandMap.put("sniff", Sound.Sniff);
        commandMap.put("sniff2", Sound.Sniff2);
        commandMap.put("snigger", Sound.Snigger);
        commandMap.put("sulk", Sound.Sulk);
        commandMap.put("sulk2", Sound.Sulk2);
        commandMap.put("swish", Sound.Swish);
        commandMap.put("swish2", Sound.Swish2);
        commandMap.put("smallmovement", Sound.SwishSmallMovement);
        commandMap.put("swoosh", Sound.Swoosh);
        commandMap.put("swoosh2", Sound.Swoosh2);
        commandMap.put("teddy", Sound.Teddy);
        commandMap.put("ughhh", Sound.Ughhhh);
        commandMap.put("victory", Sound.Victory);
        commandMap.put("victory2", Sound.Victory2);
        commandMap.put("vomit", Sound.Vomit);
        commandMap.put("whimper", Sound.Whimper);
        commandMap.put("yawm", Sound.Yawn);
        commandMap.put("yummy", Sound.Yummy);
        commandMap.put("aww", Sound.Aww);
        commandMap.put("aww2", Sound.Aww2);
        commandMap.put("boost", Sound.Boost);
        commandMap.put("cage", Sound.Cage);
        commandMap.put("zings", Sound.Zings);
        commandMap.put("ouch", Sound.Ouch);
    }


    /**
     * Turns each pair of hex digits into one byte, high digit first: "0A1F" gives {0x0A, 0x1F},
     * that is {10, 31}. An empty string gives an empty array. An odd-length string makes the last
     * pair read past the end and throw, and handleRobotCommand's catch absorbs that exception.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte []data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a character that is not a hex digit, and that -1
            // enters the shift and sum unchecked.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }


    /**
     * Detaches the color tracker from the pipeline but keeps the object and its ranges, so a later
     * startColorTrace resumes with the same regions.
     */
    protected RobotManager.RobotStatus stopColorTrace() {
        if (null == colorTracker) { return RobotManager.RobotStatus.None; }

        removeMarkerGroup(colorTracker);
        return RobotManager.RobotStatus.None;
    }


    /**
     * Empties the tracker's HSV ranges and leaves the tracker attached to the pipeline if it was
     * attached.
     */
    protected RobotManager.RobotStatus deleteColorRegions() {
        if (null == colorTracker) { return RobotManager.RobotStatus.None; }

        colorTracker.clearRanges();
        return RobotManager.RobotStatus.None;
    }


    /**
     * Creates the color tracker once; every later call keeps the existing instance and its ranges.
     */
    protected void ensureColorTracker() {
        if (colorTracker == null) {
            colorTracker = new ColorTracker();
        }
    }


    /**
     * Marks the pipeline active, then refreshFrame reports that flag through setBoolD.
     */
    protected RobotManager.RobotStatus startVideo() {
        frameBuffer.setActive(true);
        refreshFrame();
        return RobotManager.RobotStatus.None;
    }

    /**
     * Clears the frame held by MlCommandHandler's shared instance, releases the pipeline's
     * resources, and then reports the resulting active flag through refreshFrame.
     */
    protected RobotManager.RobotStatus stopVideo() {
        MlCommandHandler.getInstance().clearFrame();
        frameBuffer.releaseAll();
        refreshFrame();
        return RobotManager.RobotStatus.None;
    }


    /**
     * Detaches the marker tracker from the pipeline without forgetting its tracked ids, so
     * addMarkers can reattach it with the same ids.
     */
    protected RobotManager.RobotStatus clearMarkers() {
        removeMarkerGroup(markers);
        return RobotManager.RobotStatus.None;
    }


    /**
     * Drops every reference image but keeps the detector, so detection stays attached if it is
     * running.
     */
    protected RobotManager.RobotStatus clearImageDetection() {
        if (imageDetector == null) { return RobotManager.RobotStatus.None; }
        imageDetector.clearReferences();
        return RobotManager.RobotStatus.None;
    }


    /**
     * Builds a fresh ImageTracker and registers this controller as its listener, then returns true
     * on that path. Callers invoke it only when imageDetector is null, so an existing detector is
     * not replaced.
     */
    protected boolean createImageDetector() {
        imageDetector = new ImageTracker();
        if (imageDetector != null) {
            imageDetector.setListener(this);
            return true;
        }
        return false;
    }


    /**
     * Pushes the pipeline's active flag to setBoolD. It is called after every processor add or
     * remove and after video start or stop, so the reported flag follows the pipeline.
     */
    protected void refreshFrame() {
        setBoolD(frameBuffer.isActive());
    }


    /**
     * Reached from robot-start-find-my-friend; returns NotImplemented here and has no effect.
     */
    protected RobotManager.RobotStatus startFindMyFriend() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Reached from robot-flight-control takeoff; returns NotImplemented here.
     */
    protected RobotManager.RobotStatus takeOff() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus flatTrim() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Reached from robot-picture take. This and the other picture methods below return
     * NotImplemented in this class.
     */
    protected RobotManager.RobotStatus takePicture() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus getPictureInfo() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus getPictureCount() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus deleteAllPictures() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus deleteAllLocalPictures() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus cancelAccess() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus fireGun() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Calls onImageStopped on each listener that implements ImageListener and skips the rest.
     */
    protected void notifyUpdate() {
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof ImageListener) {
                    ((ImageListener) l).onImageStopped();
                }
            }
        }
    }


    /**
     * Calls onStopped on each listener that implements RobotReadyListener.
     */
    protected void notifyTick() {
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotReadyListener) {
                    ((RobotReadyListener) l).onStopped();
                }
            }
        }
    }


    /**
     * Target of robot-move vector-x; the value arrives as a float without truncation.
     */
    protected RobotManager.RobotStatus setVectorX(float x) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Target of robot-move vector, taking commands[2] and commands[3] as floats.
     */
    protected RobotManager.RobotStatus setVector(float x,float y) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setParam(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setParamFloat(int id, float val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * handleCommand's setJointValue passes the jointId and value here after parsing both with
     * Integer.parseInt.
     */
    public RobotManager.RobotStatus setParamInts(int id,int val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Receives either a named preset with channels of 0 or 255, or the truncated numbers from
     * robot-chestcolor-rgb.
     */
    protected RobotManager.RobotStatus setChestColor(int r,int g,int b) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Receives five truncated numbers from robot-chestcolor-rgb-blink, in command order.
     */
    protected RobotManager.RobotStatus setChestColorBlink(int c1, int c2, int c3, int ms1, int ms2) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Creates the tracker if needed and adds one labeled hue and saturation range. It does not
     * attach the tracker to the pipeline; only startColorTrace or setTarget do that.
     */
    protected RobotManager.RobotStatus addColorRegion(int hMin, int hMax, int sMin, int sMax, String label) {
        ensureColorTracker();
        colorTracker.addHsvRange(label, hMin, hMax, sMin, sMax);
        return RobotManager.RobotStatus.None;
    }


    /**
     * Reached from robot-config-find-my-friend with three truncated numbers; any nonzero fourth
     * number means enabled.
     */
    protected RobotManager.RobotStatus findMyFriend(int r,int g,int b, boolean enabled) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntIntBool(int id0, int id1, boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * handleCommand's set-pin passes true only when on equals 1.
     */
    protected RobotManager.RobotStatus setPin(int pin, boolean enabled) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntArrayAt(int id, int [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setBoolArrayAt(int id, boolean [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setAnnotation(MotionSequence annotation) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setAnimation(Animation2 animation) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setEye(Eye eye) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setJump(Jump jump) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Stores the value under the token lock, then sends it to every RobotEventListener2 through
     * onRobotStateEvent outside that lock. Listeners hear it even when the value has not changed.
     */
    protected RobotManager.RobotStatus setOrientation(Orientation o) {
        synchronized (token) {
            orientation = o;
        }

        // Notify listeners of the change
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener2) {
                    ((RobotEventListener2) l).onRobotStateEvent(this, o);
                }
            }
        }
        return RobotManager.RobotStatus.None;
    }


    protected RobotManager.RobotStatus setPosture(Posture p) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setRadarMode(RadarMode mode) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Stores the value that queryDevice's devGetRadar compares against, then, outside the token
     * lock, reports it to every RobotEventListener2 through onRobotSensorEvent, whether or not it
     * changed.
     */
    protected RobotManager.RobotStatus setRadarState(RadarState r) {
        synchronized (token) {
            radarState = r;
        }

        // Notify listeners of the change
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener2) {
                    ((RobotEventListener2) l).onRobotSensorEvent(this, r);
                }
            }
        }
        return RobotManager.RobotStatus.None;
    }


    /**
     * Receives the Sound chosen by robot-sound, which is Invalid for an unknown keyword.
     */
    protected RobotManager.RobotStatus playSound(Sound s) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Called once per map entry by runCommands, with onFinish non-null only for the last entry. As
     * written here it returns NotImplemented, so runCommands stops at its first entry with that
     * status.
     */
    protected RobotManager.RobotStatus processImages(String track, MotionSequence sequence, Action onFinish) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setTextPair(String k, String v) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * handleCommand's send-xpm passes the value text, with v2 true only for ver "1".
     */
    protected RobotManager.RobotStatus sendXpm(String data, boolean v2) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus createXpm(String data, boolean v2, int w, int h) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Keeps the given list itself rather than a copy, then passes that same list to every
     * RobotEventListener2's onRobotBytesEvent outside the token lock.
     */
    protected RobotManager.RobotStatus setIrBytes(ArrayList<Byte> data) {
        synchronized (token) {
            irBytes = data;
        }

        // Notify any listeners of this message
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener2) {
                    ((RobotEventListener2) l).onRobotBytesEvent(this, data);
                }
            }
        }
        return RobotManager.RobotStatus.None;
    }


    /**
     * Starts each named sequence in the map's iteration order and hands the finishing Action only
     * to the entry visited last. onInit runs once before the loop; an empty map returns NoData
     * without calling onInit.
     */
    RobotManager.RobotStatus runCommands(Map<String, MotionSequence> commands)
    {
        // Run by whatever completes the last sequence: it lowers commandsRunning and tells each
        // FinishListener through onFinish2.
        Action onFinish = new Action() {
            @Override
            public void run() {
                commandsRunning = false;
                synchronized (listeners) {
                    for (RobotListener l : listeners) {
                        if (l instanceof FinishListener) {
                            ((FinishListener) l).onFinish2();
                        }
                    }
                }
            }
        };

        if (!commands.isEmpty())
        {
            onInit();
            commandsRunning = true;
            int processedCount = 0;
            RobotManager.RobotStatus status;
            for(Map.Entry<String, MotionSequence> entry : commands.entrySet())
            {
                // processedCount equals size - 1 only on the final entry. With three entries,
                // visits 0 and 1 pass null and visit 2 passes onFinish.
                if(processedCount == commands.size() - 1) {
                    status = processImages(entry.getKey(), entry.getValue(), onFinish);
                } else {
                    status = processImages(entry.getKey(), entry.getValue(), null);
                }
                // The first status other than None ends the batch at once. Sequences already
                // started are not undone, and if the failing entry was not the last, onFinish was
                // never handed out and will not fire.
                if(status != RobotManager.RobotStatus.None) {
                    commandsRunning = false;
                    return status;
                }
                processedCount++;
            }
            return RobotManager.RobotStatus.None;
        } else {
            commandsRunning = false;
            return RobotManager.RobotStatus.NoData;
        }
    }


    /**
     * Reached from robot-odometer-on-off with the on flag and a truncated step.
     */
    protected RobotManager.RobotStatus setOdometer(boolean on, int step) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setDetectRobot(boolean active, int type, int autoMove) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus sendIr(byte[] code) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Receives the bytes built by robot-send-ir, which may be null for an unknown format, and the
     * truncated repeat count.
     */
    protected RobotManager.RobotStatus sendIrRepeat(byte[] code, int repeat) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntArray(int [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setStrings(String [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setBooleans(boolean [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }

    /**
     * Ends tuning: it clears tuning so processFrame returns to ImageListeners, reports false
     * through setBoolD, and under the pipeline lock detaches and resets the color tracker.
     * colorTracker must exist here, as it does after setTarget, because it is dereferenced
     * directly.
     */
    @Override
    public void stop() {
        tuning = false;
        setBoolD(false);
        synchronized (frameBuffer) {
            frameBuffer.removeProcessor(colorTracker);
            colorTracker.reset2();
        }
    }

    /**
     * Passes six bounds straight to the color tracker under the pipeline lock, in the same order
     * setTarget uses for bounds[0] to bounds[5]. colorTracker must already exist.
     */
    @Override
    public void setCalibration(int a, int b, int c, int d, int e, int f) {
        synchronized (frameBuffer) {
            colorTracker.setHsvBounds(a, b, c, d, e, f);
        }
    }


    /**
     * Runs the frame through every attached processor under the pipeline lock, delivers the
     * result, then calls stopProcessors under the lock again. The lock is released during
     * delivery, so listeners run without holding it.
     */
    protected void processFrame(Bitmap frame) {
        Bitmap newFrame;
        synchronized (frameBuffer) {
            newFrame = frameBuffer.processBitmap(frame);
        }
        synchronized(listeners) {
            for(RobotListener listener : listeners) {
                // While tuning, only the first BitmapCallback in list order gets the frame and the
                // loop stops there; otherwise every ImageListener gets it.
                if(tuning) {
                    if(listener instanceof BitmapCallback) {
                        ((BitmapCallback) listener).onBitmap(newFrame);
                        break;
                    }
                } else {
                    if(listener instanceof ImageListener) {
                        ((ImageListener) listener).onImage(newFrame);
                    }
                }
            }
        }
        synchronized (frameBuffer) {
            frameBuffer.stopProcessors();
        }
    }


    /**
     * Attaches an analyzer to the pipeline and refreshes the active flag. It is used for the
     * marker tracker, the image detector and the color tracker.
     */
    protected void addMarkerGroup(FrameAnalyzer markers) {
        frameBuffer.addProcessor(markers);
        refreshFrame();
    }


    /**
     * The contains check under the lock skips duplicates, so a listener added twice is notified
     * once and a single removeListener call removes it.
     */
    public void addListener(RobotListener listener) {
        synchronized(listeners) {
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Forwards detection results to every ResultListener2, but only while image detection is
     * running.
     */
    @Override
    public void onResult(JSONArray json) {
        if(!running) {
            return;
        }

        synchronized(listeners) {
            for(RobotListener listener : listeners) {
                if(listener instanceof ResultListener2) {
                    ((ResultListener2) listener).onResult(json);
                }
            }
        }
    }


    /**
     * Dispatches one JSON command by its action string; a command without an action is ignored.
     * Numeric fields are read as strings and parsed with Integer.parseInt, so "90" works but
     * "90.5" throws. Any exception is printed and the rest of that command is dropped, while steps
     * already taken stay done.
     */
    public void handleCommand(JSONObject command){
        try {
            if(!command.has("action")){
                return;
            }
            // Each action string selects one branch, and unknown actions fall through and do
            // nothing.
            String action = command.getString("action");
            if(action.equals("tareWeight")){
                getBattery();
            } else if(action.equals("playSound")){
                if(command.has("soundId")){
                    setIntParamO(Integer.parseInt(command.getString("soundId")));
                }
            } else if(action.equals("playMotion")){
                // motionId takes precedence over motionName: when both are given, only
                // setIntParamD runs. Because -1 marks an absent id, an explicit motionId of -1
                // falls back to the name, and an empty name then does nothing.
                int motionId = -1;
                String motionName = null;
                if(command.has("motionId")){
                    motionId = Integer.parseInt(command.getString("motionId"));
                }
                if(command.has("motionName")){
                    motionName = command.getString("motionName");
                }

                if(motionId != -1){
                    setIntParamD(motionId);
                } else if(motionName != null && motionName.length() != 0) {
                    playAction(motionName);
                }
            } else if(action.equals("stopMotion")){
                getStatus();
            } else if(action.equals("playRobotMotion")){
                JSONArray motionarray = command.getJSONArray("motions");
                // An empty motions array is skipped; a missing motions key throws and is caught
                // below.
                if(motionarray.length() > 0){
                    playRobotMotion(motionarray);
                }
            } else if(action.equals("homePosition")){
                getImageInfo();
            } else if(action.equals("setJointValue")){
                setParamInts(Integer.parseInt(command.getString("jointId")),Integer.parseInt(command.getString("value")));
            } else if(action.equals("videoPreprocessRotateCW")){
                // Degrees other than 90, 180 or 270 are ignored. Accepted ones are appended, so
                // transforms pile up until videoPreprocessReset: rotate 90 then flip 0 gives
                // [CW90, H_FLIP].
                int rotation = Integer.parseInt(command.getString("degree"));
                synchronized (videoTransforms) {
                    switch(rotation) {
                        case 90:
                            videoTransforms.add(VideoTransform.CW90);
                            break;
                        case 180:
                            videoTransforms.add(VideoTransform.CW180);
                            break;
                        case 270:
                            videoTransforms.add(VideoTransform.CW270);
                            break;
                    }
                }
            } else if(action.equals("videoPreprocessFlip")){
                // dir 0 appends H_FLIP, 1 appends V_FLIP, and any other number appends nothing.
                int rotation = Integer.parseInt(command.getString("dir"));
                synchronized (videoTransforms) {
                    switch(rotation) {
                        case 0:
                            videoTransforms.add(VideoTransform.H_FLIP);
                            break;
                        case 1:
                            videoTransforms.add(VideoTransform.V_FLIP);
                            break;
                    }
                }
            } else if(action.equals("videoPreprocessReset")){
                synchronized (videoTransforms) {
                    videoTransforms.clear();
                }
            } else if(action.equals("videoResolution")){
                // Width and height go to setIntPairB in that order.
                setIntPairB(Integer.parseInt(command.getString("w")), Integer.parseInt(command.getString("h")));
            } else if(action.equals("videoPort")){
                setIntParamF(Integer.parseInt(command.getString("port")));
            } else if(action.equals("videoFPS")){
                setIntParamG(Integer.parseInt(command.getString("fps")));
            } else if(action.equals("videoSettings")){
                // type 0 to 3 selects setIntParamH, I, J or K, and other types are ignored. Both
                // numbers are parsed before the switch, so a bad value throws even for an ignored
                // type.
                int type = Integer.parseInt(command.getString("type"));
                int val = Integer.parseInt(command.getString("value"));
                switch(type){
                    case 0:
                        setIntParamH(val);
                        break;
                    case 1:
                        setIntParamI(val);
                        break;
                    case 2:
                        setIntParamJ(val);
                        break;
                    case 3:
                        setIntParamK(val);
                        break;
                }
            } else if(action.equals("robot-oled")){
                // The three screen-control names need no value. Every other name reads value
                // first, so an unknown name without a value throws, and an unknown name with a
                // value does nothing.
                String oledname = command.getString("name");
                if(oledname.equals("clear-screen")) {
                    clearScreen();
                } else if(oledname.equals("stop-xpm-animation")) {
                    stopXpmAnimation();
                } else if(oledname.equals("play-xpm-animation")) {
                    playXpmAnimation(command.getJSONArray("animations"));
                } else {
                    String val = command.getString("value");

                    if(oledname.equals("send-text")) {
                        sendText(val);
                    } else if(oledname.equals("send-xpm")) {
                        // The v2 flag is true only when ver is present and equals exactly "1".
                        sendXpm(val, command.has("ver") && command.getString("ver").equals("1"));
                    } else if(oledname.equals("create-xpm")) {
                        // ver 1 and 3 give an explicit size, other versions use 128x64
                        int version = Integer.parseInt(command.getString("ver"));
                        int w = 128;
                        int h = 64;
                        if(1 == version || 3 == version) {
                            w = Integer.parseInt(command.getString("w"));
                            h = Integer.parseInt(command.getString("h"));
                        }
                        // The flag passed here is version > 2, so ver 1 and 2 give false and ver 3
                        // or higher gives true; ver 3 therefore pairs an explicit size with true,
                        // and ver 4 pairs 128x64 with true.
                        createXpm(val, version > 2, w, h);
                    }
                }
            } else if(action.equals("set-pin")){
                int pin = Integer.parseInt(command.getString("pin"));
                int on = Integer.parseInt(command.getString("on"));
                // Only an on value of exactly 1 enables the pin; 0, 2 or -1 all disable it.
                if(1 == on) {
                    setPin(pin, true);
                } else {
                    setPin(pin, false);
                }
            } else if(action.equals("imageDetection")){
                // Only the exact string "true" turns detection on; "True" or "1" turn it off.
                setImageDetection("true".equals(command.getString("on")));
            } else if(action.equals("imageDetectionAdd")){
                addImageDetection(command.getString("name"));
            } else if(action.equals("imageDetectionDel")){
                deleteImageDetection(command.getString("name"));
            } else if(action.equals("imageDetectionDelAll")){
                clearImageDetection();
            } else if(action.equals("imageDetectionKeypoints")){
                // Same exact-match rule as imageDetection: anything but "true" turns keypoint
                // drawing off.
                setImageKeypoints("true".equals(command.getString("on")));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches the color tracker between TUNE_COLOR and BYPASS under the pipeline lock;
     * colorTracker must already exist.
     */
    @Override
    public void setFeatureVisible(boolean visible) {
        synchronized (frameBuffer) {
            colorTracker.setMode(visible ? ColorTracker.Mode.TUNE_COLOR : ColorTracker.Mode.BYPASS);
        }
    }


    /**
     * In this class this gives the same result as setVectorY; robot-move vector-y-with-cal reaches
     * it.
     */
    protected RobotManager.RobotStatus setVectorYCal(float y) {
        return setVectorY(y);
    }


    protected RobotManager.RobotStatus setVectorY(float y) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntParamB(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntPairB(int id0, int id1) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntIntBoolB(int id0, int id1, boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntBoolB(int id, boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntArrayB(int id, int [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Appends a snapshot of the stored bytes to the caller's list under the token lock and always
     * returns None. The caller's existing contents are kept, so pass an empty list to get only the
     * stored bytes.
     */
    protected RobotManager.RobotStatus getIrBytes(ArrayList<Byte> state) {
        synchronized (token) {
            if (irBytes != null) {
                // toArray into a right-sized array followed by Arrays.asList makes the copy that
                // addAll appends, so later changes to irBytes do not reach the caller's list.
                Byte[] copy = new Byte[irBytes.size()];
                state.addAll(Arrays.asList(irBytes.toArray(copy)));
            }
        }
        return RobotManager.RobotStatus.None;
    }


    protected RobotManager.RobotStatus playXpmAnimation(JSONArray jArray) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setBoolB(boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntValues(int [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus getPlayingMotion(boolean [] values) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setStringsB(String [] values) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntArrayC(int [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public String getLabel() {
        return "";
    }


    /**
     * Detaches the analyzer from the pipeline and refreshes the active flag; the analyzer object
     * and its settings are kept for reuse.
     */
    protected void removeMarkerGroup(FrameAnalyzer markers) {
        frameBuffer.removeProcessor(markers);
        refreshFrame();
    }


    /**
     * Removing a listener that is not registered changes nothing.
     */
    public void removeListener(RobotListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }


    public RobotManager.RobotStatus setIntParamC(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus moveForward(int id0, int id1) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntBoolC(int id, boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntArrayD(int id, int [] values) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntIntBoolC(int id0, int id1, boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus playRobotMotion(JSONArray jArray) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setBoolC(boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setBooleansC(boolean [] values) {
        return RobotManager.RobotStatus.NotImplemented;
    }

    /**
     * Starts color tuning for a named color: it raises tuning and reports true through setBoolD.
     * Under the pipeline lock it then creates the tracker if needed, loads the HSV bounds that
     * RobotManager holds for that name, and attaches the tracker. When no range is stored, the
     * tracker keeps its previous bounds but is still attached.
     */
    @Override
    public void setTarget(String name) {
        tuning = true;
        setBoolD(true);
        synchronized (frameBuffer) {
            ensureColorTracker();
            int [] bounds = RobotManager.getInstance().getColorRange(name);
            if(null != bounds) {
                // bounds must hold at least six values, which are passed in index order 0 to 5.
                colorTracker.setHsvBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
            }
            frameBuffer.addProcessor(colorTracker);
        }
    }


    public RobotManager.RobotStatus setStringsC(String [] values) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setRoll(float val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * handleCommand's playMotion passes the parsed motionId here.
     */
    protected RobotManager.RobotStatus setIntParamD(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus moveBackward(int id0, int id1) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus sendText(String text) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Receives the pipeline's active flag from refreshFrame and the tuning flag from setTarget and
     * stop.
     */
    protected RobotManager.RobotStatus setBoolD(boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus getWeightLevel(int [] values) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Writes false into flag[0], so the array needs at least one slot, and reports None.
     */
    public RobotManager.RobotStatus getFlag(boolean [] flag) {
        flag[0] = false;
        return RobotManager.RobotStatus.None;
    }


    /**
     * Dispatches a command already split into words: commands[0] picks the group, and later words
     * carry sub-commands and numbers. Numbers are parsed as floats and cast to int where needed,
     * which truncates toward zero, so "2.9" gives 2 and "-1.5" gives -1. A missing word or
     * unparsable number throws, and the catch prints it and drops the rest of the command.
     * robot-broadcast and unknown groups do nothing.
     */
    public void handleRobotCommand(String [] commands) {
        try{
            if(commands[0].equals("robot-broadcast")){

            }else if(commands[0].equals("robot-move")){
                if(commands[1].equals("vector")){
                    setVector(Float.parseFloat(commands[2]),
                            Float.parseFloat(commands[3]));
                }else if(commands[1].equals("vector-x")){
                    setVectorX(Float.parseFloat(commands[2]));
                }else if(commands[1].equals("vector-y")){
                    setVectorY(Float.parseFloat(commands[2]));
                }else if(commands[1].equals("vector-y-with-cal")){
                    setVectorYCal(Float.parseFloat(commands[2]));
                }else if(commands[1].equals("forward")){
                    moveForward((int)Float.parseFloat(commands[2]),
                            (int)Float.parseFloat(commands[3]));
                }else if(commands[1].equals("backward")){
                    moveBackward((int)Float.parseFloat(commands[2]),
                            (int)Float.parseFloat(commands[3]));
                }else if(commands[1].equals("forward-dist")){
                    setIntParamL((int)Float.parseFloat(commands[2]));
                }else if(commands[1].equals("backward-dist")){
                    setIntParamM((int)Float.parseFloat(commands[2]));
                }else if(commands[1].equals("stop")){
                    stopMoving();
                }else if(commands[1].equals("play-action")){
                    setStringH(commands[2]);
                }
            }else if(commands[0].equals("robot-turn")){
                if(commands[1].equals("left")){
                    turnLeft((int)Float.parseFloat(commands[2]),
                            (int)Float.parseFloat(commands[3]));
                }else if(commands[1].equals("right")){
                    turnRight((int)Float.parseFloat(commands[2]),
                            (int)Float.parseFloat(commands[3]));
                }
            }else if(commands[0].equals("robot-odometer-on-off")){
                // Any nonzero first number turns the odometer on, including "0.5"; the step is
                // truncated to int.
                setOdometer(Float.parseFloat(commands[1])!=0,
                        (int)Float.parseFloat(commands[2]));
            }else if(commands[0].equals("robot-fall-down")){
                fallDown();
            }else if(commands[0].equals("robot-chestcolor")){
                // Unknown color names keep 0, 0, 0, so setChestColor still runs, with all channels
                // off.
                int red = 0, green = 0, blue = 0;
                if(commands[1].equals("red")){
                    red = 255; green =0; blue =0;
                }else if(commands[1].equals("green")){
                    red = 0; green =255; blue =0;
                }else if(commands[1].equals("blue")){
                    red = 0; green =0; blue =255;
                }else if(commands[1].equals("yellow")){
                    red = 255; green =255; blue =0;
                }else if(commands[1].equals("purple")){
                    red = 255; green =0; blue =255;
                }else if(commands[1].equals("cyan")){
                    red = 0; green =255; blue =255;
                }else if(commands[1].equals("white")){
                    red = 255; green =255; blue =255;
                }
                // Each preset uses only 0 or 255 per channel; yellow, for example, is 255, 255, 0.
                setChestColor(red, green, blue);
            }else if(commands[0].equals("robot-chestcolor-rgb")){
                setChestColor((int)Float.parseFloat(commands[1]),
                        (int)Float.parseFloat(commands[2]),
                        (int)Float.parseFloat(commands[3]));
            }else if(commands[0].equals("robot-chestcolor-rgb-blink")){
                setChestColorBlink((int)Float.parseFloat(commands[1]),
                        (int)Float.parseFloat(commands[2]),
                        (int)Float.parseFloat(commands[3]),
                        (int)Float.parseFloat(commands[4]),
                        (int)Float.parseFloat(commands[5]));
            }else if(commands[0].equals("robot-eye")){
                // Eye has no Invalid value, so an unknown word falls back to Open.
                Eye eye = Eye.Open;
                if(commands[1].equals("open")){
                    eye = Eye.Open;
                }else if(commands[1].equals("close")){
                    eye = Eye.Close;
                }else if(commands[1].equals("blink")){
                    eye = Eye.Blink;
                }else if(commands[1].equals("open-left")){
                    eye = Eye.OpenLeftEye;
                }else if(commands[1].equals("open-right")){
                    eye = Eye.OpenRightEye;
                }else if(commands[1].equals("blink-left")){
                    eye = Eye.BlinkLeftEye;
                }else if(commands[1].equals("blink-right")){
                    eye = Eye.BlinkRightEye;
                }else if(commands[1].equals("look-left")){
                    eye = Eye.LookLeft;
                }else if(commands[1].equals("look-right")){
                    eye = Eye.LookRight;
                }else if(commands[1].equals("happy")){
                    eye = Eye.Happy;
                }else if(commands[1].equals("angry")){
                    eye = Eye.Angry;
                }
                setEye(eye);
            }else if(commands[0].equals("robot-volume")){
                setVolume((int)Float.parseFloat(commands[1]));
            }else if(commands[0].equals("robot-sound")){
                // Unknown keywords become Sound.Invalid, and playSound is still called with that
                // value.
                Sound sndId = commandMap.get(commands[1]);
                if(null == sndId) { sndId = Sound.Invalid; }
                playSound(sndId);
            }else if(commands[0].equals("robot-ir-on-off")){
                setIrOn(Float.parseFloat(commands[1])!=0);
            }else if(commands[0].equals("robot-send-ir")){
                // hex reads a digit string, dec packs a number into four little-endian bytes, and
                // any other format leaves code null. commands[3] is the repeat count in every
                // case.
                byte[] code = null;
                if(commands[1].equals("hex")){
                    code = hexToBytes(commands[2]);
                } else if(commands[1].equals("dec")) {
                    // Because dec goes through a float, integers above 2^24 can round: "16777217"
                    // becomes 16777216. The packing then gives, for 258, {0x02, 0x01, 0x00, 0x00}.
                    int val = (int)Float.parseFloat(commands[2]);
                    code = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(val).array();
                }

                sendIrRepeat(code, (int)Float.parseFloat(commands[3]));
            }else if(commands[0].equals("robot-radar-on-off")){
                setRadarOn(Float.parseFloat(commands[1])!=0);
            }else if(commands[0].equals("robot-radar-mode")){
                // Unknown words fall back to Idle, not to Disable.
                RadarMode m = RadarMode.Idle;
                if(commands[1].equals("off")){
                    m = RadarMode.Disable;
                }else if(commands[1].equals("gesture")){
                    m = RadarMode.Gesture;
                }else if(commands[1].equals("radar")){
                    m = RadarMode.Radar;
                }
                setRadarMode(m);
            }else if(commands[0].equals("robot-radar-state")){
                // Unknown words store Invalid, which makes every devGetRadar question answer
                // "false".
                RadarState state = RadarState.Invalid;
                if (commands[1].equals("object-clear")) {
                    state = RadarState.NoObject;
                } else if (commands[1].equals("object-30cm")) {
                    state = RadarState.ObjectsIn30cm;
                } else if (commands[1].equals("object-10cm")) {
                    state = RadarState.ObjectsIn10cm;
                } else if (commands[1].equals("swipe-LR")) {
                    state = RadarState.SwipeFrontLR;
                } else if (commands[1].equals("swipe-RL")) {
                    state = RadarState.SwipeFrontRL;
                } else if (commands[1].equals("swipe-around-LRB")) {
                    state = RadarState.SwipeAroundLRB;
                } else if (commands[1].equals("swipe-around-RLB")) {
                    state = RadarState.SwipeAroundRLB;
                } else if (commands[1].equals("hold-front-back")) {
                    state = RadarState.HoldFrontBack;
                } else if (commands[1].equals("front-towards")) {
                    state = RadarState.FrontTowards;
                } else if (commands[1].equals("back-towards")) {
                    state = RadarState.BackTowards;
                } else if (commands[1].equals("pulled")) {
                    state = RadarState.Pulled;
                } else if (commands[1].equals("pushed")) {
                    state = RadarState.Pushed;
                } else if (commands[1].equals("seated-backward")) {
                    state = RadarState.SeatedBackward;
                } else if (commands[1].equals("seated-left")) {
                    state = RadarState.SeatedLeft;
                } else if (commands[1].equals("seated-right")) {
                    state = RadarState.SeatedRight;
                } else if (commands[1].equals("seated-center")) {
                    state = RadarState.SeatedCenter;
                }
                setRadarState(state);
            }else if(commands[0].equals("robot-gesture-on-off")){
                setGestureOn(Float.parseFloat(commands[1])!=0);
            }else if(commands[0].equals("robot-detect-robot-on-off")){
                // type and autoMove are read only when on, so turning off needs only the flag;
                // both stay 0 when off.
                boolean on = Float.parseFloat(commands[1])!=0;
                int type = 0;
                int autoMove = 0;
                if(true == on) {
                    type = (int)Float.parseFloat(commands[2]);
                    autoMove = (int)Float.parseFloat(commands[3]);
                }
                setDetectRobot(on, type, autoMove);
            }else if(commands[0].equals("robot-jump")){
                // Unknown words give Jump.Invalid, and setJump is still called.
                Jump j = Jump.Invalid;
                if(commands[1].equals("long")){
                    j = Jump.Long;
                }else if(commands[1].equals("high")){
                    j = Jump.High;
                }
                setJump(j);
            }else if(commands[0].equals("robot-posture")){
                // Unknown words give Posture.Invalid, and setPosture is still called.
                Posture p = Posture.Invalid;
                if (commands[1].equals("stand")) {
                    p = Posture.Stand;
                } else if (commands[1].equals("jumper")) {
                    p = Posture.Jumper;
                } else if (commands[1].equals("kicker")) {
                    p = Posture.Kicker;
                } else if (commands[1].equals("onback")) {
                    p = Posture.OnBack;
                } else if (commands[1].equals("facedown")) {
                    p = Posture.FaceDown;
                } else if (commands[1].equals("upright")) {
                    p = Posture.UpRight;
                }
                setPosture(p);
            }else if(commands[0].equals("robot-animation")){
                // Unknown words give Animation2.Invalid, and setAnimation is still called.
                Animation2 a = Animation2.Invalid;
                if(commands[1].equals("stop")){
                    a = Animation2.Stop;
                }else if(commands[1].equals("tap")){
                    a = Animation2.Tap;
                }else if(commands[1].equals("slowshake")){
                    a = Animation2.SlowShake;
                }else if(commands[1].equals("metronome")){
                    a = Animation2.Metronome;
                }else if(commands[1].equals("ondulation")){
                    a = Animation2.Ondulation;
                }else if(commands[1].equals("spinjump")){
                    a = Animation2.SpinJump;
                }else if(commands[1].equals("spintoposture")){
                    a = Animation2.SpinToPosture;
                }else if(commands[1].equals("spiral")){
                    a = Animation2.Spiral;
                }else if(commands[1].equals("slalom")){
                    a = Animation2.Slalom;
                }else if(commands[1].equals("flipfront")){
                    a = Animation2.FlipDirectionFront;
                }else if(commands[1].equals("flipback")){
                    a = Animation2.FlipDirectionBack;
                }else if(commands[1].equals("flipleft")){
                    a = Animation2.FlipDirectionLeft;
                }else if(commands[1].equals("flipright")){
                    a = Animation2.FlipDirectionRight;
                }
                setAnimation(a);
            }else if(commands[0].equals("robot-video-on")){
                startVideo();
            }else if(commands[0].equals("robot-video-off")){
                stopVideo();
            }else if(commands[0].equals("robot-marker-on")){
                // The second number is truncated and then multiplied by 10, so "3.7" gives a size
                // of 30. An id of -1 attaches the tracker without adding an id.
                addMarkers((int)Float.parseFloat(commands[1]),
                        ((int)Float.parseFloat(commands[2]))*10);
            }else if(commands[0].equals("robot-marker-off")){
                // An id of -1 detaches the whole marker tracker; any other id removes only that
                // id.
                clearMarker((int)Float.parseFloat(commands[1]));
            }else if(commands[0].equals("robot-all-markers-off")){
                clearMarkers();
            }else if(commands[0].equals("robot-config-find-my-friend")){
                findMyFriend((int)Float.parseFloat(commands[1]),
                        (int)Float.parseFloat(commands[2]),
                        (int)Float.parseFloat(commands[3]),
                        Float.parseFloat(commands[4])!=0);
            }else if(commands[0].equals("robot-start-find-my-friend")){
                startFindMyFriend();
            }else if(commands[0].equals("robot-ball")){
                // Only the interval sub-command exists; other words are ignored.
                if(commands[1].equals("interval")){
                    int interval = (int)Float.parseFloat(commands[2]);
                    setBallInterval(interval);
                }
            }else if(commands[0].equals("robot-color-trace-on")){
                startColorTrace();
            }else if(commands[0].equals("robot-color-trace-off")){
                stopColorTrace();
            }else if(commands[0].equals("robot-color-add-region")){
                // Hue and saturation bounds are truncated to int, and commands[5] is the region
                // label.
                int hMin = (int) Float.parseFloat(commands[1]);
                int hMax = (int) Float.parseFloat(commands[2]);
                int sMin = (int) Float.parseFloat(commands[3]);
                int sMax = (int) Float.parseFloat(commands[4]);
                addColorRegion(hMin, hMax, sMin, sMax, commands[5]);
            }else if(commands[0].equals("robot-color-del-all-regions")){
                deleteColorRegions();
            }else if(commands[0].equals("robot-color-min-area")){
                setMinArea((int)Float.parseFloat(commands[1]));
            }else if(commands[0].equals("robot-flight-control")){
                if(commands[1].equals("takeoff")){
                    takeOff();
                }else if(commands[1].equals("landing")){
                    // landing receives false for a normal landing and true for an emergency
                    // landing.
                    landing(false);
                }else if(commands[1].equals("emergency-landing")){
                    landing(true);
                }else if(commands[1].equals("roll")){
                    setRoll(Float.parseFloat(commands[2]));
                }else if(commands[1].equals("pitch")){
                    setPitch(Float.parseFloat(commands[2]));
                }else if(commands[1].equals("yaw")){
                    setYaw(Float.parseFloat(commands[2]));
                }else if(commands[1].equals("gaz")){
                    setGaz(Float.parseFloat(commands[2]));
                }else if(commands[1].equals("maxAltitude")){
                    setMaxAltitude(Float.parseFloat(commands[2]));
                }else if(commands[1].equals("auto-takeoff")){
                    setAutoTakeoff(Float.parseFloat(commands[2]) != 0);
                }
            }else if(commands[0].equals("robot-peripheral")){
                if(commands[1].equals("wheels")){
                    setWheels(Float.parseFloat(commands[2]) != 0);
                }
            }else if(commands[0].equals("robot-picture")){
                if(commands[1].equals("take")){
                    takePicture();
                }else if(commands[1].equals("get-info")){
                    getPictureInfo();
                }else if(commands[1].equals("get-count")){
                    getPictureCount();
                }else if(commands[1].equals("download")){
                    downloadPicture((int)Float.parseFloat(commands[2]));
                }else if(commands[1].equals("delete")){
                    deletePicture((int)Float.parseFloat(commands[2]));
                }else if(commands[1].equals("delete-all")){
                    deleteAllPictures();
                }else if(commands[1].equals("delete-all-local")){
                    deleteAllLocalPictures();
                }else if(commands[1].equals("cancel-access")){
                    cancelAccess();
                }
            }else if(commands[0].equals("robot-reboot")){
                reboot();
            }else if(commands[0].equals("robot-flat-trim")){
                flatTrim();
            }else if(commands[0].equals("robot-headlights-intensity")){
                setHeadlights((int)Float.parseFloat(commands[1]),
                        (int)Float.parseFloat(commands[2]));
            }else if(commands[0].equals("robot-claw")){
                setClaw(Float.parseFloat(commands[1]) != 0);
            }else if(commands[0].equals("robot-gun-fire")){
                fireGun();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    protected RobotManager.RobotStatus setPitch(float val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setIntParamE(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus turnLeft(int id0, int id1) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public RobotManager.RobotStatus setStringE(String info) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIrOn(boolean on) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Answers a device question as a string, keyed by cmds[2] with any argument in cmds[3];
     * cmds[0] and cmds[1] are not read. The whole method holds the token lock, and tracker
     * questions also take the pipeline lock, so they never read a tracker while processFrame is
     * running it. Unknown keys return null, as does devGetDetectedRobotNum. No exception is caught
     * here, so a bad cmds[3] number escapes to the caller.
     */
    public String queryDevice(String[] cmds) {
        synchronized(token) {
            if (cmds[2].equals("devGetRadar")){
                String result = "false";
                // Each radar word is true only for its own state, except object-30cm, which also
                // answers true for ObjectsIn10cm. Unknown words answer "false".
                if(cmds[3].equals("object-clear")){
                    if(RadarState.NoObject == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("object-30cm")){
                    if(RadarState.ObjectsIn30cm == radarState || RadarState.ObjectsIn10cm == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("object-10cm")){
                    if(RadarState.ObjectsIn10cm == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("swipe-LR")){
                    if(RadarState.SwipeFrontLR == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("swipe-RL")){
                    if(RadarState.SwipeFrontRL == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("swipe-around-LRB")){
                    if(RadarState.SwipeAroundLRB == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("swipe-around-RLB")){
                    if(RadarState.SwipeAroundRLB == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("hold-front-back")){
                    if(RadarState.HoldFrontBack == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("front-towards")){
                    if(RadarState.FrontTowards == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("back-towards")){
                    if(RadarState.BackTowards == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("pulled")){
                    if(RadarState.Pulled == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("pushed")){
                    if(RadarState.Pushed == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("seated-backward")){
                    if(RadarState.SeatedBackward == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("seated-left")){
                    if(RadarState.SeatedLeft == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("seated-right")){
                    if(RadarState.SeatedRight == radarState){
                        result = "true";
                    }
                }else if(cmds[3].equals("seated-center")){
                    if(RadarState.SeatedCenter == radarState){
                        result = "true";
                    }
                }
                return result;
            }else if(cmds[2].equals("devGetWeightLevel")){
                // getWeightLevel returns NotImplemented here and leaves values[0] at 0, so the
                // answer is "0".
                int[] values = {0};
                getWeightLevel(values);
                return Integer.toString(values[0]);
            }else if(cmds[2].equals("devGetIrCommand")){
                // Skips the first stored byte and packs the rest big-endian into an int: {0x01,
                // 0x12, 0x34} gives 0x1234, that is "4660". Beyond four packed bytes, the earliest
                // ones shift out of the int. A single stored byte gives "0", as does an empty
                // list.
                ArrayList<Byte> irBytes = new ArrayList<Byte>();
                getIrBytes(irBytes);
                int result = 0;
                if (0 != irBytes.size()) {
                    for (int i = 1; i < irBytes.size(); i++) {
                        result = (result << 8) | (irBytes.get(i) & 0xFF);
                    }
                    return String.valueOf(result);
                } else {
                    return "0";
                }
            }else if(cmds[2].equals("devGetDetectedRobotNum")){
                return null;
            }else if(cmds[2].equals("devGetIsPlayingMotion")){
                // getPlayingMotion leaves the slot false here, so the answer is "false".
                boolean[] playing = { false };
                getPlayingMotion(playing);
                return String.valueOf(playing[0]);
            }else if(cmds[2].equals("devTuneColor")){
                // Sends the raw cmds[3] text to every ResultListener, then pauses RobotManager;
                // devGetIsTuningColor reports that paused flag.
                String result = cmds[3];
                synchronized(listeners) {
                    for (RobotListener l : listeners) {
                        if (l instanceof ResultListener) {
                            ((ResultListener) l).onResult(result);
                        }
                    }
                }
                RobotManager.getInstance().setPaused(true);
                return "true";
            }else if(cmds[2].equals("devGetIsTuningColor")){
                if(RobotManager.getInstance().isPaused())
                    return "true";
                return "false";
            }else{
                synchronized(frameBuffer) {
                    // Marker and image questions return fixed defaults while their tracker is
                    // null, so they can be asked before any tracker exists.
                    if (cmds[2].equals("devGetAnyMarkerDetected")) {
                        if (null == markers) {
                            return "false";
                        }
                        int markerCount = markers.getBlobCount();
                        if (markerCount > 0) {
                            return "true";
                        } else {
                            return "false";
                        }
                    } else if (cmds[2].equals("devGetDetectedMarkerIds")) {
                        if (null == markers) {
                            return "";
                        }
                        return markers.getIdsString();
                    } else if (cmds[2].equals("devGetMarker")) {
                        if (null == markers) {
                            return "";
                        }
                        // cmds[3] must parse as an int; otherwise NumberFormatException leaves
                        // this method.
                        int markerId = Integer.parseInt(cmds[3]);
                        if (markers.hasBlob(markerId)) {
                            return "true";
                        } else {
                            return "false";
                        }
                    } else if (cmds[2].equals("devGetMarkerArea")) {
                        if (null == markers) {
                            return "0";
                        }
                        int markerId = Integer.parseInt(cmds[3]);
                        return String.format("%d", markers.getBlobArea(markerId));
                    } else if (cmds[2].equals("devGetMarkerCenterX")) {
                        if (null == markers) {
                            return "0";
                        }
                        int markerId = Integer.parseInt(cmds[3]);
                        return String.format("%d", markers.getBlobHeight(markerId));
                    } else if (cmds[2].equals("devGetMarkerCenterY")) {
                        if (null == markers) {
                            return "0";
                        }
                        int markerId = Integer.parseInt(cmds[3]);
                        return String.format("%d", markers.getBlobWidth(markerId));
                    } else if (cmds[2].equals("devGetMarkerWidth")) {
                        if (null == markers) {
                            return "0";
                        }
                        int markerId = Integer.parseInt(cmds[3]);
                        return String.format("%d", markers.getBlobAngle(markerId));
                    } else if (cmds[2].equals("devGetMarkerHeight")) {
                        if (null == markers) {
                            return "0";
                        }
                        int markerId = Integer.parseInt(cmds[3]);
                        return String.format("%d", markers.getBlobX(markerId));
                    } else if (cmds[2].equals("devGetMarkerLeft")) {
                        if (null == markers) {
                            return "0";
                        }
                        int markerId = Integer.parseInt(cmds[3]);
                        return String.format("%d", markers.getBlobY(markerId));
                    } else if (cmds[2].equals("devGetMarkerRight")) {
                        if (null == markers) {
                            return "0";
                        }
                        int markerId = Integer.parseInt(cmds[3]);
                        return String.format("%d", markers.getBlobDepth(markerId));
                    } else if (cmds[2].equals("devGetMarkerData")) {
                        if (null == markers) {
                            // With no marker tracker, the answer is a fixed comma-separated list
                            // of zeros instead of the tracker's feature string.
                            return "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
                        }
                        int markerId = Integer.parseInt(cmds[3]);
                        return markers.getBlobFeatures(markerId);
                    } else if (cmds[2].equals("devGetDetectedImageRegion")) {
                        if (null == imageDetector) {
                            return "0,0,0,0,0,0,0,0";
                        }
                        String label = cmds[3];
                        return imageDetector.getBoundingBox(label);
                    } else if (cmds[2].equals("devGetDetectedColorRegions")) {
                        if (null == colorTracker) {
                            return "";
                        }
                        return getColorRegions(cmds[3]);
                    } else if (cmds[2].equals("devGetDetectedColorRegions2")) {
                        if (null == colorTracker) {
                            return "";
                        }
                        return getColorRegions2(cmds[3]);
                    } else if (cmds[2].equals("devGetDetectedColorRegions3")) {
                        if (null == colorTracker) {
                            return "";
                        }
                        return getColorRegions3(cmds[3]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Forwards the empty-result event to every ResultListener2, but only while image detection is
     * running.
     */
    @Override
    public void onEmpty() {
        if(!running) {
            return;
        }

        synchronized(listeners) {
            for(RobotListener listener : listeners) {
                if(listener instanceof ResultListener2) {
                    ((ResultListener2) listener).onEmpty();
                }
            }
        }
    }


    protected RobotManager.RobotStatus setYaw(float val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntParamF(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus turnRight(int id0, int id1) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * handleCommand's playMotion passes a non-empty motionName here when no motionId was given.
     */
    protected RobotManager.RobotStatus playAction(String ident) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setRadarOn(boolean on) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Hook run by runCommands once before the first sequence starts; empty in this class.
     */
    protected void onInit() {

    }


    protected RobotManager.RobotStatus clearScreen() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setGaz(float val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntParamG(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Creates the marker tracker on first use, with this controller as listener, and adds the id
     * unless it is -1. It then attaches the tracker, which repeats on every call.
     */
    protected RobotManager.RobotStatus addMarkers(int id, int size) {
        if(null == markers) {
            markers = new ObjectTracker();
            markers.setListener(this);
        }

        if(-1 != id) {
            markers.addTrackedId(id);
        }
        addMarkerGroup(markers);
        return RobotManager.RobotStatus.None;
    }


    protected RobotManager.RobotStatus setGestureOn(boolean on) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Passes the string to onError of every RobotConnectionListener; notifyError routes through
     * here.
     */
    protected void notifyMarkerEvent(String id) {
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotConnectionListener) {
                    ((RobotConnectionListener) l).onError(id);
                }
            }
        }
    }


    protected RobotManager.RobotStatus stopXpmAnimation() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setMaxAltitude(float val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntParamH(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setHeadlights(int id0, int id1) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setStringH(String ident) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Does nothing when detection is already in the requested state. Turning on creates the
     * detector if needed and attaches it; turning off detaches it if it exists. running changes
     * only after that attach or detach has been done.
     */
    protected RobotManager.RobotStatus setImageDetection(boolean newval) {
        if(newval == running) {
            return RobotManager.RobotStatus.None;
        }

        if(newval) {
            if(null == imageDetector) {
                if(!createImageDetector()) {
                    return RobotManager.RobotStatus.None;
                }
            }
            addMarkerGroup(imageDetector);
        } else {
            if(null == imageDetector) {
                return RobotManager.RobotStatus.None;
            }

            removeMarkerGroup(imageDetector);
        }
        running = newval;
        return RobotManager.RobotStatus.None;
    }

    /**
     * Forwards the change event to every TrackerListener, but only while image detection is
     * running.
     */
    @Override
    public void onChanged2() {
        if(!running) {
            return;
        }

        synchronized(listeners) {
            for(RobotListener listener : listeners) {
                if(listener instanceof TrackerListener) {
                    ((TrackerListener) listener).onChanged2();
                }
            }
        }
    }

    /**
     * Forwards the empty event to every TrackerListener, but only while image detection is
     * running.
     */
    @Override
    public void onEmpty2() {
        if(!running) {
            return;
        }

        synchronized(listeners) {
            for(RobotListener listener : listeners) {
                if(listener instanceof TrackerListener) {
                    ((TrackerListener) listener).onEmpty2();
                }
            }
        }
    }


    public RobotManager.RobotStatus getImageInfo() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Creates the detector if it is missing, even when turning drawing off, then sets whether its
     * features are drawn. This does not attach the detector to the pipeline; only
     * setImageDetection does.
     */
    protected RobotManager.RobotStatus setImageKeypoints(boolean newval) {
        if(null == imageDetector) {
            if(!createImageDetector()) {
                return RobotManager.RobotStatus.None;
            }
        }

        imageDetector.setDrawFeatures(newval);
        return RobotManager.RobotStatus.None;
    }


    /**
     * Sends the text to every RobotEventListener2 through onRobotTextEvent.
     */
    protected void notifyImageDetection(String event) {
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener2) {
                    ((RobotEventListener2) l).onRobotTextEvent(this, event);
                }
            }
        }
    }


    public RobotManager.RobotStatus getJointInfo() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntParamI(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setAutoTakeoff(boolean val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntParamJ(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Returns null without a tracker; queryDevice checks for that case first and answers ""
     * instead.
     */
    protected String getColorRegions(String label) {
        if (null == colorTracker) { return null; }

        return colorTracker.formatCenters(label);
    }


    protected RobotManager.RobotStatus setIntParamK(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus landing(boolean emergency) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected String getColorRegions2(String label) {
        if (null == colorTracker) { return null; }

        return colorTracker.formatBoxes(label);
    }


    public void onStop() {

    }


    public RobotManager.RobotStatus getStatus() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setWheels(boolean enabled) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntParamL(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected String getColorRegions3(String label) {
        if (null == colorTracker) { return null; }

        return colorTracker.formatContours(label);
    }


    protected RobotManager.RobotStatus stopMoving() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setClaw(boolean enabled) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntParamM(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Creates the detector if needed and adds a labeled reference. Detection itself starts only
     * through setImageDetection.
     */
    protected RobotManager.RobotStatus addImageDetection(String label) {
        if(null == imageDetector) {
            if(!createImageDetector()) {
                return RobotManager.RobotStatus.None;
            }
        }
        imageDetector.addReference(label);
        return RobotManager.RobotStatus.None;
    }


    protected RobotManager.RobotStatus fallDown() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setVolume(int lvl) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Without a detector there are no references, so nothing is removed.
     */
    protected RobotManager.RobotStatus deleteImageDetection(String label) {
        if(null == imageDetector) {
            return RobotManager.RobotStatus.None;
        }

        imageDetector.removeReference(label);
        return RobotManager.RobotStatus.None;
    }


    protected RobotManager.RobotStatus getBattery() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus setIntParamO(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    public void onStart() {

    }


    /**
     * Each RobotEventListener gets onRobotConnected before onIntEvent with the level, so a battery
     * report also counts as a connection for them.
     */
    public void notifyBatteryLevel(int batlevel) {
        // Notify listeners of the change
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener) {
                    ((RobotEventListener) l).onRobotConnected(this);
                    ((RobotEventListener) l).onIntEvent(batlevel);
                }
            }
        }
    }


    /**
     * Compares and stores under the token lock, and notifies RobotEventListener2 listeners through
     * onRobotIntEvent only on a real change, after releasing the lock. From 0, setMode(2)
     * notifies, and a second setMode(2) does not.
     */
    protected RobotManager.RobotStatus setMode(int newMode) {
        boolean modeChanged = false;
        synchronized (token) {
            if(mode != newMode) {
                mode = newMode;
                modeChanged = true;
            }
        }

        if(modeChanged) {
            synchronized (listeners) {
                for (RobotListener l : listeners) {
                    if (l instanceof RobotEventListener2) {
                        ((RobotEventListener2) l).onRobotIntEvent(this, newMode);
                    }
                }
            }
        }
        return RobotManager.RobotStatus.None;
    }


    /**
     * After this, no listener receives any event until addListener is called again.
     */
    public void clearListeners() {
        synchronized(listeners) {
            listeners.clear();
        }
    }


    protected RobotManager.RobotStatus setLevel(int val) {
        synchronized (token) {
            level = val;
        }
        return RobotManager.RobotStatus.None;
    }


    public String getName() {
        return name;
    }


    /**
     * Creates the tracker if needed and sets its minimum region area; robot-color-min-area
     * truncates the value to int first.
     */
    protected RobotManager.RobotStatus setMinArea(int areaPx) {
        ensureColorTracker();
        colorTracker.setMinArea(areaPx);
        return RobotManager.RobotStatus.None;
    }


    public String getToken() {
        return token;
    }


    /**
     * An id of -1 detaches the whole tracker but keeps its ids. Any other id is removed from the
     * tracker, which is detached once its tracked count reaches 0: tracking {3, 5}, clearing 3
     * keeps it attached and then clearing 5 detaches it. Without a tracker, a specific id is
     * ignored.
     */
    protected RobotManager.RobotStatus clearMarker(int id) {
        if(-1 == id) {
            removeMarkerGroup(markers);
        } else {
            if(null == markers) {
                return RobotManager.RobotStatus.None;
            }
            markers.removeTrackedId(id);

            // Remove the marker tracker once no tracked ids remain
            if(markers.getTrackedCount() == 0) {
                removeMarkerGroup(markers);
            }
        }
        return RobotManager.RobotStatus.None;
    }


    /**
     * Calls onRobotConnected on every RobotEventListener, without sending onReady.
     */
    public void notifyAttached() {
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener) {
                    ((RobotEventListener) l).onRobotConnected(this);
                }
            }
        }
        return;
    }


    protected RobotManager.RobotStatus setBallInterval(int interval) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Releases the pipeline before telling each RobotEventListener about the disconnect, so
     * listeners run after frames are released.
     */
    public void notifyDetached() {
        frameBuffer.releaseAll();

        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener) {
                    ((RobotEventListener) l).onRobotDisconnected(this);
                }
            }
        }
    }


    /**
     * Drops the connection; subclasses close their link after calling this.
     */
    public void reset() {
    }


    /**
     * Every RobotEventListener hears onRobotConnected and every RobotConnectionListener onReady.
     */
    protected void notifyConnected() {
        // A listener that implements both interfaces gets both calls, with onRobotConnected first.
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener) {
                    ((RobotEventListener) l).onRobotConnected(this);
                }
                if (l instanceof RobotConnectionListener) {
                    ((RobotConnectionListener) l).onReady();
                }
            }
        }
    }


    /**
     * Disconnection takes the same path as detaching, including the pipeline release.
     */
    protected void notifyDisconnected() {
        notifyDetached();
    }


    /**
     * Error text reaches listeners through onError of each RobotConnectionListener.
     */
    protected void notifyError(String message) {
        notifyMarkerEvent(message);
    }


    /**
     * Calls onIntEvent on every RobotEventListener, without the onRobotConnected call that
     * notifyBatteryLevel adds.
     */
    protected void notifyIntEvent(int value) {
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener) {
                    ((RobotEventListener) l).onIntEvent(value);
                }
            }
        }
    }


    /**
     * Delegates to setStringsB, which returns NotImplemented here and leaves the array untouched.
     */
    public RobotManager.RobotStatus getFirmwareVersion(String [] version) {
        return setStringsB(version);
    }


    /**
     * Delegates to setStringsC, which returns NotImplemented here and leaves the array untouched.
     */
    public RobotManager.RobotStatus getIpAddress(String [] address) {
        return setStringsC(address);
    }


    /**
     * Delegates to setBooleansC, which returns NotImplemented here and leaves the array untouched.
     */
    public RobotManager.RobotStatus getApMode(boolean [] apMode) {
        return setBooleansC(apMode);
    }


    /**
     * Delegates to setIntArrayC, which returns NotImplemented here and leaves the array untouched.
     */
    public RobotManager.RobotStatus getOledRotation(int [] rotation) {
        return setIntArrayC(rotation);
    }


    public RobotManager.RobotStatus setIntArrayE(int [] val) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus reboot() {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus downloadPicture(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    protected RobotManager.RobotStatus deletePicture(int id) {
        return RobotManager.RobotStatus.NotImplemented;
    }


    /**
     * Calls onReady on each RobotConnectionListener, the same callback that notifyConnected sends.
     */
    protected void notifyVideoStopped() {
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotConnectionListener) {
                    ((RobotConnectionListener) l).onReady();
                }
            }
        }
    }


    /**
     * Empties the stored list in place under the token lock, then sends each RobotEventListener2 a
     * new empty list rather than the stored one.
     */
    protected RobotManager.RobotStatus clearIrBytes() {
        synchronized (token) {
            irBytes.clear();
        }

        // Notify any listeners of this message
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener2) {
                    ((RobotEventListener2) l).onRobotBytesEvent(this, new ArrayList<Byte>());
                }
            }
        }
        return RobotManager.RobotStatus.None;
    }


    /**
     * Reads the weight through getWeightLevel, which leaves 0 in this class, before taking the
     * listener lock, then passes it to onRobotValueChanged.
     */
    protected void notifyWeight() {
        int [] weight = new int[1];
        getWeightLevel(weight);
        synchronized (listeners) {
            for (RobotListener l : listeners) {
                if (l instanceof RobotEventListener2) {
                    ((RobotEventListener2)l).onRobotValueChanged(this, weight[0]);
                }
            }
        }
    }


    /**
     * Creates the tracker if needed, switches it to COLOR_TRACE mode, and attaches it. Its regions
     * come from addColorRegion, and stopColorTrace detaches it again.
     */
    protected RobotManager.RobotStatus startColorTrace() {
        ensureColorTracker();
        colorTracker.setMode(ColorTracker.Mode.COLOR_TRACE);
        addMarkerGroup(colorTracker);
        return RobotManager.RobotStatus.None;
    }


    /**
     * Callback that runCommands hands to the last sequence; its run lowers commandsRunning and
     * notifies FinishListeners.
     */
    interface Action
    {
        void run();
    }


    /**
     * Steps that handleCommand collects in videoTransforms: 90, 180 or 270 degrees clockwise, or a
     * horizontal or vertical flip.
     */
    protected enum VideoTransform {
        CW90, CW180, CW270,
        H_FLIP, V_FLIP
    }


    /**
     * Values picked by keyword in handleRobotCommand's robot-animation branch; Invalid is used for
     * an unknown keyword.
     */
    protected enum Animation2 {
        Stop,
        Tap,
        SlowShake,
        Metronome,
        Ondulation,
        SpinJump,
        SpinToPosture,
        Spiral,
        Slalom,
        FlipDirectionFront,
        FlipDirectionBack,
        FlipDirectionLeft,
        FlipDirectionRight,
        Invalid
    }


    /**
     * Values picked by keyword in the robot-posture branch; Invalid is used for an unknown
     * keyword.
     */
    protected enum Posture {
        Stand,
        Jumper,
        Kicker,
        OnBack,
        FaceDown,
        UpRight,
        Invalid
    }


    /**
     * Values picked by the robot-jump branch; Invalid is used for anything but long or high.
     */
    protected enum Jump {
        Long,
        High,
        Invalid
    }


    /**
     * Invalid is both the starting value of radarState and the result of an unknown
     * robot-radar-state word; queryDevice matches the other values by name.
     */
    public enum RadarState {
        NoObject,
        ObjectsIn30cm,
        ObjectsIn10cm,
        SwipeFrontLR,
        SwipeFrontRL,
        SwipeAroundLRB,
        SwipeAroundRLB,
        HoldFrontBack,
        FrontTowards,
        BackTowards,
        Pulled,
        Pushed,
        SeatedBackward,
        SeatedLeft,
        SeatedRight,
        SeatedCenter,
        Invalid
    }


    /**
     * Values picked by the robot-radar-mode branch, with Idle as the fallback for an unknown word.
     */
    public enum RadarMode {
        Idle,
        Gesture,
        Radar,
        Disable
    }


    /**
     * Targets of the commandMap keywords; Invalid is what robot-sound passes for a keyword not in
     * the map.
     */
    protected enum Sound {
        Angry,
        Sleepy,
        Happy,
        Sad,
        Tired,
        Bye,
        Dunno,
        Go,
        GoGoGo,
        Sigh,
        Singing,
        Yeah,
        Snore,
        Guns,
        Default,
        Robot,
        Insect,
        Monster,
        Appmode,
        Ball,
        BallSqueak,
        BallSqueak2,
        Bark,
        Bark2,
        BattleCry,
        BattleCry2,
        BeatBox,
        BeatBox2,
        BigMovement,
        BoingSitting,
        Booster,
        Bored,
        Burping,
        Burping2,
        Confuse,
        Confuse2,
        Convo,
        Convo2,
        Cough,
        Cranky,
        Cry,
        Curious,
        Demo,
        Disappoint,
        Dizzy,
        Eating,
        Eating2,
        Energetic,
        Excited,
        ExcitedWooHoo,
        ExcitedYippie,
        Fart,
        Growl,
        Growl2,
        Grumpy,
        Grunt,
        Grunt2,
        Grunt3,
        Gulp,
        Gulp2,
        Hum,
        Hum2,
        Hungry,
        Idea,
        InLove,
        InLove2,
        Laugh,
        Laugh2,
        LoveYou,
        LowBattery,
        Meat,
        Miposaur,
        Muffle,
        Music,
        Nice,
        OhOh,
        Oops,
        Pant,
        Pant2,
        PewPew,
        Purr,
        Roar,
        Roar2,
        Roar3,
        Sneeze,
        Sniff,
        Sniff2,
        Snigger,
        Sulk,
        Sulk2,
        Swish,
        Swish2,
        SwishSmallMovement,
        Swoosh,
        Swoosh2,
        Teddy,
        Ughhhh,
        Victory,
        Victory2,
        Vomit,
        Whimper,
        Yawn,
        Yummy,
        Aww,
        Aww2,
        Boost,
        Cage,
        Zings,
        Ouch,
        Invalid
    }


    /**
     * Values picked by the robot-eye branch, which falls back to Open because there is no Invalid
     * value.
     */
    protected enum Eye {
        Open,
        Close,
        Blink,
        OpenLeftEye,
        OpenRightEye,
        BlinkLeftEye,
        BlinkRightEye,
        LookLeft,
        LookRight,
        Happy,
        Angry
    }


    /**
     * Only setOrientation sets values of this type here; Unknown is the starting value.
     */
    public enum Orientation {
        OnBack,
        FaceDown,
        Upright,
        PickedUp,
        HandStand,
        FaceDownTray,
        BackWithKickstand,
        OnFrontCantGetUp,
        OnFront,
        Sleeping,
        Unknown
    }
}
