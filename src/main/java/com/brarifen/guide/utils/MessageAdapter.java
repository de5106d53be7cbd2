/*
 * Binds push messages, each a map with "title", "time", "content" and "readFlag", to list rows. A
 * ViewHolder stored in each row's tag lets a recycled row skip repeated findViewById calls.
 */
package com.brarifen.guide.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarifen.guide.R;

import java.util.List;
import java.util.Map;

/**
 * 推送消息列表适配器
 *
 */
public class MessageAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> data;

	public MessageAdapter(Context context, List<Map<String, Object>> data){
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list rather than failing.
		return data == null? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the message map, so callers read messages from their
		// own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		Map<String, Object> map = data.get(position);
		// A fresh row is inflated and its views cached once. A recycled row reuses the holder from
		// its tag.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_message_item, null);

			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.tv_message_title);
			holder.date = (TextView)convertView.findViewById(R.id.tv_message_date);
			holder.content = (TextView)convertView.findViewById(R.id.tv_message_content);
			holder.isNew = (TextView)convertView.findViewById(R.id.tv_message_isnew);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.title.setText((String)map.get("title"));
		holder.date.setText((String)map.get("time"));
		holder.content.setText((String)map.get("content"));
		Integer readFlag = (Integer)map.get("readFlag");
		// The new marker shows only when readFlag is exactly 0. A missing or other value hides it,
		// and it must be reset every time because rows are recycled.
		holder.isNew.setVisibility(readFlag != null && readFlag.intValue() == 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView date;
		TextView content;
		TextView isNew;
	}
}
