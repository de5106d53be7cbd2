/*
 * Tests MainActivity's side menu, the pages it switches between, the settings actions, the update
 * offer and each page's phone button. All pages sit in one content frame; shown() finds the single
 * visible one and checks it by a view only that page holds, and menu() taps an entry and waits for
 * the menu to close, so every step begins on a settled screen.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brarifen.guide.activity.LoginActivity;
import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.UpdateActivity;
import com.brarifen.guide.utils.UserKeeper;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends GuideBase {
    private MainActivity main() {
        keepGuide();
        return open(MainActivity.class);
    }

    /** the one page shown in the content frame; it must hold the view marking it */
    private static View shown(MainActivity main, int mark) {
        ViewGroup frame = main.findViewById(R.id.content_frame);
        View shown = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
                // A second visible child fails here, so a page switch must hide the previous page.
                assertNull(shown);
                shown = frame.getChildAt(i);
            }
        }
        // With no visible child, shown is still null and this throws.
        assertNotNull(shown.findViewById(mark));
        return shown;
    }

    private static void menu(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // Waiting for the menu to close also runs the looper work the click posted.
        waitFor(() -> !main.findViewById(R.id.menu_frame).isShown());
    }

    @Test
    public void menuShowsTheGuideAndUnreadCountsAndSwitchesPages() {
        MainActivity main = main();
        View menu = main.findViewById(R.id.menu_frame);
        assertEquals("李明", text(menu, R.id.tv_user_name));
        // The unread counts come from a request, so their view shows only after it answers; 3 and
        // 4 are guide 1's unread messages and orders in the seed.
        waitFor(() -> menu.findViewById(R.id.tv_message_number).getVisibility() == View.VISIBLE);
        assertEquals("3", text(menu, R.id.tv_message_number));
        assertEquals("4", text(menu, R.id.tv_order_number));
        assertEquals("7", text(shown(main, R.id.calendar), R.id.tv_number));

        // pages[i] is open before buttons[i] is tapped and pages[i + 1] after it, so the walk goes
        // calendar, orders, messages, settings and back; pages has one more entry than buttons.
        int[] pages = {R.id.calendar, R.id.list_order, R.id.list_message, R.id.btn_exit, R.id.calendar};
        int[] buttons = {R.id.btn_menu_order, R.id.btn_menu_message, R.id.btn_menu_setting, R.id.btn_menu_calendar};
        for (int i = 0; i < buttons.length; i++) {
            shown(main, pages[i]).findViewById(R.id.btn_left_menu).performClick();
            assertTrue(menu.isShown());
            menu(main, buttons[i]);
            shown(main, pages[i + 1]);
        }
        // The same button tapped twice opens and then closes the menu.
        shown(main, R.id.calendar).findViewById(R.id.btn_left_menu).performClick();
        shown(main, R.id.calendar).findViewById(R.id.btn_left_menu).performClick();
        assertFalse(menu.isShown());
    }

    @Test
    public void aRecreatedMainStillSwitchesBetweenItsPages() {
        keepGuide();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        menu(controller.get(), R.id.btn_menu_order);
        // recreate() replaces the activity as a configuration change does; the order page chosen
        // before must still be the one shown.
        MainActivity main = controller.recreate().get();
        shown(main, R.id.list_order);
        main.showCalendarPage();
        // Idling lets a posted page switch finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        shown(main, R.id.calendar);
    }

    private static View settings(MainActivity main) {
        menu(main, R.id.btn_menu_setting);
        return shown(main, R.id.btn_exit);
    }

    @Test
    public void settingsLogOutBackToLogin() {
        MainActivity main = main();
        View settings = settings(main);
        settings.findViewById(R.id.btn_reset).performClick();
        // Each started() takes the next intent, so the update screen must come before the login
        // screen.
        started(UpdateActivity.class);
        settings.findViewById(R.id.btn_exit).performClick();
        started(LoginActivity.class);
        // 0 is the id UserKeeper reports once no guide is saved.
        assertEquals(0, UserKeeper.getGuideId(app));
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsUpdateCheckSaysLatestWhenNoNewerVersion() {
        View settings = settings(main());
        assertEquals(app.getString(R.string.soft_update_no), toastAfter(() -> settings.findViewById(R.id.btn_update).performClick()));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() {
        // Set before MainActivity opens, since its version check runs on opening and a 2 is
        // offered as newer.
        server.versionCode = 2;
        main();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.soft_update_title), shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download dialog replaces the notice, so the wait is for any other dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
        // Taken while the download runs, so its final value can be read after the install intent.
        ProgressBar progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress);
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file must be as long as the 64 KiB the server sends.
        assertEquals(64 * 1024, new File(install.getData().getPath()).length());
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void everyPagesPhoneButtonCallsTheHotline() {
        MainActivity main = main();
        int[] buttons = {R.id.btn_menu_calendar, R.id.btn_menu_order, R.id.btn_menu_message, R.id.btn_menu_setting};
        int[] pages = {R.id.calendar, R.id.list_order, R.id.list_message, R.id.btn_exit};
        for (int i = 0; i < buttons.length; i++) {
            menu(main, buttons[i]);
            View page = shown(main, pages[i]);
            // Clears the intents of earlier pages, so started() returns this button's call.
            shadowOf(app).clearNextStartedActivities();
            page.findViewById(R.id.btn_phone).performClick();
            Intent call = started();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:400-000-0000", call.getDataString());
        }
    }
}
