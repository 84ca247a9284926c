package eyesight.hisense;

import android.content.Context;
import android.view.SurfaceHolder;
import android.widget.TextView;

public class EyeSightAPI {

    private static EyeSightAPI instance = null;
    private static final String TAG = EyeSightAPI.class.getSimpleName();

    // Make sure there is only one instance of this object
    public static EyeSightAPI getInstance(){
        // Created on the first call. Every later call returns that same object.
        if(instance == null) {
            EyeLogger.Log(TAG,"Get a fresh instance of EyeSightAPI");
            instance = new EyeSightAPI();
        }
        else {
            EyeLogger.Log(TAG,"instance of EyeSightAPI is available, return it");
        }
        return instance;
    }

    public void InitEyeSightEngine(Context pApplicationContext, SurfaceHolder targetHolder, TextView fpsItem) {
    }

   public void SetEngineType(EngineType nEngineType, boolean bUsingProximitySensor){
    }

    public void RegisterEyeCanCallback(EyeCanCallback mCallbackClient){
    }

    public void StartEyeSightEngine(CameraType avilableCamera){
    }

    public void StopEyeSightEngine(){
    }

    public void DestroyEngine(){
    }
    // Action state related. NO_ACTION (0), ACTION_DETECTED (2)
    public enum ActionState {
        /**
         * HDemo treats any nActionState other than NO_ACTION's 0 as a detected action.
         */
        NO_ACTION             (0),
        ACTION_DETECTED       (2);

        private final int mVal;
        ActionState(int val) { mVal = val; }
        public int Value() { return mVal; }
    };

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

    public enum CameraType{
        FRONT_CAMERA,
        BACK_CAMERA,
    }

    // Engine selection.
    public enum EngineType{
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
        /**
         * EyeSightCore.Init sends Value() to the native core, and it is not ordinal(). For
         * example, KMultiUsers has ordinal 46 but value 47. New entries need codes the core
         * accepts.
         */
        public int Value() {return mVal;}
    };
// On action type
    // UNDEFINED(-1), RIGHT(0), LEFT(180),  COVER(1),  WAVE_RIGHT_LEFT(11),  TAP(2),
    // WAVE_LEFT_RIGHT(13),    CLOSING(5), OPENING(6),CLICK(31),
    public enum ActionType{
        /**
         * Codes are neither ordered nor contiguous (LEFT is 180, CLICK is 31). Map by Value(),
         * never by ordinal().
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
     * Clients are passed to RegisterEyeCanCallback.
     */
    public interface EyeCanCallback{
        void HandleEyeCanOutput(EyeCanOutput mActionResault);
        void HandleEyeCanError(EyeCanMessage mError);
        void HandleEyeCanStatus(EyeCanMessage mStatus);
    }

}
