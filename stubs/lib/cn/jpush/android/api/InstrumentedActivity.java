package cn.jpush.android.api;

import android.app.Activity;

/**
 * Stand-in for the push SDK's InstrumentedActivity (the SDK can't be had here):
 * a plain Activity that WelcomeActivity extends.
 */
public class InstrumentedActivity extends Activity {
}
