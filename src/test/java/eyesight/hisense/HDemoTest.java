/*
 * Tests the HDemo activity under Robolectric with a scripted core. create() writes the frames
 * script and builds the activity without starting it, so a test can attach a TextWatcher before
 * resume() starts the core thread. await() runs the main looper until a condition holds, so
 * updates the core thread posts reach the views. shown() collects each text a view gets, with its
 * colour. @After pauses the activity to stop the core thread between tests, and script and await
 * are shared with EyeSightAPITest.
 */
package eyesight.hisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HDemoTest {
    /**
     * The label colour the tests expect by default; parseColor makes it opaque, 0xFFF18D00.
     */
    static final int ORANGE = Color.parseColor("#F18D00");

    private ActivityController<HDemo> controller;

    /** Writes the stand-in core's frames script, one line a frame. */
    static void script(String... frames) throws IOException {
        // Files.write replaces any earlier script; calling it with no arguments leaves an empty
        // file.
        Files.write(Paths.get(System.getenv("EYESIGHT_FRAMES")), Arrays.asList(frames));
    }

    /** Creates HDemo on the frames script; resume() then starts it. */
    private HDemo create(String... frames) throws IOException {
        script(frames);
        controller = Robolectric.buildActivity(HDemo.class).create();
        return controller.get();
    }

    private HDemo resume() {
        // Follows the lifecycle order that setup() would, minus create, which create() has already
        // run.
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle. Idling runs the tasks the core thread has
        // posted, and the 10 ms sleep gives that thread time between checks. Failing after 10 s
        // keeps a test from hanging.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each text the view is given, with its colour. */
    private static List<String> shown(TextView view) {
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // The mask drops alpha, so 0xFFF18D00 gives "#F18D00", and an entry reads like the
                // label followed by its colour.
                texts.add(view.getText() + String.format("#%06X", view.getCurrentTextColor() & 0xFFFFFF));
            }
        });
        return texts;
    }

    @After
    public void pause() {
        // Tests that never call create() leave this null.
        if (controller != null) {
            controller.pause();
        }
    }

    @Test
    public void startShowsMainLayoutAndRunsTheCore() throws Exception {
        HDemo demo = create();
        resume();
        assertEquals("正在识别", demo._fpsText.getText().toString());
        assertEquals("Record", demo._record.getText().toString());
        assertTrue(((TextView) demo.findViewById(R.id.tutorial_text)).getText().toString().contains("手势激活"));
        assertTrue(demo._coreThread.isAlive());
    }

    @Test
    public void startRunsOnADeviceWithoutBluetooth() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        HDemo demo = create();
        resume();
        assertTrue(demo._coreThread.isAlive());
    }

    @Test
    public void eachActionShowsItsLabelThenClears() throws Exception {
        // Types 0, 180, 2, 31, 1, 13 and 11, all with state 2, give seven labels. The eighth
        // change is the clearing text " ", which makes eight in all.
        HDemo demo = create("2 0 0 0 0", "2 0 0 0 180", "2 0 0 0 2", "2 0 0 0 31", "2 0 0 0 1", "2 0 0 0 13", "2 0 0 0 11");
        List<String> labels = shown((TextView) demo.findViewById(R.id.actionText));
        resume();
        await(() -> labels.size() == 8);
        assertEquals(Arrays.asList("左#F18D00", "右#F18D00", "輕拍#F18D00", "Click#F18D00", "Cover#F18D00",
                "手势激活#F18D00", "手势激活 #F18D00", " #F18D00"), labels);
    }

    @Test
    public void theSameLabelAgainTogglesRedAndOrange() throws Exception {
        // No TextWatcher here: one makes the text editable, and the repeat is found by identity.
        HDemo demo = create("2 0 0 0 0", "2 0 0 0 0");
        resume();
        // The repeated label must stay the same while its colour switches from orange to red.
        await(() -> demo._actionText.getText().toString().equals("左") && demo._actionText.getCurrentTextColor() == Color.RED);
    }

    @Test
    public void framesWithoutActionOrResultShowNothingNewAndUnmappedTypesNoLabel() throws Exception {
        // The "null" frame and the state-0 frame change nothing; state 2 with unmapped type 7
        // gives an empty label, seen as "#F18D00".
        HDemo demo = create("2 0 0 0 0", "null", "0 0 0 0 180", "2 0 0 0 7");
        List<String> labels = shown((TextView) demo.findViewById(R.id.actionText));
        resume();
        await(() -> labels.size() == 2);
        assertEquals(Arrays.asList("左#F18D00", "#F18D00"), labels);
    }

    @Test
    public void faceStateShowsOnChangesOnly() throws Exception {
        // The sixth field drives the fps view. The first 1 shows green, the repeated 1 and the 7
        // add nothing, and the 0 returns it to black, making two changes in all.
        HDemo demo = create("0 0 0 0 0 1", "0 0 0 0 0 1", "2 0 0 0 0", "0 0 0 0 0 7", "0 0 0 0 0 0");
        List<String> states = shown((TextView) demo.findViewById(R.id.FPSIndicator));
        resume();
        await(() -> states.size() == 2);
        assertEquals(Arrays.asList("识别到人#00FF00", "正在识别#000000"), states);
    }

    @Test
    public void recordShowsRecordingFor200Frames() throws Exception {
        HDemo demo = create();
        resume();
        demo._core.UpdateFrameFps(100); // the same 200 frames, sooner: 10 ms or more each
        long started = System.currentTimeMillis();
        demo._record.performClick();
        assertEquals("Recording", demo._record.getText().toString());
        assertEquals(Color.RED, demo._record.getCurrentTextColor());
        await(() -> demo._record.getText().toString().equals("Record"));
        // 200 frames at 10 ms or more each take at least 2 s, so 1500 ms is a bound with margin.
        assertTrue(System.currentTimeMillis() - started >= 1500);
        assertEquals(ORANGE, demo._record.getCurrentTextColor());
    }

    /** The core thread logs the average of every ten frame intervals, here at the core's rate. */
    private static void awaitFps(int low, int high) throws InterruptedException {
        // Clearing first means logs from before this point cannot satisfy the condition.
        ShadowLog.clear();
        // Messages read "Fps N", and substring(4) parses N.
        await(() -> ShadowLog.getLogsForTag("HDemo").stream().anyMatch(log -> log.msg.startsWith("Fps ")
                && Integer.parseInt(log.msg.substring(4)) >= low && Integer.parseInt(log.msg.substring(4)) <= high));
    }

    @Test
    public void coreThreadLogsTheFrameRate() throws Exception {
        create();
        resume();
        awaitFps(20, 30);
    }

    @Test
    public void resetReturnsTheCoreToItsConfiguredRate() throws Exception {
        HDemo demo = create();
        resume();
        demo._core.UpdateFrameFps(100);
        // A wide band around 100 fps allows for timing slack on the test machine.
        awaitFps(60, 100);
        ViewGroup layout = demo.findViewById(R.id.mainLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Reset is found by its text, because the test uses no id for it.
            if (layout.getChildAt(i) instanceof Button && ((Button) layout.getChildAt(i)).getText().toString().equals("Reset")) {
                layout.getChildAt(i).performClick();
            }
        }
        awaitFps(20, 30);
    }

    @Test
    public void pauseStopsTheCoreAndResumeStartsItAnew() throws Exception {
        HDemo demo = create("2 0 0 0 0");
        resume();
        await(() -> demo._actionText.getText().toString().equals("左"));
        HDemo.CoreThread first = demo._coreThread;
        controller.pause();
        // Pausing must have ended the thread by the time pause() returns.
        assertFalse(first.isAlive());
        // Cleared so that the next await can only pass on a label from the new core, which reads
        // the script from its first line again.
        demo._actionText.setText("");
        controller.resume();
        assertTrue(demo._coreThread.isAlive());
        await(() -> demo._actionText.getText().toString().equals("左"));
    }

    @Test
    public void calcCodeIsTheCrc32OfTheUppercaseHexMd5OfTheIdentifiers() throws Exception {
        HDemo demo = create();
        resume();
        // The identifiers are set after resume, right before calcCode reads them.
        shadowOf((TelephonyManager) demo.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(demo.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("00:11:22:33:44:55");
        shadowOf((WifiManager) demo.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("66:77:88:99:AA:BB");

        // After "35" comes one digit for each Build field, its length mod 10; a field of 11
        // characters adds 1.
        String buildDigits = "35";
        for (String field : new String[] {Build.BOARD, Build.BRAND, Build.CPU_ABI, Build.DEVICE, Build.DISPLAY, Build.HOST,
                Build.ID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER}) {
            buildDigits += field.length() % 10;
        }
        String ids = "356938035643809" + buildDigits + "9774d56d682e549c" + "00:11:22:33:44:55" + "66:77:88:99:AA:BB";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(ids.getBytes());
        CRC32 crc = new CRC32();
        // The digest is read as an unsigned number and printed as 32 uppercase hex digits; %032X
        // keeps leading zeros.
        crc.update(String.format("%032X", new BigInteger(1, md5)).getBytes());
        // getValue gives the CRC as an unsigned 32-bit value, from 0 to 4294967295, compared as
        // its decimal string.
        assertEquals(String.valueOf(crc.getValue()), demo.calcCode());
    }
}
