// Stand-in for the kit's missing ShakeGestureDetector (not served): tells of a shake of the device,
// read from the accelerometer of the kit's current activity between start() and stop().
package hk.com.belnozo.TDPKit.gesture;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import hk.com.belnozo.TDPKit.TDPKitHelper;

public class ShakeGestureDetector implements SensorEventListener {
    /** A shake is an acceleration above this many g; one is told at most every SHAKE_GAP_MS. */
    private static final float SHAKE_G = 2.5f;
    private static final long SHAKE_GAP_MS = 500;

    public interface OnShakeListener {
        void onShake();
    }

    private OnShakeListener listener;
    private SensorManager sensorManager;
    private long lastShake;

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    public void start() {
        Activity activity = TDPKitHelper.getActivity();
        if (activity == null || sensorManager != null) {
            return;
        }
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = event.timestamp / 1000000;
        if (g > SHAKE_G && now - lastShake > SHAKE_GAP_MS && listener != null) {
            lastShake = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
