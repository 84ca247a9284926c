/*
 * Runs HDemo by hand. A daemon thread queues each line read from standard input, and a loop polls
 * that queue every 10 ms. Each pass clicks the button whose text matches the line and prints any
 * change in text or colour of the action, fps and record views. It runs the main looper one task
 * at a time, rescanning after each task, until the looper is idle. After -Dseconds of wall-clock
 * time the activity is paused.
 */
package eyesight.hisense;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs HDemo under Robolectric with the stand-in core for -Dseconds, prints each change
 * of what the screen shows and presses the button that a line on standard input names.
 */
@RunWith(RobolectricTestRunner.class)
public class HDemoStart {

    @Test
    public void run() throws Exception {
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        // Reading on its own thread keeps a blocking readLine from stalling the loop. The daemon
        // flag keeps the reader from holding the JVM open once the run ends.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim());
                }
            } catch (Exception ignored) {
                // Standard input closed: nothing more to press.
            }
        });
        reader.setDaemon(true);
        reader.start();

        ActivityController<HDemo> controller = Robolectric.buildActivity(HDemo.class).setup();
        ViewGroup layout = controller.get().findViewById(R.id.mainLayout);
        Map<View, String> shown = new HashMap<>();
        // This counts wall-clock seconds, default 10, unlike EyeSightAPIExample, which counts
        // camera time.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            String press = typed.poll();
            // Clearing press after the first scan means a typed name is acted on at most once.
            // Each further pass only looks for changes after one more looper task.
            for (boolean more = true; more; press = null) {
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View view = layout.getChildAt(i);
                    // The match ignores case, so typing "reset" presses Reset; every button with
                    // that text gets clicked.
                    if (press != null && view instanceof Button && press.equalsIgnoreCase(((Button) view).getText().toString())) {
                        System.out.println("press " + press);
                        view.performClick();
                    }
                    int id = view.getId();
                    if (id == R.id.actionText || id == R.id.FPSIndicator || id == R.id.recordButton) {
                        TextView text = (TextView) view;
                        // For example, "Record" #FFF18D00 is the record label in opaque orange.
                        String now = "\"" + text.getText() + "\" " + String.format("#%08X", text.getCurrentTextColor());
                        // put returns the earlier value, which is null the first time, so a view's
                        // state is printed when first seen and then on each change.
                        if (!now.equals(shown.put(view, now))) {
                            System.out.println(view.getResources().getResourceEntryName(id) + ": " + now);
                        }
                    }
                }
                // One task at a time, so that every change on the screen is seen.
                more = !looper.isIdle();
                if (more) {
                    looper.runOneTask();
                }
            }
            Thread.sleep(10);
        }
        // Pausing is what stops HDemo's core thread, as pauseStopsTheCoreAndResumeStartsItAnew
        // checks.
        controller.pause();
    }
}
