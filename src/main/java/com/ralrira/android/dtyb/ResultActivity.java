/*
 * Runs a SOAP query named by the "sid" extra and lists each returned record as a text row; for
 * four service ids the rows are buttons that open follow-up queries in new instances of this same
 * screen. onCreate loads a plist lookup dictionary, then starts a worker thread whose runnable
 * calls sendSoapRequest, flattens the response into a label map and a record list, and posts them
 * in a Bundle to a main-thread Handler that builds the views. The more button increments
 * currentPage and reruns the same runnable, so later pages append below earlier rows. Errors
 * arrive as a SoapObject holding code and message and are shown in a dialog that closes the
 * screen.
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
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.dtyb.util.AppState;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResultActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

	private ProgressDialog progressDialog;
	
	// 用来存储查询的结果
	private LinearLayout listLayout; 
	/**
	 * Shown only when the handler finds that the server reports more rows than the pages loaded so
	 * far.
	 */
	private LinearLayout moreLayout;
	
	// 请求服务的ID号
	private String serviceId;
	/**
	 * Sent as SOAP properties on every request, including each later page.
	 */
	private Map<String,String> requestParams;
	
	/**
	 * 0 means the request carries no paging properties; from 1 upward it is the page to fetch and
	 * is incremented by the more button before each refetch.
	 */
	private Integer currentPage;
	private Button moreButton;
	
	/**
	 * Maps keys of the form field_value to display strings, taken from the "dict" entry of
	 * dict.plist.
	 */
	private Map<String,PListObject> dictionary;
	
	private MyBarActivity barFragment;
	private AppConfig settings;
	
	@Override
	public void onBackClick() {
		onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		// Must exist before the worker thread runs, since page size, namespace and query URL all
		// come from it.
		settings=new AppConfig(getBaseContext());
		
		barFragment = (MyBarActivity)getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText(this.getIntent().getStringExtra("title"));
		((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("关闭");
		
		listLayout = (LinearLayout) findViewById(R.id.list);
		moreLayout = (LinearLayout) findViewById(R.id.listMore);
		
		serviceId = this.getIntent().getStringExtra("sid");
		requestParams = (Map<String,String>)this.getIntent().getSerializableExtra("params");
		// Defaults to 0 when the extra is absent, so the query is sent unpaged.
		currentPage = this.getIntent().getIntExtra("curPage", 0);
		moreButton=(Button)findViewById(R.id.btnMore);
		
		Dict dictDoc = (Dict)loadDictionary("dict.plist").getConfigurationObject("dict");
		dictionary=dictDoc.getConfigMap();
		
		// Created on the main thread, so handleMessage runs on the UI thread where views may be
		// changed.
		final Handler handler = new Handler() {  
	        public void handleMessage(Message msg) {   
	            super.handleMessage(msg);  
	            
	            Bundle data= msg.getData();
	            // getBoolean returns false when the key is missing, which the error branch relies
	            // on.
	            Boolean result =data.getBoolean("result");	            	            
	            Map<String,String> structsMap=(Map<String,String>)data.getSerializable("structsMap");
	            List<HashMap<String,String>> retrieveList=(List<HashMap<String,String>>)data.getSerializable("retrieveList");

	            // Cancels the dialog shown before each thread start, on success and on error
	            // alike.
	            progressDialog.cancel();
	            
	    		if(result){
		            // Each record becomes one row; rows are only added, never cleared, so pages
		            // accumulate.
		            for(final HashMap<String,String> item : retrieveList){
		            	String text="";
			            for(Entry<String,String> en : structsMap.entrySet()){
			            	if(!"TOTALNUM".equals(en.getKey())){
			            		String itemValue="";
				            	// For a field key "K" whose record value is "1", the lookup key is
				            	// "K_1"; if the plist has it, its string is shown instead of the
				            	// raw value.
				            	if(dictionary.containsKey(en.getKey()+"_"+item.get(en.getKey()))){
				            		itemValue=((com.longevitysoft.android.xml.plist.domain.String)dictionary.get(en.getKey()+"_"+item.get(en.getKey()))).getValue();
				            	}else{
				            		itemValue=item.get(en.getKey());
				            	}
				            	
				            	// 处理特殊数据:undefined、null
				            	if ("undefined".equals(itemValue)) {
									itemValue = "";
								}
				            	if ("null".equals(itemValue)) {
									itemValue = "";
								}
				            	
				            	// Builds one "label：value" line per field; the trailing newline is
				            	// removed by trim when the text is set.
				            	text+=en.getValue()+"："+itemValue+"\n";
			            	}
			            }
			            // Only these four service ids get clickable rows; every other query shows
			            // plain text rows.
			            if("yb_outfee_list".equals(serviceId)
			            		|| "yb_infee_list".equals(serviceId)
			            		|| "yb_rei_list".equals(serviceId)
			            		|| "syu_accept_info".equals(serviceId)){
				            final Button button=new Button(ResultActivity.this);
							button.setBackgroundResource(R.drawable.menu_item);
							button.setPadding(15, 8, 15, 8);
							button.setTextSize(16);
							button.setText(text.trim());
							button.setGravity(Gravity.LEFT);
							// The tag carries the record's AAE072 value, or BMC001 for
							// syu_accept_info, and the click handlers read it back as the
							// follow-up query parameter.
							button.setTag(item.get("AAE072"));							
							if ("syu_accept_info".equals(serviceId)) {
								button.setTag(item.get("BMC001"));
							}
							listLayout.addView(button);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Opens syu_treat_info directly with the tagged value as
									// bmc001; no curPage is passed, so that result is unpaged.
									if ("syu_accept_info".equals(serviceId)) {
										Intent intent = new Intent(ResultActivity.this, ResultActivity.class);
										intent.putExtra("title", "生育保险待遇信息");
										intent.putExtra("sid", "syu_treat_info");
										Log.i("TAG", button.getTag().toString());
										Map<String,String> params=new HashMap<String,String>();
										params.put("reqType", "1");
										params.put("reqData", AppState.getRoleCode());
										params.put("bcc001", AppState.getRoleCode());
										params.put("bmc001", button.getTag().toString());
										intent.putExtra("params",(Serializable)params);
										startActivity(intent);
									} else {
										// The other three ids offer two operations; choice 0 opens
										// the matching _break service and choice 1 the matching
										// _detail service.
										CharSequence[] operations={ "分解", "清单" };
										new AlertDialog.Builder(ResultActivity.this)
										.setItems(operations,new DialogInterface.OnClickListener(){
													public void onClick(DialogInterface dialog,int which) {
														Log.i("WHICH", "WHICH:"+ which);
														if (which==0) {															
															// The break query passes no curPage, so it is
															// fetched unpaged.
															Intent intent = new Intent(ResultActivity.this,ResultActivity.class);
															// 分解按钮
															Map<String,String> params=new HashMap<String,String>();
															params.put("reqType", "1");
															params.put("reqData", AppState.getRoleCode());
															if ("yb_outfee_list".equals(serviceId)) {
																intent.putExtra("title", "门诊、药店费用分解结果查询");
																intent.putExtra("sid", "yb_outfee_break");
																params.put("aae072", button.getTag().toString());
															} else if("yb_infee_list".equals(serviceId)){
																intent.putExtra("title", "住院费用分解结果查询");
																intent.putExtra("sid", "yb_infee_break");
																params.put("aae072", button.getTag().toString());
															} else if("yb_rei_list".equals(serviceId)){
																intent.putExtra("title", "费用报销分解结果查询");
																intent.putExtra("sid", "yb_rei_break");
																params.put("aae072", button.getTag().toString());
															}
															intent.putExtra("params", (Serializable) params);
															startActivity(intent);
														
														} else if(which==1){
															Intent intent = new Intent(ResultActivity.this,ResultActivity.class);
															// 清单按钮
															if ("yb_outfee_list".equals(serviceId)) {
																intent.putExtra("title", "门诊、药店费用清单查询");
																intent.putExtra("sid", "yb_outfee_detail");
															} else if("yb_infee_list".equals(serviceId)){
																intent.putExtra("title", "住院费用清单查询");
																intent.putExtra("sid", "yb_infee_detail");
															} else if("yb_rei_list".equals(serviceId)){
																intent.putExtra("title", "费用报销清单查询");
																intent.putExtra("sid", "yb_rei_detail");
															}
															
															
															Map<String,String> params=new HashMap<String,String>();
															params.put("reqType", "1");
															params.put("reqData", AppState.getRoleCode());
															params.put("aae072", button.getTag().toString());
															intent.putExtra("params", (Serializable) params);
															// The detail query starts at page 1, so it is paged
															// and may show the more button.
															intent.putExtra("curPage", 1);
															startActivity(intent);
															
														}
													}
												}).create().show();
							
											
										}
									}
								});
			            }else{			            	
			            	TextView textView=new TextView(ResultActivity.this);
			            	textView.setBackgroundResource(R.drawable.menu_item_normal);
			            	textView.setText(text.trim());
			            	textView.setPadding(15, 8, 15, 8);
			            	textView.setTextColor(Color.BLACK);
			            	textView.setLineSpacing(6.0f, 1.0f);
			            	textView.setTextSize(16);
			            	listLayout.addView(textView);
			            }
		        	}	
		            
		            try{
		            	// getInt returns 0 when the runnable stored no totalNum, which keeps the
		            	// more row hidden. Example: page size 10, currentPage 2, totalNum 25 gives
		            	// 25 > 20, so it shows; at page 3, 25 > 30 fails and it hides.
		            	Integer totalNum=data.getInt("totalNum");
		            	if(currentPage>0 && totalNum > currentPage*settings.getPageSize()){
		            		moreLayout.setVisibility(View.VISIBLE);
		            	}else{
		            		moreLayout.setVisibility(View.GONE);
		            	}
		            }catch(Exception e){
		            	
		            }
		        }else{
		        	// Falls back to the default text when the bundle has no message.
		        	String message=(data.containsKey("message")?data.getString("message" ):"未知错误");
		        	new AlertDialog.Builder(ResultActivity.this).setTitle("提示")
		 			.setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
		 			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		 				public void onClick(DialogInterface dialogInterface, int i) {
		 					// Confirming the error closes this screen.
		 					finish();
		 				}
		 			}).show();
		        }
	        }  
	    };
	    
		// Does network work off the UI thread; the same instance is reused for every page and
		// reads currentPage when it runs.
		final Runnable runnable =new Runnable(){

			@SuppressWarnings("unused")
			@Override
			public void run() {
				Message msg=new Message();
				Bundle data=new Bundle();
				
				SoapObject response =sendSoapRequest();
				SoapObject childNode,item;
				
				// On a null response the bundle is never attached to msg, so the handler reads an
				// empty Bundle, sees result false and shows the default message.
				if(null == response){
					data.putBoolean("result", false);
				}else{
					// Error objects built by sendSoapRequest hold both code and message; a
					// response with both is treated as a failure.
					if(response.hasProperty("message") && response.hasProperty("code")){
						data.putBoolean("result", false);
						data.putString("code", response.getPropertyAsString("code"));
						data.putString("message", response.getPropertyAsString("message"));
						msg.setData(data);
					}else{
						// If totalNum is missing or not a number, nothing is stored and the
						// handler hides the more row.
						Integer totalNum = 0;
						try{
							totalNum=Integer.parseInt(response.getPropertyAsString("totalNum"));
							data.putInt("totalNum", totalNum);
						}catch(Exception e){}
						
						/**
						 * 获取结果数据结构
						 */
						Map<String,String> structsMap = new LinkedHashMap<String,String>();
						// Each entry's key and the label attribute of its value give one column
						// heading; LinkedHashMap keeps the server's order for display.
						childNode =(SoapObject)response.getProperty("structsEntities");
						for(int i=0,childNum=childNode.getPropertyCount();i<childNum;i++){
							item=(SoapObject)childNode.getProperty(i);
							structsMap.put(item.getPropertyAsString("key"),   ((SoapObject)item.getProperty("value")).getAttributeAsString("label"));
							
							Log.i("DATA", "结构====" + item.getPropertyAsString("key")+ "=====================value==============================");
							Log.i("DATA", ((SoapObject)item.getProperty("value")).getAttributeAsString("label"));
								
						}
						
						/**
						 * 获取结果数据
						 */
						List<HashMap<String,String>> retrieveList = new ArrayList<HashMap<String,String>>();
						// Every top-level property is tried as a record; one that fails the cast
						// or the results lookup is logged and left out of the list.
						for(int j = 0,count=response.getPropertyCount(); j<count; j++){
							// 将结果解析为Map
							try{
								item=(SoapObject)response.getProperty(j);
								childNode=(SoapObject)item.getProperty("results");
								Log.i("QUERY", "result info: " + childNode.getPropertyCount());
								HashMap<String,String> record = new HashMap<String,String>();
								for(int i=0,itemNum=childNode.getPropertyCount();i<itemNum;i++){
									item=(SoapObject)childNode.getProperty(i);
									// TOTALNUM entries are not stored in the record.
									if(!"TOTALNUM".equals(item.getPropertyAsString("key"))){
										try{
											Log.i("DATA", "数据====" + item.getPropertyAsString("key")+ "=====================value==============================");
											Log.i("DATA", item.getPropertyAsString("value"));
											
											record.put(item.getPropertyAsString("key"),item.getPropertyAsString("value"));
										}catch(Exception e){
											// A value that cannot be read as a string is stored as
											// empty text.
											record.put(item.getPropertyAsString("key"),"");
										}
									}
									Log.i("QUERY", "F"+record.size());
								}
								retrieveList.add(record);
							}catch(Exception e){
								Log.i("QUERY", "ERROR"+e.getMessage());
							}							
						}
						Log.i("QUERY", "F"+retrieveList.size());
						data.putBoolean("result", true);
						data.putSerializable("structsMap",(Serializable)structsMap);
						data.putSerializable("retrieveList",(Serializable)retrieveList);
						msg.setData(data);
						
					}
				}
		        // Sent in every case so the handler always cancels the progress dialog.
		        handler.sendMessage(msg);  
			}
		};
		
		progressDialog=new ProgressDialog(this);
		progressDialog.setMessage("正在查询，请稍候...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(runnable).start();
		
		moreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// A new dialog is needed because the handler cancelled the previous one.
				progressDialog=new ProgressDialog(ResultActivity.this);
				progressDialog.setMessage("正在查询，请稍候...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				// Incremented before the thread starts so the request asks for the next page; the
				// more row only shows when currentPage is above 0.
				currentPage++;
				new Thread(runnable).start();
			}
		});
		
	}
	
	/**
	 * Builds a request named serviceId from requestParams and paging, sends it with headers from
	 * AppState and returns the response body; on any exception it returns an error SoapObject with
	 * code and message, or null.
	 */
	private SoapObject sendSoapRequest(){
		SoapObject response=null;
		HttpTransportSE ht=null;
		try {
			SoapObject request = new SoapObject(settings.getNamespace(), serviceId);
			
			for(Entry<String,String> entry:requestParams.entrySet()){
				request.addProperty(entry.getKey(), entry.getValue());
			}
			if(currentPage>=1){
				request.addProperty("rownum", settings.getPageSize());
				// Rows are counted from 1; with page size 10, page 3 sends startrow 21 and rownum
				// 10.
				request.addProperty("startrow",(currentPage-1)*settings.getPageSize()+1);
			}
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);	
			envelope.headerOut = AppState.buildRequests();
			envelope.bodyOut = request;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(request);
			ht = new HttpTransportSE(settings.getQueryUrl());
			ht.debug=true;
			// debug keeps requestDump and responseDump, which the catch block logs and parses for
			// the fault details.
			ht.call(null, envelope);
			// response,错误情况如下：
			/**
			 *   1001：网络无连接，请检查网络！
			 *   1002：取错误信息失败：Exception.message
			 */
			response = (SoapObject)envelope.getResponse();
		}catch (Exception e) {
			// The raw response text is parsed as XML to recover a server code and message.
			DocumentBuilderFactory documentBuilderFactory;
			try{
				Log.e("SOAP_TEST", "========= Request start =========");
				Log.e("SOAP_TEST", ht.requestDump);
				Log.e("SOAP_TEST", "========== Request end ==========");
				Log.e("SOAP_TEST", "========= Response start ========");
				Log.e("SOAP_TEST", ht.responseDump);
				Log.e("SOAP_TEST", "========== Response end =========");
			
				// If logging the dumps throws, the factory stays null and parsing is skipped, so
				// the network check below decides the result.
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
			}catch(Exception e1){
				documentBuilderFactory = null;
			}
			if(documentBuilderFactory != null){
				// 禁止DTD，防止XML外部实体注入
				try{
					documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}catch(Exception e1){
				}
				try{
					String message,code;
					Element root;
				    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				    InputStream localInputStream = new ByteArrayInputStream(ht.responseDump.getBytes("UTF-8"));
				    Document localDocument = documentBuilder.parse(localInputStream);
				    root = localDocument.getDocumentElement();    
				    try{
						// First looks for code and message elements under the detail element of
						// the first child of the first body child.
						NodeList detailNodes = ((Element)root.getChildNodes().item(0).getChildNodes().item(0)).getElementsByTagName("detail");
						NodeList codeNodes=((Element)detailNodes.item(0).getChildNodes().item(0)).getElementsByTagName("code");
						NodeList messageNodes=((Element)detailNodes.item(0).getChildNodes().item(0)).getElementsByTagName("message");
						message = messageNodes.item(0).getTextContent();
						code=codeNodes.item(0).getTextContent();
				    }catch(Exception e1){
						// If that path fails, reads the standard SOAP faultcode and faultstring
						// under the same first child.
						NodeList errorInfo = root.getChildNodes().item(0).getChildNodes();
						Element errItem=((Element)errorInfo.item(0));
						NodeList faultCodeNodes=errItem.getElementsByTagName("faultcode");
						NodeList faultStringNodes=errItem.getElementsByTagName("faultstring");
						code=faultCodeNodes.item(0).getTextContent();
						message = faultStringNodes.item(0).getTextContent();
						// On this authentication failure text the stored token is cleared and a
						// prompt to log in again is appended.
						if("认证失败".equals(message)){
							AppState.clearToken();
							message += ",请重新登录!";
						}
					}
					response=new SoapObject();
					response.addProperty("code", code);
					response.addProperty("message",message);
					return response;
				}catch(Exception e1){
					try {
						// If parsing fails, code 1002 carries the parser's exception message.
						response=new SoapObject();
						response.addProperty("code", "1002");
						response.addProperty("message", "取错误信息失败：" + e1.getMessage());
						return response;
					} catch (Exception e2) {
					}
				}
			}
			// 无法取得错误信息时，按网络状态返回
			if(!isNetworkAvailable()){
				response=new SoapObject();
				response.addProperty("code", "1001");
				response.addProperty("message", "请检查网络");
			}else{
				response=null;
			}
		}
		return response;
	}
	
	
	/**
	 * Returns true at the first network reported as CONNECTED; false when the manager or its list
	 * is null or none is connected.
	 */
	public boolean isNetworkAvailable() {
		Context context = getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {                 
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
	}
	
	/**
	 * Parses the named plist from the app assets and returns its root dict; IO and state errors
	 * are only printed, and the handler's plist is read afterwards either way.
	 */
	public Dict loadDictionary(String filename) {

		Dict rootNode = null;

		PListXMLParser xmlParser = new PListXMLParser();
		xmlParser.setHandler(new PListXMLHandler());
		try {
			xmlParser.parse(this.getAssets().open(filename));
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		PListXMLHandler handler = (PListXMLHandler)xmlParser.getHandler();
		PList doc = handler.getPlist();
		// The cast requires the plist root element to be a dict.
		rootNode = (Dict) doc.getRootElement();

		return rootNode;
	}
}
