/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and pushes it to
 * a single OrientationListener. setListener stores the listener and looks up the sensor service
 * and both sensors, so it must run before startListening or stopListening. Each kept event
 * replaces the last gravity or magnetic vector. Once a magnetic reading exists, the pair becomes a
 * rotation matrix, which is remapped for the screen rotation and reduced to an azimuth.
 */
package app.tracks;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.fragment.app.FragmentActivity;

public class OrientationSensorHelper implements SensorEventListener {
   private Sensor accelerometer;
   private FragmentActivity activity;
   /**
    * Last kept accelerometer reading; it stays zero until an accelerometer event falls on a kept
    * sample.
    */
   private float[] gravity;
   private float[] geomagnetic;
   /**
    * Set by the first kept magnetometer event; until then no rotation matrix is attempted.
    */
   private boolean hasGeomagnetic;
   private OrientationListener listener;
   private Sensor magnetometer;
   /**
    * One counter serves both sensors, so which sensor a kept sample comes from depends on arrival
    * order.
    */
   int sampleCounter;
   private SensorManager sensorManager;
   
    public OrientationSensorHelper(FragmentActivity ac) {
      this.gravity = new float[]{0f, 0f, 0f};
      this.geomagnetic = new float[]{0f, 0f, 0f};
      this.hasGeomagnetic = false;
      this.sampleCounter = 0;
      this.activity = ac;
   }
   
   /**
    * Fills the fields that startListening and stopListening use: type 1 is the accelerometer and
    * type 2 the magnetic field sensor.
    */
   private void initSensors() {
      this.sensorManager = (SensorManager)this.activity.getSystemService("sensor");
      this.accelerometer = this.sensorManager.getDefaultSensor(1);
      this.magnetometer = this.sensorManager.getDefaultSensor(2);
   }
   
   // Remaps the rotation matrix to the current display rotation before reading the orientation.
   public void computeOrientation(float[] inR, float[] outR) {
      // Display rotation arrives as 0 to 3 for 0, 90, 180 and 270 degrees; 0 needs no remap.
      int rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
      if(rotation == 0) {
         SensorManager.getOrientation(inR, outR);
      }
      else {
         // Same 4x4 size as the matrix built in onSensorChanged.
         float[] remapped = new float[16];
         // ROTATION_90 remaps with (AXIS_Y, AXIS_MINUS_X). ROTATION_180 applies that 90-degree
         // remap twice, and ROTATION_270 uses (AXIS_MINUS_Y, AXIS_X).
         if(rotation == 1) {
            SensorManager.remapCoordinateSystem(inR, 2, 129, remapped);
         }
         else if(rotation == 2) {
            float[] intermediate = new float[16];
            SensorManager.remapCoordinateSystem(inR, 2, 129, intermediate);
            SensorManager.remapCoordinateSystem(intermediate, 2, 129, remapped);
         }
         else if(rotation == 3) {
            SensorManager.remapCoordinateSystem(inR, 130, 1, remapped);
         }
         SensorManager.getOrientation(remapped, outR);
      }
   }
   
   public void stopListening() {
      this.sensorManager.unregisterListener(this);
   }
   
   public void startListening() {
      SensorEventListener l = this;
      // Rate 3 is SENSOR_DELAY_NORMAL; both sensors feed the same onSensorChanged.
      this.sensorManager.registerListener(l, this.accelerometer, 3);
      this.sensorManager.registerListener(l, this.magnetometer, 3);
   }
   
   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
   
   @Override
   public void onSensorChanged(SensorEvent event) {
      // Only every seventh event is processed.
      this.sampleCounter = this.sampleCounter + 1;
      if(this.sampleCounter > 6) {
         this.sampleCounter = 0;
         switch(event.sensor.getType()) {
            case 1:
               // Copied because the framework may reuse an event's values array.
               this.gravity = event.values.clone();
               break;
            case 2:
               this.geomagnetic = event.values.clone();
               this.hasGeomagnetic = true;
               break;
         }
         if(this.hasGeomagnetic) {
            float[] rotationMatrix = new float[16];
            // Without a usable gravity vector there is no heading to report.
            if(!SensorManager.getRotationMatrix(rotationMatrix, new float[16], this.gravity, this.geomagnetic)) {
               return;
            }
            float[] orientation = new float[3];
            this.computeOrientation(rotationMatrix, orientation);
            // getOrientation puts the azimuth in element 0, in radians from -pi to pi, so the
            // heading runs from -180 to 180 degrees.
            float azimuth = (float)Math.toDegrees(orientation[0]);
            this.listener.onAzimuthChanged(azimuth);
         }
      }
   }
   
   public void setListener(OrientationListener listener) {
      this.listener = listener;
      this.initSensors();
   }
   
   public interface OrientationListener {
      void onAzimuthChanged(float azimuth);
   }
}
