package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import hk.com.belnozo.TDPKit.map.CLocationManager;
import hk.com.belnozo.TDPKit.map.TDPService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The kit's services, each started as the engine starts it, in the kit's own activity. */
@RunWith(RobolectricTestRunner.class)
public class TDPKitServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void resetKit() {
        ReflectionHelpers.setStaticField(CLocationManager.class, "_instance", null);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        synchronized (AegisEngine.recentInputs) {
            AegisEngine.recentInputs.clear();
        }
    }

    private static ActivityController<TDPResidentActivity> startKit(Intent intent) {
        return Robolectric.buildActivity(TDPResidentActivity.class, intent).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> inputs() {
        synchronized (AegisEngine.recentInputs) {
            return new ArrayList<>(AegisEngine.recentInputs);
        }
    }

    /** Waits until the engine has taken this input (from the GL thread) and gives all it took. */
    private static List<Object> awaitInput(Object expected) throws InterruptedException {
        for (int i = 0; i < 500 && !inputs().contains(expected); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(expected + " not in " + inputs(), inputs().contains(expected));
        return inputs();
    }

    /** Waits until the GL thread has run everything queued so far. */
    private static List<Object> drainGlThread() throws InterruptedException {
        final Object marker = new Object();
        TDPKitManager.getInstance().getTDPKitView().getAegisGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                AegisEngine.onInput(marker);
            }
        });
        List<Object> all = awaitInput(marker);
        return all.subList(0, all.indexOf(marker));
    }

    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void textBarOpensAndItsTextAndDoneReachTheEngine() throws Exception {
        TDPResidentActivity activity = startKit(null).get();
        AegisEngine.openKeyboard("Name", "Ann", "done", true);
        idle();
        assertTrue(TDPKitHelper.GetMediaManager().isKeyboardShowing());

        EditText field = activity.findViewById(R.id.tdpkit_edittext);
        assertEquals("Ann", field.getText().toString());
        // Robolectric's activity reports no focus of its own: it is told the platform's.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        field.append("a");
        activity.findViewById(R.id.tdpkit_done_button).performClick();
        awaitInput("keyboard Anna done no");
        awaitInput("keyboard Anna done yes");
        assertFalse(TDPKitHelper.GetMediaManager().isKeyboardShowing());
    }

    private void sense(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1_000_000_000L).build();
        shadowOf(sensors).sendSensorEventToListeners(event, sensor);
    }

    @Test
    public void aBearingAndAShakeReachTheEngine() throws Exception {
        startKit(null);
        sense(Sensor.TYPE_ACCELEROMETER, 30, 0, 9.8f);
        awaitInput(map("type", "onshakegesture"));

        AegisEngine.startSensor("Magnetometer", 100);
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        List<Object> first = drainGlThread();
        AegisSensorEvent bearing = (AegisSensorEvent) first.get(first.size() - 1);
        assertEquals(AegisEngine.HANDLE, bearing.pCallback);
        assertEquals(0, bearing.y, 0.5);

        // A new bearing needs both a new acceleration and a new magnetic field reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        assertEquals(first.size() + 1, drainGlThread().size());
    }

    @Test
    public void aSoundEffectLoadsPlaysAndReportsFinishedAfterItsLength() throws Exception {
        startKit(null);
        ShadowMediaMetadataRetriever.addMetadata("/sounds/ding.wav", MediaMetadataRetriever.METADATA_KEY_DURATION, "300");
        assertEquals("success", AegisEngine.soundEffect(map("action", "load", "soundId", "ding", "soundPath", "/sounds/ding.wav")).get("result"));
        assertEquals("success", AegisEngine.soundEffect(map("action", "play", "soundId", "ding")).get("result"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(drainGlThread().contains("sound ding finished"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitInput("sound ding finished");
    }

    @Test
    public void speechReportsStartAndStop() throws Exception {
        startKit(null);
        assertEquals("success", AegisEngine.speech(map("action", "START", "text", "Hello")).get("result"));
        // Robolectric's speech engine is ready when told so: the text queued until then is spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        awaitInput("speech start");
        awaitInput("speech stop");
        assertEquals("stop", AegisEngine.speech(map("action", "GET-STATE")).get("result"));
    }

    @Test
    public void aLocationFixBecomesAReportToTheSavedServerOnThisMachine() throws Exception {
        final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        try {
            app.getSharedPreferences("SystemCDMPref", Context.MODE_PRIVATE).edit()
                    .putString("_Root_UserLocationTracking_Enable", "YesIfActive")
                    .putString("_Root_UserLocationTracking_ReportServer2_Enable", "Yes")
                    .putString("_Root_UserLocationTracking_ReportServer2_Url", "http://"
                            + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
                            + "/where?lat=%latitude&lon=%longitude")
                    .commit();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // Robolectric binds to a service it is given: the kit's own, made as the platform would.
            TDPService service = Robolectric.setupService(TDPService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TDPService.class), service.onBind(null));
            startKit(null);
            idle();

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(22.25);
            fix.setLongitude(114.5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            String request = null;
            for (int i = 0; i < 500 && request == null; i++) {
                idle();
                request = requests.poll(10, TimeUnit.MILLISECONDS);
            }
            assertEquals("GET /where?lat=22.25&lon=114.5", request);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aNetworkChangeBecomesANotification() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        startKit(null);
        awaitInput(map("type", "networkstatus", "status", "WIFI"));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        awaitInput(map("type", "networkstatus", "status", "NoConnection"));
    }

    @Test
    public void residentActivityOpensItsDocumentUrlAndShowsItsVersion() {
        Intent intent = new Intent(app, TDPResidentActivity.class).setData(Uri.parse("kiddocodetdp://opentdpfile/stage%202.tdp"));
        TDPResidentActivity activity = startKit(intent).get();
        assertEquals("stage 2.tdp", TDPKitManager.getInstance().mLaunchParams.get("filepath"));

        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(R.id.tdpkit_menu_version));
        assertEquals(activity.getString(R.string.tdpkit_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void videoPlayersPlayToTheirEnd() throws Exception {
        startKit(null);
        drainGlThread();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/media/clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AegisEngine.playVideo("/media/clip.mp4", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("video play", "video resume", "video stop"), inputs().subList(inputs().size() - 3, inputs().size()));

        AegisEngine.playFrame("/media/clip.mp4", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList(map("status", "startToPlay"), map("status", "playing"), map("status", "stop", "url", "/media/clip.mp4")),
                inputs().subList(inputs().size() - 3, inputs().size()));

        // A file that can't be opened ends the frame player in its error stop.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/media/locked.mp4"), new IOException("locked"));
        AegisEngine.playFrame("/media/locked.mp4", 0);
        assertEquals(map("status", "stop", "url", null), inputs().get(inputs().size() - 1));

        // A file that isn't there fails its load attempt once; it isn't tried again on its own.
        int before = inputs().size();
        AegisEngine.playVideo("/media/missing.mp4", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("video play"), inputs().subList(before, inputs().size()));
    }
}
