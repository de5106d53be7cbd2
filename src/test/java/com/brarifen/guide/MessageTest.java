/*
 * Tests the message page: the list loads in pages with unread markers, and a tap clears the
 * marker, opens MessageDetailActivity, marks the message read on the server and lowers the app's
 * unread total once. With no messages an empty tip replaces the list.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.MessageDetailActivity;
import com.brarifen.guide.utils.Constants;
import java.time.Duration;
import org.junit.Test;

public class MessageTest extends GuideBase {
    private ListView messages() {
        keepGuide();
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.btn_menu_message).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // TOTAL_ORDER reaching 4 shows the unread counts have arrived, so the message total starts
        // from its loaded value.
        waitFor(() -> Constants.TOTAL_ORDER == 4);
        return main.findViewById(R.id.list_message);
    }

    private static View row(ListView list, int row) {
        // A fresh view from the adapter shows its current data, not what was drawn before.
        return list.getAdapter().getView(row, null, list);
    }

    @Test
    public void messageListPagesMarksUnreadAndOpensTheDetail() {
        ListView list = messages();
        // Ten messages, the server's page size, plus the header and footer rows; asking the footer
        // for page 2 brings two more.
        waitFor(() -> list.getAdapter().getCount() == 12);
        // Row 0 is the header and the server sorts newest first, so row 1 is the newest message.
        assertEquals(server.messages.get(0).get("title"), text(row(list, 1), R.id.tv_message_title));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tv_message_isnew).getVisibility());
        assertEquals(View.GONE, row(list, 10).findViewById(R.id.tv_message_isnew).getVisibility());
        list.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> list.getAdapter().getCount() == 14);

        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_message_isnew).getVisibility());
        Intent intent = started(MessageDetailActivity.class);
        MessageDetailActivity detail = open(MessageDetailActivity.class, intent);
        View screen = detail.getWindow().getDecorView();
        assertEquals(server.messages.get(0).get("content"), text(screen, R.id.tv_message_content));
        assertEquals(server.messages.get(0).get("time"), text(screen, R.id.tv_message_date));
        waitFor(() -> Integer.valueOf(1).equals(server.messages.get(0).get("readFlag")));
        // Three unread before, two after.
        waitFor(() -> Constants.TOTAL_MESSAGE == 2);

        // opened again, now read, it is not counted off again; the next unread one is
        list.performItemClick(row(list, 1), 1, 1);
        open(MessageDetailActivity.class, started(MessageDetailActivity.class));
        // Reopening the already read first message changes nothing, so the second is still unread.
        assertEquals(0, server.messages.get(1).get("readFlag"));
        list.performItemClick(row(list, 2), 2, 2);
        open(MessageDetailActivity.class, started(MessageDetailActivity.class));
        waitFor(() -> Integer.valueOf(1).equals(server.messages.get(1).get("readFlag")));
        waitFor(() -> Constants.TOTAL_MESSAGE == 1);
        // One read-flag request per newly read message; reopening a read one sends none.
        assertEquals(2, server.requests.stream().filter(r -> r.contains("/updateReadFlag")).count());
    }

    @Test
    public void noMessagesShowsTheEmptyTip() {
        // Cleared before the page opens, so the first load is empty.
        server.messages.clear();
        ListView list = messages();
        View tip = list.getRootView().findViewById(R.id.tv_no_message);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
