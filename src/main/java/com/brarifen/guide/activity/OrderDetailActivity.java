/*
 * Shows one order's details, lets the guide call the customer or a fixed number, and saves the
 * guide's own note on the order. onCreate tries three sources in turn: a serialized row map from
 * the intent, then an orderId extra fetched from the order endpoint, then a day extra whose first
 * listed order is shown. Every path ends in initView, which fills the views and stores contact and
 * orderId for the click handlers and saveMark. It also marks the order read on the server when
 * readFlag is not 1. The loading dialog wraps the two fetches and is dismissed again in onDestroy.
 */
package com.brarifen.guide.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.pojo.SerializableMap;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.StringUtils;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class OrderDetailActivity extends Activity implements OnClickListener {

	Dialog dialog;
	EditText mGuideMark;
	/**
	 * Set only in initView from the order's id entry; saveMark sends it with the note.
	 */
	Integer orderId;
	/**
	 * Customer phone from the order. The call-customer button is shown and wired only when this is
	 * not blank.
	 */
	String contact;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_phone).setOnClickListener(this);
		findViewById(R.id.btn_save_guide_mark).setOnClickListener(this);
		
		SerializableMap map = (SerializableMap) getIntent().getSerializableExtra("map");
		// Created before any request is sent, because the fetch callbacks show and dismiss it.
		dialog = Tools.createLoadingDialog(this);
		if (map != null) {
			initView(map.getMap());
		} else {
			// A missing extra yields the default 0, which is treated as no orderId and falls
			// through to the day lookup.
			int oid = getIntent().getIntExtra("orderId", 0);
			if (oid != 0) {
				httpOrder(oid);
			} else {
				String day = getIntent().getStringExtra("day");
				httpOrderList(day);
			}
		}
		MobclickAgent.onEvent(this, "G007");
	}
	
	private void initView(Map<String, Object> map) {
		TextView mBase = (TextView) findViewById(R.id.tv_title);
		TextView mDate = (TextView) findViewById(R.id.tv_order_date);
		TextView mTitle = (TextView) findViewById(R.id.tv_order_title);
		TextView mDateCount = (TextView) findViewById(R.id.tv_order_datecount);
		TextView mUserCount = (TextView) findViewById(R.id.tv_order_usercount);
		TextView mStatus = (TextView) findViewById(R.id.tv_order_status);
		TextView mMark = (TextView) findViewById(R.id.tv_order_mark);
		TextView mService = (TextView) findViewById(R.id.tv_order_service);
		mGuideMark = (EditText) findViewById(R.id.edit_guide_mark);
		contact = (String) map.get("contact");
		// Day and person counts default to 1 when the map lacks them. A value that is present must
		// be an Integer, or the cast throws.
		int countDate = 1;
		Integer countDateValue = (Integer)map.get("countDate");
		if (countDateValue != null)
			countDate = countDateValue;
		int countUser = 1;
		Integer countUserValue = (Integer)map.get("orderUserCount");
		if (countUserValue != null)
			countUser = countUserValue;
		// The date is shown with slashes turned to dashes. A timeInterval of "am" or "pm" then
		// appends the matching half-day label; any other non-blank value adds nothing.
		String serviceBeginTime = (String)map.get("serviceBeginTime");
		if (serviceBeginTime == null) {
			serviceBeginTime = "";
		} else {
			serviceBeginTime = serviceBeginTime.replace("/", "-");
		}
		String timeInterval = (String)map.get("timeInterval");
		if (!StringUtils.isBlank(timeInterval)) {
			String suffix = "";
			if ("am".equals(timeInterval)) {
				suffix = " 上午";
			} else if ("pm".equals(timeInterval)) {
				suffix = " 下午";
			}
			serviceBeginTime += suffix;
		}
		mDate.setText(serviceBeginTime);
		mBase.setText(serviceBeginTime);
		// The title is required. A missing entry throws here, unlike the optional fields around
		// it.
		mTitle.setText(map.get("title").toString());
		mDateCount.setText(String.format(getResources().getString(R.string.tip_order_date_count), countDate));
		mUserCount.setText(String.format(getResources().getString(R.string.tip_order_user_count), countUser));
		Integer orderStatus = (Integer)map.get("orderStatus");
		String tip = "";
		// A missing orderStatus is shown like status 1. Values other than 1, 2 and 3 leave the
		// label empty.
		if (orderStatus == null || orderStatus == 1) {
			tip = "待服务";
		} else if (orderStatus == 2) {
			tip = "服务中";
		} else if (orderStatus == 3) {
			tip = "已服务";
		}
		mStatus.setText(tip);
		mMark.setText((String) map.get("mark"));
		// The service view is revealed whenever the key exists, even if its value is null.
		if (map.containsKey("service")) {
			mService.setText((String)map.get("service"));
			mService.setVisibility(View.VISIBLE);
		}
		Button mPhone = (Button) findViewById(R.id.btn_phone_user);
		if (!StringUtils.isBlank(contact)) {
			mPhone.setVisibility(View.VISIBLE);
			mPhone.setOnClickListener(this);
		}
		String guideMark = (String)map.get("guideMark");
		if (!StringUtils.isBlank(guideMark)) {
			mGuideMark.setText(guideMark);
		}
		// Any readFlag other than the Integer 1, including a missing one, sends a read update with
		// type 1. The id must then be present, since it is unboxed for updateStatus.
		orderId = (Integer)map.get("id");
		if (!Integer.valueOf(1).equals(map.get("readFlag")))
			updateStatus(orderId, 1);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_phone:
			Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse(Constants.PHONE));
			startActivity(phone);
			break;
		case R.id.btn_phone_user:
			// Dials the stored contact string with a tel: prefix added.
			Intent phone2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contact));
			startActivity(phone2);
			break;
		case R.id.btn_save_guide_mark:
			saveMark();
			break;
		default:
			break;
		}
	}
	
	private void httpOrderList(String dateStr) {
		int guideId = UserKeeper.getGuideId(this);
		String url = "http://api.tourguide.example/guideMobileData/dayOrder?guideId=" + guideId + "&dateStr=" + dateStr;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				dialog.dismiss();
				Toast.makeText(OrderDetailActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
				dialog.show();
			}

			@Override
			public void onNetError() {
				dialog.dismiss();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onFinish(String result) {
				dialog.dismiss();
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(result, Map.class);
					if (map != null) {
						String ret = map.get("ret").toString();
						// Only the first order of the day is shown. An empty or missing list
						// leaves the screen unfilled, and the dialog is already dismissed.
						if ("200".equals(ret)) {
							List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("orderList");
							if (list != null && list.size() > 0) {
								Map<String, Object> order = list.get(0);
								initView(order);
							}
						} else {
							String msg = map.get("msg").toString();
							Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
				}
			}});
	}
	
	private void updateStatus(int id, int type) {
		// Reports the order as read. It has no loading dialog, and only a timeout or a non-200
		// reply gives the user any feedback.
		String url = "http://api.tourguide.example/guideMobileData/updateReadFlag?id=" + id + "&type=" + type;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				Toast.makeText(OrderDetailActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onNetError() {
				
			}

			@Override
			public void onFinish(String result) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(result, Map.class);
					if (map != null) {
						String ret = map.get("ret").toString();
						if ("200".equals(ret)) {
							// On success both shared unread totals drop by one. The
							// SHOW_MESSAGE_COUNT broadcast lets receivers refresh what they show
							// from those totals.
							Constants.TOTAL--;
							Constants.TOTAL_ORDER--;
							sendBroadcast(new Intent(Constants.SHOW_MESSAGE_COUNT));
						} else {
							String msg = map.get("msg").toString();
							Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
				}
			}});
	}
	
	private void saveMark() {
		String mark = mGuideMark.getText().toString();
		// The note is URL-encoded so spaces and non-ASCII text survive the query string. A 200
		// reply confirms the save with a toast; other replies toast the server's msg.
		String url = "http://api.tourguide.example/guideMobileData/saveGuideMark?orderId=" + orderId + "&guideMark=" + Uri.encode(mark);
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				Toast.makeText(OrderDetailActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onNetError() {
				
			}

			@Override
			public void onFinish(String result) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(result, Map.class);
					if (map != null) {
						String ret = map.get("ret").toString();
						if ("200".equals(ret)) {
							Toast.makeText(OrderDetailActivity.this, R.string.tip_save_mark, Toast.LENGTH_LONG).show();
						} else {
							String msg = map.get("msg").toString();
							Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
				}
			}});
	}

	private void httpOrder(int orderId) {
		String url = "http://api.tourguide.example/guideMobileData/order?orderId=" + orderId;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				dialog.dismiss();
				Toast.makeText(OrderDetailActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
				dialog.show();
			}

			@Override
			public void onNetError() {
				dialog.dismiss();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onFinish(String result) {
				try {
					// Dismissed before parsing, so the dialog closes even if the reply fails to
					// parse.
					dialog.dismiss();
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(result, Map.class);
					if (map != null) {
						String ret = map.get("ret").toString();
						if ("200".equals(ret)) {
							// A 200 reply is expected to carry the order object under "order",
							// which goes straight to initView.
							Map<String, Object> order = (Map<String, Object>) map.get("order");
							initView(order);
						} else {
							String msg = map.get("msg").toString();
							Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
				}
			}});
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing a dialog that is still showing keeps its window from outliving the activity when
		// the screen closes during a request.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
