package com.brarifen.guide.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.OrderDetailActivity;
import com.brarifen.guide.pojo.SerializableMap;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.OrderAdapter;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;
import com.brarifen.guide.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class OrderFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener {

	TextView numberView;
	XListView mListView;
	Button mFilterLeft;
	Button mFilterRight;
	Handler mHandler;
	MessageReceiver messageReceiver;
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	boolean loading;
	private OrderAdapter orderAdapter;
	private int cur = 1;
	private int orderStatus = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.btn_left_menu).setOnClickListener(this);
		getView().findViewById(R.id.btn_phone).setOnClickListener(this);
		mFilterLeft = (Button)getView().findViewById(R.id.btn_filter_left);
		mFilterLeft.setOnClickListener(this);
		mFilterRight = (Button)getView().findViewById(R.id.btn_filter_right);
		mFilterRight.setOnClickListener(this);
		mFilterLeft.setSelected(true);
		numberView = (TextView) getView().findViewById(R.id.tv_number);
		mListView = (XListView) getActivity().findViewById(R.id.list_order);
		mListView.setPullLoadEnable(true);
		orderAdapter = new OrderAdapter(getActivity(), data);
		mListView.setAdapter(orderAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				Map<String, Object> map = data.get(position - 1);
				if (map != null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("map", new SerializableMap(map));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.SHOW_MESSAGE_COUNT);
		messageReceiver = new MessageReceiver();
		getActivity().registerReceiver(messageReceiver, filter);
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.startRefresh();
			}
		}, 300);
		showMessage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left_menu:
				((MainActivity)getActivity()).toggle();
				break;
			case R.id.btn_phone:
				startActivity(new Intent(Intent.ACTION_CALL,
						Uri.parse(Constants.PHONE)));
				break;
			case R.id.btn_filter_left:
				if(!loading){
					v.setSelected(true);
					mFilterRight.setSelected(false);
					cur = 1;
					orderStatus = 0;
					mListView.setVisibility(View.VISIBLE);
					mListView.startRefresh();
				}
				break;
			case R.id.btn_filter_right:
				if(!loading){
					v.setSelected(true);
					mFilterLeft.setSelected(false);
					cur = 1;
					orderStatus = 1;
					mListView.setVisibility(View.VISIBLE);
					mListView.startRefresh();
				}
				break;
		}
	}
	
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore(data.size());
		mListView.setRefreshTime("刚刚");
	}
	
	@Override
	public void onRefresh() {
		if (Tools.checkNetWork(getActivity())) {
			cur = 1;
			httpOrderList();
		} else {
			onLoad();
		}
	}

	@Override
	public void onLoadMore() {
		if (Tools.checkNetWork(getActivity())) {
			httpOrderList();
		} else {
			onLoad();
		}
	}
	
	private void showMessage() {
		if (numberView != null) {
			if (Constants.TOTAL > 0) {
				numberView.setText(Constants.TOTAL + "");
				numberView.setVisibility(View.VISIBLE);
			} else {
				numberView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (messageReceiver != null) {
			getActivity().unregisterReceiver(messageReceiver);
		}
	}

	private void httpOrderList() {
		int guideId = UserKeeper.getGuideId(getActivity());
		String url = "http://www.tourguide.example/guideMobileData/orderList?guideId=" + guideId + "&cur=" + cur + "&orderStatus=" + orderStatus;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.network_timeout,
						Toast.LENGTH_LONG).show();
				loading = false;
				onLoad();
			}

			@Override
			public void onStart() {
				loading = true;
			}

			@Override
			public void onNetError() {
				loading = false;
				onLoad();
			}

			@Override
			public void onFinish(String result) {
				loading = false;
				try {
					onLoad();
					ObjectMapper objectMapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> jsonMap = objectMapper.readValue(
							result, Map.class);
					if (jsonMap != null) {
						String code = jsonMap.get("ret").toString();
						if ("200".equals(code)) {
							if (cur == 1) {
								data.clear();
							}
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> dataList = (List<Map<String, Object>>) jsonMap.get("orderList");
							if (dataList != null && dataList.size() > 0) {
								data.addAll(dataList);
							}
							cur = cur + 1;
						} else {
							String msg = jsonMap.get("msg").toString();
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						}
						orderAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private void showTip() {
		if (data != null && data.size() > 0) {
			mListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.GONE);
		}
	}

	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					Constants.SHOW_MESSAGE_COUNT)) {
				showMessage();
			}
		}
	}
}
