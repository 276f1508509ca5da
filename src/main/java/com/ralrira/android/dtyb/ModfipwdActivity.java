/*
 * Lets a user change their password through a SOAP web service. onCreate fills the card number
 * from the launching intent and wires a button. The button checks connectivity and four required
 * fields, then shows a progress dialog that cannot be cancelled and starts a background thread.
 * That thread reads the password fields, calls changePassword and posts the reply string under the
 * key "result" to a Handler on the main thread. The handler closes the dialog, then finishes with
 * RESULT_OK when the JSON reply's boolean "result" is true; otherwise it shows the server's
 * message or a generic failure toast.
 */
package com.ralrira.android.dtyb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.net.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class ModfipwdActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
	/**
	 * Created in the click handler just before the worker thread starts, and cancelled by the
	 * handler when the reply arrives; the handler relies on it being set by then.
	 */
	private ProgressDialog progressDialog;
	private Button changeButton;
	private AppConfig helper;
	private MyBarActivity barFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_modifypwd);
		helper = new AppConfig(getBaseContext());
		// 解决EditText键盘自动弹出
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView) barFragment.getView().findViewById(R.id.ItemTitle)).setText("修改密码");
		((TextView) barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");

		changeButton = (Button) findViewById(R.id.btnxg);
		// This only fills the field. changePassword later reads the card number back from the
		// field, so any edit the user makes is what gets sent.
		final String aaz500 = getIntent().getStringExtra("aaz500");

		((EditText) findViewById(R.id.txt_aaz500)).setText(aaz500);

		// 主线程
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// changePassword returns null on any failure. Null is replaced with an empty
				// string, which JSONObject rejects with JSONException, so the generic failure
				// toast appears.
				String reply = msg.getData().getString("result");
				progressDialog.cancel();
				try {
					JSONObject json = new JSONObject(reply != null ? reply : "");
					// A reply such as {"result":true} closes the screen with RESULT_OK for the
					// caller. {"result":false,"message":"..."} keeps the screen open and toasts
					// that message. If "message" is missing, it throws and the generic toast
					// appears instead.
					if (json.getBoolean("result")) {
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						Toast.makeText(ModfipwdActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(ModfipwdActivity.this, "密码修改失败，请重试！", Toast.LENGTH_LONG).show();
				}
			}
		};

		// 后台线程
		final Runnable runnable = new Runnable() {
			String result = "";

			@Override
			public void run() {
				Message msg = new Message();
				Bundle data = new Bundle();
				// The worker reads the fields when it runs and trims them, so leading and trailing
				// spaces are never sent.
				String passwd = ((EditText) findViewById(R.id.txt_passwd)).getText().toString().trim();
				String passwd2 = ((EditText) findViewById(R.id.txt_passwd2)).getText().toString().trim();
				String oldPasswd = ((EditText) findViewById(R.id.txt_oldpwd)).getText().toString().trim();
				// Both the new password and the confirmation go to the service; this screen does
				// not compare them.
				result = changePassword(oldPasswd, passwd, passwd2);
				data.putString("result", result);
				msg.setData(data);
				handler.sendMessage(msg); // 向Handler发送消息,更新UI
			}
		};

		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks stop at the first problem, in this order: network, card number, old
				// password, new password, confirmation. The request starts only when all of them
				// pass.
				if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
					new AlertDialog.Builder(ModfipwdActivity.this).setTitle("提示").setMessage("当前网络不可用！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				} else if ("".equals(((EditText) findViewById(R.id.txt_aaz500)).getText().toString().toUpperCase().trim())) {
					new AlertDialog.Builder(ModfipwdActivity.this).setTitle("提示").setMessage("请输入社保卡号！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else if ("".equals(((EditText) findViewById(R.id.txt_oldpwd)).getText().toString().trim())) {
					new AlertDialog.Builder(ModfipwdActivity.this).setTitle("提示").setMessage("请旧密码！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else if ("".equals(((EditText) findViewById(R.id.txt_passwd)).getText().toString().trim())) {
					new AlertDialog.Builder(ModfipwdActivity.this).setTitle("提示").setMessage("请输入密码！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else if ("".equals(((EditText) findViewById(R.id.txt_passwd2)).getText().toString().trim())) {
					new AlertDialog.Builder(ModfipwdActivity.this).setTitle("提示").setMessage("请确认密码！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else {
					// 显示一个progressdialog，请求结束后关闭
					progressDialog = new ProgressDialog(ModfipwdActivity.this);
					progressDialog.setMessage("正在提交注册信息，请稍候...");
					progressDialog.setIndeterminate(true);// 设置ProgressDialog 是否为不明确
					// Because the dialog cannot be cancelled, the user waits on it until the
					// handler cancels it when the reply comes.
					progressDialog.setCancelable(false); // 设置ProgressDialog 能否按回退键取消
					progressDialog.show();
					new Thread(runnable).start(); // 启动后台服务线程
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * 调用web service修改密码接口
	 * 
	 * @param userPwd0 旧密码
	 * @param userPwd1 新密码
	 * @param userPwd2 确认密码
	 * @return 接口返回结果，出错时为null
	 */
	public String changePassword(String userPwd0, String userPwd1, String userPwd2) {
		// Stays null unless the call yields a response, and the handler treats null as failure.
		String result = null;
		SoapObject rpc = new SoapObject(helper.getNamespace(), "changepassword");
		try {
			// Trimmed and upper-cased, the same way the click handler checks it for emptiness.
			String aaz500 = ((EditText) findViewById(R.id.txt_aaz500)).getText().toString().toUpperCase().trim();
			rpc.addProperty("aaz500", aaz500);
			rpc.addProperty("oldpasswd", userPwd0);
			rpc.addProperty("newpasswd", userPwd1);
			rpc.addProperty("apassword", userPwd2);
			// SOAP 1.0 envelope with dotNet off; bodyOut and setOutputSoapObject both point at the
			// same request object.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			envelope.bodyOut = (rpc);
			envelope.dotNet = false;
			envelope.setOutputSoapObject(rpc);
			HttpTransportSE ht = new HttpTransportSE(helper.getMemberUrl());
			ht.debug = true;
			// Called with a null SOAP action against getMemberUrl, using the namespace from
			// getNamespace. It blocks the worker thread until a response or an error.
			ht.call(null, envelope);
			System.out.println("response:" + envelope.getResponse().toString());
			// The response's string form is what the handler parses as JSON.
			result = envelope.getResponse().toString();
		} catch (Exception ex) {
			// Network errors, SOAP faults and parse errors are all logged and swallowed.
			// String.valueOf turns a null exception message into text so the log call still works.
			Log.e("WEBSERVICE", String.valueOf(ex.getMessage()));
		}
		return result;
	}

	@Override
	public void onBackClick() {
		// Sends the bar's back control through the normal back behaviour.
		onBackPressed();
	}
}
