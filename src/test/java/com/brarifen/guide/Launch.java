/*
 * Starts the app from its launcher entry, follows the welcome screen to the next activity, and
 * prints the visible text of that screen with hints in brackets; it asserts nothing.
 */
package com.brarifen.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.GuideServer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: mvn -B test -Dtest=Launch. Opens the launcher activity and prints the screen it lands on. */
@RunWith(GuideRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // No reset here: on a first start the server holds the seed.
        GuideServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brarifen.guide");
        Activity welcome = open(launch);
        // A second of simulated time lets the welcome screen start its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // If nothing was started the intent is null and open fails.
        Activity screen = open(shadowOf(welcome).getNextStartedActivity());
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent gives only a class name, so the class is loaded and checked to be an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText() + (text.getHint() == null ? "" : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
