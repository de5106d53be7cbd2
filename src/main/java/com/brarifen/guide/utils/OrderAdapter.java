/*
 * Binds a list of order maps to rows of the order list. Each row shows the service start time with
 * an optional morning or afternoon label, the order title, a status label derived from
 * orderStatus, and two markers shown only when mark or guideMark has text. Rows are recycled
 * through a ViewHolder kept in the view's tag, so each inflated row looks up its views only once.
 * The adapter keeps the caller's list itself, so changes to that list appear after
 * notifyDataSetChanged.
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
 * 订单列表适配器
 *
 */
public class OrderAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> data;
	
	public OrderAdapter(Context context, List<Map<String, Object>> data){
		this.context = context;
		this.data = data;
	}
	
	@Override
	public int getCount() {
		// A null list shows as empty instead of throwing.
		return data == null? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the map, so callers that need the row data must read it
		// from their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		Map<String, Object> map = data.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_order_item, null);
			
			//加载控件
			holder = new ViewHolder();
			holder.date = (TextView)convertView.findViewById(R.id.tv_order_date);
			holder.name = (TextView)convertView.findViewById(R.id.tv_order_name);
			holder.status = (TextView)convertView.findViewById(R.id.tv_order_status);
			holder.mark = (TextView)convertView.findViewById(R.id.tv_order_mark);
			holder.guideMark = (TextView)convertView.findViewById(R.id.tv_order_guide_mark);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		//填充数据
		String mark = (String)map.get("mark");
		String guideMark = (String)map.get("guideMark");
		
		Integer orderStatus = (Integer)map.get("orderStatus");
		String tip = "";
		// orderStatus null or 1 gives 待服务, 2 gives 服务中 and 3 gives 已服务; any other value leaves the
		// status text empty.
		if(orderStatus == null || orderStatus.intValue() == 1){
			tip = "待服务";
		}else if(orderStatus.intValue() == 2){
			tip = "服务中";
		}else if(orderStatus.intValue() == 3){
			tip = "已服务";
		}
		
		String stime = (String)map.get("serviceBeginTime");
		if(stime == null) stime = "";
		String timeInterval = (String)map.get("timeInterval");
		// For example, timeInterval "pm" appends " 下午" to the start time; any value other than am
		// or pm appends nothing.
		if(!StringUtils.isBlank(timeInterval)){
    		String t = "";
    		if("am".equals(timeInterval)) t = " 上午";
    		else if("pm".equals(timeInterval)) t = " 下午";
    		stime += t;
    	}
		
		holder.date.setText(stime);
		holder.name.setText((String)map.get("title"));
		holder.status.setText(tip);
		
		// Only the visibility depends on the notes; their text is never set here.
		holder.mark.setVisibility(StringUtils.isBlank(mark) ? View.GONE : View.VISIBLE);
		holder.guideMark.setVisibility(StringUtils.isBlank(guideMark) ? View.GONE : View.VISIBLE);
		return convertView;
	}
	
	class ViewHolder {
		TextView date;
		TextView name;
		TextView status;
		
		TextView mark;
		TextView guideMark;
	}
}
