/*
 * Robolectric tests that drive the account screens (login, register, forgot, reset and change
 * password) by typing into fields and clicking buttons. Each test asserts the started activity,
 * the toast or inline error text, and what the server recorded: its SMS codes, its requests, its
 * applications and its guide records. The registered guide PHONE has guide id 1, name 李明 and
 * password 123456. The helpers open, type, started, toastAfter, waitFor, text, keepGuide, app and
 * server come from GuideBase.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brarifen.guide.activity.ForgetActivity;
import com.brarifen.guide.activity.LoginActivity;
import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.RegisterActivity;
import com.brarifen.guide.activity.ResetActivity;
import com.brarifen.guide.activity.UpdateActivity;
import com.brarifen.guide.service.LocationService;
import com.brarifen.guide.utils.UserKeeper;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends GuideBase {
    /**
     * The only registered phone. The other numbers used below are unregistered or new to the
     * server.
     */
    private static final String PHONE = "13800000001";

    @Test
    public void loginKeepsTheGuideStartsLocationAndOpensMain() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edit_login_phone, PHONE);
        type(login, R.id.edit_login_password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // Login is only done once MainActivity has started. The stored id and name must then match
        // the server's record for PHONE.
        started(MainActivity.class);
        assertSentSecretly("login", "123456");
        assertEquals(1, UserKeeper.getGuideId(app));
        assertEquals("李明", UserKeeper.getUserName(app));
        // LoginActivity's success path must start the location service before finishing.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesBlankFieldsAndAWrongPassword() {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("phone", PHONE);
        // The "phone" extra must prefill the field, which leaves only the password empty.
        LoginActivity login = open(LoginActivity.class, intent);
        assertEquals(PHONE, text(login.getWindow().getDecorView(), R.id.edit_login_phone));
        // With the phone filled and the password empty, the password tip is the toast.
        assertEquals(app.getString(R.string.tip_passwod_null), toastAfter(() -> login.findViewById(R.id.btn_login).performClick()));
        // A single space is blank after trim, so the phone tip comes first even though the
        // password is also empty.
        type(login, R.id.edit_login_phone, " ");
        assertEquals(app.getString(R.string.tip_phone_null), toastAfter(() -> login.findViewById(R.id.btn_login).performClick()));
        type(login, R.id.edit_login_phone, PHONE);
        type(login, R.id.edit_login_password, "wrong");
        // The server's own refusal text is toasted, and no guide is kept, so the stored id stays
        // 0.
        assertEquals("密码错误", toastAfter(() -> login.findViewById(R.id.btn_login).performClick()));
        assertEquals(0, UserKeeper.getGuideId(app));
    }

    @Test
    public void loginLinksToForgetAndRegister() {
        LoginActivity login = open(LoginActivity.class);
        // These buttons open their screens without any network call.
        login.findViewById(R.id.btn_forget).performClick();
        started(ForgetActivity.class);
        login.findViewById(R.id.btn_register).performClick();
        started(RegisterActivity.class);
    }

    /** sends the code for the phone typed and returns the one the server texts to that phone */
    private String sendCode(Activity activity, String phone) {
        type(activity, R.id.edit_phone, phone);
        activity.findViewById(R.id.btn_send_code).performClick();
        // Waits first for the server to hold a code for this phone, then for the send button's
        // text to be only digits, so the request has been answered before the code is used.
        waitFor(() -> server.codes.containsKey(phone));
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.btn_send_code).matches("\\d+"));
        return server.codes.get(phone);
    }

    /** the password went to the server over https, in the body and in no URL */
    private void assertSentSecretly(String call, String password) {
        // At least one request to the call must exist, or the loop below would pass on nothing.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("/" + call)));
        for (String request : server.requests) {
            // Every request to the call must start with "https " and must not contain the password
            // in its recorded text.
            assertTrue(request, !request.contains("/" + call) || request.startsWith("https ") && !request.contains(password));
        }
    }

    @Test
    public void registerSendsTheApplicationWithTheSmsCode() {
        RegisterActivity register = open(RegisterActivity.class);
        String code = sendCode(register, "13900000099");
        type(register, R.id.edit_code, code);
        // The name and card number contain inner spaces, and the test expects them stored exactly
        // as typed, for example "王 芳".
        type(register, R.id.edit_name, "王 芳");
        type(register, R.id.edit_card, "D 1234");
        register.findViewById(R.id.btn_register).performClick();
        // Registration has ended once an alert appears. Clicking its positive button must finish
        // the screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Map<String, Object> application = server.applications.get(0);
        assertEquals("13900000099", application.get("phone"));
        assertEquals("王 芳", application.get("userName"));
        assertEquals("D 1234", application.get("guideCardNumber"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(register::isFinishing);
    }

    @Test
    public void registerChecksEachFieldBeforeSending() {
        RegisterActivity register = open(RegisterActivity.class);
        TextView msg = register.findViewById(R.id.tv_phone_error);
        // An invalid phone such as "12345" shows the error text and the highlighted background
        // while typing, before any click.
        type(register, R.id.edit_phone, "12345");
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertEquals(R.drawable.edittext_shape_on, shadowOf(register.findViewById(R.id.edit_phone).getBackground()).getCreatedFromResId());
        type(register, R.id.edit_phone, "");
        // Clearing the field hides the error as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, msg.getVisibility());
        // The checks run in order (phone, then code, then name), each reported in the same inline
        // text view, and nothing is sent while any one fails.
        assertMessage(register, R.id.btn_register, R.string.tip_phone_error);
        String code = sendCode(register, "13900000098");
        assertMessage(register, R.id.btn_register, R.string.tip_code_null);
        type(register, R.id.edit_code, code);
        assertMessage(register, R.id.btn_register, R.string.tip_name_not_null);
        assertTrue(server.applications.isEmpty());
    }

    private static void assertMessage(Activity activity, int button, int message) {
        // Unlike login's toasts, these forms report problems in the tv_phone_error view, even on
        // the password screens.
        activity.findViewById(button).performClick();
        TextView msg = activity.findViewById(R.id.tv_phone_error);
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertEquals(activity.getString(message), msg.getText().toString());
    }

    @Test
    public void forgetChecksTheCodeAndTheGuideThenOpensReset() {
        ForgetActivity forget = open(ForgetActivity.class);
        String code = sendCode(forget, PHONE);
        type(forget, R.id.edit_code, code);
        forget.findViewById(R.id.btn_forget_next).performClick();
        // ResetActivity must receive both the phone and the verified code as extras.
        Intent reset = started(ResetActivity.class);
        assertEquals(PHONE, reset.getStringExtra("phone"));
        assertEquals(code, reset.getStringExtra("code"));
    }

    @Test
    public void theServerChecksEachSmsCodeAgainstItsOwnPhone() {
        ForgetActivity forget = open(ForgetActivity.class);
        // A code sent to one phone must be refused for another. This is checked on both forget and
        // register, and neither may save anything or open a screen.
        String code = sendCode(forget, "13700000000");
        type(forget, R.id.edit_phone, PHONE);
        type(forget, R.id.edit_code, code);
        assertEquals("验证码错误", toastAfter(() -> forget.findViewById(R.id.btn_forget_next).performClick()));
        RegisterActivity register = open(RegisterActivity.class);
        code = sendCode(register, "13900000099");
        type(register, R.id.edit_phone, "13900000098");
        type(register, R.id.edit_code, code);
        type(register, R.id.edit_name, "Wang");
        assertEquals("验证码错误", toastAfter(() -> register.findViewById(R.id.btn_register).performClick()));
        assertTrue(server.applications.isEmpty());
        assertTrue(shadowOf(app).peekNextStartedActivity() == null);
    }

    @Test
    public void forgetShowsTheServersRefusalOfAnUnknownPhone() {
        ForgetActivity forget = open(ForgetActivity.class);
        // 13700000000 can receive a code but has no guide record, so the server refuses it with
        // its own message.
        String code = sendCode(forget, "13700000000");
        type(forget, R.id.edit_code, code);
        String toast = toastAfter(() -> forget.findViewById(R.id.btn_forget_next).performClick());
        assertEquals("该手机号未注册", toast);
        assertTrue(shadowOf(app).peekNextStartedActivity() == null);
    }

    @Test
    public void resetSetsTheNewPasswordAndOpensLogin() {
        // Puts a code on the server directly instead of sending one, since ResetActivity takes
        // phone and code as extras.
        server.codes.put(PHONE, "246810");
        ResetActivity reset = open(ResetActivity.class, new Intent(app, ResetActivity.class)
                .putExtra("phone", PHONE).putExtra("code", "246810"));
        type(reset, R.id.edit_reset_password, "654321");
        type(reset, R.id.edit_reset_password2, "654321");
        reset.findViewById(R.id.btn_save_password).performClick();
        // Login must reopen with the phone extra, which LoginActivity uses to prefill its field.
        assertEquals(PHONE, started(LoginActivity.class).getStringExtra("phone"));
        assertSentSecretly("setNewPassword", "654321");
        // Guide 1's stored password must now be the new one.
        assertEquals("654321", server.guide(1).get("pwd"));
    }

    @Test
    public void passwordFormsRefuseBlankAndUnmatchedPasswords() {
        // Started without a "code" extra, since these checks stop before any request.
        ResetActivity reset = open(ResetActivity.class, new Intent(app, ResetActivity.class).putExtra("phone", PHONE));
        assertMessage(reset, R.id.btn_save_password, R.string.tip_passwod_null);
        type(reset, R.id.edit_reset_password, "654321");
        type(reset, R.id.edit_reset_password2, "654320");
        assertMessage(reset, R.id.btn_save_password, R.string.tip_passwod_not_match);
        UpdateActivity update = open(UpdateActivity.class);
        type(update, R.id.edit_udpate_password1, "654321");
        type(update, R.id.edit_udpate_password2, "654321");
        // A filled new password with an empty old one still gives the blank tip.
        assertMessage(update, R.id.btn_save_password, R.string.tip_passwod_null);
        type(update, R.id.edit_udpate_password_old, "123456");
        type(update, R.id.edit_udpate_password2, "654320");
        assertMessage(update, R.id.btn_save_password, R.string.tip_passwod_not_match);
        // No failed form may change the stored password.
        assertEquals("123456", server.guide(1).get("pwd"));
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        // keepGuide() runs before UpdateActivity opens.
        keepGuide();
        UpdateActivity update = open(UpdateActivity.class);
        type(update, R.id.edit_udpate_password_old, "000000");
        type(update, R.id.edit_udpate_password1, "654321");
        type(update, R.id.edit_udpate_password2, "654321");
        // A wrong old password is refused by the server with its own message.
        assertEquals("原密码错误", toastAfter(() -> update.findViewById(R.id.btn_save_password).performClick()));
        type(update, R.id.edit_udpate_password_old, "123456");
        update.findViewById(R.id.btn_save_password).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("654321", server.guide(1).get("pwd"));
        assertSentSecretly("modifyPassword", "654321");
        // Success ends in an alert with the server's confirmation text, and the new password is
        // stored and was sent over https.
        assertEquals("您的密码已修改成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
