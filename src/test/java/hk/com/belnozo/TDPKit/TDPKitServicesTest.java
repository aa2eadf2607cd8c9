package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import hk.com.belnozo.TDPKit.map.CLocationManager;
import hk.com.belnozo.TDPKit.map.TDPService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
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
}
