package eyesight.hisense;

//Frame result returned by the native core.
class EyeCanOutputJNI {

    //Same values as EyeSightAPI.ActionType
    static final int ACTION_TYPE_UNDEFINED = -1;
    /**
     * Codes must match EyeSightAPI.ActionType. HDemo switches on nType using these constants.
     */
    static final int ACTION_TYPE_RIGHT = 0;
    static final int ACTION_TYPE_LEFT = 180;
    static final int ACTION_TYPE_COVER = 1;
    static final int ACTION_TYPE_WAVE_RIGHT_LEFT = 11;
    static final int ACTION_TYPE_TAP = 2;
    static final int ACTION_TYPE_WAVE_LEFT_RIGHT = 13;
    static final int ACTION_TYPE_CLOSING = 5;
    static final int ACTION_TYPE_OPENNING = 6;
    static final int ACTION_TYPE_CLICK= 31;


    /**
     * Every field starts at -1, which ActionType maps to UNDEFINED.
     */
    int nActionState = -1;
    int nX = -1;
    int nY = -1;
    int nSpeed = -1;
    int nType = ACTION_TYPE_UNDEFINED;

    //nInProcess - face detection state (1 when a face is detected)
    int nInProcess = -1;
}
