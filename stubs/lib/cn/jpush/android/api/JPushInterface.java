package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push SDK's entry point (the push service can't be had here).
 * The action and extra names are this project's own; the manifest's receiver lists the actions.
 */
public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "com.brarifen.guide.push.REGISTRATION";
	public static final String ACTION_NOTIFICATION_RECEIVED = "com.brarifen.guide.push.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.brarifen.guide.push.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "com.brarifen.guide.push.RICHPUSH_CALLBACK";
	public static final String EXTRA_REGISTRATION_ID = "com.brarifen.guide.push.EXTRA_REGISTRATION_ID";
	public static final String EXTRA_EXTRA = "com.brarifen.guide.push.EXTRA_EXTRA";

	private static String alias;

	/** Keeps the alias the pushes are addressed to and reports success. */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		JPushInterface.alias = alias;
		// Calls back at once with code 0 and null tags; the SDK calls back asynchronously after
		// its server replies.
		callback.gotResult(0, alias, null);
	}
}
