/*
 * Saves and reloads a list of account name and password pairs in encrypted form, and checks
 * credentials against a SOAP login service. saveResults and loadResults share the SP_SXSB
 * preferences file with MenuRepository, under the key RESULT_DATA. The same Encryptor key string
 * must be used on both sides for the round trip to work. login is independent of them and blocks
 * on the network.
 */
package com.ralrira.android.dtyb.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.net.network.Encryptor;

import java.util.List;
import java.util.Map;

public class SessionStore {
	private Context context;

	public SessionStore(Context context) {
		this.context = context;
	}

	/**
	 * 保存Result结果
	 * 
	 * @param resultList
	 */
	public void saveResults(List resultList) {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < resultList.size(); i++) {
			Map account = (Map) resultList.get(i);
			// Each map contributes its name and pwd values, each followed by a comma, so two
			// accounts a/1 and b/2 give "a,1,b,2,".
			sb.append(String.format("%s,%s,", account.get("name"), account.get("pwd")));
		}

		String seData = Encryptor.encrypt(sb.toString(), "KEY_HERE");

		Editor editor = context.getSharedPreferences("SP_SXSB", Context.MODE_PRIVATE).edit();
		editor.putString("RESULT_DATA", seData);
		editor.commit();
	}

	/**
	 * 加载 Result结果
	 */
	public String[] loadResults() {
		SharedPreferences prefs = context.getSharedPreferences("SP_SXSB", Context.MODE_PRIVATE);
		String seData = prefs.getString("RESULT_DATA", null);
		if (seData != null) {
			// The decrypted text splits back into alternating names and passwords, for example
			// [a,1,b,2]. A null return means nothing was ever saved.
			return Encryptor.decrypt(seData, "KEY_HERE").split(",");
		}
		return null;
	}

	/**
	 * 通过登陆接口验证用户名密码
	 * @param name 用户名
	 * @param password 密码
	 * @return 接口返回结果，失败时为null
	 */
	public String login(String name, String password) {
		String resultData=null;
		try {
			// Everything from here runs inside the try. A null name fails at toUpperCase, and any
			// SOAP or network error is also caught. In both cases the failure is logged and login
			// returns null.
			AppConfig server=new AppConfig(context);
			// 指定WebService的命名空间和调用的方法名
			SoapObject rpc = new SoapObject(server.getNamespace(), "login0");
			// 设置调用WebService接口需要传入的参数
			rpc.addProperty("aaz500", name.toUpperCase());
			rpc.addProperty("passwd", password);
			rpc.addProperty("zdlx", "11");

			// 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);

			envelope.bodyOut = rpc;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(
					server.getMemberUrl());
			ht.debug = true;
			System.out.println(server.getMemberUrl());
			ht.call(null, envelope);

			resultData=envelope.getResponse().toString();
		} catch (Exception e) {
			Log.e("WEBSERVICE", "F" + e.getMessage());
		}

		return resultData;
	}
}
