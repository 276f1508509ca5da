/*
 * A form for leaving a message tagged with an area, sent to the server as a URL-encoded POST.
 * onCreate fills an area spinner from a bundled plist and keeps matching key and name lists.
 * Submit checks five required fields, then builds a new Handler and Runnable for that submission
 * and starts the Runnable on its own thread behind a progress dialog that cannot be cancelled. The
 * thread posts the form and hands either the response body or an empty string to the handler. The
 * handler closes the dialog and reports success or asks the user to retry.
 */
package com.ralrira.android.dtyb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.ralrira.android.dtyb.util.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言
 */
public class MsgFormActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

	/**
	 * Created just before the worker thread starts; the handler cancels it when the result
	 * arrives.
	 */
	private ProgressDialog progressDialog;
	private Button submitButton;
	private AppConfig helper;
	private MyBarActivity barFragment;
	private ArrayAdapter<String> areaAdapter;
	private Spinner areaSpinner;
	/**
	 * areaKeys and areaNames are parallel lists: index i in both comes from the same plist entry.
	 * The spinner shows the names, and submission sends the key at the selected position, so both
	 * lists must keep the same order and length.
	 */
	private List<String> areaKeys;
	private List<String> areaNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_form);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView) barFragment.getView().findViewById(R.id.ItemTitle)).setText("留言");
		((TextView) barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");

		helper = new AppConfig(this);
		areaKeys = new ArrayList<String>();
		areaNames = new ArrayList<String>();

		// 读取字典表
		Dict dict = loadDictionary("dict.plist");
		// The plist root must hold an "area" array. Each entry is a dict with string "key" and
		// "value" entries; any other shape fails a cast and onCreate throws.
		Array areaArray = dict.getConfigurationArray("area");
		Map<String, PListObject> node;
		// Entries keep their plist order. For example, entry 0 becomes areaKeys[0], areaNames[0]
		// and spinner position 0.
		for (int i = 0; i < areaArray.size(); i++) {
			node = ((Dict) areaArray.get(i)).getConfigMap();
			areaKeys.add(((com.longevitysoft.android.xml.plist.domain.String) node.get("key")).getValue());
			areaNames.add(((com.longevitysoft.android.xml.plist.domain.String) node.get("value")).getValue());
		}
		// The adapter gets a snapshot array of the names, so later changes to areaNames would not
		// reach the spinner.
		areaSpinner = (Spinner) findViewById(R.id.spinnerArea);
		// 将可选内容与ArrayAdapter连接起来
		areaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, areaNames.toArray(new String[areaNames.size()]));
		// 设置下拉列表的风格
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		areaSpinner.setAdapter(areaAdapter);

		submitButton = (Button) findViewById(R.id.btnSubmit);

		// Name, ID card number, phone, title and content are required, checked in that order and
		// stopping at the first empty one. The social security card number and the email may be
		// left empty. Each check only tests for emptiness after trimming.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("".equals(((EditText) findViewById(R.id.Msgs_author)).getText().toString().trim())) {
					new AlertDialog.Builder(MsgFormActivity.this).setTitle("提示").setMessage("请输入姓名！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else if ("".equals(((EditText) findViewById(R.id.Msgs_idCard)).getText().toString().trim())) {
					new AlertDialog.Builder(MsgFormActivity.this).setTitle("提示").setMessage("请输入身份证号！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else if ("".equals(((EditText) findViewById(R.id.Msgs_tel)).getText().toString().trim())) {
					new AlertDialog.Builder(MsgFormActivity.this).setTitle("提示").setMessage("请输入联系电话！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else if ("".equals(((EditText) findViewById(R.id.Msgs_title)).getText().toString().trim())) {
					new AlertDialog.Builder(MsgFormActivity.this).setTitle("提示").setMessage("请输入标题！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else if ("".equals(((EditText) findViewById(R.id.Msgs_content)).getText().toString().trim())) {
					new AlertDialog.Builder(MsgFormActivity.this).setTitle("提示").setMessage("请输入内容！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else {

					// 主线程
					@SuppressLint("HandlerLeak")
					final Handler handler = new Handler() {
						// A new handler is created on the main thread for each submission. A
						// result of 1 shows success and finishes on confirmation, and any other
						// number shows a retry prompt. An empty or non-JSON reply, which the
						// background thread sends on every failure, throws JSONException and
						// shows the retry prompt too.
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							String reply = msg.getData().getString("result");
							progressDialog.cancel();
							try {
								JSONObject json = new JSONObject(reply);
								int result = json.getInt("result");
								if (result == 1) {
									new AlertDialog.Builder(MsgFormActivity.this).setTitle("提示").setMessage("提交成功！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}).show();
								} else {
									new AlertDialog.Builder(MsgFormActivity.this).setTitle("提示").setMessage("提交失败，请重试！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
								}
							} catch (JSONException e) {
								new AlertDialog.Builder(MsgFormActivity.this).setTitle("提示").setMessage("提交失败，请重试！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
							}
						}
					};

					// 后台线程
					final Runnable runnable = new Runnable() {
						// Starts empty for each submission, because a new Runnable is built on
						// every click. The early-return path below sends this empty value.
						String result = "";

						@Override
						public void run() {
							HttpPost httppost;
							Message msg = new Message();
							Bundle data = new Bundle();
							// If HttpPost rejects the configured URL, the thread reports an empty
							// result at once and sends nothing; the handler then shows the retry
							// prompt.
							try {
								/* 建立HttpPost对象 */
								httppost = new HttpPost(helper.getMsgInsertUrl());
							} catch (Exception e) {
								data.putString("result", result);
								msg.setData(data);
								// 向Handler发送消息,更新UI
								handler.sendMessage(msg);
								return;
							}
							try {
								/* 添加请求参数到请求对象 */
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								// The category is fixed at "2" for this form. The area sends the
								// key, not the displayed name, picked by spinner position.
								params.add(new BasicNameValuePair("Msgs_categoryId", "2"));
								params.add(new BasicNameValuePair("Msgs_area", areaKeys.get(areaSpinner.getSelectedItemPosition())));
								// Values are sent as typed, without trimming, although validation
								// trimmed them.
								params.add(new BasicNameValuePair("Msgs_idCard", ((EditText) findViewById(R.id.Msgs_idCard)).getText().toString()));
								params.add(new BasicNameValuePair("Msgs_author", ((EditText) findViewById(R.id.Msgs_author)).getText().toString()));
								params.add(new BasicNameValuePair("Msgs_sbCard", ((EditText) findViewById(R.id.Msgs_sbCard)).getText().toString()));
								params.add(new BasicNameValuePair("Msgs_tel", ((EditText) findViewById(R.id.Msgs_tel)).getText().toString()));
								params.add(new BasicNameValuePair("Msgs_email", ((EditText) findViewById(R.id.Msgs_email)).getText().toString()));
								params.add(new BasicNameValuePair("Msgs_title", ((EditText) findViewById(R.id.Msgs_title)).getText().toString()));
								params.add(new BasicNameValuePair("Msgs_content", ((EditText) findViewById(R.id.Msgs_content)).getText().toString()));
								/* 添加请求参数到请求对象 */
								httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
								/* 发送请求并等待响应 */
								HttpResponse httpResponse = new DefaultHttpClient().execute(httppost);
								/* 若状态码为200 ok */
								if (httpResponse.getStatusLine().getStatusCode() == 200) {
									/* 读返回数据 */
									result = EntityUtils.toString(httpResponse.getEntity());
								} else {
									// Any status other than 200, such as 404 or 500, gives an
									// empty result, which the handler treats as failure.
									result = "";
								}
							} catch (ClientProtocolException e) {
								result = "";
							} catch (Exception e) {
								// Every other failure, including reading the body, also gives an
								// empty result.
								result = "";
							}
							// Every path gets here with either the body or an empty string, so the
							// handler always runs and closes the dialog.
							data.putString("result", result);
							msg.setData(data);
							// 向Handler发送消息,更新UI
							handler.sendMessage(msg);
						}
					};
					// 显示一个progressdialog，请求结束后关闭
					progressDialog = new ProgressDialog(MsgFormActivity.this);
					// Built before the thread starts, because the handler cancels it when the
					// result arrives.
					progressDialog.setMessage("正在提交，请稍候...");
					progressDialog.setIndeterminate(true);// 设置ProgressDialog
															// 是否为不明确
					progressDialog.setCancelable(false); // 设置ProgressDialog
															// 能否按回退键取消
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

	@Override
	public void onBackClick() {
		onBackPressed();
	}

	/**
	 * Parses a plist from the app's assets and returns its root as a Dict. IllegalStateException
	 * and IOException are printed, and the root is read anyway. A root that is not a dict fails
	 * the cast.
	 */
	public Dict loadDictionary(String fileName) {
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(new PListXMLHandler());

		try {
			InputStream stream = this.getAssets().open(fileName);

			parser.parse(stream);
			stream.close();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return (Dict) ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();
	}
}
