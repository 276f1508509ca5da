/*
 * Obtains a guest token from the SOAP method "gettoken" and tracks progress in the static
 * tokenState shared by the whole process. fetchToken is the entry point. In state "0", and only
 * when ishuashui is true, it calls requestToken, which shows a progress dialog, runs the network
 * call on a new thread and passes the reply to a Handler. That Handler stores the token through
 * AppState.setGuestId and sets the state to "1", or back to "0" on failure. The request runs
 * asynchronously, so the first fetchToken call returns false and callers learn the outcome by
 * calling again.
 */
package com.ralrira.android.dtyb.util;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * A single lazily created instance is reused, and its ctx is replaced on each fetchToken call made
 * in state "0".
 */
public class TokenFetcher {
	// "0": 未获取, "2": 获取中, "1": 已获取
	public static String tokenState = "0";
	private static TokenFetcher _instance = null;
	private ProgressDialog progressDialog;
	private Context ctx;
	private final String methodName = "gettoken";

	/**
	 * Blocks the calling thread for one second so a request in progress has time to finish.
	 */
	private static void naptime(){
		try {
			Thread.sleep(1*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.interrupted();
		}	
	}
	
	/**
	 * Returns true only once a token has been stored. In state "2" it waits one second on the
	 * calling thread and then reports whether the state has become "1". The issswipcard flag is
	 * passed to requestToken but does not change the result.
	 */
	public static boolean fetchToken(Context ctx, boolean issswipcard, boolean ishuashui) {
		if ("1".equals(tokenState)) {
			return true;
		}
		else if ("0".equals(tokenState)) {
			// Without ishuashui, a missing token is reported as false and no request is made.
			if (!ishuashui) {
				return false;
			}
			if (_instance == null) {
				_instance = new TokenFetcher(ctx);
			}
			else {
				_instance.ctx = ctx;
			}

			return _instance.requestToken(issswipcard);
		}
		else if ("2".equals(tokenState)) {
			if (_instance != null) {
				naptime();
				return "1".equals(tokenState);
			}
		}

		return false;
	}

	/**
	 * ctx is set only while no token has been fetched; otherwise it stays null and requestToken
	 * refuses to run.
	 */
	private TokenFetcher(Context ctx) {
		if ("0".equals(tokenState)) {
			this.ctx = ctx;
		}
	}

	/**
	 * Each source is read in its own try block, so a failure in one leaves an empty string and the
	 * others are still used. The concatenated key is hashed with Digest.hash, and the raw key is
	 * returned if hashing throws.
	 */
	private String buildDeviceId() {
		String imeiCode = "";
		String mac = "";
		String bmac = "";

		//取得deviceId
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			imeiCode = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//取得wifi物理地址
		try {
			WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			mac = wifiInf.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
			mac = "";
		}

		//取得蓝牙物理地址
		try {
			bmac = BluetoothAdapter.getDefaultAdapter().getAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String key = imeiCode + mac + bmac;

		switch (0) {
		case 1:
			JSONObject jsonObj = null;
			String date = null, time = null;
			try {
				jsonObj = new JSONObject();
				date = jsonObj.getString("date");
				time = jsonObj.getString("second");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TimeSync.sync(date, time);
			break;
		default:
			break;
		}

		try {
			return Digest.hash(key);
		} catch (Exception e) {
			e.printStackTrace();
			return key;
		}
	}

	/**
	 * Every path returns false; the outcome arrives later through tokenState. Setting the state to
	 * "2" before the thread starts makes concurrent fetchToken calls wait instead of starting a
	 * second request.
	 */
	public boolean requestToken(final boolean issswipcard) {
		if (ctx == null || !"0".equals(tokenState)) {
			return false;
		}
		tokenState = "2";
		// A Handler built with no arguments is bound to the calling thread's Looper, so
		// requestToken must run on a thread that has one. The dialog cancel and the toasts then
		// also run on that thread.
		final Handler resultHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Log.i("DATA","handle message ");
				super.handleMessage(msg);
				// rtn is either the SOAP reply or the worker's error text, which is not JSON, so
				// parsing that text throws and the catch below resets the state.
				String rtn = msg.getData().getString("result");
				progressDialog.cancel();

				switch (0) {
				case 1:
					JSONObject jsonObj = null;
					String date = null, time = null;
					try {
						jsonObj = new JSONObject();
						date = jsonObj.getString("date");
						time = jsonObj.getString("second");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					TimeSync.sync(date, time);
					break;
				default:
					break;
				}

				try {
					JSONObject result = new JSONObject(rtn);
					// Success requires a boolean "result" that is true and a "token" string; any
					// other reply returns the state to "0".
					if (result.getBoolean("result")) {
						String id = result.getString("token");
						AppState.setGuestId(id);
						tokenState = "1";
					}
					else {
						tokenState = "0";
						Toast.makeText(ctx, result.getString("message"), Toast.LENGTH_LONG).show();
					}
					// Clearing ctx only after a parsed reply means this instance cannot request
					// again until fetchToken supplies a new context.
					ctx = null;
				}
				catch (Exception e) {
					tokenState = "0";
					e.printStackTrace();
					Toast.makeText(ctx, "请求异常!", Toast.LENGTH_LONG).show();
				}
			}
		};

		final Runnable fetchTask = new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				Bundle bd = new Bundle();
				Log.i("DATA","================OAuth==");
				try {
					AppConfig cfg = new AppConfig(ctx);
					String id = buildDeviceId();
					Log.i("DATA","=============id====="+id);
					// Produces a 14-digit local timestamp from year to second, which is sent as
					// "usertime" and also goes into the "mac" hash.
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", 
							Locale.CHINESE);
					String time = df.format(new Date());
					// The request code is the digest of the id, the timestamp and a constant with
					// its first 16 characters dropped; it is sent as the "mac" parameter.
					String code = Digest.hash(id + time + "SALT_PLACEHOLDER").substring(16);
					String reply = callGetToken(cfg, id, time, code);
					// 响应中含有token，不写入日志
					Log.i("DATA","=======soapObject=====");
					bd.putString("result", reply);
					msg.setData(bd);

					switch (0) {
					case 1:
						JSONObject jsonObj = null;
						String date = null, time1 = null;
						try {
							jsonObj = new JSONObject();
							date = jsonObj.getString("date");
							time1 = jsonObj.getString("second");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						TimeSync.sync(date, time1);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// The worker resets the state itself, and the Handler resets it again when it
					// fails to parse the error text.
					tokenState = "0";
					e.printStackTrace();	
					Log.i("DATA",""+e.getMessage());
					bd.putString("result", "请求异常!");
					msg.setData(bd);
				}
				// A message is sent on both the success path and the failure path, so the progress
				// dialog is always cancelled.
				resultHandler.sendMessage(msg);
			}
		};

		progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage("正在加载，请稍候...");
		progressDialog.setIndeterminate(true);
		// The dialog cannot be dismissed by the user, so only the Handler's cancel call closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		(new Thread(fetchTask)).start();

		return false;
	}

	/**
	 * Sends userid, usertime and mac to the member URL and returns the reply's text. On any
	 * exception it returns a JSON-like string; for example, the message "timeout" gives
	 * "{'message':timeout}", which has no "result" field, so the Handler's getBoolean throws and a
	 * generic toast is shown.
	 */
	private String callGetToken(AppConfig cfg, String id, String time, String code) {
		HttpTransportSE httpTransport = null;

		try {
			// 命名空间和方法名
			SoapObject request = new SoapObject(cfg.getNamespace(), this.methodName);
			Log.i("DATA","==============space====="+cfg.getNamespace());
			// 参数
			request.addProperty("userid", String.valueOf(id));
			request.addProperty("usertime", String.valueOf(time));
			request.addProperty("mac", String.valueOf(code));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			envelope.bodyOut = request;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(request);

			httpTransport = new HttpTransportSE(cfg.getMemberUrl());
			httpTransport.debug = true;

			// 调用webservice
			Log.i("DATA",cfg.getMemberUrl());
			httpTransport.call(null, envelope);
			return envelope.getResponse().toString();
		} catch (Exception e) {
			// httpTransport is still null if the failure happened before it was created, and any
			// exception while logging is swallowed so the error string is still returned.
			try {
				Log.e("SOAP_TEST", "==========e===="+e.toString());
				Log.e("SOAP_TEST", "=====errmsg==============="+e.getMessage());
				Log.e("SOAP_TEST", "========= Request start =========");
				Log.e("SOAP_TEST", httpTransport.requestDump);
				Log.e("SOAP_TEST", "========== Request end ==========");
				Log.e("SOAP_TEST", "========= Response start ========");
				Log.e("SOAP_TEST", (httpTransport.responseDump == null ? "" : httpTransport.responseDump));
				Log.e("SOAP_TEST", "========== Response end =========");
			} catch (Exception e2) { }
			return "{'message':"+e.getMessage()+"}";
		}
	}

}
