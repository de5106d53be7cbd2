/*
 * Hosts the main screen: a sliding menu behind a content frame that holds one of four fragments
 * (calendar, order, message, setting). Each show*Page method hides the other three, adds its own
 * fragment under a fixed tag the first time, records it in mContent and slides the menu closed;
 * the tags let onCreate find the fragments again after recreation. MessageReceiver redraws the
 * order and message badges in the menu from counters in Constants when the count broadcast
 * arrives. Creation also starts a background logo check, and each resume checks for updates when a
 * network is present.
 */
package com.brarifen.guide.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.brarifen.guide.R;
import com.brarifen.guide.fragment.CalendarFragment;
import com.brarifen.guide.fragment.MenuFragment;
import com.brarifen.guide.fragment.MessageFragment;
import com.brarifen.guide.fragment.OrderFragment;
import com.brarifen.guide.fragment.SettingFragment;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.StringUtils;
import com.brarifen.guide.utils.TimeUtils;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UpdateManager;
import com.brarifen.guide.utils.UserKeeper;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MainActivity extends SlidingFragmentActivity {

	private Fragment mCalendar;
	private Fragment mOrder;
	private Fragment mMessage;
	private Fragment mSetting;

	/**
	 * The fragment now visible in the content frame; onSaveInstanceState stores it so it survives
	 * recreation.
	 */
	private Fragment mContent;
	/**
	 * Lives in the behind view; the badge methods search its view for their counters.
	 */
	private Fragment mMenu;

	private UpdateManager update;
	MessageReceiver messageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		// After recreation the fragment manager has already restored the fragments, so they are
		// found by tag rather than created again, which would stack duplicates in the frame.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
			mCalendar = getSupportFragmentManager().findFragmentByTag("calendar");
			mOrder = getSupportFragmentManager().findFragmentByTag("order");
			mMessage = getSupportFragmentManager().findFragmentByTag("message");
			mSetting = getSupportFragmentManager().findFragmentByTag("setting");
		}
		// On a first launch the calendar is the start page.
		if (mContent == null) {
			mContent = new CalendarFragment();
			mCalendar = mContent;
		}
		// A new fragment is added under "calendar"; a restored one is already in the frame, so the
		// others are hidden and it alone is shown.
		if (!mContent.isAdded()) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, mContent, "calendar").commit();
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			for (Fragment f : new Fragment[] { mCalendar, mOrder, mMessage, mSetting })
				if (f != null && f != mContent)
					ft.hide(f);
			ft.show(mContent).commit();
		}
		// Always a new instance, and replace swaps out any restored menu in menu_frame instead of
		// adding a second one.
		mMenu = new MenuFragment();
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mMenu).commit();
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		update = new UpdateManager(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.SHOW_MESSAGE_COUNT);
		messageReceiver = new MessageReceiver();
		// Registered here and unregistered only in onDestroy, so badges update for the whole life
		// of the activity, even while paused.
		registerReceiver(messageReceiver, filter);
		MobclickAgent.onEvent(this, "G004");
		httpLogo();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	/**
	 * The four show*Page methods share one pattern; the tag passed to add must match the one
	 * onCreate looks up, or the fragment is lost after recreation.
	 */
	public void showCalendarPage() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mOrder != null)
			ft.hide(mOrder);
		if (mMessage != null)
			ft.hide(mMessage);
		if (mSetting != null)
			ft.hide(mSetting);
		if (mCalendar == null) {
			mCalendar = new CalendarFragment();
			mContent = mCalendar;
			ft.add(R.id.content_frame, mContent, "calendar");
		} else {
			mContent = mCalendar;
			ft.show(mContent);
		}
		ft.commit();
		getSlidingMenu().showContent();
	}

	public void showOrderPage() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mCalendar != null)
			ft.hide(mCalendar);
		if (mMessage != null)
			ft.hide(mMessage);
		if (mSetting != null)
			ft.hide(mSetting);
		if (mOrder == null) {
			mOrder = new OrderFragment();
			mContent = mOrder;
			ft.add(R.id.content_frame, mContent, "order");
		} else {
			mContent = mOrder;
			ft.show(mContent);
		}
		ft.commit();
		getSlidingMenu().showContent();
	}

	public void showMessagePage() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mCalendar != null)
			ft.hide(mCalendar);
		if (mOrder != null)
			ft.hide(mOrder);
		if (mSetting != null)
			ft.hide(mSetting);
		if (mMessage == null) {
			mMessage = new MessageFragment();
			mContent = mMessage;
			ft.add(R.id.content_frame, mContent, "message");
		} else {
			mContent = mMessage;
			ft.show(mContent);
		}
		ft.commit();
		getSlidingMenu().showContent();
	}

	public void showSettingPage() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mCalendar != null)
			ft.hide(mCalendar);
		if (mOrder != null)
			ft.hide(mOrder);
		if (mMessage != null)
			ft.hide(mMessage);
		if (mSetting == null) {
			mSetting = new SettingFragment();
			mContent = mSetting;
			ft.add(R.id.content_frame, mContent, "setting");
		} else {
			mContent = mSetting;
			ft.show(mContent);
		}
		ft.commit();
		getSlidingMenu().showContent();
	}

	/**
	 * The badge shows only a positive count: TOTAL_ORDER 3 displays "3", while 0 or less hides it.
	 * Nothing happens until the menu fragment is attached.
	 */
	public void showOrderNumber() {
		if (mMenu != null) {
			if (mMenu.isAdded()) {
				TextView v = (TextView) mMenu.getView().findViewById(
						R.id.tv_order_number);
				if(v != null){
					if (Constants.TOTAL_ORDER > 0) {
						v.setText(Constants.TOTAL_ORDER + "");
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Same rule as showOrderNumber, applied to TOTAL_MESSAGE and its own badge.
	 */
	public void showMessageNumber() {
		if (mMenu != null) {
			if (mMenu.isAdded()) {
				TextView v = (TextView) mMenu.getView().findViewById(
						R.id.tv_message_number);
				if (v != null) {
					if (Constants.TOTAL_MESSAGE > 0) {
						v.setText(Constants.TOTAL_MESSAGE + "");
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void toggle() {
		getSlidingMenu().toggle();
	}

	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter holds only this action; both badges are redrawn together because one
			// broadcast may change either count.
			if (action.equals(Constants.SHOW_MESSAGE_COUNT)) {
				showOrderNumber();
				showMessageNumber();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recreated if missing; the update check runs on every resume while a network is
		// available.
		if (update == null)
			update = new UpdateManager(this);
		if (Tools.checkNetWork(this))
			update.checkUpdate(false);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (messageReceiver != null)
			this.unregisterReceiver(messageReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 下载logo
	 */
	private void httpLogo() {
		// Without a network the whole check is skipped and nothing is scheduled to retry.
		boolean can = Tools.netWorkAvailable(this);
		if (can) {
			new AsyncTask<Object, Void, String>() {

				@Override
				protected String doInBackground(Object... params) {
					try {
						// A blocking call, run here inside doInBackground, off the UI thread.
						String result = HttpUtils.httpGet("http://www.guide-service.example"
								+ "/guideMobileData/version?type=3");
						ObjectMapper mapper = new ObjectMapper();
						@SuppressWarnings("unchecked")
						Map<String, Object> map = mapper.readValue(result,
								Map.class);
						if (map != null) {
							String ret = map.get("ret").toString();
							if ("200".equals(ret)) {
								String filePath = (String) map.get("logo");
								// A logo is saved only for ret "200", a non-blank logo path and a
								// parseable date. With no stored logo time it is always saved;
								// otherwise only if the server date is strictly later, so an equal
								// date downloads nothing.
								if (!StringUtils.isBlank(filePath)) {
									String date = map.get("date").toString();
									Date d = TimeUtils.string2date(date);
									if (d != null) {
										String cTime = UserKeeper
												.getLogoTime(MainActivity.this);
										if (!StringUtils.isBlank(cTime)) {
											Date sDate = TimeUtils
													.string2date(cTime);
											if (d.after(sDate)) {
												saveImage(filePath, date);
											}
										} else {
											saveImage(filePath, date);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Nothing is returned, so onPostExecute has no result to use; any failure
					// above is only printed.
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	/**
	 * Runs on the AsyncTask's background thread. The date is kept only after saveFile returns, so
	 * if the save throws, the stored time stays old and the next launch tries this logo again.
	 */
	private void saveImage(String filePath, String date) throws Exception {
		Bitmap mBitmap = null;
		byte[] data = Tools.getImage(filePath);
		if (data != null) {
			mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		Tools.saveFile(mBitmap, Tools.getAlbumStorageDir(this), "logo.jpg");
		UserKeeper.keepLogoTime(this, date);
	}

}
