/*
 * Tests of VireExceptionActivity, the report screen started with a process id and deadlock flags,
 * and of the idle watchdog thread in VireActivity. screen() builds the report with those intent
 * extras. The button test writes the two temporary log files under external storage and checks how
 * they are copied, mailed and removed. The watchdog test reads the thread's private lastTouchTimes
 * by reflection and polls it while idling the main looper, since the heartbeat runs there.
 */
package com.gartalin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.vire.EventDispatcher;
import com.gartalin.launcher.R;
import com.gartalin.launcher.VireLauncher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The deadlock report screen and the launcher's idle watchdog. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionScreenTest {

    private static ActivityController<VireExceptionActivity> screen(int flags) {
        Intent intent = new Intent().putExtra("processID", 1234).putExtra("deadlockParams", flags);
        return Robolectric.buildActivity(VireExceptionActivity.class, intent).setup();
    }

    private static String subject(int flags) {
        return ((TextView) screen(flags).get().findViewById(R.id.exceptionSubject)).getText().toString();
    }

    @Test
    public void subjectNamesTheDeadlockKind() {
        // Flag 1 names the UI thread and flag 2 the render thread. Flag 4 alone adds the EGL note,
        // but 6 (2 plus 4) shows the plain render-thread subject. Flag 0 falls back to the app's
        // default subject string.
        assertEquals("Deadlock : UI_THREAD", subject(1));
        assertEquals("Deadlock : RENDER_THREAD", subject(2));
        assertEquals("Deadlock : RENDER_THREAD (EGL init?)", subject(4));
        assertEquals("Deadlock : RENDER_THREAD", subject(6));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.exception_subject), subject(0));
    }

    @Test
    public void buttonsCopyMarkMailAndExitAndLeavingDeletesTheTemporaryFiles() throws Exception {
        ActivityController<VireExceptionActivity> controller = screen(1);
        VireExceptionActivity activity = controller.get();
        String root = Environment.getExternalStorageDirectory().toString();
        // The activity works on these two fixed temporary names in the logs folder, so the test
        // creates them itself.
        File logs = new File(root + "/.vire_data/logs/");
        logs.mkdirs();
        File logcat = new File(logs, "logcat_#vire#temporary.txt");
        File traces = new File(logs, "thread_traces_#vire#temporary.txt");
        Files.writeString(logcat.toPath(), "log line\n");
        Files.writeString(traces.toPath(), "trace line\n");

        TextView target = activity.findViewById(R.id.stackTrace);
        // The path typed here is taken relative to the external storage root. The copy lands
        // there, and the button then shows the file's name.
        target.setText("copy/logcat.txt");
        Button logCat = activity.findViewById(R.id.logCatButton);
        logCat.performClick();
        assertEquals("log line\n", Files.readString(new File(root + "/copy/logcat.txt").toPath()));
        assertEquals("logcat.txt", logCat.getText().toString());
        target.setText("traces.txt");
        Button traceButton = activity.findViewById(R.id.stackTraceButton);
        traceButton.performClick();
        assertEquals("trace line\n", Files.readString(new File(root + "/traces.txt").toPath()));
        assertEquals("traces.txt", traceButton.getText().toString());

        ((EditText) activity.findViewById(R.id.email)).setText("dev@example.org");
        // The email button starts a chooser; its wrapped SEND_MULTIPLE intent carries the typed
        // address and both files, logcat first.
        activity.findViewById(R.id.emailButton).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("dev@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(List.of(Uri.fromFile(logcat), Uri.fromFile(traces)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));

        activity.findViewById(R.id.exceptionExit).performClick();
        assertTrue(activity.isFinishing());
        // Destroying the screen deletes both temporary files.
        controller.pause().stop().destroy();
        assertFalse(logcat.exists());
        assertFalse(traces.exists());
    }

    @Test
    public void watchdogIsFedByTheUiThreadAndStopsWithTheLauncher() throws Exception {
        // Removes dispatcher listeners left by earlier tests.
        EventDispatcher.clearAll();
        ActivityController<VireLauncher> controller = Robolectric.buildActivity(VireLauncher.class).setup();
        // watchdog is private to VireActivity and lastTouchTimes to the watchdog thread, so both
        // are read by reflection. Element 1 is the value the heartbeat updates.
        Field field = app.vire.VireActivity.class.getDeclaredField("watchdog");
        field.setAccessible(true);
        Thread watchdog = (Thread) field.get(controller.get());
        field = watchdog.getClass().getDeclaredField("lastTouchTimes");
        field.setAccessible(true);
        long[] times = (long[]) field.get(watchdog);
        assertTrue(fedAfter(times, 0));   // WatchdogHeartbeat ran on the UI thread
        controller.pause();
        // Polls for up to 5 s, idling the main looper, until the paused watchdog blocks.
        for (int i = 0; i < 500 && watchdog.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Thread.State.WAITING, watchdog.getState());   // paused: blocked until woken
        controller.resume();
        // After resume the time must pass the value it had while paused.
        assertTrue(fedAfter(times, times[1]));   // resuming wakes it again
        controller.pause().stop().destroy();
        // Destroying the launcher ends the watchdog thread.
        watchdog.join(5000);
        assertFalse(watchdog.isAlive());
    }

    private static boolean fedAfter(long[] times, long before) throws InterruptedException {
        // Polls for up to 300 x 10 ms = 3 s. Each round idles the main looper so the heartbeat
        // posted there can run.
        for (int i = 0; i < 300 && times[1] == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return times[1] > before;
    }
}
