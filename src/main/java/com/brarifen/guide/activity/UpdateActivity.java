/*
 * Changes the signed-in user's password. onClick requires the old, new and confirmation fields to
 * be non-blank and the two new entries to be equal, then updatePassWord posts the stored phone
 * number together with the old and new passwords. The request's callbacks drive the shared loading
 * dialog: it is shown on start and dismissed on timeout, network error or finish. A ret of "200"
 * opens a confirmation alert whose button finishes the activity; any other result shows the
 * server's msg as a toast.
 */
package com.brarifen.guide.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.guide.R;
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

public class UpdateActivity extends Activity implements View.OnClickListener {
    /**
     * The old password is only sent, never compared locally.
     */
    EditText mPassWordOld;
    /**
     * The first new entry is the one sent as newPwd; the second only confirms it.
     */
    EditText mPassWordNew1;
    EditText mPassWordNew2;
    TextView msg;
    Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        findViewById(R.id.btn_save_password).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        msg = (TextView) findViewById(R.id.tv_phone_error);
        mPassWordOld = (EditText) findViewById(R.id.edit_udpate_password_old);
        mPassWordNew1 = (EditText) findViewById(R.id.edit_udpate_password1);
        mPassWordNew2 = (EditText) findViewById(R.id.edit_udpate_password2);

        // One loading dialog is shared by all callbacks and closed in onDestroy if still showing.
        dialog = Tools.createLoadingDialog(this);

        MobclickAgent.onEvent(this, "G010");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_save_password:
                String oldPW = mPassWordOld.getText().toString();
                String pwd1 = mPassWordNew1.getText().toString();
                String pwd2 = mPassWordNew2.getText().toString();
                // All three fields are tested for blankness before any comparison, so any empty
                // field always yields the empty-password tip.
                if (StringUtils.isBlank(oldPW) || StringUtils.isBlank(pwd1) || StringUtils.isBlank(pwd2)) {
                    showMsg(R.string.tip_passwod_null);
                } else if (!pwd1.equals(pwd2)) {
                    showMsg(R.string.tip_passwod_not_match);
                } else {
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
        msg.setVisibility(View.INVISIBLE);
    }

    private void updatePassWord() {
        // The phone number comes from the values UserKeeper stored, not from an intent extra, so
        // this screen depends on an earlier sign-in having saved it.
        String phone = UserKeeper.getPhone(this);
        String url = "https://www.tourguide.example/guideMobileData/modifyPassword";
        // Parameters are phone, orgPwd and newPwd, with newPwd read from the first new field after
        // onClick has matched it to the second.
        HttpUtils.httpPost(url, Arrays.<NameValuePair>asList(new BasicNameValuePair("phone", phone),
                new BasicNameValuePair("orgPwd", mPassWordOld.getText().toString()),
                new BasicNameValuePair("newPwd", mPassWordNew1.getText().toString())), new HttpUtils.CallBack() {
            @Override
            public void onTimeOut() {
                dialog.dismiss();
                Toast.makeText(UpdateActivity.this, R.string.network_timeout, Toast.LENGTH_LONG).show();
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
                    // The result is parsed as a generic map; a missing ret or msg key throws
                    // inside the try and ends the callback silently.
                    Map<String, Object> map = mapper.readValue(result, Map.class);
                    if (map == null) {
                        return;
                    }
                    String ret = map.get("ret").toString();
                    if ("200".equals(ret)) {
                        // On success the activity is not finished here; it closes only when the
                        // alert's positive button is pressed.
                        showInfo();
                    } else {
                        String error = map.get("msg").toString();
                        Toast.makeText(UpdateActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void showInfo() {
        // The click listener's dialog parameter shadows the loading-dialog field inside this
        // listener.
        Dialog alertDialog = new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("您的密码已修改成功！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateActivity.this.finish();
                    }

                })
                .create();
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
        // This guards against a request still running when the activity is destroyed, so its
        // dialog is not left attached to a dead window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
