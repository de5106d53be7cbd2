/*
 * Shows the guide's orders for one day in a pull-to-refresh list and opens the detail screen for a
 * tapped row. onCreate reads the day from the launching intent and builds the adapter on the
 * shared data list. It then starts a refresh, and because this activity is the list's listener,
 * refreshes arrive in onRefresh and go on to httpOrderList. The request callback refills data in
 * place and notifies the adapter. Every outcome passes through onLoad, so the refresh indicator
 * always closes.
 */
package com.brarifen.guide.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.pojo.SerializableMap;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.OrderAdapter;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;
import com.brarifen.guide.view.XListView;
import com.brarifen.guide.view.XListView.IXListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class OrderDayActivity extends Activity implements OnClickListener, IXListViewListener {
	private XListView mListView;
	
	/**
	 * Shared with OrderAdapter, which is built on this same instance. httpOrderList therefore
	 * clears and fills it in place and never replaces it, or the adapter would keep showing the
	 * old list.
	 */
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private OrderAdapter orderAdapter;
	
	/**
	 * Day from the intent's "day" extra, sent as is in the request. In the title its slashes
	 * become dashes, so x/y/z shows as x-y-z.
	 */
	String dateStr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_phone).setOnClickListener(this);
		dateStr = getIntent().getStringExtra("day");
		TextView mTitle = (TextView) findViewById(R.id.tv_day_order_title);
		mListView = (XListView)findViewById(R.id.list_order);
		// Paging is off, so each refresh reloads the whole day and onLoadMore has nothing to do.
		mListView.setPullLoadEnable(false);
		orderAdapter = new OrderAdapter(this, data);
		mListView.setAdapter(orderAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(OrderDayActivity.this, OrderDetailActivity.class);
				
				// List positions run one ahead of data indexes here, so tapping position 1 reads
				// data.get(0). The row map is wrapped in SerializableMap so it can travel in the
				// bundle, and OrderDetailActivity shows it without a new request.
				Map<String, Object> map = data.get(position - 1);
				if (map != null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("map", new SerializableMap(map));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}});
		// dateStr must be non-null here, since replace is called on it before it fills the title
		// template.
		mTitle.setText(String.format(getResources().getString(R.string.tip_day_order), dateStr.replace("/", "-")));
		// Starts the first load at once, so the list fills without a manual pull.
		mListView.startRefresh();
		MobclickAgent.onEvent(this, "G006");
	}
	
	/**
	 * Ends both the refresh and load-more states and stamps the refresh-time label. Each branch of
	 * a refresh calls this so the header never stays spinning.
	 */
	private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

	@Override
	public void onRefresh() {
		// With no network the request is skipped and the spinner is closed at once.
		if (Tools.checkNetWork(this))
			httpOrderList();
		else
			onLoad();
	}

	@Override
	public void onLoadMore() {
		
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
		default:
			break;
		}
	}
	
	private void httpOrderList() {
		int guideId = UserKeeper.getGuideId(this);
		String url = "http://api.tourguide.example/guideMobileData/dayOrder?guideId=" + guideId + "&dateStr=" + dateStr;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				Toast.makeText(OrderDayActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
				onLoad();
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onNetError() {
				onLoad();
			}

			@Override
			public void onFinish(String result) {
				try {
					// onLoad runs before parsing, so the spinner closes even if the lines below
					// throw.
					onLoad();
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(result, Map.class);
					if (map != null) {
						String ret = map.get("ret").toString();
						// Any reply that parses clears the old rows. A non-200 reply therefore
						// leaves the list empty and toasts the server's msg.
						data.clear();
						if ("200".equals(ret)) {
							List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("orderList");
							if (list != null && list.size() > 0) {
								data.addAll(list);
							}
						} else {
							String msg = map.get("msg").toString();
							Toast.makeText(OrderDayActivity.this, msg, Toast.LENGTH_LONG).show();
						}
						// Runs for both success and error replies, so the adapter redraws either
						// the refilled list or the cleared one.
						orderAdapter.notifyDataSetChanged();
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
}
