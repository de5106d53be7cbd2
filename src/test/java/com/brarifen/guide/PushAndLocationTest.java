/*
 * Feeds JPush broadcasts straight to NotificationReceiver and checks which screen an opened
 * notification starts, then checks that LocationService sends a GPS fix for the saved guide to
 * GuideServer.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import cn.jpush.android.api.JPushInterface;
import com.brarifen.guide.activity.MessageDetailActivity;
import com.brarifen.guide.activity.OrderDetailActivity;
import com.brarifen.guide.pojo.SerializableMap;
import com.brarifen.guide.receiver.NotificationReceiver;
import com.brarifen.guide.service.LocationService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PushAndLocationTest extends GuideBase {
    private void push(String action, String extra) {
        // onReceive is called directly, so it runs at once on the test thread; the JSON goes in
        // JPush's extra.
        new NotificationReceiver().onReceive(app, new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra));
    }

    @Test
    public void openedPushOpensTheOrderOrTheMessage() {
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"isOrder\":1,\"id\":3}");
        // isOrder 1 opens the order detail with the id as orderId.
        assertEquals(3, started(OrderDetailActivity.class).getIntExtra("orderId", 0));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"id\":12,\"title\":\"t\",\"time\":\"now\",\"content\":\"c\"}");
        Intent message = started(MessageDetailActivity.class);
        // Without isOrder the fields travel as the message map.
        assertEquals("c", ((SerializableMap) message.getSerializableExtra("map")).getMap().get("content"));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "not json");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, null);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"id\":12}");
        // Bad JSON, no extra and a notification that was only received must start nothing and not
        // throw.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachLocationFixOfALoggedInGuideReachesTheServer() {
        keepGuide();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // The fix reaches the listeners the service registered through the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> server.guide(1).get("lat") != null);
        // Compared with a tolerance, as the values pass through text on the way to the server.
        assertEquals(39.9, (Double) server.guide(1).get("lat"), 1e-9);
        assertEquals(116.4, (Double) server.guide(1).get("lng"), 1e-9);
        service.destroy();
    }
}
