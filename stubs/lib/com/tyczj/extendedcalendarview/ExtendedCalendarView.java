package com.tyczj.extendedcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the calendar widget library (not served by any registry here):
 * one month as a 7-column grid under its title and previous/next controls.
 * Days are "yyyy-MM-dd"; selected days can be toggled by a tap, order days are marked and not toggled.
 */
public class ExtendedCalendarView extends LinearLayout implements AdapterView.OnItemClickListener {
	private static final int PLAIN = Color.WHITE;
	private static final int SELECTED = Color.rgb(76, 175, 80);
	private static final int ORDER = Color.rgb(255, 152, 0);
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	public interface OnDayClickListener {
		void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day);
	}

	private final Calendar month = Calendar.getInstance();
	private final Set<String> selected = new LinkedHashSet<String>();
	private final Set<String> orders = new LinkedHashSet<String>();
	private final List<Object> cells = new ArrayList<Object>();
	private final TextView title;
	private final BaseAdapter adapter;
	private OnDayClickListener listener;

	public ExtendedCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		month.set(Calendar.DAY_OF_MONTH, 1);
		LinearLayout bar = new LinearLayout(context);
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		bar.addView(monthButton("<", -1));
		bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		bar.addView(monthButton(">", 1));
		addView(bar);
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setOnItemClickListener(this);
		adapter = new BaseAdapter() {
			public int getCount() {
				return cells.size();
			}

			public Object getItem(int position) {
				return cells.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean isEnabled(int position) {
				return cells.get(position) instanceof Day;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView cell = convertView == null ? new TextView(getContext()) : (TextView) convertView;
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, 16, 0, 16);
				Object item = cells.get(position);
				if (item instanceof Day) {
					String key = ((Day) item).key();
					cell.setText(String.valueOf(((Day) item).getDay()));
					cell.setBackgroundColor(orders.contains(key) ? ORDER : selected.contains(key) ? SELECTED : PLAIN);
				} else {
					cell.setText(item == null ? "" : item.toString());
					cell.setBackgroundColor(PLAIN);
				}
				return cell;
			}
		};
		grid.setAdapter(adapter);
		addView(grid);
		refreshCalendar();
	}

	private Button monthButton(String text, final int step) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, step);
				refreshCalendar();
			}
		});
		return button;
	}

	public void setOnDayClickListener(OnDayClickListener listener) {
		this.listener = listener;
	}

	/** A comma list of "yyyy-MM-dd" days to show selected; empty items are skipped. */
	public void setSelectDates(String dates) {
		selected.clear();
		addAll(selected, dates);
	}

	/** A comma list of "yyyy-MM-dd" order days, marked and not toggled by a tap. */
	public void setOrder(String dates) {
		orders.clear();
		addAll(orders, dates);
	}

	public String getSelectDates() {
		StringBuilder dates = new StringBuilder();
		for (String day : selected) {
			dates.append(dates.length() == 0 ? "" : ",").append(day);
		}
		return dates.toString();
	}

	private static void addAll(Set<String> set, String dates) {
		for (String day : dates.split(",")) {
			if (day.trim().length() > 0) {
				set.add(day.trim());
			}
		}
	}

	public void refreshCalendar() {
		int year = month.get(Calendar.YEAR);
		int m = month.get(Calendar.MONTH);
		title.setText(String.format("%d-%02d", year, m + 1));
		cells.clear();
		for (String name : WEEK) {
			cells.add(name);
		}
		for (int i = 1; i < month.get(Calendar.DAY_OF_WEEK); i++) {
			cells.add(null);
		}
		for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			cells.add(new Day(year, m, d));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!(cells.get(position) instanceof Day)) {
			return;
		}
		Day day = (Day) cells.get(position);
		String key = day.key();
		if (!orders.contains(key) && !selected.remove(key)) {
			selected.add(key);
		}
		adapter.notifyDataSetChanged();
		if (listener != null) {
			listener.onDayClicked(parent, view, position, id, day);
		}
	}
}
