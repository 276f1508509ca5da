/*
 * Runs a paged medical insurance drug query against a SOAP service and lists each returned drug as
 * a tappable button. onCreate reads the query parameters and starting page from the intent. It
 * then starts a worker thread whose runnable calls sendQuery, flattens the reply into a list of
 * row maps and posts it to a main-thread Handler, which adds the buttons and shows or hides the
 * more row. The curPage field is shared by the 更多 button, sendQuery and the handler, which steps
 * it back after a failed load. sendQuery turns timeouts, SOAP faults and offline failures into a
 * node carrying code and message, which the runnable reports as an error.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.dtyb.util.AppState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * 医保药品查询结果.
 */
public class ResultYPActivity extends FragmentActivity implements
		MyBarActivity.OnBackClickListener {
	
	private AppConfig config;
	private String sid;
	/**
	 * Page number starting at 1; sendQuery uses it to compute startrow, and the handler uses it to
	 * decide whether another page exists.
	 */
	private Integer curPage;
	private Button moreButton;

	private LinearLayout listLayout;
	private LinearLayout moreLayout;
	/**
	 * Holds the dialog of the most recent load; the 更多 button replaces it, and the handler cancels
	 * whichever one is current.
	 */
	private ProgressDialog progressDialog;

	private final String queryMethod = "dt_ydjy_queryMed";

	private Map<String, PListObject> dictMap;
	/**
	 * The caller's query fields, each copied as a request property before the paging fields are
	 * added.
	 */
	private Map<String, String> queryParams;
	private MyBarActivity barFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yplistresult);

		this.config = new AppConfig(getBaseContext());
		
		FragmentManager fm = getSupportFragmentManager();
		barFragment = (MyBarActivity) fm.findFragmentById(R.id.mybar_fragment);
		TextView titleView = (TextView) barFragment.getView().findViewById(R.id.ItemTitle);
		titleView.setText("医保药品查询");
		TextView backView = (TextView) barFragment.getView().findViewById(R.id.BackTitle);
		backView.setText("返回");

		listLayout = (LinearLayout) findViewById(R.id.list);
		moreLayout = (LinearLayout) findViewById(R.id.listMore);

		// 取到传递过来的参数
		this.sid = getIntent().getStringExtra("sid");
		// Unchecked cast: the caller is expected to put a Map of String to String under params,
		// and sendQuery iterates it on every load.
		this.queryParams = (Map<String, String>) getIntent()
				.getSerializableExtra("params");
		// Defaults to 1; a value of 0 or less makes sendQuery leave out the paging fields and
		// keeps the more row hidden.
		this.curPage = getIntent().getIntExtra("curPage", 1);

		// 装载字典表
		this.moreButton = (Button) findViewById(R.id.btnMore);
		Dict dictRoot = loadDictionary("dict.plist");
		// Keeps the map held under the dict key of the plist root, so loadDictionary must return a
		// root that contains that key.
		dictMap = ((Dict) dictRoot.getConfigurationObject("dict")).getConfigMap();

		// 异步处理
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();

				// 收到结果,取出本地数据
				Boolean result = bundle.getBoolean("result");
				Map<String, String> structsMap = (Map<String, String>) bundle
						.getSerializable("structsMap");
				List<HashMap<String, String>> retrieveList = (List<HashMap<String, String>>) bundle
						.getSerializable("retrieveList");

				// Closes the dialog opened for this load before the rows or an error dialog
				// appear.
				progressDialog.cancel();

				if (result) {
					// 取出返回数据，并刷新列表
					for (HashMap<String, String> item : retrieveList) {
						// 构建按钮
						String pzwh = (item.get("PZWH") == null ? ""
								: item.get("PZWH").toString());
						String ypmc = (item.get("YPMC") == null ? ""
								: item.get("YPMC").toString()).replace(
								"anyType{}", "");
						final String text = ypmc + "\n"
								+ pzwh.replace("anyType{}", "");

						final Button button = new Button(ResultYPActivity.this);
						button.setBackgroundResource(R.drawable.menu_item);
						button.setPadding(1, 12, 1, 12);
						button.setTextSize(16);
						
						// The name is styled at 18dp and everything after it, the newline and
						// approval number, at 13dp in gray; for ypmc "ABC" and pzwh "X1" the text
						// is "ABC\nX1" and the small span covers indices 3 to 6.
						final SpannableString ss = new SpannableString(text);
						ss.setSpan(new AbsoluteSizeSpan(18,true), 0, ypmc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						int startIndex = ypmc.length();
						int endIndex = text.length();
						try {
						ss.setSpan(new AbsoluteSizeSpan(13,true), startIndex, endIndex,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new ForegroundColorSpan(Color.GRAY), startIndex, endIndex,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						button.setText(ss);
						button.setGravity(Gravity.LEFT);
						// The row map rides on the tag so the click listener passes that exact row
						// to ResultYPMXActivity under the map key, which that screen reads.
						button.setTag(item);

						// Rows are appended, so each later page extends the list below the earlier
						// ones.
						listLayout.addView(button);

						button.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(
										ResultYPActivity.this,
										ResultYPMXActivity.class);
								intent.putExtra("map",
										(HashMap<String, String>) button
												.getTag());
								startActivity(intent);
							}
						});
					}
					
					// 判断是否还有下一页
					try {
						// getInt returns 0 when the runnable could not parse totalNum, which
						// leaves the full-page test to decide.
						Integer totalNum = bundle.getInt("totalNum");
						// Shows the row when the server total exceeds the rows fetched so far or
						// this page came back full; with page size 10 and curPage 2, totalNum 25
						// keeps it visible (25 > 20), while totalNum 20 with 8 rows hides it.
						if (curPage>0 && (totalNum > curPage * config.getPageSize() || retrieveList
								.size() == config.getPageSize())) {
							moreLayout.setVisibility(View.VISIBLE);
						} else {
							moreLayout.setVisibility(View.GONE);
						}
					} catch (Exception e) {

					}
				} else {
					// 显示状态
					final String message = bundle.containsKey("message") ? bundle
							.getString("message") : "未知错误";
					if (moreLayout.getVisibility() == View.VISIBLE) {
						curPage--;
					}
					new AlertDialog.Builder(ResultYPActivity.this)
							.setTitle("提示")
							.setMessage(message)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The screen closes only when the more row is hidden;
											// a failed page load with the row visible keeps the
											// rows already shown, and 更多 asks for that page again.
											if (moreLayout.getVisibility() == View.GONE) {
												ResultYPActivity.this.finish();
											}
										}

									}).show();
				}
			}
		};
		// 启动异步线程
		final Runnable runnable = new Runnable() {

			// Runs on a worker thread so the SOAP call stays off the main thread; it fills one
			// Message with result plus either code and message or totalNum, structsMap and
			// retrieveList.
			public void run() {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				SoapObject resultNode = sendQuery();
				List<HashMap<String, String>> retrieveList = null;
				if (resultNode != null) {
					// 解析出结果
					if (resultNode.hasProperty("message") && resultNode.hasProperty("code")) {
						bundle.putBoolean("result", false);
						bundle.putString("code", resultNode.getPropertyAsString("code"));
						bundle.putString("message",
								resultNode.getPropertyAsString("message"));
						msg.setData(bundle);
					} else {
						// 取出返回总数
						Integer totalNum = 0;
						try {
							// A missing or non-numeric totalNum is ignored, and the key is then
							// left out of the bundle.
							totalNum = Integer.parseInt(resultNode
									.getPropertyAsString("totalNum"));
							bundle.putInt("totalNum", totalNum);
						} catch (Exception e) {
						}
						// 取出字典表
						Map<String, String> structsMap = new LinkedHashMap<String, String>();

						SoapObject structsEntities = (SoapObject) resultNode
								.getProperty("structsEntities");
						// Each structsEntities group maps its key to the label attribute of its
						// value node, and LinkedHashMap keeps the server's order.
						for (int j = 0, jSz = structsEntities.getPropertyCount(); j < jSz; j++) {
							SoapObject group = (SoapObject) structsEntities
									.getProperty(j);
							String key = group.getPropertyAsString("key");
							SoapObject value = ((SoapObject) group
									.getProperty("value"));
							structsMap.put(key, value.getAttributeAsString("label"));
						}

						// 取出表格
						retrieveList = new ArrayList<HashMap<String, String>>();

						// Scans every property of the result; one that is not a SoapObject with a
						// results child throws inside the try and is logged and skipped, so
						// properties that are not rows do not stop the loop.
						int groupSize = resultNode.getPropertyCount();
						for (int i = 0; i < groupSize; i++) {
							try {
								SoapObject node = (SoapObject) resultNode
										.getProperty(i);
								SoapObject results = (SoapObject) node
										.getProperty("results");
								Log.i("QUERY", "result info: " + results.getPropertyCount());

								Map<String, String> keyMap = new HashMap<String, String>();
								for (int m = 0, mSz = results.getPropertyCount(); m < mSz; m++) {
									SoapObject entity = (SoapObject) results
											.getProperty(m);								
									// The TOTALNUM column is dropped from each row; every other
									// key maps to its value, or to an empty string when reading
									// the value throws.
									if (!"TOTALNUM".equals(entity
											.getPropertyAsString("key"))) {
										try {
											keyMap.put(
													entity.getPropertyAsString("key"),
													entity.getPropertyAsString("value"));
										} catch (Exception ee) {
											keyMap.put(entity.getPropertyAsString("key"),"");
										}
									}
								}
								retrieveList
										.add((HashMap<String, String>) keyMap);
							} catch (Exception e) {
								Log.e("QUERY", "ERROR" + e.getMessage());
							}
						}

						// 处理结果
						bundle.putBoolean("result", true);
						bundle.putSerializable("structsMap",
								(Serializable) structsMap);
						bundle.putSerializable("retrieveList",
								(Serializable) retrieveList);
						msg.setData(bundle);
					}
				} else {
					bundle.putBoolean("result", false);
				}
				// 异步返回处理
				handler.sendMessage(msg);
			}

		};

		// The first load shows a non-cancelable dialog before its thread starts, and the handler
		// cancels it when the message arrives.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在查询，请稍候...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(runnable).start();

		// 载入新页
		this.moreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each click gets a fresh dialog, because the handler has already cancelled the
				// previous one.
				progressDialog = new ProgressDialog(ResultYPActivity.this);
				progressDialog.setMessage("正在查询，请稍候...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();

				// Incremented before the thread starts because the runnable reads the field. A
				// failed load steps it back in the handler.
				curPage++;
				new Thread(runnable).start();
			}
		});
	}

	/**
	 * Sends one query page and returns the response node. On failure it returns a built node with
	 * code and message, or null when the failure cannot be turned into a message while a network
	 * is connected.
	 */
	private SoapObject sendQuery() {
		HttpTransportSE ht = null;
		SoapObject remote = null;
		try {
			SoapObject request = new SoapObject(this.config.getNamespace(),
					queryMethod);

			Iterator<?> iter = queryParams.entrySet().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Entry<String, String>) iter
						.next();
				request.addProperty(entry.getKey(), entry.getValue());
			}

			// Paging fields are added only for curPage 1 or more; startrow is 1-based, so page
			// size 10 and curPage 3 give startrow 21.
			if (curPage >= 1) {
				request.addProperty("rownum", this.config.getPageSize()); // 页长定义
				request.addProperty("startrow",
						this.config.getPageSize() * (this.curPage - 1) + 1); // 起始行
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			// Request headers come from AppState.buildRequests; bodyOut and setOutputSoapObject
			// both point at the same request.
			envelope.headerOut = AppState.buildRequests();
			envelope.bodyOut = request;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(request);

			ht = new HttpTransportSE(this.config.getQueryUrl());
			// debug makes the transport keep the raw reply in responseDump, which the error path
			// parses for fault details.
			ht.debug = true;

			ht.call(null, envelope);
			remote = (SoapObject) envelope.getResponse();
		} catch (SocketTimeoutException e) {
			remote = new SoapObject();
			remote.addProperty("code", "1003");
			remote.addProperty("message", "请求超时!");

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// No raw reply means the call failed before a response arrived; this is reported
				// as code 1001 with the exception text.
				if (ht.responseDump == null) {
					remote = new SoapObject();
					remote.addProperty("code", "1001");
					remote.addProperty("message", "请求数据出错:" + e.getMessage());
					return remote;
				}

				String code;
				String message;

				// 取出错误信息
				DocumentBuilderFactory domfac = DocumentBuilderFactory
						.newInstance();
				// 禁止 DOCTYPE，避免解析外部实体
				try {
					domfac.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
				} catch (ParserConfigurationException pce) {
					// 解析器不支持该特性时忽略
				}
				try {
					Element root = domfac.newDocumentBuilder()
							.parse(new ByteArrayInputStream(
									ht.responseDump.getBytes("UTF-8")))
							.getDocumentElement();

					try {
						// 从 detail 节点取错误信息
						Element detailNode = (Element) ((Element) root
								.getChildNodes().item(0).getChildNodes()
								.item(0)).getElementsByTagName("detail")
								.item(0).getChildNodes().item(0);
						message = detailNode.getElementsByTagName("message")
								.item(0).getTextContent();
						code = detailNode.getElementsByTagName("code")
								.item(0).getTextContent();
					} catch (Exception e1) {
						// 从 faultcode/faultstring 取错误信息
						Element faultNode = (Element) root.getChildNodes()
								.item(0).getChildNodes().item(0);
						code = faultNode.getElementsByTagName("faultcode")
								.item(0).getTextContent();
						message = faultNode
								.getElementsByTagName("faultstring").item(0)
								.getTextContent();
						// 认证失败,清除token
						if ("认证失败".equals(message)) {
							AppState.clearToken();
							message += ",请重新登录!";
						}
					}

					remote = new SoapObject();
					remote.addProperty("code", code);
					remote.addProperty("message", message);
					return remote;
				} catch (Exception e1) {
					e1.printStackTrace();
					// The reply exists but cannot be parsed or matches neither shape, so it is
					// reported as code 1002.
					remote = new SoapObject();
					remote.addProperty("code", "1002");
					remote.addProperty("message", "取错误信息失败：" + e1.getMessage());
					return remote;
				}
			} catch (Exception e2) {
			}

			// Reached when the error handling itself throws. With no connected network this gives
			// code 1001 and 请检查网络; otherwise it returns null, which the handler shows as 未知错误.
			if (!isNetworkAvailable()) {
				remote = new SoapObject();
				remote.addProperty("code", "1001");
				remote.addProperty("message", "请检查网络");
			} else {
				remote = null;
			}
		}
		return remote;
	}

	/**
	 * 测试网络可用
	 */
	public boolean isNetworkAvailable() {
		// Becomes true as soon as any network reports CONNECTED; stays false when the service or
		// its network list is unavailable.
		boolean isEnable = false;
		Context context = getApplicationContext();

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			isEnable = false;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						isEnable = true;
						break;
					}
				}
			}
		}

		return isEnable;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing.
		return false;
	}

	/**
	 * Parses a plist from the app assets and returns its root Dict; parse errors are only printed,
	 * and the root is then read from whatever the handler holds.
	 */
	public Dict loadDictionary(String assetPath) {
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(new PListXMLHandler());
		try {
			parser.parse(getAssets().open(assetPath));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		PListXMLHandler handler = (PListXMLHandler) parser.getHandler();
		return (Dict) handler.getPlist().getRootElement();
	}

	/**
	 * Called by the title bar's back item; behaves like the system back key.
	 */
	@Override
	public void onBackClick() {
		onBackPressed();
	}
}
