/*
 * Routes broadcasts from the JPush SDK and the system by their action string. Registration,
 * received-notification and rich-push callbacks are only logged, and boot completion is ignored.
 * An opened notification is turned into an activity launch, with the JSON in its extras deciding
 * the target. When isOrder is 1 it opens OrderDetailActivity with the order id; otherwise it opens
 * MessageDetailActivity with the whole parsed map.
 */
package com.brarifen.guide.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.brarifen.guide.activity.MessageDetailActivity;
import com.brarifen.guide.activity.OrderDetailActivity;
import com.brarifen.guide.pojo.SerializableMap;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class NotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationReceiver";

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// intent.getAction() is dereferenced directly, so an intent with no action throws here;
		// boot completion deliberately does nothing.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

		} else if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent
				.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "用户s: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "用户: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
			
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Intent i = null;
			try {
				ObjectMapper objectMapper = new ObjectMapper();  
			    // Jackson's raw Map holds JSON integers as Integer, which the casts below rely on;
			    // a value of another type throws ClassCastException and lands in the catch.
			    Map m = objectMapper.readValue(extra, Map.class); 
			    
			    boolean isOrder = false;
			    Integer order = (Integer)m.get("isOrder");
			    // A missing isOrder key is treated as a message, not an order.
			    if(order != null){
			    	isOrder = order.intValue() == 1;
			    }
			    if(isOrder){
			    	i = new Intent(context, OrderDetailActivity.class);
			    	Integer orderId = (Integer)m.get("id");
			    	i.putExtra("orderId", orderId);
			    }else{
			    	i = new Intent(context, MessageDetailActivity.class);
			    	bundle.putSerializable("map", new SerializableMap(m));
			    	
			    	// readFlag1 keeps the value that arrived in the push, and readFlag is then
			    	// forced to 1.
			    	m.put("readFlag1", m.get("readFlag"));
			    	m.put("readFlag", 1);
	    			
			    	i.putExtras(bundle);
			    }
			} catch (Exception e) {
				// Any parse or cast failure, including a null or malformed extra, ends here
				// without starting an activity, so i is never null at startActivity.
				return;
			}
			// A receiver's Context is not an Activity, so Android requires NEW_TASK to start an
			// activity from it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d(TAG, "用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

}
