/*
 * Turns accelerometer and magnetometer events into azimuth, pitch and roll in degrees.
 * startWithInterval registers both sensors, and each event feeds that sensor's
 * MovingAverageFilter. Once both filters have a reading, the latest pair yields a rotation matrix,
 * optionally remapped, and then orientation angles. The angles are stored on every event, while
 * the listener hears at most once per intervalMs; stop unregisters and clears both filters.
 */
package app.location;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.model.MovingAverageFilter;
import app.model.SensorReading;

public class OrientationSensor implements SensorEventListener {


    private ContextWrapper contextWrapper;
    private SensorManager sensorManager;
    /**
     * Either sensor can be null on devices without it; then start never registers and no angles
     * are produced.
     */
    public Sensor accelerometer;
    public Sensor magnetometer;
    private boolean remapAxes;


    /**
     * Minimum gap between listener callbacks in milliseconds; the sensors themselves stay at the
     * fastest rate.
     */
    private long intervalMs = 100;


    /**
     * True only after both sensors were registered; it guards start against double registration
     * and stop against unregistering nothing.
     */
    private boolean registered = false;
    private final MovingAverageFilter accelFilter2 = app.model.MovingAverageFilter.createDefault();
    private final MovingAverageFilter magFilter2 = app.model.MovingAverageFilter.createDefault();

    private double azimuth = 0;
    private double pitch = 0;
    private double roll = 0;

    private long lastEmitMillis = 0;
    private OrientationListener listener;

    public MovingAverageFilter getAccelFilter() {
        return accelFilter2;
    }



    /**
     * Adds to the azimuth with no wrapping: getOrientation gives -180 to 180 degrees, so 170 plus
     * 20 returns 190, not -170.
     */
    public double azimuthPlus(double add){
        return azimuth + add;
    }

    public MovingAverageFilter getMagFilter() {
        return magFilter2;
    }


    public interface OrientationListener {
        void onOrientationChanged(double azimuth, double pitch, double roll);
    }

    public OrientationSensor(Context context, boolean rotate_screen_orientation) {


        contextWrapper = new ContextWrapper(context);
        remapAxes = rotate_screen_orientation;


        sensorManager = (SensorManager) contextWrapper.getSystemService(Context.SENSOR_SERVICE);

        accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        magnetometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public void start() {
        startWithInterval(this.intervalMs);
    }

    /**
     * Register the accelerometer and magnetometer listeners.
     * Does nothing if the listeners are already registered.
     */
    public void startWithInterval(long intervalMs) {

        // Stored before the registered check, so calling this while running changes the throttle
        // without re-registering.
        this.intervalMs = intervalMs;

        if (this.registered) {
            return; // Ignore
        }

        // Filters are cleared so readings from an earlier run are not averaged with new ones.
        accelFilter2.clear();
        magFilter2.clear();

        if(this.accelerometer != null && this.magnetometer != null) {
            this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            this.sensorManager.registerListener(this, this.magnetometer, SensorManager.SENSOR_DELAY_FASTEST);
            this.registered = true;
        }
    }

    /**
     * Unregister sensors.
     */
    public void stop() {
        if (!registered) {
            return; // Ignore
        }

        accelFilter2.clear();
        magFilter2.clear();

        if(this.accelerometer != null && this.magnetometer != null) {
            this.sensorManager.unregisterListener(this, this.accelerometer);
            this.sensorManager.unregisterListener(this, this.magnetometer);
        }
        this.registered = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // unused
    }



    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelFilter2.applySmoothing(new SensorReading(event));
        }else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magFilter2.applySmoothing(new SensorReading(event));
        }

        SensorReading gravity = accelFilter2.getLast();
        SensorReading geomagnetic = magFilter2.getLast();
        // Until both sensors have reported, no matrix can be built and nothing is stored or sent.
        if (gravity == null || geomagnetic == null) {
            // we don't have values for the rotation matrix yet
            return;
        }

        float[] gravFloat = gravity.toFloatArray();
        float[] geomagFloat = geomagnetic.toFloatArray();

        float rotation[] = new float[9];
        float inclination[] = new float[9];

        boolean rotationOK = SensorManager.getRotationMatrix(rotation,
                inclination, gravFloat, geomagFloat);
        if (!rotationOK) {
            // Failed to obtain rotation matrix; abort will leave stale
            // values in azimuth, and subsequent sensor events will retry
            return;
        }

        // Remapping with AXIS_X and AXIS_Z measures orientation relative to the device held
        // upright rather than lying flat.
        if (remapAxes){
            float[] rotation_adjusted = new float[9];
            rotationOK = SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotation_adjusted);
            rotation = rotation_adjusted;
        }

        if (rotationOK) {

            float orientation[] = new float[3];
            orientation = SensorManager.getOrientation(rotation, orientation);


            SensorManager.getInclination(inclination);


            azimuth = orientation[0];
            // Pitch is negated, so its sign is the opposite of getOrientation's.
            pitch = -orientation[1];
            roll = orientation[2];

            azimuth = Math.toDegrees(azimuth);
            pitch = Math.toDegrees(pitch);
            roll = Math.toDegrees(roll);

            // Adds 90 to roll when remapped; the sum is not wrapped back into range.
            if (remapAxes){
                roll = roll + 90;
            }


            long current = System.currentTimeMillis();
            // lastEmitMillis starts at 0, so the first full reading is always sent. With 100 ms,
            // events at 1000 and 1100 are sent while one at 1050 is dropped, yet the getters still
            // return the angles from 1050.
            if (current - lastEmitMillis < this.intervalMs) {
                return;
            }
            lastEmitMillis = current;

            if (this.listener != null) {
                this.listener.onOrientationChanged(azimuth, pitch, roll);
            }
        }

    }



}
