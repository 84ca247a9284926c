/*
 * Drives camera-based gesture recognition as a single shared object. The client first calls
 * InitEyeSightEngine, SetEngineType and RegisterEyeCanCallback, and only then StartEyeSightEngine,
 * which opens the camera and builds a native core sized to its preview. Each preview frame goes
 * through onPreviewFrame to the core, whose EyeCanOutputJNI result is mapped to an EyeCanOutput
 * and sent to the callback while CalculateFps updates the fps view. With the proximity option, a
 * near reading reaches the same callback as a cover. StopEyeSightEngine releases the camera and
 * sensor but leaves the core, which only DestroyEngine frees.
 */
package eyesight.hisense;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.io.IOException;

public class EyeSightAPI implements Camera.PreviewCallback, SensorEventListener {

    private static EyeSightAPI instance = null;
    private static final String TAG = EyeSightAPI.class.getSimpleName();

    // Make sure there is only one instance of this object
    public static EyeSightAPI getInstance(){
        // The first call creates the object; later calls return that same object and only log.
        if(instance == null) {
            EyeLogger.Log(TAG,"Get a fresh instance of EyeSightAPI");
            instance = new EyeSightAPI();
        }
        else {
            EyeLogger.Log(TAG,"instance of EyeSightAPI is available, return it");
        }
        return instance;
    }

    private Context mContext;
    private SurfaceHolder mTargetHolder;
    private TextView mFpsItem;
    private EngineType mEngineType;
    private boolean mUsingProximitySensor;
    private EyeCanCallback mCallbackClient;
    /**
     * Set by StartEyeSightEngine; cleared to null by StopEyeSightEngine, or when core creation
     * fails. It is non-null while the preview runs.
     */
    Camera mCamera;
    /**
     * Created on each start and kept after a stop until DestroyEngine.
     */
    private EyeSightCore mCore;
    private SensorManager mSensorManager;
    /**
     * Set only when the proximity option is on; onSensorChanged compares readings with its maximum
     * range.
     */
    private Sensor mProximity;

    /**
     * A lastFrameTime of 0 means no frame yet; the two counters below add up ten frame intervals.
     */
    private long lastFrameTime = 0;
    private int frameSamplesCollected = 0;
    private int frameSampleTime = 0;

    /**
     * Must run before StartEyeSightEngine, which checks the camera permission through mContext and
     * hands mTargetHolder to the camera; the fps view is written on every frame.
     */
    public void InitEyeSightEngine(Context pApplicationContext, SurfaceHolder targetHolder, TextView fpsItem) {
        mContext = pApplicationContext;
        mTargetHolder = targetHolder;
        mFpsItem = fpsItem;
    }

   /**
    * Both values are read only inside StartEyeSightEngine, so a change takes effect at the next
    * start: the type configures the new core and the flag decides whether the proximity listener
    * is registered.
    */
   public void SetEngineType(EngineType nEngineType, boolean bUsingProximitySensor){
        mEngineType = nEngineType;
        mUsingProximitySensor = bUsingProximitySensor;
    }

    /**
     * Every error, status and output report goes through this object, and StartEyeSightEngine uses
     * it from its first check on, so register it before starting.
     */
    public void RegisterEyeCanCallback(EyeCanCallback mCallbackClient){
        this.mCallbackClient = mCallbackClient;
    }

    // Opens the camera facing the asked way, creates the core for its preview size and rate and
    // feeds it every preview frame.
    public void StartEyeSightEngine(CameraType avilableCamera){
        // Without camera permission the start ends before any camera lookup.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mCallbackClient.HandleEyeCanError(EyeCanMessage.ERR_PERMISSION_DENIED);
            return;
        }
        int facing = avilableCamera == CameraType.FRONT_CAMERA ?
                Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // cameraId stays -1 until a camera with the asked facing is found; the loop condition
        // stops at the first match, so with two front cameras the lower index is used.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            mCallbackClient.HandleEyeCanError(EyeCanMessage.ERR_CAM_INIT);
            return;
        }
        // Camera.open throws a RuntimeException when the camera cannot be opened, which is
        // reported as ERR_CAMERA_IN_USE.
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            mCallbackClient.HandleEyeCanError(EyeCanMessage.ERR_CAMERA_IN_USE);
            return;
        }
        // The core is configured from the camera's current preview size and rate, e.g. a 640x480
        // preview at 30 fps gives Init(type, 640, 480, 30).
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        try {
            mCore = new EyeSightCore();
            mCore.Init(mEngineType, size.width, size.height, parameters.getPreviewFrameRate());
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            EyeLogger.Log(TAG, "Core creation failed: " + e);
            mCore = null;
            mCamera.release();
            mCamera = null;
            mCallbackClient.HandleEyeCanError(EyeCanMessage.ERR_CREATE_EYECAN_MODULE);
            return;
        }
        try {
            mCamera.setPreviewDisplay(mTargetHolder);
            // The frame callback is registered before startPreview so the core receives frames
            // from the first one on.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A preview failure reports ERR_CAM_ON and skips both the sensor setup and
            // STATUS_START.
            mCallbackClient.HandleEyeCanError(EyeCanMessage.ERR_CAM_ON);
            return;
        }
        // The proximity listener is this object; its events arrive in onSensorChanged.
        if (mUsingProximitySensor) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // STATUS_START is sent only after every step above has succeeded.
        mCallbackClient.HandleEyeCanStatus(EyeCanMessage.STATUS_START);
    }

    /**
     * The preview callback is cleared first so no frame reaches the core during stop and release.
     * On a camera error ERR_CAM_OFF is reported and the method returns early, leaving mCamera and
     * the sensor listener as they were.
     */
    public void StopEyeSightEngine(){
        try {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        } catch (RuntimeException e) {
            mCallbackClient.HandleEyeCanError(EyeCanMessage.ERR_CAM_OFF);
            return;
        }
        mCamera = null;
        // mSensorManager is non-null only when the proximity listener was registered at start.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
        mCallbackClient.HandleEyeCanStatus(EyeCanMessage.STATUS_STOP);
    }

    /**
     * Stop the engine first, because onPreviewFrame uses mCore for each frame; a second call does
     * nothing since mCore is then null.
     */
    public void DestroyEngine(){
        if (mCore != null) {
            mCore.DestroyEyeSightCore();
            mCore = null;
        }
    }

    /**
     * Fps is counted for each frame, including frames whose result is null and reported as
     * ERR_FRAME.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        EyeCanOutputJNI out = mCore.ProcessFrame(data);
        CalculateFps();
        if (out == null) {
            mCallbackClient.HandleEyeCanError(EyeCanMessage.ERR_FRAME);
            return;
        }
        EyeCanOutput output = new EyeCanOutput();
        output.nX = out.nX;
        output.nY = out.nY;
        // Only the NO_ACTION code 0 maps to NO_ACTION; any other state code, e.g. 2 or 1, maps to
        // ACTION_DETECTED.
        output.nActionState = out.nActionState == ActionState.NO_ACTION.Value() ?
                ActionState.NO_ACTION : ActionState.ACTION_DETECTED;
        // Starts from UNDEFINED and scans the enum for the native type code; the values are
        // distinct, so at most one matches, e.g. 180 gives LEFT and an unknown 7 stays UNDEFINED.
        output.nActionType = ActionType.UNDEFINED;
        for (ActionType type : ActionType.values()) {
            if (type.Value() == out.nType) {
                output.nActionType = type;
            }
        }
        mCallbackClient.HandleEyeCanOutput(output);
    }

    // Shows the average rate of every ten frame intervals on the fps view.
    private void CalculateFps() {
        // Uptime is monotonic, so wall clock changes do not distort the intervals.
        long now = SystemClock.uptimeMillis();
        // The first frame only records its time; later frames add the gap since the previous one.
        if (lastFrameTime != 0) {
            frameSampleTime += (int) (now - lastFrameTime);
            frameSamplesCollected++;
            if (frameSamplesCollected == 10) {
                // Ten intervals over frameSampleTime ms give 10000 divided by that many frames per
                // second, e.g. 400 ms shows Fps 25; Math.max keeps the divisor at 1 or more.
                mFpsItem.setText("Fps " + 10000 / Math.max(1, frameSampleTime));
                frameSampleTime = 0;
                frameSamplesCollected = 0;
            }
        }
        lastFrameTime = now;
    }

    // A near proximity reading is reported as a detected cover.
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading below the maximum range counts as near and sends a COVER; readings at the
        // maximum send nothing. nX and nY are left at 0.
        if (event.values[0] < mProximity.getMaximumRange()) {
            EyeCanOutput output = new EyeCanOutput();
            output.nActionState = ActionState.ACTION_DETECTED;
            output.nActionType = ActionType.COVER;
            mCallbackClient.HandleEyeCanOutput(output);
        }
    }

    /**
     * Only the distance value is used, so accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    // Action state related. NO_ACTION (0), ACTION_DETECTED (2)
    public enum ActionState {
        /**
         * The numbers are native state codes; onPreviewFrame tests only NO_ACTION's value.
         */
        NO_ACTION             (0),
        ACTION_DETECTED       (2);

        private final int mVal;
        ActionState(int val) { mVal = val; }
        public int Value() { return mVal; }
    };

    /**
     * ERR_ values go to HandleEyeCanError and STATUS_ values to HandleEyeCanStatus.
     */
    public enum EyeCanMessage{
        ERR_PERMISSION_DENIED,
        ERR_CAM_INIT,
        ERR_CREATE_EYECAN_MODULE,
        ERR_CAM_ON,
        ERR_CAM_OFF,
        ERR_FRAME,
        ERR_CAMERA_IN_USE,
        STATUS_START,
        STATUS_STOP,
    }

    /**
     * FRONT_CAMERA selects the front facing and BACK_CAMERA the back facing when
     * StartEyeSightEngine searches for a camera.
     */
    public enum CameraType{
        FRONT_CAMERA,
        BACK_CAMERA,
    }

    // Engine selection.
    public enum EngineType{
        /**
         * Value() is the integer handed to the native core at creation; the values run from 1 to
         * 47 without gaps.
         */
        KNULL                   (1),
        K2DirRL                 (2),
        K2DirUD                 (3),
        K2DirClosingRL          (4),
        K2DirClosingUD          (5),
        KNinjaSwing             (6),
        KNinjaBrew              (7),
        KAustralianHunter       (8),
        KNinjaSwingRL           (9),
        EP_KeyeCall             (10),
        K2DSwing                (11),
        KLRWave                 (12),
        K2DirRL_SD              (13),
        K2DirUD_SD              (14),
        KLRWaveTap              (15),
        K2DirRLProx             (16),
        K2DirUDProx             (17),
        KeyePoint               (18),
        K2DirClosingRLContinuous(19),
        K2DirClosingUDContinuous(20),
        K2DirClosingWave        (21),
        KeyePoint_NoClick       (22),
        KeyePointNew            (23),
        KHighLevel              (24),
        KLR_DelayLongWave       (25),
        K2DirDelayClosingLongWave(26),
        K2DirDelayClosingWave   (27),
        K2DirTap                (28),
        K2DirTapWave            (29),
        K2DirTapWaveAutoZoom    (30),
        K2DirTapWaveClap        (31),
        K2DirTapWaveClapAutoZoom(32),
        KFaceDetection          (33),
        KMotionController       (34),
        K2DirTapWaveClapMultiUsers (35),
        KMultiRegionsLowCost    (36),
        KMotionSelect           (37),
        KTapOnly                (38),
        KClapOnly               (39),
        KFingerRecMultiUsers    (40),
        KMotionMultiRegionsStatic (41),
        KMultiTypeRegions       (42),
        KMultiRegionsFullRegs   (43),
        KMultiRegionsSingle     (44),
        KMultiRegionsStatic     (45),
        KMultiRegionsFovScan    (46),
        KMultiUsers             (47);

        private final int mVal;
        EngineType(int val) { mVal = val; }
        public int Value() {return mVal;}
    };
// On action type
    // UNDEFINED(-1), RIGHT(0), LEFT(180),  COVER(1),  WAVE_RIGHT_LEFT(11),  TAP(2),
    // WAVE_LEFT_RIGHT(13),    CLOSING(5), OPENING(6),CLICK(31),
    public enum ActionType{
        /**
         * Values equal the ACTION_TYPE_ constants of EyeCanOutputJNI and are matched against its
         * nType in onPreviewFrame.
         */
        UNDEFINED            (-1),
        RIGHT                (0),
        LEFT                 (180),
        COVER                (1),
        WAVE_RIGHT_LEFT      (11),
        TAP                  (2),
        WAVE_LEFT_RIGHT      (13),
        CLOSING              (5),
        OPENING              (6),
        CLICK                (31);

        private final int mVal;
        ActionType(int val) { mVal = val; }
        public int Value() { return mVal; }
    }

    /**
     * Gets outputs from onPreviewFrame and onSensorChanged, and errors and status from start, stop
     * and frame handling.
     */
    public interface EyeCanCallback{
        void HandleEyeCanOutput(EyeCanOutput mActionResault);
        void HandleEyeCanError(EyeCanMessage mError);
        void HandleEyeCanStatus(EyeCanMessage mStatus);
    }

}
