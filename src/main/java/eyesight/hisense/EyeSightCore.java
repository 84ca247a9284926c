/*
 * Loads the EyeSightCore-jni library when the class is first used and declares the native entry
 * points of the gesture core. A failed load is only logged, so the error surfaces at the first
 * native call. Init converts the engine enum to its integer and passes it to CreateEyeSightCore
 * with a fixed key.
 */
package eyesight.hisense;

//Java bridge to the native EyeSightCore-jni library.

class EyeSightCore {
    private static final String TAG = EyeSightCore.class.getSimpleName();
    static {
        try {
            System.loadLibrary("EyeSightCore-jni");
        }catch (final UnsatisfiedLinkError ule) {
            EyeLogger.Log(TAG, "WARNING: Could not load libEyeSightEngine-jni" + ule.toString());
        }
    }


    //Creates module with config based on provided values.
    public void Init(EyeSightAPI.EngineType nEngineType, int nWidth, int nHeight, int nFps){
        CreateEyeSightCore(nEngineType.Value() ,nWidth,nHeight,nFps,935327822);
    }

    public native void CreateEyeSightCore(int engineType,int width,int height, int Fps,int  key);
    public native void DestroyEyeSightCore();
    public native EyeCanOutputJNI ProcessFrame(byte []data);
    public native void CoreStatusChanged();
    public native void CoreErrorDetected();

    public native void RecordEsmFile(int nNumOfFramesToRecord);

    public native void UpdateFrameFps(int nNewFps);
}
