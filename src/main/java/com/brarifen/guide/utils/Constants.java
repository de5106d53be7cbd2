/*
 * Central constants shared across the app: a broadcast action for message counts, a dialable phone
 * URI, every server endpoint the HTTP helpers call, and a few mutable static fields.
 * SHOW_MESSAGE_COUNT is an ordinary string, so senders and receivers must use this exact text. The
 * endpoints are base URLs: callers either append query strings or send form parameters, as when
 * Tools.httpLocation adds guideId, lat and lng to URL_LOCATION. URLs starting with https go
 * through the port-443 SSL scheme registered in HttpUtils, and the rest use plain HTTP on port 80.
 */
package com.brarifen.guide.utils;

/**
 * 常量信息
 *
 */
public class Constants {
	/**
	 * action, 显示推送信息个数
	 */
	public static final String SHOW_MESSAGE_COUNT = "Intent.ACTION_SHOW_NOTIFICATION_MESSAGE";
	
	/**
	 * Neither final nor initialised, so it is null until some code assigns it, and its value is
	 * shared by the whole process.
	 */
	public static String USER_NAME;
	/**
	 * 电话号码
	 */
	public static final String PHONE = "tel:400-000-0000";
	/**
	 * 启动页面
	 */
	public static final String URL_WELCOME = "http://www.guide-app.example/guideMobileData/version?type=3";
	/**
	 * 服务日期
	 */
	public static final String URL_SERVICE_DATES = "http://www.guide-app.example/guideMobileData/guideServiceDate";
	/**
	 * 自由行订单服务
	 */
	public static final String URL_ORDER = "http://www.guide-app.example/guideMobileData/order";
	/**
	 * 登录
	 */
	public static final String URL_LOGIN = "https://www.guide-app.example/guideMobileData/login";
	/**
	 * 校验手机号是否注册
	 */
	public static final String URL_ISREGISTER = "https://www.guide-app.example/guideMobileData/isRegister";
	/**
	 * 上传位置信息
	 */
	public static final String URL_LOCATION = "https://www.guide-app.example/guideMobileData/saveGuideLocation";
	/**
	 * 修改密码
	 */
	public static final String URL_UPDATE_PASSWORD = "https://www.guide-app.example/guideMobileData/modifyPassword";
	/**
	 * 找回密码短信验证码
	 */
	public static final String URL_FORGET = "https://www.guide-app.example/guideMobileData/phoneVerify";
	/**
	 * 设置新密码
	 */
	public static final String URL_RESET_PASSWORD = "https://www.guide-app.example/guideMobileData/setNewPassword";
	/**
	 * 注册地址
	 */
	public static final String URL_REGISTER = "http://www.guide-app.example/guideMobileData/guideApplication";
	/**
	 * 保存服务日期
	 */
	public static final String URL_UPDATE_DATES = "http://www.guide-app.example/guideMobileData/updateGuideServiceDate";
	/**
	 * 查看一个自用订单的具体服务日期
	 */
	public static final String URL_ORDER_DATES = "http://www.guide-app.example/guideMobileData/dayOrder";
	/**
	 * 保存对游客的备注
	 */
	public static final String URL_SAVE_MARK = "http://www.guide-app.example/guideMobileData/saveGuideMark";
	/**
	 * 订单
	 */
	public static final String URL_ORDER_LIST = "http://www.guide-app.example/guideMobileData/orderList";
	/**
	 * 查询未读消息数量
	 */
	public static final String URL_MESSAGE_COUNT = "http://www.guide-app.example/guideMobileData/messageCount";
	/**
	 * 查询推送列表
	 */
	public static final String URL_MESSAGE_LIST = "http://www.guide-app.example/guideMobileData/guidePushList";
	/**
	 * 修改推送信息状态
	 */
	public static final String URL_UPDATE_MESSAGE = "http://www.guide-app.example/guideMobileData/updateReadFlag";
	
	/**
	 * TOTAL, TOTAL_ORDER and TOTAL_MESSAGE are plain mutable statics that start at 0, are not
	 * synchronized and go back to 0 whenever the process restarts.
	 */
	public static int TOTAL = 0;
	
	public static int TOTAL_ORDER = 0;
	
	public static int TOTAL_MESSAGE = 0;
}
