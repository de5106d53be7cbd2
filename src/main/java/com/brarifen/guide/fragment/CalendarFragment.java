/*
 * Shows the guide's service calendar. When the activity is created it loads available and booked
 * dates from the server and marks them on the calendar, and day taps go to either a per-day order
 * list or a single order's details. The send button uploads the calendar's current selection and,
 * on success, saves the update time. The unread badge in the host activity is driven by a
 * broadcast: httpMessageCount stores totals in Constants and sends SHOW_MESSAGE_COUNT, and
 * MessageReceiver answers it with showMessage. The booked-date strings multiOrders and
 * singleOrders are filled by the load and read by the tap handler.
 */
package com.brarifen.guide.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.OrderDayActivity;
import com.brarifen.guide.activity.OrderDetailActivity;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;
import com.tyczj.extendedcalendarview.Day;
import com.tyczj.extendedcalendarview.ExtendedCalendarView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class CalendarFragment extends Fragment implements View.OnClickListener {
    ExtendedCalendarView calendar;
    TextView mLastUpdateTime;
    Dialog dialog;
    MessageReceiver messageReceiver;
    TextView numberView;
    /**
     * Comma-joined slash-form dates with more than one order (multiOrders) or exactly one
     * (singleOrders); both start empty, so a tap before the load finishes opens nothing.
     */
    String multiOrders = "";
    String singleOrders = "";
    String selectDates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);

        mLastUpdateTime = (TextView) getView().findViewById(R.id.tv_last_update_time);

        calendar = (ExtendedCalendarView) getView().findViewById(R.id.calendar);
        calendar.setOnDayClickListener(new ExtendedCalendarView.OnDayClickListener() {

            @Override
            public void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day) {
                // Dashes become slashes and commas are dropped so the tapped date uses the same
                // form as the order strings built in httpServiceDates.
                String date = Tools.getDay(day.getValue()).replace("-", "/").replace(",", "");
                // multiOrders is tested first, so a date in both strings opens the per-day list; a
                // date in neither does nothing.
                if (multiOrders.indexOf(date) >= 0) {
                    Intent intent = new Intent(getActivity(), OrderDayActivity.class);
                    intent.putExtra("day", date);
                    CalendarFragment.this.startActivity(intent);
                } else if (singleOrders.indexOf(date) >= 0) {
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("day", date);
                    CalendarFragment.this.startActivity(intent);
                }
            }

        });
        getView().findViewById(R.id.btn_send).setOnClickListener(this);
        getView().findViewById(R.id.btn_phone).setOnClickListener(this);
        getView().findViewById(R.id.btn_left_menu).setOnClickListener(this);

        // The badge view belongs to the host activity's layout, not this fragment's, so it may be
        // null and showMessage checks for that.
        numberView = (TextView) getActivity().findViewById(R.id.tv_number);

        mLastUpdateTime.setText(String.format(getResources().getString(R.string.last_update_time), UserKeeper
                .getUpdateTime(getActivity())));
        // Starts the async date load; its callback fills the order strings and the calendar marks.
        httpServiceDates();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.SHOW_MESSAGE_COUNT);
        messageReceiver = new MessageReceiver();
        // Registered here against the activity and unregistered in onDestroy.
        getActivity().registerReceiver(messageReceiver, filter);
        // Shows the cached totals at once; httpMessageCount then refreshes them and broadcasts,
        // which calls showMessage again.
        showMessage();
        httpMessageCount();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_left_menu:
                ((MainActivity) getActivity()).toggle();
                break;
            case R.id.btn_phone:
                // ACTION_CALL places the call directly instead of opening the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(Constants.PHONE));
                startActivity(intent);
                break;
            case R.id.btn_send:
                updateServiceDates();
                break;
        }
    }

    private void updateServiceDates() {
        int guideId = UserKeeper.getGuideId(getActivity());
        // The calendar reports dash-form dates, which are turned into the slash form this file
        // uses for the server.
        String url = "http://www.tourguide.example/guideMobileData/updateGuideServiceDate?guideId=" + guideId
                + "&selectDates=" + calendar.getSelectDates().replace("-", "/");
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onTimeOut() {
                dialog.dismiss();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.network_timeout, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStart() {
                // The dialog is created lazily on the first send; the other callbacks dismiss it,
                // so they rely on onStart having run first.
                if (dialog == null) {
                    dialog = Tools.createLoadingDialog(getActivity());
                }
                dialog.show();
            }

            @Override
            public void onNetError() {
                dialog.dismiss();
            }

            @Override
            public void onFinish(String result) {
                try {
                    dialog.dismiss();
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> map = mapper.readValue(result, Map.class);
                    if (map == null) {
                        return;
                    }
                    String ret = map.get("ret").toString();
                    if ("200".equals(ret)) {
                        // The save time is stored only on success; the label set in
                        // onActivityCreated is not redrawn here.
                        UserKeeper.keepUpdateTime(getActivity());
                        Toast.makeText(getActivity(), R.string.tip_update_success, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        String msg = map.get("msg").toString();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }

        });
    }

    @SuppressWarnings("unchecked")
    private void httpServiceDates() {
        int guideId = UserKeeper.getGuideId(getActivity());
        String url = "http://www.tourguide.example/guideMobileData/guideServiceDate?guideId=" + guideId;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onTimeOut() {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.network_timeout, Toast.LENGTH_LONG).show();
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
                    if (map == null) {
                        return;
                    }
                    String ret = map.get("ret").toString();
                    if ("200".equals(ret)) {
                        // This local shadows the field of the same name and collects the available
                        // dates.
                        String selectDates = "";

                        List<Map<String, Object>> serviceDateList = (List<Map<String, Object>>) map
                                .get("serviceDateList");
                        if (serviceDateList != null && serviceDateList.size() > 0) {
                            for (Map<String, Object> serviceDate : serviceDateList) {
                                String date = serviceDate.get("dateStr").toString();
                                // Each available date is appended with a trailing comma; dates A
                                // and B give "A,B,".
                                selectDates += date + ",";
                            }
                        }

                        List<Map<String, Object>> orderServiceList = (List<Map<String, Object>>) map
                                .get("orderServiceList");
                        if (orderServiceList != null && orderServiceList.size() > 0) {
                            String orderDates = "";
                            for (Map<String, Object> m : orderServiceList) {
                                String date = m.get("date").toString();
                                // count comes from the parsed JSON as an Integer; a count above 1
                                // sends the date to multiOrders, otherwise to singleOrders.
                                Integer count = (Integer) m.get("count");
                                if (count > 1) {
                                    multiOrders += date + ",";
                                } else {
                                    singleOrders += date + ",";
                                }
                                orderDates += date + ",";
                                // A booked date is removed from the available list so it is drawn
                                // as an order, not a free day; removing B from "A,B," leaves
                                // "A,,".
                                selectDates = selectDates.replace(date, "");
                            }
                            // The order marks are set only when orders exist, converted to the
                            // calendar's dash form.
                            calendar.setOrder(orderDates.replace("/", "-"));
                        }

                        // The selection is always replaced, even with an empty string, and
                        // refreshCalendar then redraws both kinds of mark.
                        calendar.setSelectDates(selectDates.replace("/", "-"));
                        calendar.refreshCalendar();
                    } else {
                        String msg = map.get("msg").toString();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }

        });
    }

    private void showMessage() {
        if (numberView != null) {
            // A positive total is shown as its number; zero or less hides the badge entirely.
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
        // The null check covers a fragment destroyed before onActivityCreated registered the
        // receiver.
        if (messageReceiver != null) {
            getActivity().unregisterReceiver(messageReceiver);

        }
    }

    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, and the check repeats that filter.
            if (intent.getAction().equals(Constants.SHOW_MESSAGE_COUNT)) {
                showMessage();
            }
        }

    }

    @SuppressWarnings("unchecked")
    private void httpMessageCount() {
        int guideId = UserKeeper.getGuideId(getActivity());
        String url = "http://www.tourguide.example/guideMobileData/messageCount?guideId=" + guideId;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onTimeOut() {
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
                    if (map == null) {
                        return;
                    }
                    String ret = map.get("ret").toString();
                    if ("200".equals(ret)) {
                        // Both counts are cast straight from the parsed JSON; messageCount 3 and
                        // orderCount 2 give TOTAL 5, shown as "5" on the badge.
                        int messageCount = (Integer) map.get("messageCount");
                        int orderCount = (Integer) map.get("orderCount");
                        Constants.TOTAL = (messageCount + orderCount);
                        Constants.TOTAL_MESSAGE = messageCount;
                        Constants.TOTAL_ORDER = orderCount;

                        // The broadcast reaches this fragment's own receiver as well as any other
                        // receiver registered for the action.
                        getActivity().sendBroadcast(new Intent(Constants.SHOW_MESSAGE_COUNT));
                    }
                } catch (Exception e) {
                }
            }

        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the send dialog when the view goes away, since an in-flight request would
        // otherwise leave it showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
