/*
 * Collects a phone number, an SMS code, a name and a card number and submits them as a guide
 * application. check tests the phone field on every keystroke. The send-code button starts both
 * the code request and a CountDown thread that counts down on the button through mHandler, and
 * isSending blocks another send until the countdown posts its reset. Register checks the required
 * fields and stops at the first blank one; a 200 reply clears the form and shows a dialog whose
 * button closes the screen.
 */
package com.brarifen.guide.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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

public class RegisterActivity extends Activity implements OnClickListener {

	EditText mPhone, mCode, mName, mCard;
	
	/**
	 * Created on the main thread along with the activity, so the CountDown thread posts button
	 * changes through it instead of touching views itself.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True from a send tap until the countdown's final post clears it; onClick reads it to ignore
	 * repeat taps.
	 */
	boolean isSending;
	/**
	 * Seconds left on the resend wait. The worker resets it to 60 after each run.
	 */
	int countdown = 60;
	Button btnCode;
	Dialog dialog;
	
	TextView msg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		msg = (TextView) findViewById(R.id.tv_phone_error);
		mCode = (EditText) findViewById(R.id.edit_code);
		mName = (EditText) findViewById(R.id.edit_name);
		mCard = (EditText) findViewById(R.id.edit_card);
		btnCode = (Button) findViewById(R.id.btn_send_code);
		btnCode.setOnClickListener(this);
		mPhone = (EditText) findViewById(R.id.edit_phone);
		mPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				check(s.toString().trim());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			}
			
		});
		dialog = Tools.createLoadingDialog(this);
		MobclickAgent.onEvent(this, "G008");
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send_code:
			// Only a valid mobile number starts a send. isSending is set before the thread starts,
			// so a quick second tap falls through.
			if (Tools.isMobile(mPhone.getText().toString()) && !isSending) {
				isSending = true;
				sendCode();
				new Thread(new CountDown()).start();
			}
			break;
		case R.id.btn_register:
			String phone = mPhone.getText().toString();
			// Checks run phone, then code, then name, and stop at the first blank one; the card
			// number may be empty. Here the phone only has to be non-blank, not a valid mobile
			// number.
			if (StringUtils.isBlank(phone)) {
				showMsg(R.string.tip_phone_error);
				return;
			} else {
				hideMsg();
			}
			String code = mCode.getText().toString();
			if (StringUtils.isBlank(code)) {
				showMsg(R.string.tip_code_null);
				return;
			} else {
				hideMsg();
			}
			String name = mName.getText().toString();
			if (StringUtils.isBlank(name)) {
				showMsg(R.string.tip_name_not_null);
				return;
			} else {
				hideMsg();
			}
			register();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs off the main thread. Each second it decrements countdown and posts the value to the
	 * button, so a run starting at 60 shows 59 first and 0 last, about a minute later. The loop
	 * also ends once the activity is finishing.
	 */
	class CountDown implements Runnable {

		public void run() {
			isSending = true;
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
			// Posted to the main thread so the label, isSending and the selected state all reset
			// together after the last number.
			mHandler.post(new Runnable() {
				
				public void run() {
					btnCode.setText(getResources().getString(R.string.tip_send_code));
					isSending = false;
					btnCode.setSelected(false);
				}
			});
			countdown = 60;
		}
	}
	
	private void showMsg(int id) {
		msg.setText(id);
		msg.setVisibility(View.VISIBLE);
	}
	
	private void hideMsg() {
		msg.setVisibility(View.INVISIBLE);
	}

	/**
	 * Empty input counts as neutral, not an error. Only non-empty text that fails isMobile gets
	 * the error background and message.
	 */
	private void check(String phone) {
		if ("".equals(phone.trim())) {
			mPhone.setBackgroundResource(R.drawable.edittext_shape_off);
			msg.setVisibility(View.INVISIBLE);
		} else if (Tools.isMobile(phone)) {
			mPhone.setBackgroundResource(R.drawable.edittext_shape_off);
			msg.setVisibility(View.INVISIBLE);
		} else {
			mPhone.setBackgroundResource(R.drawable.edittext_shape_on);
			msg.setText(R.string.tip_phone_error);
			msg.setVisibility(View.VISIBLE);
		}
	}
	
	private void sendCode() {
		String phone = mPhone.getText().toString();
		String url = "http://api.tourguide.example/guideMobileData/phoneVerify?phone=" + phone;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				Toast.makeText(RegisterActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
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
							// the code comes by SMS; the server checks it
						} else {
							String msg = map.get("msg").toString();
							Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
				}
			}});
	}
	
	private void register() {
		String phone = mPhone.getText().toString();
		// Code, name and card number are URL-encoded. The phone is sent as typed, having been
		// checked only for blankness.
		String url = "http://api.tourguide.example/guideMobileData/guideApplication?phone="+phone+
				"&code="+Uri.encode(mCode.getText().toString())+
				"&userName="+Uri.encode(mName.getText().toString())+
				"&guideCardNumber="+Uri.encode(mCard.getText().toString());
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				dialog.dismiss();
				Toast.makeText(RegisterActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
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
					if (map != null) {
						String ret = map.get("ret").toString();
						if ("200".equals(ret)) {
							// The fields are cleared before the dialog appears, so the form is
							// already empty behind it.
							mPhone.setText("");
							mCode.setText("");
							mCard.setText("");
							mName.setText("");
							showInfo();
						} else {
							String msg = map.get("msg").toString();
							Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
				}
			}});
	}
	
	/**
	 * A confirmation dialog whose only button finishes the activity, returning the user to the
	 * previous screen.
	 */
	private void showInfo() {
		Dialog alertDialog = new AlertDialog
				.Builder(this)
				.setTitle("自信已提交")
				.setMessage("工作人员会尽快与您联系,谢谢！")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).create();
		alertDialog.show();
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
		// Dismisses a loading dialog still showing, so it does not outlive the activity if the
		// screen closes mid-request.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
