/*
 * Collects a phone number and an SMS verification code so a user who forgot their password can
 * continue to ResetActivity. Typing in the phone field revalidates it through check(). The
 * send-code button calls sendCode() and starts a CountDown thread that ticks the button label down
 * from 60 through mHandler, while isSending blocks a second request until the countdown resets.
 * The next button needs a non-blank phone and code; checkPhone() then asks the server with the
 * loading dialog shown, and a "200" reply opens ResetActivity carrying both values.
 */
package com.brarifen.guide.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.StringUtils;
import com.brarifen.guide.utils.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ForgetActivity extends Activity implements View.OnClickListener {

	EditText mPhone;
	TextView msg;
	EditText mCode;
	Button btnCode;
	Button btnNext;
	Dialog dialog;
	/**
	 * True from a send-code click until the UI thread clears it at the end of CountDown; while
	 * set, further clicks start neither a request nor a second timer.
	 */
	boolean isSending;
	/**
	 * Created in a field initializer, so on the UI thread; runnables posted to it from the
	 * CountDown thread run on the UI thread, where views may be touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Seconds left before another code may be requested; the CountDown thread lowers it once a
	 * second and sets it back to 60 when done.
	 */
	int countdown = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget);
		findViewById(R.id.btn_forget_next).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		msg = (TextView) findViewById(R.id.tv_phone_error);
		mCode = (EditText) findViewById(R.id.edit_code);
		btnCode = (Button) findViewById(R.id.btn_send_code);
		btnCode.setOnClickListener(this);
		mPhone = (EditText) findViewById(R.id.edit_phone);
		mPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every keystroke, so the error hint always matches the current text.
				check(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		// Built once here; only checkPhone shows it, and onDestroy dismisses it if it is still up.
		dialog = Tools.createLoadingDialog(this);
		MobclickAgent.onEvent(this, "G002");
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send_code:
			// An invalid number does nothing here; the hint from check() already shows the
			// problem.
			if (Tools.isMobile(mPhone.getText().toString())) {
				if (!isSending) {
					isSending = true;
					// The request and the 60-second timer start together, whatever the server
					// later answers.
					sendCode();
					new Thread(new CountDown()).start();
				}
			}
			break;
		case R.id.btn_forget_next:
			String phoneNumber = mPhone.getText().toString();
			// Only blankness is checked here, not the mobile format.
			if (StringUtils.isBlank(phoneNumber)) {
				showMsg(R.string.tip_phone_error);
				break;
			}
			String text = mCode.getText().toString();
			if (StringUtils.isBlank(text)) {
				showMsg(R.string.tip_code_null);
				break;
			}
			checkPhone(text);
			break;
		}
	}

	private void check(String s) {
		// An empty field counts as not yet entered, so it gets the normal background and no hint
		// rather than an error.
		if ("".equals(s.trim())) {
			mPhone.setBackgroundResource(R.drawable.edittext_shape_off);
			msg.setVisibility(View.INVISIBLE);
		} else {
			if (Tools.isMobile(s)) {
				mPhone.setBackgroundResource(R.drawable.edittext_shape_off);
				msg.setVisibility(View.INVISIBLE);
			} else {
				mPhone.setBackgroundResource(R.drawable.edittext_shape_on);
				msg.setText(R.string.tip_phone_error);
				msg.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showMsg(int id) {
		msg.setText(id);
		msg.setVisibility(View.VISIBLE);
	}

	private void sendCode() {
		String phone = mPhone.getText().toString();
		// Only a failure reply is acted on: a ret other than "200" shows the server's msg as a
		// toast, and an unparseable reply or missing key ends in the empty catch.
		HttpUtils.httpGet("https://www.guide-service.example"
				+ "/guideMobileData/phoneVerify?phone=" + phone,
				new HttpUtils.CallBack() {

					@Override
					public void onTimeOut() {
						Toast.makeText(ForgetActivity.this,
								R.string.network_timeout, Toast.LENGTH_LONG)
								.show();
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
							Map<String, Object> map = mapper.readValue(result,
									Map.class);
							if (map != null) {
								String ret = map.get("ret").toString();
								if ("200".equals(ret)) {
									// the code comes by SMS; the server checks it
								} else {
									String msg = map.get("msg").toString();
									Toast.makeText(ForgetActivity.this, msg,
											Toast.LENGTH_LONG).show();
								}
							}
						} catch (Exception e) {
						}
					}
				});
	}

	private void checkPhone(final String code) {
		final String phone = mPhone.getText().toString();
		// The code goes through Uri.encode so characters such as & or spaces stay inside the query
		// value.
		HttpUtils.httpGet("https://www.guide-service.example"
				+ "/guideMobileData/isRegister?phone="
				+ phone + "&code=" + Uri.encode(code), new HttpUtils.CallBack() {
			@Override
			public void onTimeOut() {
				dialog.dismiss();
				Toast.makeText(ForgetActivity.this, R.string.network_timeout,
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
				// onStart shows the dialog and every other outcome dismisses it, so it does not
				// stay up after a reply, a timeout or a network error.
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
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue(result,
							Map.class);
					if (map != null) {
						String ret = map.get("ret").toString();
						if ("200".equals(ret)) {
							// ResetActivity receives the checked phone and code as the extras
							// "phone" and "code"; this screen stays on the back stack.
							Intent intent = new Intent(ForgetActivity.this,
									ResetActivity.class);
							intent.putExtra("phone", phone);
							intent.putExtra("code", code);
							startActivity(intent);
						} else {
							String msg = map.get("msg").toString();
							Toast.makeText(ForgetActivity.this, msg,
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
				}
			}
		});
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
		// Dismissing here keeps a dialog still showing from outliving its window.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Runs on its own thread and changes views only through mHandler posts.
	 */
	class CountDown implements Runnable {
		public void run() {
			isSending = true;
			// Stops early once the activity is finishing. From 60, the label reads 59, 58 and so
			// on down to 0, one second apart, about a minute in all.
			while (countdown > 0 && !isFinishing()) {
				countdown--;
				mHandler.post(new Runnable() {
					public void run() {
						btnCode.setText(countdown + "");
						btnCode.setSelected(true);
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Posted to the UI thread, so isSending turns false only when the label is restored
			// and the button unselected.
			mHandler.post(new Runnable() {
				public void run() {
					btnCode.setText(getResources().getString(
							R.string.tip_send_code));
					isSending = false;
					btnCode.setSelected(false);
				}
			});
			// Reset after the loop so the next click starts a fresh 60-second run.
			countdown = 60;
		}
	}

}
