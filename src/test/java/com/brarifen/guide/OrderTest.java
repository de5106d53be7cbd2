/*
 * Tests the order screens against GuideServer: the main list with paging, status filter and pull
 * to refresh, one day's orders, and OrderDetailActivity opened with an order map, an order id or a
 * day. Lists carry a header and a footer row, so data rows start at position 1; tapRow() clicks a
 * row and reads back the order map from the detail intent it starts.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.OrderDayActivity;
import com.brarifen.guide.activity.OrderDetailActivity;
import com.brarifen.guide.pojo.SerializableMap;
import com.brarifen.guide.utils.Constants;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class OrderTest extends GuideBase {
    /** rows of data shown, the header and footer rows left out */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - 2;
    }

    /** taps row i (1 is the first under the header) and returns the order it opened */
    private Map<String, Object> tapRow(ListView list, int row) {
        // Clicking through the list runs its item listener, as a tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent detail = started(OrderDetailActivity.class);
        return ((SerializableMap) detail.getSerializableExtra("map")).getMap();
    }

    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // A down, a 390-pixel drag downward and an up, all at one time, pull the list from its top
        // to refresh it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    @Test
    public void orderListPagesFiltersRefreshesAndOpensTheDetail() {
        keepGuide();
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.btn_menu_order).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ListView list = main.findViewById(R.id.list_order);
        // The server sends ten orders a page, so a full first page leaves the footer offering
        // more.
        waitFor(() -> rows(list) == 10);
        View more = list.findViewById(R.id.xlistview_footer_content);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor(() -> rows(list) == 12);
        // Page 2 adds two; row 12 holding order 12 shows the list keeps the server's order.
        assertEquals(12, tapRow(list, 12).get("id"));

        // The right filter lists only status-3 orders, three of them in the seed.
        main.findViewById(R.id.btn_filter_right).performClick();
        waitFor(() -> rows(list) == 3);
        assertEquals(3, tapRow(list, 1).get("orderStatus"));

        // The server hands out its own order maps, so this change shows in the next load.
        server.order(12).put("orderStatus", 3);
        pull(list);
        waitFor(() -> rows(list) == 4);

        // Opened directly with the map from the list, the screen must show that order's title.
        Map<String, Object> order = tapRow(list, 2);
        Intent intent = new Intent(app, OrderDetailActivity.class).putExtra("map", new SerializableMap(order));
        OrderDetailActivity detail = open(OrderDetailActivity.class, intent);
        assertEquals(order.get("title"), text(detail.getWindow().getDecorView(), R.id.tv_order_title));
    }

    @Test
    public void dayOrdersListTheOrdersOfThatDay() {
        keepGuide();
        OrderDayActivity day = open(OrderDayActivity.class, new Intent(app, OrderDayActivity.class).putExtra("day", day(10)));
        // The title shows the intent's day with dashes instead of slashes.
        assertEquals(day(10).replace("/", "-") + " 的订单", text(day.getWindow().getDecorView(), R.id.tv_day_order_title));
        ListView list = day.findViewById(R.id.list_order);
        waitFor(() -> rows(list) == 2);
        // Day 10 has two orders; the one in row 2 begins that day.
        assertEquals(day(10), tapRow(list, 2).get("serviceBeginTime"));
    }

    @Test
    public void orderDetailIsMarkedReadAndKeepsTheGuidesNote() {
        OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class).putExtra("orderId", 1));
        // Opened with only an id, the screen fetches order 1, marks it read and lowers the app's
        // unread order total by one, from the zeroed 0 to -1.
        waitFor(() -> Integer.valueOf(1).equals(server.order(1).get("readFlag")));
        waitFor(() -> Constants.TOTAL_ORDER == -1);
        // The count change is announced with a SHOW_MESSAGE_COUNT broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Constants.SHOW_MESSAGE_COUNT.equals(i.getAction())));
        assertEquals(server.order(1).get("title"), text(detail.getWindow().getDecorView(), R.id.tv_order_title));
        type(detail, R.id.edit_guide_mark, "门票 两张");
        assertEquals(app.getString(R.string.tip_save_mark), toastAfter(() -> detail.findViewById(R.id.btn_save_guide_mark).performClick()));
        assertEquals("门票 两张", server.order(1).get("guideMark"));
    }

    @Test
    public void anOrderWithoutContactOrNoteOpensWithoutTheCallButton() {
        // Copied so removing keys leaves the server's order 3 intact.
        Map<String, Object> order = new HashMap<>(server.order(3));
        order.remove("contact");
        order.remove("mark");
        OrderDetailActivity detail = open(OrderDetailActivity.class,
                new Intent(app, OrderDetailActivity.class).putExtra("map", new SerializableMap(order)));
        assertEquals(order.get("title"), text(detail.getWindow().getDecorView(), R.id.tv_order_title));
        // With no contact the call button is hidden, and the missing keys must not stop the title
        // from showing.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_phone_user).getVisibility());
    }

    @Test
    public void orderDetailOfADayShowsItsServiceAndCallsTheTourist() {
        keepGuide();
        OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class).putExtra("day", day(20)));
        View service = detail.findViewById(R.id.tv_order_service);
        // Given only a day, the screen loads that day's order, order 3 for day 20, and shows its
        // service once loaded.
        waitFor(() -> service.getVisibility() == View.VISIBLE);
        assertEquals(server.order(3).get("service"), text(service.getRootView(), R.id.tv_order_service));
        detail.findViewById(R.id.btn_phone_user).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + server.order(3).get("contact"), call.getDataString());
    }
}
