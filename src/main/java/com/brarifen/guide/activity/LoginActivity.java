/*
 * Signs a guide in by checking that the phone and password are not blank and posting them to the
 * login endpoint. On a reply whose "ret" is "200", it stores the guide, starts LocationService and
 * MainActivity, and finishes. Any other reply shows the server's message. The phone field is
 * prefilled from a "phone" extra, or else from the phone UserKeeper kept. One loading dialog opens
 * when the request starts and is dismissed by every result callback and by onDestroy. The forget
 * and register buttons only open their own screens.
 */
package com.brarifen.guide.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.service.LocationService;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.StringUtils;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.codehaus.jackson.map.ObjectMapper;

public class LoginActivity extends Activity implements View.OnClickListener {
    EditText mPhone;
    EditText mPassWord;
    Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_forget).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);

        mPhone = (EditText) findViewById(R.id.edit_login_phone);
        mPassWord = (EditText) findViewById(R.id.edit_login_password);
        // An explicit "phone" extra wins over the stored phone, so a screen that opens login with
        // a number, as reset does, shows that number.
        String phone = getIntent().getStringExtra("phone");
        mPhone.setText(phone == null ? UserKeeper.getPhone(this) : phone);

        // The dialog is created once and reused: the HTTP callbacks show and dismiss it, and
        // onDestroy closes it if it is still up.
        dialog = Tools.createLoadingDialog(this);

        MobclickAgent.onEvent(this, "G001");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_forget:
                startActivity(new Intent(this, ForgetActivity.class));
                break;
            case R.id.btn_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.btn_login:
                // The phone is checked first, so with both fields empty only the phone tip
                // appears. A field of only spaces such as " " counts as blank.
                if (StringUtils.isBlank(mPhone.getText().toString())) {
                    Toast.makeText(this, R.string.tip_phone_null, Toast.LENGTH_LONG).show();
                } else if (StringUtils.isBlank(mPassWord.getText().toString())) {
                    Toast.makeText(this, R.string.tip_passwod_null, Toast.LENGTH_LONG).show();
                } else {
                    login();
                }
                break;
        }
    }

    private void login() {
        // The phone is trimmed before it is sent and before it is kept, but the password goes
        // exactly as typed. The phone is final so the callback can read it.
        final String phone = mPhone.getText().toString().trim();
        HttpUtils.httpPost(Constants.URL_LOGIN, Arrays.<NameValuePair>asList(new BasicNameValuePair("phone", phone),
                new BasicNameValuePair("pwd", mPassWord.getText().toString())), new HttpUtils.CallBack() {
            @Override
            public void onTimeOut() {
                dialog.dismiss();
                Toast.makeText(LoginActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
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
                    if (map == null) {
                        return;
                    }
                    // "ret" is compared as text, so a JSON number 200 and a string "200" both
                    // count as success.
                    String ret = map.get("ret").toString();
                    if ("200".equals(ret)) {
                        // The JSON must give "guideId" as an integer and "name" as a string for
                        // these casts to pass. The kept phone is the trimmed one, which onCreate
                        // later reads back.
                        UserKeeper.keepUser(LoginActivity.this, (Integer) map.get("guideId"),
                                (String) map.get("name"), phone);
                        // Location uploads start at login, before MainActivity opens, and finish()
                        // takes login off the back stack.
                        startService(new Intent(LoginActivity.this, LocationService.class));
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        // The server's "msg" is shown as sent, for example "密码错误" for a wrong
                        // password.
                        String error = map.get("msg").toString();
                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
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
        // Covers leaving the screen while a request is still running and the dialog is showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
