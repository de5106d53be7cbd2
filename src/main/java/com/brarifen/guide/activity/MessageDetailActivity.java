/*
 * Shows one message passed in as a SerializableMap extra under "map", filling the header and body
 * from its time, content and title entries. If the message is not marked read, updateStatus
 * reports it to the server. A "200" reply lowers the shared unread counters in Constants and
 * broadcasts SHOW_MESSAGE_COUNT so MainActivity's menu badges redraw.
 */
package com.brarifen.guide.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.pojo.SerializableMap;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MessageDetailActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		findViewById(R.id.btn_back).setOnClickListener(this);
		Intent intent = getIntent();
		SerializableMap map = (SerializableMap) intent.getSerializableExtra("map");
		// Without the extra the layout stays as inflated and no read update is sent.
		if (map != null)
			initView(map.getMap());
		MobclickAgent.onEvent(this, "G005");
	}

	private void initView(Map<String, Object> map) {
		TextView mBase = (TextView) findViewById(R.id.tv_title);
		TextView mDate = (TextView) findViewById(R.id.tv_message_date);
		TextView mTitle = (TextView) findViewById(R.id.tv_message_title);
		TextView mContent = (TextView) findViewById(R.id.tv_message_content);
		// Requires time, content and title in the map; toString on a missing entry throws before
		// the view is filled.
		mDate.setText(map.get("time").toString());
		mContent.setText(map.get("content").toString());
		// The same title fills both the page header and the message heading.
		mBase.setText(map.get("title").toString());
		mTitle.setText(map.get("title").toString());
		Integer readFlag = (Integer) map.get("readFlag1");
		Integer id = (Integer) map.get("id");
		// readFlag1 equal to 1 skips the call; 0 or absent sends updateStatus(id, 0). id is
		// unboxed here, so it must be present.
		if (readFlag == null || readFlag != 1)
			updateStatus(id, 0);
	}

	private void updateStatus(int id, int type) {
		HttpUtils.httpGet("http://www.guide-service.example"
				+ "/guideMobileData/updateReadFlag?id=" + id + "&type=" + type,
				new HttpUtils.CallBack() {

					@Override
					public void onTimeOut() {
						Toast.makeText(MessageDetailActivity.this,
								R.string.network_timeout, Toast.LENGTH_LONG)
								.show();
					}

					@Override
					public void onFinish(String result) {
						try {
							ObjectMapper mapper = new ObjectMapper();
							@SuppressWarnings("unchecked")
							Map<String, Object> map = mapper.readValue(result,
									Map.class);
							if (map != null) {
								String ret = map.get("ret").toString();
								if ("200".equals(ret)) {
									// Both counters drop by one per successful update; the
									// broadcast makes a registered MessageReceiver redraw the
									// badges from these values.
									Constants.TOTAL--;
									Constants.TOTAL_MESSAGE--;
									sendBroadcast(new Intent(
											Constants.SHOW_MESSAGE_COUNT));
								} else {
									// Any other ret shows the server's msg; an unparseable reply
									// ends in the empty catch and leaves the counters unchanged.
									String msg = map.get("msg").toString();
									Toast.makeText(MessageDetailActivity.this,
											msg, Toast.LENGTH_LONG).show();
								}
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onNetError() {

					}
				});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
