/*
 * Stores the logged-in guide's id, name and phone, plus two saved time strings, in the shared
 * preferences file named user, and keeps the JPush alias in step with the stored user. keepUser
 * writes the profile and binds the alias. The getters read single keys back with defaults of 0 or
 * the empty string. clear wipes every key and resets the alias. Every write uses commit, so the
 * values are on disk before the method returns.
 */
package com.brarifen.guide.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Date;
import java.util.Set;

/**
 * 保存用户
 *
 */
public class UserKeeper {
	private static final String USER = "user";
	
	/**
	 * 保存用户
	 * @param context
	 * @param guideId
	 * @param name
	 * @param phone
	 */
	public static void keepUser(Context context, int guideId, String name, String phone) {
		SharedPreferences pref = context.getSharedPreferences(USER, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("guideId", guideId);
		editor.putString("phone", phone);
		editor.putString("name", name);
		editor.commit();
		
		// The alias is G followed by the id, so guideId 42 gives G42; the SDK reports the result
		// asynchronously, and it is only printed.
		JPushInterface.setAlias(context, "G"+guideId, new TagAliasCallback(){
			@Override
			public void gotResult(int responseCode, String alias, Set<String> tags) {
				System.out.println(responseCode + "," + alias + "," + tags);
			}
		});
	}
	
	/**
	 * 获取用户id
	 * @param context
	 * @return
	 */
	public static int getGuideId(Context context){
		// 0 stands both for a null context and for no saved user, and Tools.httpLocation treats it
		// as no user.
		return context == null ? 0 : context.getSharedPreferences(USER, Context.MODE_APPEND).getInt("guideId", 0);
	}
	
	/**
	 * 获取手机号
	 * @return
	 */
	public static String getPhone(Context context){
		return context == null ? "" : context.getSharedPreferences(USER, Context.MODE_APPEND).getString("phone", "");
	}
	
	/**
	 * 保存更新服务日期的系统时间
	 * @param context
	 */
	public static void keepUpdateTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences(USER, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// The current day is stored in TimeUtils.DATE_FORMAT_DATE, so whoever reads the time key
		// must parse it with the same format.
		editor.putString("time", TimeUtils.date2string(new Date(),
				TimeUtils.DATE_FORMAT_DATE));
		editor.commit();
	}

	/**
	 * 保存电话logo时间
	 * @param context
	 */
	public static void keepLogoTime(Context context, String date) {
		SharedPreferences pref = context.getSharedPreferences(USER,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("logo", date);
		editor.commit();
	}

	/**
	 * 获取电话logo时间
	 * @param context
	 */
	public static String getLogoTime(Context context) {
		// Unlike getGuideId and getPhone, this getter and the ones below do not check for a null
		// context and throw on one.
		return context.getSharedPreferences(USER, Context.MODE_APPEND)
				.getString("logo", "");
	}

	/**
	 * 获取更新服务器系统时间
	 * 
	 * @param context
	 * @return
	 */
	public static String getUpdateTime(Context context) {
		return context.getSharedPreferences(USER, Context.MODE_APPEND)
				.getString("time", "");
	}
	
	/**
	 * 获取用户名
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserName(Context context) {
		return context.getSharedPreferences(USER, Context.MODE_APPEND)
				.getString("name", "");
	}
	
	public static void clear(Context context){
		SharedPreferences pref = context.getSharedPreferences(USER, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in the file, including time and logo, not just the user fields.
		editor.clear();
		editor.commit();
		
		// The alias is set to an empty value and the result is ignored.
		JPushInterface.setAlias(context, "", new TagAliasCallback(){
			@Override
			public void gotResult(int responseCode, String alias, Set<String> tags) {
				
			}
		});
	}
}
