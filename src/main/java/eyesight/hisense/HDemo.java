/*
 * Demo activity that uses the native core directly, without EyeSightAPI. onResume writes a fixed
 * string to a display sysfs file, fills the tutorial text, creates a KMultiUsers core at 320x240
 * and 30 fps and starts CoreThread. The thread polls ProcessFrame in a loop and posts action
 * names, face changes, fps and the end of a recording to four Handlers that update the views on
 * the main thread. A 500 ms timer blanks the action text when no new action arrives, and onPause
 * stops the timer, joins the thread and then destroys the core. startReco and reset take a View,
 * as button click handlers do.
 */
package eyesight.hisense;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

public class HDemo extends Activity {
    final String TAG = "HDemo";

    TextView _actionText = null;
    TextView _fpsText = null;
    /**
     * Created in onResume and destroyed in onPause only after the thread has been joined.
     */
    EyeSightCore _core;
    CoreThread _coreThread;
    private final ReentrantLock _changeActionLock = new ReentrantLock();
    boolean _bIgnoreMsg = false;
    Button _record;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    /**
     * Maps a Message.what integer to WhatAbout by ordinal, e.g. what 0 gives FPS.
     */
    public static WhatAbout wa[] = WhatAbout.values();

    public enum WhatAbout{
        FPS,
        FACE,
        ACTION,
    }

    /**
     * Fps counters written only by CoreThread's CalcualteFPS.
     */
    private long lastFrameTime = 0;
    private int frameSamplesCollected = 0;
    private int frameSampleTime = 0;

    /**
     * Holds 26 until the first ten frame intervals replace it.
     */
    private int mAverageFps = 26;
    private int mCurrentFps = 0;
    /**
     * Recording countdown shared between startReco and CoreThread; 200 while recording starts, 0
     * when idle, -1 for one pass when the end message is due.
     */
    int nRecordingFrameCounter = 0;
    /**
     * Last face state reported, so a message is posted only on a change.
     */
    boolean m_bFaceDetected = false;

    @Override
    protected void onResume() {

        super.onResume();
        // The write happens on each resume; any IOException, such as a missing file or no write
        // access, is only printed and setup continues.
        File f1 = new File("/sys/class/display/axis");
        try {
            FileWriter fw = new  FileWriter(f1);
            BufferedWriter buf = new BufferedWriter(fw);
            buf.write("0 0 1280 720 930 153 320 240");
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //assign the variable _actionText to the TextView id "actionText"

        _actionText = findViewById(R.id.actionText);
        _fpsText = findViewById(R.id.FPSIndicator) ;
        _record = findViewById(R.id.recordButton);


        TextView tutorial_text = findViewById(R.id.tutorial_text) ;
        tutorial_text.setText(Html
                .fromHtml(
                        "<b><u>你可以使用 4 种手势和电视进行交互,<br />做动作时注意手掌向前，<br />放在肩上脸侧部位</u>:</b>"
                                + "<small><br /><br/></small>"
                                + "<small><b><u><font color='yellow'>手势激活</u>：</font></b>" + "快速大幅度的挥动（左右再右左）<br />"
                                + "一下你的手"
                                + "<br /><br /></small>"
                                + "<small><b><u><font color='yellow'>左挥手</u>："
                                + "</font></b>"
                                + "从右到左挥动你的手"
                                + "<br /><br /></small>"
                                + "<small><b><u><font color='yellow'>右挥手</u>："
                                + "</font></b>"
                                + "从左到右挥动你的手"
                                + "<br /><br /></small>"

                                + "<small><u><b><font color='yellow'>轻拍</u>："
                                + "</font></b>"
                                + "把手放在肩上，向前（摄像头方向）<br />轻推一下你的手" + "<br /></small>"));


        calcCode();

        // A new core is created on each resume to match the destroy in onPause.
        _core = new EyeSightCore();
        _core.Init(EyeSightAPI.EngineType.KMultiUsers,320, 240, 30);

        // Receives the fps messages from CalcualteFPS; obtainMessage leaves what at 0, which maps
        // to FPS.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Guards the ordinal lookup: a what of 3 or more would index past the end of wa.
                if(msg.what < wa.length) {
                    switch (wa[msg.what])
                    {

                        case FPS:

                            msg.getData().getInt("FPS");
                            break;
                    }
                }
            }
        };
        final Handler handler_face_detected = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // FACE is 1 when a face appears and 0 when it is lost, as sent by CoreThread's
                // change test.
                int FaceDetected = msg.getData().getInt("FACE");
                if(FaceDetected == 1) {
                    _fpsText.setTextColor(Color.GREEN);
                    _fpsText.setText("识别到人");
                }
                else {
                    _fpsText.setTextColor(Color.BLACK);
                    _fpsText.setText("正在识别");
                }
            }
            public void sleep(int delayMillis)
            {
                this.removeMessages(0);
                sendMessageDelayed(obtainMessage(0), delayMillis);
            }
        };

        // A repeat of the shown action flips the color between red and orange so the repeat is
        // visible; a different action replaces the text and lastAction.
        final Handler handler_action = new Handler() {
            boolean bTextColorOrange = true;
            String lastAction = "";

            @Override
            public void handleMessage(Message msg) {
                String Action = msg.getData().getString("ACTION");

                // A new action starts in orange.
                if(lastAction != Action) {
                    _actionText.setTextColor(Color.parseColor("#F18D00"));
                }
                if (_actionText.getText() == Action) {
                    if (bTextColorOrange){
                        _actionText.setTextColor(Color.RED);
                        bTextColorOrange = false;
                    }
                    else{
                        _actionText.setTextColor(Color.parseColor("#F18D00"));
                        bTextColorOrange = true;
                    }
                }
                else {
                    _actionText.setText(Action);
                    lastAction = Action;
                }
            }
        };

        final Handler handler_recording = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // ACTION 1 marks the end of a recording; the button gets back the label and color
                // that startReco changed.
                int Action = msg.getData().getInt("ACTION");

                if(_record != null && Action == 1) {
                    _record.setText("Record");
                    _record.setTextColor(Color.parseColor("#F18D00"));
                }
            }
        };

        // A fresh Timer is made on each resume because onPause cancels the old one, and a
        // cancelled Timer cannot schedule again.
        m_nVisbleTextCounter = 0;
        myTimer = new Timer();
        mClearTextTask = new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        };
        // The text is blanked on the fourth tick without a new action, so after about 1.5 to 2
        // seconds: the counter goes 0 to 1, 2 and 3, and the next tick sees 3 > 2.
        myTimer.scheduleAtFixedRate(mClearTextTask, 0, 500);


        // The handlers were created here on the main thread, so their handleMessage runs there
        // even though the thread posts to them.
        _coreThread = new CoreThread(handler, handler_action,handler_recording,handler_face_detected);
        _coreThread.start();
    }

    private Timer myTimer;
    private TimerTask mClearTextTask;

    private void TimerMethod()
    {
        //This method is called directly by the timer and runs in the same thread as the timer.

        //We call the method that will work with the UI through the uithread, which is the
        //the same UI thread as the original.

        this.runOnUiThread(Timer_Tick);
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            //This method runs in the same thread as the UI.
            //Clears the action text after a few timer ticks without a new action.
            if (m_nVisbleTextCounter > 2 ) {
                // Blanking uses a space and restores orange, so the next action starts from the
                // normal color.
                _actionText.setText(" ");
                m_nVisbleTextCounter = 0;
                _actionText.setTextColor(Color.parseColor("#F18D00"));
            }
            else {
                m_nVisbleTextCounter++;
            }
        }
    };
    private int m_nVisbleTextCounter;


    /**
     * Loops until setRunning(false). Each pass processes one frame, reports an action if any,
     * reports a face change, then updates the fps and the recording countdown.
     */
    class CoreThread extends Thread{
        /**
         * volatile so that setRunning(false) from the main thread in onPause is seen by the loop,
         * letting join return.
         */
        private volatile boolean _run = true;
        private Handler _mHandler;
        private Handler _mHandlerAction;
        private Handler _mHandlerRecording;
        private Handler _mHandlerFacedetected;

        public CoreThread(Handler handler, Handler handlerAction,Handler handlerRecording, Handler handlerFaceDetected){
            _mHandler = handler;
            _mHandlerAction = handlerAction;
            _mHandlerRecording = handlerRecording;
            _mHandlerFacedetected = handlerFaceDetected;
        }

        public void setRunning(boolean run){
            _run = run;
        }

        @Override
        public void run() {
            EyeCanOutputJNI out;
            while(_run) {
                // No frame data is passed, and the loop has no sleep, so its rate is set by how
                // fast ProcessFrame returns.
                out = _core.ProcessFrame(null);
                // A null result or NO_ACTION posts nothing.
                if ((null!=out) && (out.nActionState!=EyeSightAPI.ActionState.NO_ACTION.Value())){
                    // The message is obtained from the fps handler but sent through
                    // handler_action, which becomes its target and handles it.
                    Message msg = _mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    switch(out.nType){
                        case EyeCanOutputJNI.ACTION_TYPE_COVER:
                            b.putString("ACTION","Cover");
                            break;
                        case EyeCanOutputJNI.ACTION_TYPE_RIGHT:
                            b.putString("ACTION","左");
                            break;
                        case EyeCanOutputJNI.ACTION_TYPE_LEFT:
                            b.putString("ACTION","右");
                            break;
                        case EyeCanOutputJNI.ACTION_TYPE_TAP:
                            b.putString("ACTION","\u8f15\u62cd");
                            break;
                        case EyeCanOutputJNI.ACTION_TYPE_CLICK:
                            b.putString("ACTION", "Click");
                            break;
                        case EyeCanOutputJNI.ACTION_TYPE_WAVE_LEFT_RIGHT:
                            b.putString("ACTION", "手势激活");
                            break;
                        case EyeCanOutputJNI.ACTION_TYPE_WAVE_RIGHT_LEFT:
                            b.putString("ACTION", "手势激活 ");
                            break;
                        // Codes not listed, such as CLOSING (5), leave the bundle without ACTION,
                        // so handler_action reads a null string.
                        default:
                            break;
                    }
                    msg.setData(b);
                    _mHandlerAction.sendMessage(msg);
                    m_nVisbleTextCounter = 0; // Restart the text clearing countdown
                }

                // Fires only on a transition: not detected to detected when nInProcess is 1,
                // detected to lost when it is 0; other values such as -1 change nothing.
                if (null!=out && (!m_bFaceDetected && out.nInProcess==1 ||
                    m_bFaceDetected && out.nInProcess==0)) {


                    m_bFaceDetected = out.nInProcess==1;

                    Message msgFace = _mHandlerFacedetected.obtainMessage(0);
                    Bundle b = new Bundle();
                    b.putInt("FACE",out.nInProcess);
                    msgFace.setData(b);
                    _mHandlerFacedetected.sendMessage(msgFace);
                }
                CalcualteFPS();
            }
        }

        private void CalcualteFPS() {
            // Wall clock time, unlike the uptime clock used in EyeSightAPI.
            long now = System.currentTimeMillis();
            if(lastFrameTime!=0){
                int time = (int)(now-lastFrameTime);	//Honestly, an int is sufficient from 1-30ms frame times
                frameSampleTime += time;
                frameSamplesCollected++;
                if(frameSamplesCollected == 10){
                    // Ten intervals adding up to 500 ms, for example, give 10000 / 500 = 20 fps.
                    mAverageFps = (10000/frameSampleTime);
                    frameSampleTime = 0;
                    frameSamplesCollected = 0;
                    EyeLogger.Log(TAG,"Fps " + mAverageFps);

                    Message msg = _mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("FPS",mAverageFps);
                    msg.setData(b);
                    _mHandler.sendMessage(msg);
                }
            }
            lastFrameTime = now;

            // The end message goes out one pass after the countdown hits 0: starting from 200, the
            // 200th pass sets -1 and the 201st posts the message and resets to 0.
            if (nRecordingFrameCounter == -1){
                nRecordingFrameCounter = 0;
                Message msg = _mHandlerRecording.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("ACTION",1);
                msg.setData(b);
                _mHandlerRecording.sendMessage(msg);
            }

            if (nRecordingFrameCounter >0) {
                nRecordingFrameCounter--;
                if (nRecordingFrameCounter == 0) {
                    nRecordingFrameCounter = -1;
                }
            }
        }
    }

    /**
     * The order matters: the timer stops, then the thread is told to stop and joined so no
     * ProcessFrame call is running, and only then is the core destroyed.
     */
    @Override
    protected void onPause() {

        //Stop the timer and the core thread
        myTimer.cancel();
        _coreThread.setRunning(false);
        try {
            _coreThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        _core.DestroyEyeSightCore();
        super.onPause();
    }

    /**
     * Asks the core to record 30 frames and starts a 200-pass countdown in CoreThread; after it,
     * handler_recording resets the button.
     */
    public void startReco(View button){
        EyeLogger.Log(TAG,"startRecording");
        _core.RecordEsmFile(30);
        nRecordingFrameCounter = 200;
        _record.setText("Recording");
        _record.setTextColor(Color.RED);
    }

    /**
     * Passes -1 to UpdateFrameFps.
     */
    public void reset(View button){
        _core.UpdateFrameFps(-1);
    }


    /**
     * Builds a device code from the IMEI, a 15-character string of Build field lengths, the
     * Android ID and the Wi-Fi and Bluetooth MAC addresses. It hashes them with MD5, writes 32
     * uppercase hex digits and returns their CRC32 as a decimal string.
     */
    public String calcCode(){
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String m_szImei = TelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE
        // "35" followed by 13 digits, each the length of a Build field mod 10, e.g. a 7-letter
        // MODEL adds 7 and a 12-letter one adds 2.
        String m_szDevIDShort = "35" +
                Build.BOARD.length()%10 + Build.BRAND.length()%10 + Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + Build.DISPLAY.length()%10 + Build.HOST.length()%10 + Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 +
                Build.PRODUCT.length()%10 + Build.TAGS.length()%10 + Build.TYPE.length()%10 + Build.USER.length()%10 ;

        String m_szAndroidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);


        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String m_szWLANMAC = wm.getConnectionInfo().getMacAddress(); // Requires ACCESS_WIFI_STATE

        BluetoothAdapter m_BluetoothAdapter = null; // Local Bluetooth adapter
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the value is null, which the concatenation below turns into
        // the text null.
        String m_szBTMAC = m_BluetoothAdapter == null ? null : m_BluetoothAdapter.getAddress(); // Requires BLUETOOTH


        String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC + m_szBTMAC;

        // compute md5
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(m_szLongID.getBytes(), 0, m_szLongID.length());
        byte[] md5Data = digest.digest();

        // compute hex of md5
        String m_szUniqueID = new String();
        for (int i=0; i<md5Data.length; i++) {
            // Masking with 0xFF makes the byte unsigned, and values up to 0xF get a leading zero
            // so each byte gives two digits, e.g. 0x0A becomes 0a and then 0A after uppercasing.
            int b =  (0xFF & md5Data[i]);
            if (b <= 0xF) {
                m_szUniqueID+="0";
            }
            m_szUniqueID+=Integer.toHexString(b);

        }

        m_szUniqueID=m_szUniqueID.toUpperCase();


        // CRC32 yields an unsigned 32-bit value held in a long, so the returned string is a number
        // from 0 to 4294967295.
        CRC32 gen = new CRC32();
        gen.reset();
        gen.update(m_szUniqueID.getBytes());
        String retString = String.valueOf(gen.getValue());

        return retString;

    }
}
