/*
 * Base for the app's Robolectric tests: before each test it reloads the one GuideServer of the JVM
 * and zeroes the app's static unread counters. Its helpers open activities, save the logged-in
 * guide, spell days as the server does, and run the main looper while polling, since the app's
 * requests answer on it.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.GuideServer;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.UserKeeper;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each test starts from the seed; the app reaches the backend stand-in through the hosts file. */
@RunWith(GuideRunner.class)
public abstract class GuideBase {
    /**
     * start() returns the same running instance after the first call, so only reset() clears what
     * earlier tests changed.
     */
    protected GuideServer server;
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshServer() {
        server = GuideServer.start();
        server.reset();
        // Static fields keep their values across tests in one JVM, so they are zeroed here.
        Constants.TOTAL = Constants.TOTAL_ORDER = Constants.TOTAL_MESSAGE = 0;
    }

    protected void keepGuide() {
        UserKeeper.keepUser(app, 1, "李明", "13800000001");
    }

    /** a day of this month as the backend writes it */
    protected static String day(int dayOfMonth) {
        // Day numbers follow the current month, as reset() does with the seed; a day past the
        // month's end throws.
        return LocalDate.now().withDayOfMonth(dayOfMonth).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    /** runs the main looper until done, as the app's AsyncTasks answer on it */
    protected static void waitFor(BooleanSupplier done) {
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 1000 polls 10 ms apart, about ten seconds, idling the looper after each sleep so
        // callbacks posted from other threads run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** the next activity the app starts, waiting for it */
    protected Intent started() {
        // Peeking leaves the queue untouched while waiting; the intent is then taken off, so the
        // next call sees a later one.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    protected Intent started(Class<?> type) {
        Intent intent = started();
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String toastAfter(Runnable action) {
        // Cleared first so an older toast cannot satisfy the wait.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
