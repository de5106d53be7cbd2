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
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.MessageDetailActivity;
import com.brarifen.guide.pojo.SerializableMap;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.MessageAdapter;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;
import com.brarifen.guide.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MessageFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener {

	TextView mMsg;
	MessageReceiver messageReceiver;
	TextView numberView;
	private XListView mListView;
	private Handler mHandler;
	private MessageAdapter messageAdapter;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private int cur = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.btn_left_menu).setOnClickListener(this);
		getView().findViewById(R.id.btn_phone).setOnClickListener(this);
		numberView = (TextView) getView().findViewById(R.id.tv_number);
		mMsg = (TextView) getView().findViewById(R.id.tv_no_message);
		mListView = (XListView) getActivity().findViewById(R.id.list_message);
		mListView.setPullLoadEnable(true);
		messageAdapter = new MessageAdapter(getActivity(), data);
		mListView.setAdapter(messageAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
				Map<String, Object> map = data.get(position-1);
				if (map != null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("map", new SerializableMap(map));
					intent.putExtras(bundle);
					map.put("readFlag1", map.get("readFlag"));
					map.put("readFlag", 1);
					messageAdapter.notifyDataSetChanged();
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
			httpMessageList();
		} else {
			onLoad();
		}
	}

	@Override
	public void onLoadMore() {
		if (Tools.checkNetWork(getActivity())) {
			httpMessageList();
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

	private void httpMessageList() {
		mMsg.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		int guideId = UserKeeper.getGuideId(getActivity());
		String url = "http://www.tourguide.example/guideMobileData/guidePushList?guideId=" + guideId + "&cur=" + cur;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.network_timeout,
						Toast.LENGTH_LONG).show();
				onLoad();
				showTip();
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onNetError() {
				onLoad();
				showTip();
			}

			@Override
			public void onFinish(String result) {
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
							List<Map<String, Object>> pushList = (List<Map<String, Object>>) jsonMap.get("pushList");
							if (pushList != null && pushList.size() > 0) {
								data.addAll(pushList);
							}
							cur = cur + 1;
						} else {
							String msg = jsonMap.get("msg").toString();
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						}
						messageAdapter.notifyDataSetChanged();
						showTip();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private void showTip() {
		if (data != null && data.size() > 0) {
			mMsg.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.GONE);
			mMsg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		showMessage();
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
