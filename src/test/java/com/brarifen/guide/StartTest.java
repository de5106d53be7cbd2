/*
 * Tests the welcome screen: with no saved guide it opens LoginActivity, with one it starts
 * LocationService and opens MainActivity, and it shows a logo that MainActivity downloaded.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brarifen.guide.activity.LoginActivity;
import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.WelcomeActivity;
import com.brarifen.guide.service.LocationService;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;
import java.io.File;
import java.time.Duration;
import org.junit.Test;

public class StartTest extends GuideBase {
    @Test
    public void welcomeOpensLoginWhenNoGuideIsSaved() {
        open(WelcomeActivity.class);
        // The next screen starts only after a delay, so a second of looper time passes first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        started(LoginActivity.class);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void welcomeOpensMainAndStartsLocationForASavedGuide() {
        keepGuide();
        open(WelcomeActivity.class);
        // The service starts at once on opening, before the delay.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        started(MainActivity.class);
    }

    @Test
    public void newerLogoIsSavedAndShownOnTheNextWelcome() {
        keepGuide();
        open(MainActivity.class);
        File logo = new File(Tools.getAlbumStorageDir(app) + "logo.jpg");
        // The wait ends when the logo time saved by the app matches the server's date; the file
        // must then hold data.
        waitFor(() -> server.logoDate.equals(UserKeeper.getLogoTime(app)));
        assertTrue(logo.length() > 0);
        // A second welcome now shows a bitmap in its image view.
        ImageView view = open(WelcomeActivity.class).findViewById(R.id.img_welcome);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
    }
}
