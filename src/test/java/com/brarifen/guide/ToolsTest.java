/*
 * Calls the app's HTTP helpers and Tools functions directly, with no activity: a form POST to
 * GuideServer and its JSON reply, an image download, a request nobody answers, and the phone
 * number and calendar day helpers.
 */
package com.brarifen.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.HttpUtils;
import com.brarifen.guide.utils.Tools;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class ToolsTest extends GuideBase {
    /** records what a request's callback was told */
    static class Answer implements HttpUtils.CallBack {
        String result;
        boolean timedOut;

        public void onStart() {
        }

        public void onFinish(String s) {
            result = s;
        }

        public void onTimeOut() {
            timedOut = true;
        }

        public void onNetError() {
        }
    }

    @Test
    public void httpPostSendsAFormAndReadMapReadsTheReply() {
        Answer answer = new Answer();
        // Sent as form pairs, which the server reads from the body of a form-encoded POST.
        HttpUtils.httpPost(Constants.URL_LOGIN, Arrays.<NameValuePair>asList(
                new BasicNameValuePair("phone", "13800000001"), new BasicNameValuePair("pwd", "123456")), answer);
        waitFor(() -> answer.result != null);
        Map<String, Object> reply = Tools.readMap(app, answer.result);
        // readMap gives JSON numbers as Integer, so the guide id equals 1.
        assertEquals(1, reply.get("guideId"));
        assertEquals("李明", reply.get("name"));
        assertNull(Tools.readMap(app, "not json"));
    }

    @Test
    public void getImageStreamReadsTheLogo() throws Exception {
        InputStream logo = Tools.getImageStream("http://www.guide-app.example/files/logo.jpg");
        byte[] data = Tools.readStream(logo);
        // The whole stream must match what getImage reads from the same address.
        assertArrayEquals(Tools.getImage("http://www.guide-app.example/files/logo.jpg"), data);
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);
    }

    @Test
    public void aServerThatDoesNotAnswerIsReportedAsATimeout() {
        Answer answer = new Answer();
        // GuideServer listens only on ports 80 and 443, so nothing answers on 81 and the callback
        // must report a timeout.
        HttpUtils.httpGet("http://www.guide-app.example:81/guideMobileData/login", answer);
        waitFor(() -> answer.timedOut);
        assertNull(answer.result);
    }

    @Test
    public void mobileNumbersAndCalendarDays() {
        assertTrue(Tools.isMobile("13800000001"));
        assertTrue(Tools.isMobile("18912345678"));
        // Eleven digits with an accepted second digit: 13 and 18 pass, 12 fails, as do ten or
        // twelve digits.
        assertFalse(Tools.isMobile("12800000001"));
        assertFalse(Tools.isMobile("1380000000"));
        assertFalse(Tools.isMobile("138000000012"));
        // getDay raises the month by one and pads it, 0 to 01 and 11 to 12, then appends a comma.
        assertEquals("2026-01-05,", Tools.getDay("2026-0-05"));
        assertEquals("2026-12-31,", Tools.getDay("2026-11-31"));
    }
}
