/*
 * Runs EyeSightAPI end to end as a client would, and plays the device under Robolectric as well.
 * The client part grants CAMERA, initialises the API with a surface and an fps view, and registers
 * a callback that prints outputs, errors and status. The device part registers a front camera and
 * a proximity sensor before StartEyeSightEngine opens them. The loop then advances the main looper
 * by one frame interval and pushes one preview frame, in that order, for -Dseconds of camera time.
 * StopEyeSightEngine comes before DestroyEngine.
 */
package eyesight.hisense;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The example: a client of EyeSightAPI under Robolectric with the stand-in core. It plays the
 * device too: a front camera whose preview frames arrive one by one for -Dseconds of camera time,
 * and a proximity sensor that reads near once, halfway.
 */
@RunWith(RobolectricTestRunner.class)
public class EyeSightAPIExample {

    @Test
    public void run() {
        // The client's part.
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant a start reports ERR_PERMISSION_DENIED, which is what EyeSightAPITest
        // expects when it starts before granting.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TextView fps = new TextView(app);
        EyeSightAPI api = EyeSightAPI.getInstance();
        api.InitEyeSightEngine(app, new SurfaceView(app).getHolder(), fps);
        // The flag is true here, as it is in the test that expects a COVER output from the
        // proximity sensor.
        api.SetEngineType(EyeSightAPI.EngineType.KMultiUsers, true);
        api.RegisterEyeCanCallback(new EyeSightAPI.EyeCanCallback() {
            public void HandleEyeCanOutput(EyeCanOutput out) {
                // Frames without a gesture also arrive as outputs (the test sees "NO_ACTION
                // UNDEFINED -1,-1"), so these are skipped.
                if (out.nActionState != EyeSightAPI.ActionState.NO_ACTION) {
                    System.out.println("output: " + out.nActionState + " " + out.nActionType + " at " + out.nX + "," + out.nY);
                }
            }
            public void HandleEyeCanError(EyeSightAPI.EyeCanMessage error) {
                System.out.println("error: " + error);
            }
            public void HandleEyeCanStatus(EyeSightAPI.EyeCanMessage status) {
                System.out.println("status: " + status);
            }
        });

        // The device's part.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 must face the way StartEyeSightEngine asks for, or the start reports
        // ERR_CAM_INIT.
        ShadowCamera.addCameraInfo(0, front);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 5 is far and the reading of 0 sent below is
        // near.
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);

        api.StartEyeSightEngine(EyeSightAPI.CameraType.FRONT_CAMERA);
        // Buffer size and timing follow the preview the API configured, not fixed numbers.
        Camera.Parameters parameters = api.mCamera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        int rate = parameters.getPreviewFrameRate();
        CharSequence shown = fps.getText();
        // At the default of 10 seconds and 30 fps this gives 300 frames, and the near reading goes
        // out before frame 150.
        int frames = Integer.getInteger("seconds", 10) * rate;
        for (int frame = 0; frame < frames; frame++) {
            if (frame == frames / 2) {
                shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
            }
            // The integer division gives 1000 / 30 = 33 ms, so 300 frames cover 9.9 s of looper
            // time.
            ShadowLooper.idleMainLooper(1000 / rate, TimeUnit.MILLISECONDS);
            // A YUV 4:2:0 frame takes width × height × 3 / 2 bytes; for 320×240 that is 115200.
            shadowOf(api.mCamera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            // Only changes are printed, so one line appears for each new fps reading rather than
            // one for each frame.
            if (!fps.getText().equals(shown)) {
                shown = fps.getText();
                System.out.println("fps view: " + shown);
            }
        }
        api.StopEyeSightEngine();
        api.DestroyEngine();
    }
}
