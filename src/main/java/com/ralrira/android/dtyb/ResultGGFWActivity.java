/*
 * Shows a paged list of organizations fetched from a SOAP service and opens a detail screen for
 * the one the user taps. onCreate reads the intent extras, uses sid to choose the query method,
 * and builds one Runnable that calls fetchResponse on a background thread. The Runnable flattens
 * each returned row into a key/value map and posts the rows in a Bundle to a Handler on the main
 * thread. The Handler adds one button per row, shows or hides the load-more layout using totalNum,
 * or shows an error dialog. curPage, loadingDialog and organNameInput are shared by the UI and the
 * worker: search sets curPage to 1 and clears the list, and load more increases curPage before it
 * starts the same Runnable.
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
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the bar fragment's back listener so the bar's back button reaches onBackClick.
 */
public class ResultGGFWActivity extends FragmentActivity implements
		MyBarActivity.OnBackClickListener {

	/**
	 * When false, logError writes nothing; logInfo does not read this flag.
	 */
	private static final Boolean DEBUG = false;
	
	/**
	 * Null and empty messages are skipped. This is switched by DisplayUtil.debug, not by this
	 * class's DEBUG.
	 */
	private final void logInfo(String tag, String msg) {
		if(DisplayUtil.debug==true && (msg != null && !"".equals(msg))){
			Log.i(tag, msg);
		}
	}

	/**
	 * String.valueOf writes a null message as the text null instead of passing null to Log.e.
	 */
	private final void logError(String tag, String msg) {
		if(DEBUG == true){
			Log.e(tag, String.valueOf(msg));
		}
	}

	/**
	 * A new dialog is created for every query, and the handler and fetchResponse cancel whichever
	 * instance is current, so it must be assigned before the worker thread starts.
	 */
	private ProgressDialog loadingDialog;
	private LinearLayout resultContainer;
	private LinearLayout loadMoreLayout;
	// 参数
	private AppConfig pageConfig;
	/**
	 * String map from the launching intent's params extra; onCreate reads it without a null check.
	 */
	private Map<String, String> params;
	private String title;
	// 当前页
	private Integer curPage;
	/**
	 * Network point type from params; it is sent with a request only when queryTable is
	 * organ_info_ydwd, and it is always passed to the detail screen.
	 */
	private String wdType;
	// 加载更多按钮
	private Button moreButton;
	private Button restartButton;
	private EditText organNameInput;
	private MyBarActivity myBar;

	/**
	 * Chooses both the query method in onCreate and the organ type in fetchResponse.
	 */
	private String sid;

	private String aaz500Value;
	private String organName;

	/**
	 * Config map of the root dict in the dict.plist asset, filled once in onCreate.
	 */
	private Map<String, PListObject> dictionary;

	// 定义全局的变量
	private final String organArea = "140200";
	private Map<String, String> cache = new HashMap<>();
	
	/**
	 * Default SOAP method name; onCreate replaces it for two sid values, and fetchResponse uses it
	 * only when sid maps to no organ type.
	 */
	private String queryTable = "organ_info_byarea_page";
	private String organTable = "organ_info";	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ggfw_list_result);

		// 页面配置信息
		pageConfig = new AppConfig(getBaseContext());
		// 获取标题信息
		Intent src = getIntent();
		title = src.getStringExtra("title");

		// The bar fragment must be in this layout, because its view supplies the title and back
		// text fields.
		myBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(
				R.id.mybar_fragment);
		TextView itemTitle = (TextView) myBar.getView().findViewById(
				R.id.ItemTitle);
		itemTitle.setText(title);

		TextView backTitle = (TextView) myBar.getView().findViewById(
				R.id.BackTitle);
		backTitle.setText("关闭");
		// The cast on the next line works only if the plist root holds a dict under the key dict.
		Dict plistdoc = loadDictionary("dict.plist");
		Dict rootNode = (Dict) plistdoc.getConfigurationObject("dict");
		this.dictionary = rootNode.getConfigMap();

		// 参数设置
		params = (Map<String, String>) getIntent().getSerializableExtra(
				"params");
		// aaz500 defaults to empty, while wdType and organName stay null when their keys are
		// absent.
		aaz500Value = "";
		if (params.containsKey("aaz500")) {
			aaz500Value = params.get("aaz500");
		}
		if(params.containsKey("wdtype")){
			wdType = params.get("wdtype");
		}
		if(params.containsKey("organName")){
			organName = params.get("organName");
		}

		// 结果View
		resultContainer = (LinearLayout) findViewById(R.id.list);
		// 加载更多View
		loadMoreLayout = (LinearLayout) findViewById(R.id.listMore);

		sid = getIntent().getStringExtra("sid");
		
		// For this sid a type is required: without wdtype a dialog appears that finishes the
		// activity, although the first query below still starts.
		if ("gs_dt_ydfw_info".equals(sid)) {
			queryTable = "organ_info_ydwd";
			if((wdType == null || "".equals(wdType))){
				showSelectTypeDialog();
			}
		}else if("gs_dt_zzjf_info".equals(sid)){
			queryTable = "organ_info_zzjfwd";
		}
		
		String bcc001 = "";
		if (params.containsKey("bcc001")) {
			bcc001 = params.get("bcc001");
		}

		// 当前页
		curPage = getIntent().getIntExtra("curPage", 1);

		moreButton = (Button) findViewById(R.id.btnMore);
		// 处理数据
		final Handler handler = new Handler() {
			// Runs on the main thread. On success it reads retrieveList and totalNum from the
			// bundle; on failure it reads only result and message.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				Boolean result = bundle.getBoolean("result");
				Map<String, String> structsMap = (Map<String, String>) bundle
						.getSerializable("structsMap");
				List<HashMap<String, String>> retrieveList = (List<HashMap<String, String>>) bundle
						.getSerializable("retrieveList");

				// isShowing stops a second cancel when the worker has already closed the dialog.
				if (loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}

				if (result) {// 如果成功
					// Each row map becomes one left-aligned button appended to resultContainer.
					for (HashMap<String, String> data : retrieveList) {
						String aae006 = data.get("AAE006");
						String akb021 = data.get("AKB021");
						String organid = data.get("ORGANID");
						String organphone = data.get("ORGANPHONE");
						String organ_x = data.get("ORGAN_X");
						String organ_y = data.get("ORGAN_Y");
						// For AKB021 "A" and AAE006 "BC" the text is "A\nBC": span 0–1 gets 18sp,
						// and span 1–4, which includes the newline, gets 13sp gray.
						String title = akb021+ "\n" + aae006;
						Button btn = new Button(ResultGGFWActivity.this);
						btn.setBackgroundResource(R.drawable.menu_item);
						btn.setPadding(1, 12, 1, 12);
						btn.setTextSize(16);
						SpannableString spanStr = new SpannableString(title);

						spanStr.setSpan(
								new AbsoluteSizeSpan(18, true),
								0,
								akb021
										.length(),
								SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						// 字体
						int start = akb021
								.length();
						int end = title.length();
						try {
							spanStr.setSpan(
									new AbsoluteSizeSpan(
											13, true),
									start, end,
									SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

							spanStr.setSpan(
									new ForegroundColorSpan(Color.GRAY), start,
									end,
									SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						btn.setText(spanStr);
						btn.setGravity(Gravity.LEFT);
						// The tag keeps the full row map for the click listener to read back.
						btn.setTag(data);
						resultContainer.addView(btn);

						// 添加事件处理
						btn.setOnClickListener(new Button.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Passes the row map under par, together with wdType and the area
								// code, as one Serializable map extra.
								Intent intent = new Intent();
								intent.setClass(ResultGGFWActivity.this,
										GGFWLocationinfosActivity.class);
								// Qualified with the activity so it uses the screen title and not
								// the local row title that hides it.
								intent.putExtra("title", ResultGGFWActivity.this.title);
								logInfo("DATA",
										"sid==================" + sid);
								intent.putExtra("sid", sid);
								logInfo("DATA",
										"new HashMap");
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("par", btn.getTag());
								params.put(GGFWLocationinfosActivity.wdTypeKey, wdType);
								
								params.put("aab301", organArea);
								
								Map<String, String> par = (Map<String, String>) btn
										.getTag();
								
								logInfo("DATA",
										"organ_x==================" + par.get("ORGAN_X"));
								
								intent.putExtra("params",
										(Serializable) params);
								logInfo("DATA",
										"startActivity");
								startActivity(intent);
							}
						});
					}

					try {
						Integer totalNum = bundle.getInt("totalNum");
						// Load more shows only while rows remain past the current page. With a
						// page size of 10 on page 2, a totalNum of 25 shows it (25 > 20) and 20
						// hides it. A missing totalNum reads as 0 and hides it.
						if (curPage > 0
								&& totalNum > curPage
										* pageConfig.getPageSize()) {
							// 显示加载更多
							loadMoreLayout.setVisibility(View.VISIBLE);
						} else {
							loadMoreLayout.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
					}

				} else {// 如果获取服务发生错误
					// This default is used when the bundle has no message, as happens for a null
					// response.
					String message = "网络忙,请稍候重试!";
					if (bundle.containsKey("message")) {
						message = bundle.getString("message");
					}

					new AlertDialog.Builder(ResultGGFWActivity.this)
							.setTitle("提示")
							.setMessage(message)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Dismissing the error closes the screen.
											finish();
										}
									}).show();
				}

			}
		};

		// Runs off the main thread and sends one message to handler at the end.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				Bundle bundle = new Bundle();

				SoapObject response = fetchResponse();
				if (response != null) {
					// A response with both code and message is the fault node that fetchResponse
					// builds from an error reply.
					if (response.hasProperty("message")
							&& response.hasProperty("code")) {// 异常信息
						logInfo("DATA", "message === "+response.getPropertyAsString("message"));
						bundle.putBoolean("result", false);
						bundle.putString("code", response.getPropertyAsString("code"));
						bundle.putString("message", response.getPropertyAsString("message"));
						msg.setData(bundle);
					} else {// 查询数据
						// When totalNum is missing or not numeric it stays 0 and is left out of
						// the bundle, so the handler reads 0 and hides load more.
						Integer totalNum = 0;
						try {
							totalNum = Integer.parseInt(response
									.getPropertyAsString("totalNum"));
							bundle.putInt("totalNum", totalNum);
						} catch (Exception ex) {
						}
						logInfo("DATA", "totalNum === "+totalNum);
						// 结构化查询结构
						Map<String, String> structsMap = new LinkedHashMap<>();

						// Each structsEntities entry maps its key to the label attribute of its
						// value node, and LinkedHashMap keeps the server's order.
						SoapObject structs = (SoapObject) response
								.getProperty("structsEntities");
						int structCount = structs.getPropertyCount();
						for (int i = 0; i < structCount; i++) {
							SoapObject curStruct = (SoapObject) structs
									.getProperty(i);

							structsMap.put(
									curStruct.getPropertyAsString("key"),
									((SoapObject) curStruct
											.getProperty("value")).getAttributeAsString("label"));

							logInfo("DATA",
									"结构===="
											+ curStruct.getPropertyAsString("key")
											+ "=====================value==============================");
							logInfo("DATA",
									((SoapObject) curStruct
											.getProperty("value"))
											.getAttributeAsString("label"));
						}
						List<Map<String, String>> retrieveList = new ArrayList<>();

						// Every top-level property is tried as a row; properties such as totalNum
						// fail the cast or the results lookup and the catch skips them.
						int retriveListCount = response.getPropertyCount();
						for (int k = 0; k < retriveListCount; k++) {

							try {
								SoapObject resultArrNode = (SoapObject) response
										.getProperty(k);

								SoapObject result = (SoapObject) resultArrNode
										.getProperty("results");
								logInfo("QUERY",
										"result info: " + result.getPropertyCount());

								Map<String, String> map = new HashMap<>();
								int listCount = result.getPropertyCount();
								for (int i = 0; i < listCount; i++) {
									SoapObject curNode = (SoapObject) result
											.getProperty(i);
									// TOTALNUM entries are left out of each row, and a value that
									// cannot be read as a string is stored as empty.
									if (!"TOTALNUM".equals(curNode.getPropertyAsString("key"))) {
										try {
											logInfo(
													"DATA",
													"数据===="
															+ curNode.getPropertyAsString("key")
															+ "=====================value==============================");
											logInfo("DATA",
													curNode.getPropertyAsString("value"));

											map.put(curNode.getPropertyAsString("key"),
													curNode.getPropertyAsString("value"));
										} catch (Exception e1) {
											map.put(curNode.getPropertyAsString("key"), "");
										}
									}
									logInfo("QUERY", "F" + map.size());
								}

								retrieveList.add(map);
							} catch (Exception ex) {
								logInfo("QUERY", "ERROR" + ex.getMessage());
							}

						}
						logInfo("QUERY", "F" + retrieveList.size());

						bundle.putBoolean("result", true);
						bundle.putSerializable("structsMap", (Serializable) structsMap);
						bundle.putSerializable("retrieveList", (Serializable) retrieveList);
						msg.setData(bundle);

					}
				} else {
					// msg gets no data on this path, so the handler sees an empty bundle whose
					// result reads false.
					bundle.putBoolean("result", false);
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}

				}

				handler.sendMessage(msg);
			}
		};
		
		organNameInput = (EditText) findViewById(R.id.editOrganname);
		// Fills the search box from params; both request builders read this field on every query.
		if(organName!=null&&!"".equals(organName)){
			organNameInput.setText(organName
			.toCharArray(), 0, organName.length());
		}
		restartButton = (Button) findViewById(R.id.Buttonfjwd);
		// Search restarts at page 1 and removes the current rows before fetching.
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置当前查询页
				curPage = 1;
				resultContainer.removeAllViews();
				if (checkNetwork()) {
					loadingDialog = new ProgressDialog(
							ResultGGFWActivity.this);
					loadingDialog.setMessage("正在提交，请稍候...");
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCancelable(false);
					loadingDialog.show();
					new Thread(runnable).start();
				}
			}
		});
		
		
		// 开线程初始化数据
		if (checkNetwork()) {
			// First query, for the intent's curPage, which defaults to 1.
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("正在查询，请稍候...");
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			new Thread(runnable).start();
		}
		

		// 加载更多按钮事件
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkNetwork()) {
					Integer tmpCurPage = curPage;
					// curPage goes up before the worker runs, so fetchResponse asks for the next
					// page, and the new rows are appended because the container is not cleared.
					curPage = curPage + 1;
					loadingDialog = new ProgressDialog(
							ResultGGFWActivity.this);
					loadingDialog.setMessage("正在查询，请稍候...");
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCancelable(false);
					loadingDialog.show();
					new Thread(runnable).start();
				}
			}
		});
	}
	
	/**
	 * Confirming this dialog finishes the activity, so the list cannot be used without a type.
	 */
	private void showSelectTypeDialog(){
		new AlertDialog.Builder(ResultGGFWActivity.this)
		.setTitle("提示")
		.setMessage("必须选择网点类型!")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						finish();
					}
				}).show();
	}
	

	/**
	 * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED, and false when the
	 * manager or the array is null.
	 */
	public boolean isNetworkAvailable() {
		boolean bisConnFlag = false;
		ConnectivityManager conManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conManager != null) {
			NetworkInfo[] networkInfo = conManager.getAllNetworkInfo();
			if (networkInfo != null) {
				for (int i = 0; i < networkInfo.length; i++) {
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						bisConnFlag = true;
						break;
					}
				}
			}
		}

		return bisConnFlag;
	}

	/**
	 * When no network is connected it shows a dialog that finishes the activity and returns false,
	 * so callers start no query.
	 */
	private boolean checkNetwork() {
		boolean result = true;
		if (!isNetworkAvailable()) {// 如果当前没有网络
			result = false;

			new AlertDialog.Builder(ResultGGFWActivity.this)
					.setTitle("提示")
					.setMessage("当前网络不可用！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		}

		return result;
	}

	/**
	 * Returns the parsed response, or a code and message node built from the fault XML. It returns
	 * null when httpTransport.responseDump is null or cannot be parsed.
	 */
	private SoapObject fetchResponse() {

		HttpTransportSE httpTransport = null;

		SoapObject response;
		try {

			// Create request
			String organTypeValue = "";
			
			// Four sid values map to an organ type and use buildOrganQuery; any other sid uses
			// queryTable with a name search.
			if ("gs_dt_yy_info".equals(sid)) {
				organTypeValue = "yy";
			} else if ("gs_dt_yd_info".equals(sid)) {
				organTypeValue = "yd";
			} else if ("gs_dt_jszk_info".equals(sid)) {
				organTypeValue = "jszk";
			} else if ("gs_dt_sbzh_info".equals(sid)) {
				organTypeValue = "sbzh";				
			}
			logInfo("DATA", "=sid==================================================" + sid);
			
			SoapObject request;
			if (!"".equals(organTypeValue)) {
				// 公用查询
				// 根据不同的机构类型进行查询
				request = buildOrganQuery(organTypeValue, organArea);
				
			}else{
				// The default request sends curPage, pageSize, the area and the typed name, plus
				// wdType only for organ_info_ydwd.
				request = new SoapObject(pageConfig.getNamespace(), queryTable);
				request.addProperty("curPage", curPage);
				request.addProperty("pageSize", pageConfig.getPageSize());
				request.addProperty("organArea", organArea);
				request.addProperty("organ_name", organNameInput.getText().toString());
				if(queryTable.equals("organ_info_ydwd")){
					request.addProperty("wdType", wdType);
				}
			}
			
			

			// 设置Envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			// SOAP 1.0 envelope with headers from AppState.buildRequests; bodyOut and
			// setOutputSoapObject both set the same request.
			envelope.headerOut = AppState.buildRequests();

			envelope.bodyOut = request;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(request);

			// 服务交互
			httpTransport = new HttpTransportSE(pageConfig.getQueryUrl());
			// debug = true makes the transport keep requestDump and responseDump, and the catch
			// block needs responseDump to read fault replies.
			httpTransport.debug = true;
			// 启动服务
			httpTransport.call(null, envelope);

			// 获取响应结果
			response = (SoapObject) envelope.getResponse();
			// These log arguments are built even when logging is off, and anything they throw is
			// caught below like a call failure.
			logInfo("DATA", "response:" + response.toString());
			logInfo("DATA", response.getAttributeAsString("totalNum"));
			
			//in
			logInfo("DATA", "======================in=============================");
			logInfo("DATA", httpTransport.requestDump);
			logInfo("DATA", "======================in=end============================");
			logInfo("DATA", envelope.bodyIn.toString());
			
			
			logInfo("DATA", "=====================out==============================");
			logInfo("DATA", envelope.getResponse().toString());
		} catch (Exception e) {
			
			logError("SOAP_TEST", "========= Request start =========");
			logError("SOAP_TEST", e.toString());
			logError("SOAP_TEST", String.valueOf(e.getMessage()));

			// The dialog is closed before the failure is turned into a response.
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}

			if (httpTransport != null) {

				logError("SOAP_TEST", String.valueOf(httpTransport.requestDump));
				logError("SOAP_TEST", "========== Request end ==========");
				logError("SOAP_TEST", "========= Response start ========");
				logError("SOAP_TEST",
						httpTransport.responseDump == null ? "" : httpTransport.responseDump);
				logError("SOAP_TEST", "========== Response end =========");

				logError("SOAP_TEST",
						httpTransport.responseDump == null ? "" : httpTransport.responseDump);

				logError("SOAP_TEST", "========== Response end =========");

				// Without a captured reply body there is nothing to parse, so the method returns
				// null and the handler shows its default message.
				if (httpTransport.responseDump == null) {
					response = null;
				} else {

					
					// 处理错误信息
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// Entity references are left unexpanded while the dump is parsed.
					factory.setExpandEntityReferences(false);

					DocumentBuilder db;
					try {
						db = factory.newDocumentBuilder();

						Document document = db
								.parse(new ByteArrayInputStream(
										httpTransport.responseDump
												.getBytes("UTF-8")));

						Element element = document
								.getDocumentElement();

						String message;
						String code;
						try {
							// First layout tried: a detail element under the root's first
							// grandchild, whose first child holds message and code. Any missing
							// node throws, and the code falls back to the plain fault layout.
							Element detailNode = (Element) ((Element) element
									.getChildNodes().item(0)
									.getChildNodes().item(0))
									.getElementsByTagName("detail")
									.item(0);

							Element fault = (Element) detailNode
									.getChildNodes().item(0);
							
							message = fault
									.getElementsByTagName("message")
									.item(0)
									.getTextContent();
							code = fault
									.getElementsByTagName("code")
									.item(0)
									.getTextContent();
						} catch (Exception ex) {
							// The fallback reads faultcode and faultstring from the root's first
							// grandchild.
							Element fault = (Element) element
									.getChildNodes().item(0)
									.getChildNodes().item(0);
							code = fault
									.getElementsByTagName("faultcode")
									.item(0).getTextContent();
							message = fault
									.getElementsByTagName(
											"faultstring").item(0)
									.getTextContent();
							// For this fault string the stored token is cleared and the message
							// becomes a prompt to log in again.
							if ("认证失败".equals(message)) {
								AppState.clearToken();
								message = "请重新登录后尝试!";
							}
						}
						
						
						
						// The built node has both code and message, which the runnable treats as
						// its error signal.
						response = new SoapObject();
						response.addProperty("code", code);
						response.addProperty("message", message);

					} catch (Exception ex) {
						// An unparseable dump or missing fault elements also give null.
						response = null;
					}
				}

			} else {
				response = null;
			}

		}

		return response;
	}

	/**
	 * Builds an organ_info_byarea_page request for the given type and area, with empty address and
	 * level, paging from curPage and the configured page size, and the name typed in
	 * organNameInput, so it must run after onCreate has bound that field.
	 */
	private SoapObject buildOrganQuery(String organTypeValue, String organArea) {
		SoapObject request = new SoapObject(pageConfig.getNamespace(), "organ_info_byarea_page");
		request.addProperty("curPage", curPage);
		request.addProperty("pageSize", pageConfig.getPageSize());
		request.addProperty("organType", organTypeValue);
		request.addProperty("organArea", organArea);
		request.addProperty("organAddress", "");
		request.addProperty("organLevel", "");
		request.addProperty("organName",organNameInput.getText().toString());
		
		return request;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onBackClick() {
		onBackPressed();
	}

	/**
	 * Parses an asset plist with a PListXMLHandler and returns its root element cast to Dict; read
	 * and parse errors are only printed, and the root is then read from whatever the handler
	 * holds.
	 */
	public Dict loadDictionary(String plistFile) {
		PListXMLParser parser = new PListXMLParser();
		// 注册默认的处理器
		parser.setHandler(new PListXMLHandler());
		Dict plistdoc = null;
		try (InputStream in = getAssets().open(plistFile)) {
			// 获取文件
			parser.parse(in);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		PListXMLHandler handler = (PListXMLHandler) parser.getHandler();
		// 自己处理生产的数据
		plistdoc = (Dict) handler.getPlist().getRootElement();
		return plistdoc;
	}
}
