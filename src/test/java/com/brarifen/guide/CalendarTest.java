/*
 * Checks the main screen's calendar against GuideServer: the guide's service days load into it,
 * taps toggle them, sending stores them, and days that have orders open order screens instead.
 * tap() finds a day cell in the grid and clicks it through the adapter, as a finger would. One
 * test holds the app's requests back until the activity is destroyed, then lets them meet a server
 * that never answers.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.OrderDayActivity;
import com.brarifen.guide.activity.OrderDetailActivity;
import com.brarifen.guide.utils.Tools;
import com.tyczj.extendedcalendarview.Day;
import com.tyczj.extendedcalendarview.ExtendedCalendarView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class CalendarTest extends GuideBase {
    private MainActivity main;
    private ExtendedCalendarView calendar;

    private void openCalendar() {
        keepGuide();
        main = open(MainActivity.class);
        calendar = main.findViewById(R.id.calendar);
        // Taps and comparisons need the service days loaded, which happens only after the request
        // answers on the main looper.
        waitFor(() -> !calendar.getSelectDates().isEmpty());
    }

    /** taps a day of the shown (this) month as a guide would */
    private void tap(int dayOfMonth) {
        // Assumes the day grid is the calendar's second child; the cast fails if the library lays
        // its children out otherwise.
        GridView grid = (GridView) calendar.getChildAt(1);
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            // Only Day cells are compared. Tools.getDay turns a cell's value, whose month counts
            // from 0, into the dash form with a trailing comma that day() gives once its slashes
            // are replaced.
            if (item instanceof Day && Tools.getDay(((Day) item).getValue()).equals(day(dayOfMonth).replace("/", "-") + ",")) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }

    @Test
    public void aTimeoutAnsweredAfterTheCalendarClosedIsDropped() {
        keepGuide();
        List<Runnable> requests = new ArrayList<>();
        // Requests the app starts through AsyncTask are collected here instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // The activity is created and torn down before any held request runs, so every answer
        // arrives after the calendar is gone.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        server.silent = true;
        requests.forEach(Runnable::run);
        // Runs what the requests posted back; an exception from the destroyed activity would fail
        // the test here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("/guideServiceDate")));
    }

    @SuppressWarnings("unchecked")
    private List<String> serviceDays() {
        return (List<String>) server.guide(1).get("serviceDays");
    }

    @Test
    public void serviceDaysAreShownTappedAndSent() {
        openCalendar();
        String shown = serviceDays().stream().map(d -> d.replace("/", "-")).collect(Collectors.joining(","));
        assertEquals(shown, calendar.getSelectDates());
        tap(3);
        tap(4);
        // Tapping removes a selected day and appends an unselected one at the end; day 3 must be a
        // service day with another after it, or its comma would not match.
        assertEquals(shown.replace(day(3).replace("/", "-") + ",", "") + "," + day(4).replace("/", "-"), calendar.getSelectDates());
        assertEquals(app.getString(R.string.tip_update_success), toastAfter(() -> main.findViewById(R.id.btn_send).performClick()));
        // A size of 5 after one removal and one addition means guide 1 started with five service
        // days.
        assertTrue(serviceDays().contains(day(4)) && !serviceDays().contains(day(3)) && serviceDays().size() == 5);
        TextView time = open(MainActivity.class).findViewById(R.id.tv_last_update_time);
        assertEquals(String.format(app.getString(R.string.last_update_time), LocalDate.now()), time.getText().toString());
    }

    @Test
    public void orderDaysAreMarkedAndOpenTheirOrders() {
        openCalendar();
        String selected = calendar.getSelectDates();
        tap(20);
        assertEquals(selected, calendar.getSelectDates());
        // With this seed, day 20 opens OrderDetailActivity and day 10, which OrderTest finds two
        // orders on, opens OrderDayActivity.
        assertEquals(day(20), started(OrderDetailActivity.class).getStringExtra("day"));
        tap(10);
        assertEquals(day(10), started(OrderDayActivity.class).getStringExtra("day"));
    }
}
