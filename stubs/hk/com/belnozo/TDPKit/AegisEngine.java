// Stand-in for the kit's native engine (its 3-D page engine and host bridge, not served). It draws
// nothing. It takes the input AegisGLView and the JNI bridge hand to native code, and it answers
// the broadcast protocol robot2.TdpKitBridge speaks: host commands come as FROM_TDPHOST_COMMAND
// with a "Command" JSON extra, and replies and events go out as FROM_TDPKIT_COMMAND to this app's
// package. It keeps a few virtual robots on a walled square stage. Like the native engine, it makes
// and drives the kit's Java services (text bar, sensors, shake, sound effects, speech, video,
// location tracking with reports to the saved report servers, network notices) and takes their
// callbacks as input.
package hk.com.belnozo.TDPKit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import hk.com.belnozo.TDPKit.AVPlayerFrameController.AVPlayerFrameController;
import hk.com.belnozo.TDPKit.AVPlayerFrameController.AVPlayerFramePlayer;
import hk.com.belnozo.TDPKit.SoundEffect.CSoundEffectPlayback;
import hk.com.belnozo.TDPKit.TextToSpeech.CTTS;
import hk.com.belnozo.TDPKit.map.CLocationManager;
import hk.com.belnozo.TDPKit.map.CReportServer;
import hk.com.belnozo.TDPKit.map.CReportServerSetting;
import hk.com.belnozo.TDPKit.map.CSysetmCDMPref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AegisEngine extends BroadcastReceiver {
    private static final String TAG = "TDPKit_AegisEngine";
    /** The stage is a square of this side in cm, walled all round. */
    private static final double STAGE_CM = 200;
    /** The radar sees a wall up to this far ahead; further reads as -1, nothing seen. */
    private static final int RADAR_RANGE_CM = 50;
    /** Robots driven by a vector move once a tick; a vector of 1 goes this far (cm) and turns
     *  this much (degrees) a tick. */
    private static final long TICK_MS = 100;
    private static final double VECTOR_CM_PER_TICK = 3;
    private static final double VECTOR_DEG_PER_TICK = 9;

    /** The native handle the engine gives the services it makes, handed back in their callbacks. */
    static final long HANDLE = 1;
    /** How many of the latest inputs recentInputs keeps. */
    private static final int RECENT_INPUTS = 32;

    private static AegisEngine sEngine;

    /** The last input handed to the engine: a touch, key, stick, sensor, notification or a
     *  service's callback. */
    static volatile Object lastInput;
    /** The latest inputs, oldest first. */
    static final List<Object> recentInputs = new ArrayList<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Robot> robots = new LinkedHashMap<>();
    private final Set<String> runningEvents = new HashSet<>();
    private final Map<String, AegisSensor> sensors = new HashMap<>();
    private ConnectivityChangeReceiver connectivityReceiver;
    private CSoundEffectPlayback soundEffects;
    private CTTS speech;
    private boolean registered;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (paused) {
                return;
            }
            boolean driving = false;
            for (Robot robot : robots.values()) {
                if (robot.connected && (robot.vx != 0 || robot.vy != 0)) {
                    robot.heading -= robot.vx * VECTOR_DEG_PER_TICK;
                    robot.advance(robot.vy * VECTOR_CM_PER_TICK);
                    report(robot);
                    driving = true;
                }
            }
            if (driving) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    static final class Robot {
        final String id;
        double x, y, heading;
        double vx, vy;
        boolean connected, radarOn, fallen;
        int battery = 100, reportedBattery = -1, reportedRadar;
        int red, green, blue;

        Robot(String id, double x, double y) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.heading = 90;
        }

        /** Moves along the heading; the walls stop it. */
        void advance(double cm) {
            double rad = Math.toRadians(heading);
            x = Math.max(0, Math.min(STAGE_CM, x + cm * Math.cos(rad)));
            y = Math.max(0, Math.min(STAGE_CM, y + cm * Math.sin(rad)));
        }

        /** Whole cm to the wall straight ahead, or -1 beyond the radar's range. */
        int radarDistance() {
            double rad = Math.toRadians(heading), dx = Math.cos(rad), dy = Math.sin(rad);
            double tx = dx > 1e-9 ? (STAGE_CM - x) / dx : dx < -1e-9 ? -x / dx : Double.MAX_VALUE;
            double ty = dy > 1e-9 ? (STAGE_CM - y) / dy : dy < -1e-9 ? -y / dy : Double.MAX_VALUE;
            long cm = Math.round(Math.min(tx, ty));
            return cm > RADAR_RANGE_CM ? -1 : (int) cm;
        }
    }

    private AegisEngine(Context context) {
        this.context = context;
        for (int i = 1; i <= 3; i++) {
            robots.put("VR" + i, new Robot("VR" + i, 50 * i, 100));
        }
    }

    /**
     * Starts the engine for this application (a new one for another context), listens for host
     * commands and network changes, tells the host it is ready, opens the document URL the
     * activity was started with, and starts shake detection and, as saved, location tracking.
     */
    static synchronized void start(Context context) {
        if (sEngine == null || sEngine.context != context) {
            // Another application context means the old one is gone, and its receiver with it.
            if (sEngine != null) {
                sEngine.handler.removeCallbacks(sEngine.tick);
            }
            sEngine = new AegisEngine(context);
        }
        sEngine.register();
        sEngine.send(message("cdCmdReady"));
        TDPKitView view = TDPKitManager.getInstance().getTDPKitView();
        if (view != null) {
            view.hideSplashScreen();
            view.getAegisGLView().startShakeGesture();
        }
        openDocument(TDPKitHelper.getActivity().getIntent());
        CLocationManager.getInstance().onAppStart();
    }

    /**
     * Opens the kit's document a view intent names by its URL (iqo://, tdp:// or the app's own
     * schemes): TDPKitManager keeps it in its launch parameters.
     */
    private static void openDocument(Intent intent) {
        if (intent != null && intent.getData() != null) {
            TDPKitManager.getInstance().openCustomUrl(intent.getDataString());
        }
    }

    /**
     * Stops listening for host commands and network changes, and stops its sensors and location
     * tracking; the robots keep their state for a restart.
     */
    static synchronized void stop() {
        if (sEngine != null && sEngine.registered) {
            sEngine.context.unregisterReceiver(sEngine);
            sEngine.context.unregisterReceiver(sEngine.connectivityReceiver);
            sEngine.registered = false;
            sEngine.handler.removeCallbacks(sEngine.tick);
            for (AegisSensor sensor : sEngine.sensors.values()) {
                sensor.Stop();
            }
            sEngine.sensors.clear();
            CLocationManager.getInstance().stop();
        }
    }

    /**
     * While paused, robots driven by a vector stand still and location tracking "YesIfActive"
     * stops. On resume, a new intent's document opens and shake detection (which the view's
     * pause stopped) starts again.
     */
    static synchronized void setPaused(boolean paused) {
        if (sEngine != null) {
            sEngine.paused = paused;
            sEngine.handler.removeCallbacks(sEngine.tick);
            if (!paused) {
                sEngine.handler.post(sEngine.tick);
                openDocument(TDPKitManager.getInstance().getNewIntent());
                TDPKitManager.getInstance().setNewIntent(null);
                TDPKitManager.getInstance().getTDPKitView().getAegisGLView().startShakeGesture();
                CLocationManager.getInstance().onResume();
            } else {
                CLocationManager.getInstance().onPause();
            }
        }
    }

    /**
     * Takes an input. A location notice (CLocationManager's "LocationService") becomes a report
     * to each enabled report server of the saved settings.
     */
    public static void onInput(final Object input) {
        lastInput = input;
        synchronized (recentInputs) {
            recentInputs.add(input);
            if (recentInputs.size() > RECENT_INPUTS) {
                recentInputs.remove(0);
            }
        }
        final AegisEngine engine = sEngine;
        if (engine != null && input instanceof Map && "LocationService".equals(((Map<?, ?>) input).get("type"))) {
            engine.handler.post(new Runnable() {
                @Override
                public void run() {
                    engine.report((Map<?, ?>) input);
                }
            });
        }
    }

    private void report(Map<?, ?> fix) {
        CSysetmCDMPref pref = new CSysetmCDMPref(context);
        for (int i = 1; i <= CSysetmCDMPref.nMaxReportServerSetting; i++) {
            CReportServerSetting server = pref.getReportServerSetting(i);
            if (server.Enable) {
                new CReportServer().sendReport(server.HttpMethod, server.Url, server.PostData,
                        (String) fix.get("latitude"), (String) fix.get("longitude"));
            }
        }
    }

    /**
     * A page's text field asks for the text bar; its text and Done come back as keyboard input.
     */
    static void openKeyboard(final String placeholder, final String text, final String enterKey, final boolean multiLine) {
        TDPKitHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TDPKitHelper.GetMediaManager().openKeyboard(placeholder, text, "", "", enterKey, "default", multiLine ? 1 : 0, 0);
            }
        });
    }

    /**
     * The native side of AegisGLView.ForwardKeyboardText.
     */
    static void onKeyboardText(String text, String ext, String done) {
        onInput("keyboard " + text + (ext.isEmpty() ? "" : " " + ext) + " done " + done);
    }

    /**
     * A page asks for readings of a sensor ("Accelerometer", "Gyroscope", "MotionService" or
     * "Magnetometer") every intervalMs; they come back through the JNI bridge as AegisSensorEvent.
     */
    static synchronized void startSensor(String type, int intervalMs) {
        AegisSensor sensor = sEngine.sensors.get(type);
        if (sensor == null) {
            sensor = new AegisSensor(type);
            sEngine.sensors.put(type, sensor);
        }
        sensor.Start(intervalMs, HANDLE, 0, 0);
    }

    /**
     * A page asks for a sound effect action (load, play, stop, unload, destroy).
     */
    static synchronized Map<String, String> soundEffect(Map<String, String> params) {
        if (sEngine.soundEffects == null) {
            sEngine.soundEffects = new CSoundEffectPlayback(HANDLE);
        }
        return sEngine.soundEffects.execAction(params);
    }

    /**
     * The native side of CSoundEffectPlayback's finished callback.
     */
    static void onSoundFinished(long handle, String soundId) {
        onInput("sound " + soundId + " finished");
    }

    /**
     * A page asks for a speech action (START, STOP, DESTROY, GET-STATE).
     */
    static synchronized Map<String, String> speech(Map<String, String> params) {
        if (sEngine.speech == null) {
            sEngine.speech = new CTTS(HANDLE);
        }
        return sEngine.speech.execAction(params);
    }

    /**
     * The native side of CTTS's state callback.
     */
    static void onSpeechState(long handle, String state) {
        onInput("speech " + state);
    }

    /** The native side of the video players' play, pause, resume and stop callbacks. */
    private static final class VideoListener implements AegisVideoExoPlayer.PlayPauseListener, AegisVideoView.PlayPauseListener {
        @Override
        public void onPlay(long handle) {
            onInput("video play");
        }

        @Override
        public void onPause(long handle) {
            onInput("video pause");
        }

        @Override
        public void onResume(long handle) {
            onInput("video resume");
        }

        @Override
        public void onStop(long handle) {
            onInput("video stop");
        }

        @Override
        public void onStop(long handle, String msg) {
            onInput("video stop " + msg);
        }
    }

    private static final VideoListener VIDEO_LISTENER = new VideoListener();

    /**
     * A page's video widget asks to play a stream over the page (the type "HLS", "DASH",
     * "SmoothStreaming", "Other", or null to tell it by the URL).
     */
    static AegisVideoExoPlayer playVideo(String url, String streamType) {
        AegisVideoExoPlayer player = new AegisVideoExoPlayer();
        player.setPlayPauseListener(VIDEO_LISTENER, HANDLE);
        TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().addView(player.mFrameLayout);
        player.setVideoUrl(url, streamType);
        player.play();
        return player;
    }

    /**
     * A page's video widget asks to play a file or stream in a plain video view of this size.
     */
    static AegisVideoView showVideo(String path, int width, int height) {
        AegisVideoView view = new AegisVideoView(TDPKitHelper.getActivity());
        view.setOrgDimension(width, height);
        view.setPlayPauseListener(VIDEO_LISTENER, HANDLE);
        TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().addView(view);
        view.setVideoPath(path);
        view.start();
        return view;
    }

    /**
     * A page's audio and video frame asks to play a URL; play mode 0 plays it once. Its status
     * changes come back through its controller; a URL that can't be opened is not prepared.
     */
    static AVPlayerFramePlayer playFrame(String url, int playMode) {
        AVPlayerFramePlayer player = new AVPlayerFramePlayer(new AVPlayerFrameController(playMode));
        player.setDataSource(url);
        if (player.getStatus() != AVPlayerFramePlayer.PLAYER_STOPPED_ERROR) {
            player.prepareAsync();
        }
        return player;
    }

    private void register() {
        if (registered) {
            return;
        }
        register(this, new IntentFilter("FROM_TDPHOST_COMMAND"));
        connectivityReceiver = new ConnectivityChangeReceiver();
        register(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static JSONObject message(String code) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private void send(JSONObject json) {
        Intent intent = new Intent("FROM_TDPKIT_COMMAND");
        intent.putExtra("Command", json.toString());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String command = intent.getStringExtra("Command");
        if (command == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(command);
            String code = json.optString("code");
            if (code.equals("kcTxLogin")) {
                send(message("cdRxLogin").put("result", "errNone"));
            } else if (code.equals("kcTxRobotList")) {
                send(message("cdRxRobotList").put("robotIds", new JSONArray(robots.keySet())));
            } else if (code.equals("kcTxConnectRobot") || code.equals("kcTxDisconnectRobot")) {
                connect(json.optString("robotId"), code.equals("kcTxConnectRobot"));
            } else if (code.equals("kcCmdRobot")) {
                Robot robot = robots.get(json.optString("robotId"));
                if (robot != null && robot.connected) {
                    command(robot, json);
                    report(robot);
                }
            } else if (code.equals("kcCmdEvent")) {
                if (json.optString("type").equals("start")) {
                    runningEvents.add(json.optString("eventId"));
                } else if (json.optString("type").equals("finish")) {
                    runningEvents.remove(json.optString("eventId"));
                }
            }
        } catch (JSONException e) {
            AegisLog.e(TAG, "Bad host command " + command + ": " + e);
        }
    }

    /**
     * Answers errNone when the robot exists and was not already in the asked state. A connected
     * robot is told of its battery; a disconnected one stops and its radar goes off.
     */
    private void connect(String robotId, boolean connect) throws JSONException {
        Robot robot = robots.get(robotId);
        String result = robot == null ? "errNoRobot" : robot.connected == connect ? "errState" : "errNone";
        if (robot != null && result.equals("errNone")) {
            robot.connected = connect;
            robot.vx = robot.vy = 0;
            robot.radarOn = false;
            robot.reportedBattery = -1;
        }
        send(message(connect ? "cdRxConnectRobot" : "cdRxDisconnectRobot").put("result", result).put("robotId", robotId));
        if (connect && result.equals("errNone")) {
            report(robot);
        }
    }

    /**
     * Numbers come as strings. A fallen robot or one with a flat battery only takes radar, colour
     * and stop (which stands it up again); each motion uses 1% of the battery.
     */
    private void command(Robot robot, JSONObject json) {
        String action = json.optString("action");
        String dir = json.optString("dir");
        if (action.equals("radar")) {
            robot.radarOn = json.optString("on").equals("yes");
            robot.reportedRadar = Integer.MIN_VALUE;
        } else if (action.equals("chestColor")) {
            robot.red = json.optInt("red");
            robot.green = json.optInt("green");
            robot.blue = json.optInt("blue");
        } else if (action.equals("stop") || action.equals("falldown")) {
            robot.vx = robot.vy = 0;
            robot.fallen = action.equals("falldown");
        } else if (robot.fallen || robot.battery == 0) {
            return;
        } else if (action.equals("vector")) {
            robot.vx = json.optDouble("dx", robot.vx);
            robot.vy = json.optDouble("dy", robot.vy);
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
            robot.battery--;
        } else if (action.equals("move")) {
            double cm = json.has("distCm") ? json.optInt("distCm") : json.optInt("speed") * json.optInt("timeMs") / 1000.0;
            robot.advance(dir.equals("backward") ? -cm : cm);
            robot.battery--;
        } else if (action.equals("turn")) {
            robot.heading += dir.equals("right") ? -json.optInt("degree") : json.optInt("degree");
            robot.battery--;
        }
    }

    /**
     * Tells the host of a changed battery level and, while the radar is on, of a changed distance.
     */
    private void report(Robot robot) {
        try {
            if (robot.battery != robot.reportedBattery) {
                robot.reportedBattery = robot.battery;
                send(message("cdCmdBatteryChanged").put("robotId", robot.id).put("batteryLevel", String.valueOf(robot.battery)));
            }
            int distance = robot.radarDistance();
            if (robot.radarOn && distance != robot.reportedRadar) {
                robot.reportedRadar = distance;
                send(message("cdCmdRadarStateChanged").put("robotId", robot.id).put("distCm", String.valueOf(distance)));
            }
        } catch (JSONException e) {
            AegisLog.e(TAG, "Bad event for " + robot.id + ": " + e);
        }
    }
}
