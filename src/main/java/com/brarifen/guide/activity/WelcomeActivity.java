/*
 * Splash screen: it shows an optional logo image from app storage, then after one second opens the
 * login screen when the stored guide id is 0 or the main screen otherwise, and finishes itself.
 * For a stored guide id it also starts the location service immediately. onDestroy cancels the
 * pending launch.
 */
package com.brarifen.guide.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import cn.jpush.android.api.InstrumentedActivity;

import com.brarifen.guide.R;
import com.brarifen.guide.service.LocationService;
import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class WelcomeActivity extends InstrumentedActivity {
    /**
     * Holds the delayed navigation so onDestroy can cancel it through the same handler.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        MobclickAgent.onEvent(this, "G011");

        // The file name is appended directly, so the directory string must already end with a
        // separator.
        String logoPath = Tools.getAlbumStorageDir(this) + "logo.jpg";
        ImageView myView = (ImageView) findViewById(R.id.img_welcome);

        File file = new File(logoPath);
        // decodeFile yields null for an unreadable file, in which case the layout's own image
        // stays.
        if (file != null && file.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(logoPath);
            if (bm != null) {
                myView.setImageBitmap(bm);
            }
        }

        // Read once and made final so the delayed runnable and the service check use the same
        // value.
        final int guideid = UserKeeper.getGuideId(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, guideid == 0 ? LoginActivity.class : MainActivity.class);
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();
            }
        }, 1000);

        if (guideid != 0) {
            Intent serviceIntent = new Intent(this, LocationService.class);
            startService(serviceIntent);
        }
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
        // A null token removes every pending callback, so leaving within the first second does not
        // open the next screen.
        handler.removeCallbacksAndMessages(null);
    }

}
