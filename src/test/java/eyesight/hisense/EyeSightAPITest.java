/*
 * Checks EyeSightAPI's callbacks under Robolectric against scripted core results. Before each test
 * runs, client() initialises the shared API and records every output, error and status as a string
 * in heard. A test writes the frames script with HDemoTest.script, registers a camera with
 * device(), starts the engine and feeds preview frames with frames(). It then compares heard, in
 * order, with what it expects. Each test that starts successfully stops the engine, so the camera
 * is not left open for the next test.
 */
package eyesight.hisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class EyeSightAPITest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TextView fps = new TextView(app);
    /**
     * This is the instance returned by getInstance, so client() has to re-initialise it for every
     * test.
     */
    private final EyeSightAPI api = EyeSightAPI.getInstance();
    /**
     * Each callback appends in arrival order, so the assertions check both content and sequence.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void client() {
        api.InitEyeSightEngine(app, new SurfaceView(app).getHolder(), fps);
        // Flag false by default; aNearProximityReadingIsACover sets it true again before its
        // start.
        api.SetEngineType(EyeSightAPI.EngineType.KMultiUsers, false);
        api.RegisterEyeCanCallback(new EyeSightAPI.EyeCanCallback() {
            public void HandleEyeCanOutput(EyeCanOutput out) {
                // Yields strings such as "ACTION_DETECTED LEFT 100,80": state, type, then x,y.
                heard.add(out.nActionState + " " + out.nActionType + " " + out.nX + "," + out.nY);
            }
            public void HandleEyeCanError(EyeSightAPI.EyeCanMessage error) {
                heard.add(error.toString());
            }
            public void HandleEyeCanStatus(EyeSightAPI.EyeCanMessage status) {
                heard.add(status.toString());
            }
        });
    }

    /** A camera facing this way, with CAMERA granted as an install would. */
    private void device(int facing) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // A start asking for the other facing fails with ERR_CAM_INIT, as
        // startFailuresReachTheCallback shows.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Delivers preview frames at the camera's 30 fps. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // 33 ms is 1000 / 30 rounded down, the interval between frames at 30 fps.
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            // 320 × 240 × 3 / 2 = 115200 bytes, one YUV 4:2:0 frame of the 320×240 preview.
            shadowOf(api.mCamera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        }
    }

    @Test
    public void getInstanceReturnsTheSharedApi() {
        assertSame(api, EyeSightAPI.getInstance());
    }

    @Test
    public void framesOfTheChosenCameraReachTheCallback() throws Exception {
        // Going by the assertions, the first field gives the state (2, ACTION_DETECTED), the next
        // two give x,y (100,80) and the fifth gives the type (180, LEFT).
        HDemoTest.script("2 100 80 5 180 1");
        device(Camera.CameraInfo.CAMERA_FACING_BACK);
        api.StartEyeSightEngine(EyeSightAPI.CameraType.BACK_CAMERA);
        assertTrue(shadowOf(api.mCamera).isPreviewing());
        // Eleven frames make ten intervals of 33 ms, after which the fps view is expected to read
        // "Fps 30".
        frames(11);
        // Only the first two entries are compared, because each frame after the scripted line adds
        // a NO_ACTION entry.
        assertEquals(Arrays.asList("STATUS_START", "ACTION_DETECTED LEFT 100,80"), heard.subList(0, 2));
        assertEquals("NO_ACTION UNDEFINED -1,-1", heard.get(2));
        assertEquals("Fps 30", fps.getText().toString());
        api.StopEyeSightEngine();
    }

    @Test
    public void stateAndTypeAreMappedByValue() throws Exception {
        // States 1 and 2 both map to ACTION_DETECTED and 0 maps to NO_ACTION; types 31, 13 and 99
        // map to CLICK, WAVE_LEFT_RIGHT and UNDEFINED. Three frames for three lines keeps heard at
        // exactly four entries.
        HDemoTest.script("1 0 0 0 31", "0 0 0 0 13", "2 0 0 0 99");
        device(Camera.CameraInfo.CAMERA_FACING_FRONT);
        api.StartEyeSightEngine(EyeSightAPI.CameraType.FRONT_CAMERA);
        frames(3);
        assertEquals(Arrays.asList("STATUS_START", "ACTION_DETECTED CLICK 0,0", "NO_ACTION WAVE_LEFT_RIGHT 0,0",
                "ACTION_DETECTED UNDEFINED 0,0"), heard);
        api.StopEyeSightEngine();
    }

    @Test
    public void aNearProximityReadingIsACover() throws Exception {
        // The script is empty and no frames are fed, so any output here comes from the sensor.
        HDemoTest.script();
        device(Camera.CameraInfo.CAMERA_FACING_BACK);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        api.SetEngineType(EyeSightAPI.EngineType.KMultiUsers, true);
        api.StartEyeSightEngine(EyeSightAPI.CameraType.BACK_CAMERA);
        // A reading of 5 equals the maximum range and is expected to add nothing; the 0 that
        // follows is near and yields one COVER at 0,0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        assertEquals(Arrays.asList("STATUS_START", "ACTION_DETECTED COVER 0,0"), heard);
        api.StopEyeSightEngine();
        // The API registers itself as the sensor listener, and stopping must unregister it.
        assertFalse(shadowOf(sensors).hasListener(api));
    }

    @Test
    public void aFrameWithoutResultIsAnError() throws Exception {
        // A script line "null" gives a frame with no result, which is expected to be reported as
        // ERR_FRAME.
        HDemoTest.script("null");
        device(Camera.CameraInfo.CAMERA_FACING_BACK);
        api.StartEyeSightEngine(EyeSightAPI.CameraType.BACK_CAMERA);
        frames(1);
        assertEquals(Arrays.asList("STATUS_START", "ERR_FRAME"), heard);
        api.StopEyeSightEngine();
    }

    @Test
    public void startFailuresReachTheCallback() throws Exception {
        HDemoTest.script();
        // Each of the three starts fails at a different step. The first has no permission or
        // camera yet (ERR_PERMISSION_DENIED), the second finds only a front camera (ERR_CAM_INIT),
        // and the third has no frames script (ERR_CREATE_EYECAN_MODULE). None of them reports
        // STATUS_START.
        api.StartEyeSightEngine(EyeSightAPI.CameraType.BACK_CAMERA);
        device(Camera.CameraInfo.CAMERA_FACING_FRONT);
        api.StartEyeSightEngine(EyeSightAPI.CameraType.BACK_CAMERA);
        // The EYESIGHT_FRAMES environment variable must name the script file for every test that
        // calls script().
        Files.delete(Paths.get(System.getenv("EYESIGHT_FRAMES")));
        api.StartEyeSightEngine(EyeSightAPI.CameraType.FRONT_CAMERA);
        assertEquals(Arrays.asList("ERR_PERMISSION_DENIED", "ERR_CAM_INIT", "ERR_CREATE_EYECAN_MODULE"), heard);
    }

    @Test
    public void stopReleasesTheCameraAndReportsStop() throws Exception {
        HDemoTest.script();
        device(Camera.CameraInfo.CAMERA_FACING_BACK);
        api.StartEyeSightEngine(EyeSightAPI.CameraType.BACK_CAMERA);
        // The reference is kept so the shadow can still be checked after stop and destroy.
        Camera camera = api.mCamera;
        api.StopEyeSightEngine();
        api.DestroyEngine();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        // A stop after DestroyEngine reports ERR_CAM_OFF instead of a second STATUS_STOP.
        api.StopEyeSightEngine();
        assertEquals(Arrays.asList("STATUS_START", "STATUS_STOP", "ERR_CAM_OFF"), heard);
    }
}
