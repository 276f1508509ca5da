/*
 * Keeps the session and user profile in static fields shared across the whole process, written
 * after login and read from anywhere without an instance. buildRequests turns that state into a
 * kXML DOM request element. The element carries an encrypted token built from a timestamp plus
 * either the user id and token when logged in, or the guest id and a fixed label otherwise.
 */
package com.ralrira.android.dtyb.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import com.ralrira.android.net.network.Encryptor;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 全局对象，app的全局数据存放于此
 * @property SessionKey 跟服务器会话有关的key
 * @property ShowLatestTip 获取到不兼容的最新版本信息之后设置为true, 用于显示停用版本的提示
 * @property HasToken 检测token是否存在，用于检测登陆状态
 * @property ClearToken 退出时清除token
 * @property OrgCode 用户单位代码
 * @property OrgName 用户单位名称
 * @property DeptCode 用户部门代码
 * @property DeptName 用户部门名称
 * @property SiteCode 用户分局代码
 * @property AreaCode 用户地区代码
 * @property AreaName 用户地区名称
 * @property Token 服务器给予当前用户的访问令牌
 * @property RoleCode 用户角色名
 * @property AccountName 用户姓名
 * @property Encrypt 加密编码，设置为本地固定密码
 * @property BuildRequests 设置参数
 */
public class AppState {
	/**
	 * One key for every request and every user, passed to Encryptor.encrypt in buildRequests.
	 */
	private static String encryptKey = "ENCRYPT_KEY_PLACEHOLDER";

	private static String sessionKey;

	/**
	 * Set to true by UpdateChecker when the server's first version part differs from the installed
	 * one; nothing here resets it.
	 */
	private static boolean showLatestTip;
	/**
	 * Null or empty means logged out: hasToken checks both and clearToken sets null.
	 */
	private static String token;
	private static String orgCode;
	private static String orgName;
	private static String deptCode;
	private static String deptName;
	private static String siteCode;
	private static String siteName;
	private static String areaCode;
	private static String areaName;
	private static String roleCode;
	private static String accountName;
	private static String loginName;
	/**
	 * Placed in the token only while hasToken is true, guestId only otherwise; neither has a
	 * getter, and an unset id is written as the text null by String.format.
	 */
	private static String userId;
	private static String guestId;

	public static String getSessionKey() {
		return sessionKey;
	}

	public static void setSessionKey(String value) {
		sessionKey = value;
	}

	public static void setGuestId(String value) {
		guestId = value;
	}

	public static boolean getShowLatestTip() {
		return showLatestTip;
	}

	public static void setShowLatestTip(boolean value) {
		showLatestTip = value;
	}

	/**
	 * An empty string counts like null, so setToken with empty text also reads as logged out.
	 */
	public static boolean hasToken() {
		return token != null && !"".equals(token);
	}

	public static void clearToken() {
		token = null;
	}

	public static String getOrgCode() {
		return orgCode;
	}

	public static void setOrgCode(String value) {
		orgCode = value;
	}

	public static String getOrgName() {
		return orgName;
	}

	public static void setOrgName(String value) {
		orgName = value;
	}

	public static void setDeptCode(String deptCode) {
		AppState.deptCode = deptCode;
	}

	public static String getSiteName() {
		return siteName;
	}

	public static void setDeptName(String deptName) {
		AppState.deptName = deptName;
	}

	public static void setSiteCode(String siteCode) {
		AppState.siteCode = siteCode;
	}

	public static String getAreaCode() {
		return areaCode;
	}

	public static void setSiteName(String siteName) {
		AppState.siteName = siteName;
	}

	public static String getAreaName() {
		return areaName;
	}

	public static void setAreaCode(String areaCode) {
		AppState.areaCode = areaCode;
	}
	
	public static String getToken() {
		return token;
	}

	public static void setAreaName(String areaName) {
		AppState.areaName = areaName;
	}


	public static String getRoleCode() {
		return roleCode;
	}

	public static void setToken(String token) {
		AppState.token = token;
	}

	public static String getAccountName() {
		return accountName;
	}

	public static void setRoleCode(String roleCode) {
		AppState.roleCode = roleCode;
	}

	/**
	 * 初始化webservice请求
	 */
	public static Element[] buildRequests() {
		// One root element named hello in the namespace that AppConfig.getNamespace defaults to;
		// it is hard-coded here, so a namespace set in config does not reach it.
		Element[] requests = new Element[] { new Element()
				.createElement("http://webservice.dtyb.example/", "hello") };
		// 对当前时间和Token进行加密
		String source = String.format("%s", new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss SSS", Locale.CHINESE).format(new Date()));
		// Plaintext is id;secret;timestamp with the pattern yyyy-MM-dd HH:mm:ss SSS, so two calls
		// a millisecond apart already differ.
		if (hasToken()) {

			source = String.format("%s;%s;%s", userId, token, source);
		} else {
			// Guests send the fixed word appuser where a logged-in user's token would go.
			source = String.format("%s;%s;%s", guestId, "appuser", source);
		}
		String encrypt = Encryptor.encrypt(source, encryptKey);
		// The encrypted text becomes a token child of the root element, the only content the
		// request carries.
		Element tokenNode = requests[0].createElement("http://webservice.dtyb.example/", "token");
		tokenNode.addChild(Node.TEXT, encrypt);
		requests[0].addChild(Node.ELEMENT, tokenNode);
		switch (0) {
		case 1:
			String utcTime = null;
			String offset;
			try {
				JSONObject json = new JSONObject();
				// 更新偏移量
				utcTime = json.getString("date");
				offset = json.getString("second");
			} catch (JSONException e) {
				e.printStackTrace();
				offset = null;
			}

			TimeSync.sync(utcTime, offset);
			break;
		default:
		}
		return requests;
	}

	public static void setLoginName(String loginName) {
		AppState.loginName = loginName;
	}

	public static void setAccountName(String accountName) {
		AppState.accountName = accountName;
	}

	
	public static void setUserId(String userId) {
		AppState.userId = userId;
	}
	
}
