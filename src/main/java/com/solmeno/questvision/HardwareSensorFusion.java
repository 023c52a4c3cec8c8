/*
 * Listens to motion, orientation, light and pressure sensors and keeps smoothed readings in
 * volatile fields. onSensorChanged writes those fields and the query methods read them without
 * locking. isStableForMapping compares smoothed acceleration and rotation speed against fixed
 * limits. captureGuidance turns stability and light level into one hint, and summary formats every
 * value. start and stop register and unregister the listener and can be repeated.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Locale;

/** Collects inexpensive device motion and environment signals used to
 *  guide captures away from blur and low light. */
public final class HardwareSensorFusion implements SensorEventListener {
    private final SensorManager manager;
    private boolean started;

    /**
     * NaN marks a reading not yet received. summary prints it as NaN and captureGuidance skips the
     * light check.
     */
    private volatile float pitchDegrees = Float.NaN;
    private volatile float rollDegrees = Float.NaN;
    /**
     * Motion values start at 0, so the device counts as stable before any motion reading arrives.
     */
    private volatile float angularSpeed;
    private volatile float accelerationDelta;
    private volatile float lightLux = Float.NaN;
    private volatile float pressureHpa = Float.NaN;

    public HardwareSensorFusion(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void start() {
        if (started || manager == null) return;
        started = true;
        register(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        register(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_GAME);
        register(Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_GAME);
        register(Sensor.TYPE_LIGHT, SensorManager.SENSOR_DELAY_NORMAL);
        register(Sensor.TYPE_PRESSURE, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void register(int type, int delay) {
        Sensor sensor = manager.getDefaultSensor(type);
        // Sensors the device lacks are skipped without error.
        if (sensor != null) manager.registerListener(this, sensor, delay);
    }

    public synchronized void stop() {
        // Unregisters this listener from every sensor at once, so start can register again
        // afterwards.
        if (manager != null) manager.unregisterListener(this);
        started = false;
    }

    public boolean isStableForMapping() {
        // The limits are in m/s² for the acceleration deviation and rad/s for rotation speed, the
        // units these sensors report.
        return accelerationDelta < 1.4f && angularSpeed < 0.45f;
    }

    public String captureGuidance() {
        // Motion is checked before light, so a moving device gets only the motion hint.
        if (!isStableForMapping()) return "gerakkan perangkat lebih pelan";
        if (!Float.isNaN(lightLux) && lightLux < 20f) return "cahaya terlalu rendah";
        return "";
    }

    public String summary() {
        return String.format(Locale.US,
                "stable=%s accelDelta=%.2f gyro=%.2f roll=%.1f pitch=%.1f lux=%.1f pressure=%.1f",
                isStableForMapping(), accelerationDelta, angularSpeed, rollDegrees, pitchDegrees,
                lightLux, pressureHpa);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.values == null) return;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3) {
            float magnitude = (float) Math.sqrt(
                    event.values[0] * event.values[0]
                            + event.values[1] * event.values[1]
                            + event.values[2] * event.values[2]);
            // This is an exponential moving average of how far the acceleration magnitude strays
            // from gravity. At rest it decays toward 0. A single 12.81 reading starting from 0
            // adds 0.15 times about 3.0, so roughly 0.45.
            accelerationDelta = accelerationDelta * 0.85f
                    + Math.abs(magnitude - SensorManager.GRAVITY_EARTH) * 0.15f;
        } else if (type == Sensor.TYPE_GYROSCOPE && event.values.length >= 3) {
            float value = (float) Math.sqrt(
                    event.values[0] * event.values[0]
                            + event.values[1] * event.values[1]
                            + event.values[2] * event.values[2]);
            // Applies the same 0.85/0.15 smoothing to the gyroscope magnitude.
            angularSpeed = angularSpeed * 0.85f + value * 0.15f;
        } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotation = new float[9];
            float[] orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation yields azimuth, pitch and roll in radians. Only pitch and roll are
            // kept, converted to degrees.
            pitchDegrees = (float) Math.toDegrees(orientation[1]);
            rollDegrees = (float) Math.toDegrees(orientation[2]);
        } else if (type == Sensor.TYPE_LIGHT && event.values.length > 0) {
            lightLux = event.values[0];
        } else if (type == Sensor.TYPE_PRESSURE && event.values.length > 0) {
            pressureHpa = event.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
