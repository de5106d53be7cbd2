/*
 * Lets the user set a new password after a phone verification step. The phone number and code
 * arrive as intent extras, and onClick checks the two password fields locally. Only when both are
 * non-blank and equal does updatePassWord post phone, password and code to the server. The loading
 * dialog is shown by the request's onStart and dismissed by its timeout, network-error and finish
 * callbacks, and onDestroy closes it if it is still up. A ret of "200" opens the login screen
 * carrying the phone number; any other ret shows the server's msg text as a toast.
 */
package com.brarifen.guide.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.StringUtils;
import com.brarifen.guide.utils.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.codehaus.jackson.map.ObjectMapper;

public class ResetActivity extends Activity implements View.OnClickListener {
    /**
     * The first entry is the value actually sent; the second exists only for the equality check in
     * onClick.
     */
    EditText mPassWord;
    EditText mPassWord2;
    TextView msg;
    Dialog dialog;

    /**
     * phone and code are copied from the launching intent in onCreate and sent unchanged, null
     * included if the extra was absent.
     */
    String phone;
    String code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset);
        findViewById(R.id.btn_save_password).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        msg = (TextView) findViewById(R.id.tv_phone_error);
        mPassWord = (EditText) findViewById(R.id.edit_reset_password);
        mPassWord2 = (EditText) findViewById(R.id.edit_reset_password2);
        phone = getIntent().getStringExtra("phone");
        code = getIntent().getStringExtra("code");

        // Created once so every callback of a request shows and dismisses the same dialog
        // instance.
        dialog = Tools.createLoadingDialog(this);

        MobclickAgent.onEvent(this, "G009");
    }

    @Override
    public void onClick(View v) {
        String pwd1 = null;
        String pwd2 = null;

        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_save_password:
                pwd1 = mPassWord.getText().toString();
                pwd2 = mPassWord2.getText().toString();
                // The blank test runs before the equality test, so two empty fields show the
                // empty-password tip even though they are equal.
                if (StringUtils.isBlank(pwd1) || StringUtils.isBlank(pwd2)) {
                    showMsg(R.string.tip_passwod_null);
                } else if (!pwd1.equals(pwd2)) {
                    showMsg(R.string.tip_passwod_not_match);
                } else {
                    // Hiding the error first keeps a stale validation message from staying visible
                    // during a valid submit.
                    hideMsg();
                    updatePassWord();
                }
                break;
        }
    }

    private void showMsg(int resId) {
        msg.setText(resId);
        msg.setVisibility(View.VISIBLE);
    }

    private void hideMsg() {
        // INVISIBLE rather than GONE keeps the message's layout space, so the fields don't jump
        // when it toggles.
        msg.setVisibility(View.INVISIBLE);
    }

    private void updatePassWord() {
        String url = "https://www.tourguide.example/guideMobileData/setNewPassword";
        // The password is read again from the first field, which onClick has just found equal to
        // the second.
        HttpUtils.httpPost(url, Arrays.<NameValuePair>asList(new BasicNameValuePair("phone", phone),
                new BasicNameValuePair("pwd", this.mPassWord.getText().toString()),
                new BasicNameValuePair("code", code)), new HttpUtils.CallBack() {
            @Override
            public void onTimeOut() {
                dialog.dismiss();
                Toast.makeText(ResetActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStart() {
                dialog.show();
            }

            @Override
            public void onNetError() {
                // A network error only closes the dialog and shows no message.
                dialog.dismiss();
            }

            @Override
            public void onFinish(String result) {
                try {
                    dialog.dismiss();
                    ObjectMapper mapper = new ObjectMapper();
                    // The body is parsed as a generic JSON object; calling toString on ret lets
                    // both a numeric 200 and the string "200" match the check below.
                    Map<String, Object> map = mapper.readValue(result, Map.class);
                    if (map == null) {
                        return;
                    }
                    // A response without a ret key, or a failed key without msg, throws here and
                    // ends in the catch block with nothing shown.
                    String ret = map.get("ret").toString();
                    if ("200".equals(ret)) {
                        Intent intent = new Intent(ResetActivity.this, LoginActivity.class);
                        intent.putExtra("phone", phone);
                        // Login is started without finishing this activity, and the phone extra
                        // goes along with it.
                        ResetActivity.this.startActivity(intent);
                    } else {
                        String error = map.get("msg").toString();
                        Toast.makeText(ResetActivity.this, error, Toast.LENGTH_LONG).show();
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
        // The isShowing check lets this run safely whether or not a request is in progress when
        // the activity is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
