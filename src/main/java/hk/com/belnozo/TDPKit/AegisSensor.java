/*
 * Turns one kind of Android sensor, picked by the type string given to the constructor, into
 * AegisSensorEvent messages forwarded to the GL view reached through TDPKitManager. Start
 * registers the listeners and stores the callback and user-data handles, onSensorChanged sends
 * each event down a path chosen by mode and sensor type, and Stop unregisters and clears the
 * shared state. The "Magnetometer" path turns smoothed accelerometer and magnetic-field samples
 * into a compass azimuth, corrected by declination when a location is known. The "MotionService"
 * path uses a rotation-vector sensor or falls back to fusing accelerometer and magnetic field, and
 * reports yaw relative to the first non-zero reading. Every path limits how often it sends with
 * m_nUpdateIntervalMs and m_lastFiredTime.
 */
package hk.com.belnozo.TDPKit;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class AegisSensor implements SensorEventListener, LocationListener {
    private static final String TAG = "TDPKit_AegisSensor";
    /**
     * Smoothing factor for lowPass: each new sample moves the stored value a tenth of the way
     * toward the reading, so a stored 0 and a reading of 10 give 1.0.
     */
    private static final float ALPHA = 0.1f;
    /**
     * Chosen mode: "Accelerometer", "Gyroscope", "MotionService" or "Magnetometer"; for any other
     * string Start registers nothing, and a null string throws in the constructor.
     */
    private String mSensorType = null;
    private Location mLocation;
    private LocationManager mLocationManager;
    /**
     * Smoothed samples for the "Magnetometer" path; null until the first sample, which lowPass
     * adopts as it is.
     */
    private float[] mValuesAccelerometer;
    private float[] mValuesMagneticField;
    private float[] mMatrixR;
    private float[] mMatrixI;
    private float[] mMatrixValues;
    /**
     * Sent as message.z on the "Magnetometer" path; Start sets it to unreliable and
     * onAccuracyChanged updates it from the magnetic-field sensor.
     */
    private int mAccuracy;

    /**
     * Copied unchanged into every message so the receiver can route it; Stop sets both to 0.
     */
    private long m_pCallback;
    private long m_pUserData;

    private long m_Mode = 0;
    private SensorManager sensorManager;
    private Sensor mSensorAccelerometer;
    private Sensor mSensorMagneticField;

    /**
     * Set once a non-zero reading fixes fRefYaw; later yaw is reported relative to that reference.
     * Start ("MotionService") and Stop clear it, so the next reading becomes a new reference.
     */
    private boolean bInited;
    private float fRefYaw;

    /**
     * Smoothed samples for the "MotionService" fallback when no rotation-vector sensor is present.
     */
    private float[] gravSensorVals;
    private float[] rotateVecVals;
    /**
     * Reused buffers so no matrix is allocated per event; tempRMatrix holds the unremapped matrix
     * before the portrait remap.
     */
    private float[] rMatrix = new float[9];
    private float[] tempRMatrix = new float[9];

    /**
     * Set when a fresh sample of each kind arrives. The "Magnetometer" path clears both after
     * every fix; the "MotionService" fallback leaves them set until Stop.
     */
    private boolean bAccelerometerUpdated = false;
    private boolean bMagneticFieldUpdated = false;
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientationAngles = new float[3];

    private float[] magSensorVals;

    /**
     * 0 means stopped; Start does nothing when called again with the current interval. A
     * last-fired time of 0 lets the first event after Start pass the throttle.
     */
    private int m_nUpdateIntervalMs = 0;
    private long m_lastFiredTime = 0;


    /**
     * Only "Magnetometer" gets a LocationManager and rotation buffers; no other mode reads them.
     */
    public AegisSensor(String type) {
        mSensorType = type;
        sensorManager = (SensorManager) TDPKitHelper.getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (mSensorType.equals("Magnetometer")) {
            mLocationManager = (LocationManager) TDPKitHelper.getActivity().getSystemService(Context.LOCATION_SERVICE);

            mMatrixR = new float[9];
            mMatrixI = new float[9];
            mMatrixValues = new float[3];
        }
    }

    /**
     * NaN until the first successful fix; updateBearing does nothing while the azimuth is NaN.
     */
    private float mAzimuth = Float.NaN;
    private float mBearing = Float.NaN;
    private float mLastBearing = Float.NaN;

    /**
     * Smooths the sample, waits until both kinds are fresh, computes the azimuth in degrees
     * (-180..180) and lets updateBearing decide whether a message goes out. x is the bearing, y
     * the magnetic azimuth, both folded into 0..360, and z is the accuracy.
     */
    private void UpdateMagnetometer(SensorEvent event) {
        switch (event.sensor.getType()) {
            case (Sensor.TYPE_ACCELEROMETER):
                // Cloned so the stored state is never the event's own array, which lowPass would
                // otherwise keep on its first call.
                mValuesAccelerometer = lowPass(event.values.clone(), mValuesAccelerometer);
                bAccelerometerUpdated = true;
                break;
            case (Sensor.TYPE_MAGNETIC_FIELD):
                mValuesMagneticField = lowPass(event.values.clone(), mValuesMagneticField);
                bMagneticFieldUpdated = true;
                break;
            default:
                // Other sensor types are ignored.
                return;
        }
        if (mValuesAccelerometer != null && mValuesMagneticField != null) {
            if (bAccelerometerUpdated && bMagneticFieldUpdated) {
                boolean success = SensorManager.getRotationMatrix(
                        mMatrixR,
                        mMatrixI,
                        mValuesAccelerometer,
                        mValuesMagneticField);
                // Both flags are cleared even when the matrix fails (for example in free fall), so
                // the next attempt waits for a new pair of samples.
                bAccelerometerUpdated = false;
                bMagneticFieldUpdated = false;
                if (success) {
                    SensorManager.getOrientation(mMatrixR, mMatrixValues);
                    convertToDegrees(mMatrixValues);
                    mAzimuth = mMatrixValues[0];
                    if (updateBearing()) {
                        AegisSensorEvent message = new AegisSensorEvent();
                        // Folds into 0..360: a bearing of -30 gives 330 and 185 stays 185.
                        message.x = (mBearing + 360) % 360;
                        message.y = (mAzimuth + 360) % 360;
                        message.z = mAccuracy;
                        AegisLog.d(TAG, "message.x :" + message.x + " message.y: " + message.y);
                        message.pCallback = m_pCallback;
                        message.pUserData = m_pUserData;

                        TDPKitManager.getInstance().getTDPKitView().getAegisGLView().ForwardSensorEvent(message);
                    }
                }
            }
        }
    }

    /**
     * Converts in place from radians to degrees.
     */
    private void convertToDegrees(float[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) Math.toDegrees(values[i]);
        }
    }

    /**
     * Example: a magnetic azimuth of 10 with a declination of -3 gives 7.
     */
    private float getBearingForLocation(Location location) {
        GeomagneticField geomag = getGeomagneticField(location);
        float azimuth = mAzimuth;
        azimuth += geomag.getDeclination(); // converts magnetic north into true north
        return azimuth;
    }

    /**
     * Evaluates the field model at the current time, using the location's altitude.
     */
    private GeomagneticField getGeomagneticField(Location location) {
        return new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis());
    }

    /**
     * Returns true only when the azimuth is known and more than the interval has passed since the
     * last send. It then updates mBearing and m_lastFiredTime. With an interval of 100 and a last
     * send at 1000, a call at 1100 gives false and one at 1101 gives true. Without a location the
     * bearing is just the magnetic azimuth.
     */
    private boolean updateBearing() {
        boolean result = false;

        if (!Float.isNaN(mAzimuth)) {
            long now = System.currentTimeMillis();
            long delta = now - m_lastFiredTime;
            if (delta > m_nUpdateIntervalMs) {
                if (mLocation != null) {
                    mBearing = getBearingForLocation(mLocation);
                } else {
                    mBearing = mAzimuth;
                }
                m_lastFiredTime = now;
                result = true;
            }
        }
        return result;
    }

    /**
     * Unregisters first so that repeated calls never register twice. Because an unchanged interval
     * returns at once, a call with new handles but the same interval keeps the old handles.
     */
    public void Start(int timeInterval, long pCallback, long pUserData, long mode) {
        if (m_nUpdateIntervalMs == timeInterval) {
            return;
        }
        sensorManager.unregisterListener(this);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }

        m_nUpdateIntervalMs = timeInterval;
        // A negative interval is stored as 0 but is not the zero checked below, so Start(-5) still
        // registers and sends on every event.
        if (m_nUpdateIntervalMs < 0) {
            m_nUpdateIntervalMs = 0;
        }

        // Zero only removes the listeners; the handles are kept.
        if (timeInterval == 0) {
            return;
        }

        m_pCallback = pCallback;
        m_pUserData = pUserData;
        m_Mode = mode;

        m_lastFiredTime = 0;

        if (mSensorType.equals("Accelerometer")) {
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else if (mSensorType.equals("Gyroscope")) {
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else if (mSensorType.equals("MotionService")) {
            // Makes the next non-zero reading the new yaw reference.
            bInited = false;
            int type = Sensor.TYPE_ROTATION_VECTOR;
            // Mode 0 uses the game rotation vector, which does not use the magnetic field; any
            // other mode uses the full rotation vector.
            if (mode == 0) {
                type = Sensor.TYPE_GAME_ROTATION_VECTOR;
            }

            AegisLog.i(TAG, "MotionService :" + mode);

            // If the chosen sensor is missing, fall back to accelerometer plus magnetic field; if
            // those are missing too, nothing is registered and no messages come.
            if (sensorManager.getDefaultSensor(type) != null) {
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(type),
                        SensorManager.SENSOR_DELAY_GAME);

            } else if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                // no rotation vector sensor: derive orientation from accelerometer and magnetic field
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);

                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
            }
        } else if (mSensorType.equals("Magnetometer")) {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
            }
            // Only enabled GPS, passive and network providers are used. The first last-known
            // location found seeds mLocation, and updates are asked for with no minimum time and a
            // 100 m minimum distance.
            for (String provider : mLocationManager.getProviders(true)) {
                if (!LocationManager.GPS_PROVIDER.equals(provider)
                        && !LocationManager.PASSIVE_PROVIDER.equals(provider)
                        && !LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    continue;
                }
                if (mLocation == null)
                    mLocation = mLocationManager.getLastKnownLocation(provider);
                mLocationManager.requestLocationUpdates(provider, 0, 100, this);
            }
            // Stays unreliable until onAccuracyChanged reports on the magnetic field.
            mAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        }


    }

    /**
     * Setting the interval back to 0 lets the next Start with a non-zero interval register again,
     * while Start(0) after Stop returns at once.
     */
    public void Stop() {
        sensorManager.unregisterListener(this);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        m_pCallback = 0;
        m_pUserData = 0;
        m_nUpdateIntervalMs = 0;
        bInited = false;

        bAccelerometerUpdated = false;
        bMagneticFieldUpdated = false;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The result of updateBearing is ignored, so a bearing recomputed here is not sent, yet
        // m_lastFiredTime still moves and the next message waits another interval.
        mLocation = location;

        updateBearing();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetic-field sensor's accuracy is kept.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            AegisLog.i(TAG, "onAccuracyChanged(TYPE_MAGNETIC_FIELD): " + accuracy);
            mAccuracy = accuracy;
        }
    }

    /**
     * Fills angle with azimuth, pitch and roll in degrees, built in the shared rMatrix.
     */
    public void calculateAngles(float[] angle, float[] rotVecVals) {
        SensorManager.getRotationMatrixFromVector(rMatrix, rotVecVals);
        SensorManager.getOrientation(rMatrix, angle);
        convertToDegrees(angle);
    }

    public void calculateAnglesPortrait(float[] angle, float[] rotVecVals) {
        SensorManager.getRotationMatrixFromVector(tempRMatrix, rotVecVals);
        // Remaps so the new X axis is device Y and the new Y axis is device minus X, a quarter
        // turn about the screen normal.
        SensorManager.remapCoordinateSystem(tempRMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rMatrix);
        SensorManager.getOrientation(rMatrix, angle);
        convertToDegrees(angle);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // In "Magnetometer" mode every event goes to UpdateMagnetometer.
        if (mSensorType.equals("Magnetometer")) {
            UpdateMagnetometer(event);

        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                if (mSensorType.equals("MotionService")) {
                    // Here only the accelerometer state is stored; output is computed when a
                    // magnetic-field sample arrives.
                    gravSensorVals = lowPass(event.values.clone(), gravSensorVals);
                    bAccelerometerUpdated = true;
                } else {
                    float x = event.values[0], y = event.values[1], z = event.values[2];
                    AegisSensorEvent message = new AegisSensorEvent();

                    // Converts m/s² to units of g with the sign flipped: lying flat face up, z is
                    // about 9.81 and is sent as about -1.0.
                    message.x = -x / SensorManager.GRAVITY_EARTH;
                    message.y = -y / SensorManager.GRAVITY_EARTH;
                    message.z = -z / SensorManager.GRAVITY_EARTH;

                    // Other orientation values leave message.orientation unset here.
                    switch (TDPKitHelper.getScreenOrientationV1()) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                            message.orientation = "rightLandscape";
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                            message.orientation = "portrait";
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            message.orientation = "leftLandscape";
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            message.orientation = "reversePortrait";
                            break;
                    }

                    message.pCallback = m_pCallback;
                    message.pUserData = m_pUserData;


                    long now = System.currentTimeMillis();
                    // Sends only if strictly more than the interval has passed since the last
                    // send; other events are dropped, not queued.
                    if (now > m_lastFiredTime + m_nUpdateIntervalMs) {
                        m_lastFiredTime = now;
                        TDPKitManager.getInstance().getTDPKitView().getAegisGLView().ForwardSensorEvent(message);
                    }
                }
            } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                int screenOretation = TDPKitHelper.getScreenOrientationV1();

                float[] angles = new float[3];
                // Used without cloning because it is read only during this call.
                float[] rotVecVals = event.values;


                // Landscape uses the raw device axes; every other orientation goes through the
                // portrait remap.
                if (screenOretation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || screenOretation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    calculateAngles(angles, rotVecVals);
                } else {
                    calculateAnglesPortrait(angles, rotVecVals);
                }
                // Moves the azimuth from -180..180 into 0..360; the two steps add 360, so -90
                // becomes 270.
                if (angles[0] < 0.0f) {
                    angles[0] += 180.0f;
                    angles[0] += 180.0f;
                }

                if (bInited == false) {
                    // An all-zero reading is skipped so it cannot become the reference.
                    if (angles[0] == 0.0f && angles[1] == 0.0f && angles[2] == 0.0f) {
                        return;
                    }

                    bInited = true;
                    fRefYaw = angles[0];
                    AegisLog.d(TAG, " fRefYaw: " + fRefYaw + "\n");

                }

                float fYaw;
                float fPitch;
                float fRoll;

                // Wraps the relative yaw into -180..180. With a reference of 350 and a reading of
                // 10 the difference is -340, which becomes 20; with a reference of 10 and a
                // reading of 350 it is 340, which becomes -20.
                fYaw = (angles[0]) - fRefYaw;

                if (fYaw >= 0 && fYaw <= 180.0f) {
                    // do nothing
                } else if (fYaw > 180.0f)    // 0~-180
                {
                    fYaw = -(360.0f - fYaw);
                } else if (fYaw < 0 && fYaw >= -180.0f)    // 0~-180
                {
                    // do nothing
                } else if (fYaw < -180.0f)
                {
                    fYaw = fYaw + 360.0f;
                }


                // Sign flip: the 20 above is sent as -20.
                fYaw = -fYaw;

                // Pitch is negated and roll passed as is; x carries roll, y pitch and z yaw.
                fPitch = -angles[1];
                fRoll = angles[2];

                AegisSensorEvent message = new AegisSensorEvent();

                message.x = fRoll;
                message.y = fPitch;
                message.z = fYaw;

                switch (screenOretation) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        message.orientation = "rightLandscape";
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        message.orientation = "portrait";
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        message.orientation = "leftLandscape";
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        message.orientation = "reversePortrait";
                        break;
                }
                message.pCallback = m_pCallback;
                message.pUserData = m_pUserData;

                long now = System.currentTimeMillis();
                if (now > m_lastFiredTime + m_nUpdateIntervalMs) {
                    m_lastFiredTime = now;
                    TDPKitManager.getInstance().getTDPKitView().getAegisGLView().ForwardSensorEvent(message);
                }


            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Gyroscope rates are forwarded unchanged.
                float x = event.values[0], y = event.values[1], z = event.values[2];
                AegisSensorEvent message = new AegisSensorEvent();

                message.x = x;
                message.y = y;
                message.z = z;

                switch (TDPKitHelper.getScreenOrientationV1()) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        message.orientation = "rightLandscape";
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        message.orientation = "portrait";
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        message.orientation = "leftLandscape";
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        message.orientation = "reversePortrait";
                        break;
                }

                message.pCallback = m_pCallback;
                message.pUserData = m_pUserData;

                long now = System.currentTimeMillis();
                if (now > m_lastFiredTime + m_nUpdateIntervalMs) {
                    m_lastFiredTime = now;
                    TDPKitManager.getInstance().getTDPKitView().getAegisGLView().ForwardSensorEvent(message);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && mSensorType.equals("MotionService")) {
                magSensorVals = lowPass(event.values.clone(), magSensorVals);
                bMagneticFieldUpdated = true;
                updateOrientationAngles();
            }
        }
    }

    /**
     * On the first call it returns the input array itself, which becomes the stored state, so
     * callers pass a clone. Later calls update output in place and return it.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Called on each magnetic-field sample once both kinds have arrived. The flags are never
     * cleared here, so after the first pair every magnetic sample recomputes using the latest
     * smoothed accelerometer values. Yaw is handled the same way as on the rotation-vector path.
     */
    public void updateOrientationAngles() {
        if (bAccelerometerUpdated && bMagneticFieldUpdated) {
            int screenOretation = TDPKitHelper.getScreenOrientationV1();

            float[] angles = new float[3];

            if (screenOretation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || screenOretation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                // The return value is ignored; on failure the matrix is left unchanged, so the
                // previous orientation is used again.
                SensorManager.getRotationMatrix(mRotationMatrix, null,
                        gravSensorVals, magSensorVals);

                // "mRotationMatrix" now has up-to-date information.

                SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);

                convertToDegrees(mOrientationAngles);

                angles[0] = mOrientationAngles[0];
                angles[1] = mOrientationAngles[1];
                angles[2] = mOrientationAngles[2];
            } else {
                // Portrait and other non-landscape orientations get the same quarter-turn remap as
                // calculateAnglesPortrait.
                SensorManager.getRotationMatrix(tempRMatrix, null, gravSensorVals, magSensorVals);

                SensorManager.remapCoordinateSystem(tempRMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRotationMatrix);

                SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);

                convertToDegrees(mOrientationAngles);

                angles[0] = mOrientationAngles[0];
                angles[1] = mOrientationAngles[1];
                angles[2] = mOrientationAngles[2];
            }

            if (angles[0] < 0.0f) {
                angles[0] += 180.0f;
                angles[0] += 180.0f;
            }

            // Shares bInited and fRefYaw with the rotation-vector path.
            if (bInited == false) {
                if (angles[0] == 0.0f && angles[1] == 0.0f && angles[2] == 0.0f) {
                    return;
                }

                bInited = true;
                fRefYaw = angles[0];

            }

            float fYaw;
            float fPitch;
            float fRoll;

            fYaw = (angles[0]) - fRefYaw;

            if (fYaw >= 0 && fYaw <= 180.0f) {
                // do nothing
            } else if (fYaw > 180.0f)    // 0~-180
            {
                fYaw = -(360.0f - fYaw);
            } else if (fYaw < 0 && fYaw >= -180.0f)    // 0~-180
            {
                // do nothing
            } else if (fYaw < -180.0f)
            {
                fYaw = fYaw + 360.0f;
            }


            fYaw = -fYaw;

            fPitch = -angles[1];
            fRoll = angles[2];

            AegisSensorEvent message = new AegisSensorEvent();

            message.x = fRoll;
            message.y = fPitch;
            message.z = fYaw;


            switch (screenOretation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    message.orientation = "rightLandscape";
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    message.orientation = "portrait";
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    message.orientation = "leftLandscape";
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    message.orientation = "reversePortrait";
                    break;
            }
            message.pCallback = m_pCallback;
            message.pUserData = m_pUserData;

            long now = System.currentTimeMillis();
            // Same strict throttle as the other paths.
            if (now > m_lastFiredTime + m_nUpdateIntervalMs) {
                m_lastFiredTime = now;
                TDPKitManager.getInstance().getTDPKitView().getAegisGLView().ForwardSensorEvent(message);
            }
        }
    }


}
