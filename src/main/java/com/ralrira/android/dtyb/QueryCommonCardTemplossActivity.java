/*
 * Files a temporary loss report for a card in a chosen area: the area list comes from the
 * dict.plist asset, the user confirms in a dialog, and the common_card_temploss2 SOAP call runs on
 * a worker thread. The request sends the area together with the token, org code and org name from
 * AppState and a value from the session store. The Runnable turns the reply, or a parsed SOAP
 * fault, into a Bundle, and a Handler on the main thread maps the first row's RESULT and ERR
 * values to a message. queryCardTempLoss returns a code-and-message SoapObject for faults, which
 * the Runnable detects by those two properties.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.account.SessionStore;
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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QueryCommonCardTemplossActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

	private MyBarActivity titleBarFragment;
	private AppConfig serviceHelper;
	private Spinner areaSpinner;
	private ArrayAdapter<String> areaAdapter;
	private Button queryButton;
	/**
	 * Created only after the user confirms, just before the worker thread starts, so the Handler
	 * always finds it set.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set from ServiceFactory in onCreate; queryCardTempLoss reads its loadResults() array, so it
	 * must be set before any query runs.
	 */
	SessionStore sessionData;
	
	/**
	 * Codes and names are appended together, so a spinner position indexes the matching code.
	 */
	private List<String> areaCodes;
	private List<String> areaNames;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_common_card_temploss);
		
		serviceHelper = new AppConfig(this);

		
    	areaCodes = new ArrayList<String>();
    	areaNames = new ArrayList<String>();

		sessionData = ServiceFactory.getSessionStore(this);
    	
		// The plist root must hold an "area" array of dicts with string "key" and "value"; a
		// missing array or a non-string entry throws and onCreate fails.
		Dict root = loadDictionary("dict.plist");
		Array areaArray = root.getConfigurationArray("area");
		for(int i = 0; i < areaArray.size(); i++) {
			Dict object = (Dict)areaArray.get(i);
			Map<String, PListObject> items = object.getConfigMap();
			areaCodes.add(((com.longevitysoft.android.xml.plist.domain.String)items.get("key")).getValue());
			areaNames.add(((com.longevitysoft.android.xml.plist.domain.String)items.get("value")).getValue());
		}

		
		// Looked up after setContentView, since the fragment comes from the inflated layout; its
		// view gets the intent's "title" extra and the back label.
		titleBarFragment = (MyBarActivity) getSupportFragmentManager()
				.findFragmentById(R.id.mybar_fragment);

		((TextView) titleBarFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) titleBarFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		
				
        areaSpinner = (Spinner) findViewById(R.id.spinnerArea);
		areaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, areaNames.toArray(new String[areaNames.size()]));
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		areaSpinner.setAdapter(areaAdapter);
		
		
		// Created on the main thread, so handleMessage runs on the UI thread; it cancels the
		// progress dialog before showing any result.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 获取Bundle对象
				Bundle data = msg.getData();
				
				// A Message with no data gives an empty Bundle, where getBoolean is false, so a
				// null service reply ends in the failure branch with the default text.
				Boolean result = data.getBoolean("result");
				progressDialog.cancel();
				
				if(!result) {
					String message = "未知错误";
					if(data.containsKey("message")) {
						message = data.getString("message");
					}
					new AlertDialog.Builder(QueryCommonCardTemplossActivity.this)
						.setTitle("提示")
						.setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null).show();
				} else {
					// Only the first row counts; "anyType{}" is ksoap2's text for an empty element
					// and here also stands in for an empty list, so both cases are handled alike.
					List<HashMap<String,String>> retrieveList = (List<HashMap<String,String>>)data.getSerializable("retrieveList");  
					String resultCode = retrieveList.isEmpty() ? "anyType{}" : retrieveList.get(0).get("RESULT");
					String errorText = retrieveList.isEmpty() ? "anyType{}" : retrieveList.get(0).get("ERR");
					// An empty ERR field shows as nothing after the colon.
					if("anyType{}".equals(errorText)) {
						errorText = "";
					}
					// Kept when RESULT is empty or there are no rows.
					String message = "临时挂失失败:" + errorText;
					// Example: RESULT "00" with ERR "anyType{}" gives the success text with
					// nothing after the colon; "01" shows a fixed text and ignores ERR; an
					// unlisted code such as "42" gives the unknown-result text followed by ERR.
					if(!"anyType{}".equals(resultCode)) {
						if("00".equals(resultCode)) {			// 临时挂失提交申报信息
							message = "挂失成功:" + errorText;
						} else if("01".equals(resultCode)) {		// 临时挂失已操作
							message = "已经临时挂失";
						} else if("99".equals(resultCode)) {		// 临时挂失错误
							message = "临时挂失失败:" + errorText;
						} else {
							message = "结果未知:" + errorText;
						}
					}
					
					new AlertDialog.Builder(QueryCommonCardTemplossActivity.this)
						.setTitle("提示")
						.setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null).show();
				}
			}
		};
		
		// Runs off the UI thread: reads the area selection, calls the service and hands a Bundle
		// to the Handler.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// 需要做的事:从服务器取数据
				Message msg = new Message();
				Bundle data = new Bundle();
				// Item ids equal positions, so the second area name (id 1) sends areaCodes.get(1).
				String area = areaCodes.get((int)areaSpinner.getSelectedItemId());
				
				SoapObject object = queryCardTempLoss(area);
				if(null != object) {
					// Both properties present marks the fault form built in queryCardTempLoss's
					// catch block.
					if(object.hasProperty("message") && object.hasProperty("code")) {
						data.putBoolean("result", false);
						data.putString("code", object.getPropertyAsString("code"));
						data.putString("message", object.getPropertyAsString("message"));
						msg.setData(data);
					} else {						
						// Stored only when it parses; a missing or non-numeric totalNum is left
						// out.
						Integer totalNum = 0;
						try {
							totalNum = Integer.parseInt(object.getPropertyAsString("totalNum"));
							data.putInt("totalNum", totalNum);
						} catch (Exception e) {
						}
						
						// get key-value text
						SoapObject structsEntities = (SoapObject) object.getProperty("structsEntities");
						int n = structsEntities.getPropertyCount();		
						Map<String, String> structsMap = new LinkedHashMap<String, String>();
						for(int i = 0; i < n; i++) {
							SoapObject node = (SoapObject) structsEntities.getProperty(i);
							structsMap.put(node.getPropertyAsString("key"), ((SoapObject)node.getProperty("value")).getAttributeAsString("label"));
						}
						
						List<HashMap<String,String>> retrieveList = new ArrayList<HashMap<String,String>>();  
						SoapObject row;
						
						
						Log.i("QUERY", "soapObject count: "+object.getPropertyCount());
						n = object.getPropertyCount();
						
						// Each top-level property is tried as a row; ones that are not SoapObjects
						// or have no "results" child throw and are skipped, so retrieveList holds
						// only rows, in reply order.
						for(int i = 0; i < n; i++) {
							try {
								row = (SoapObject) object.getProperty(i);
								SoapObject rowFields = (SoapObject) row.getProperty("results");
								Log.i("QUERY", "result info: "+rowFields);
								
								HashMap<String,String> item = new HashMap<String,String>();
								int m = rowFields.getPropertyCount();
	
								for(int j = 0; j < m; j++) {
									SoapObject info = (SoapObject) rowFields.getProperty(j);
									// TOTALNUM is left out of each row map; a repeated key keeps
									// its last value.
									if(!"TOTALNUM".equals(info.getPropertyAsString("key"))) {
										item.put(info.getPropertyAsString("key"),info.getPropertyAsString("value"));  
									}
								}
	        					retrieveList.add(item);  
	        					
	        					
							} catch(Exception e) {
							}
						}	        			 
						
						data.putBoolean("result", true);
						data.putSerializable("structsMap", (Serializable)structsMap);
						data.putSerializable("retrieveList", (Serializable)retrieveList);
						msg.setData(data);
					}
				} else {
					data.putBoolean("result", false);
				}
				// Sent in every outcome, so the progress dialog is always cancelled.
				handler.sendMessage(msg);					

			}
		};
		
		queryButton = (Button)findViewById(R.id.btnQuery);
	    queryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			// A confirmation comes first; the negative button has no listener and only closes
    			// the dialog, so nothing is sent.
    			new AlertDialog.Builder(QueryCommonCardTemplossActivity.this)
    				.setTitle("提示")
    				.setMessage("确定要挂失吗？")
    				.setIcon(android.R.drawable.ic_dialog_info)
    				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						// Not cancelable, so the user waits until the Handler reports a
	    						// result.
	    						progressDialog = new ProgressDialog(QueryCommonCardTemplossActivity.this);
	    						progressDialog.setMessage("正在提交，请稍候...");
	    						progressDialog.setIndeterminate(true);
	    						progressDialog.setCancelable(false);
	    						progressDialog.show();
	    						
	    						new Thread(runnable).start();
	    					}
	    				})
	    				.setNegativeButton("取消", null)
    				.show();
			}
		});
	}
	
    /**
     * Returns the reply SoapObject on success, a SoapObject with only "code" and "message" for a
     * readable fault, and null otherwise; it blocks on network I/O and must run off the UI thread.
     */
    public SoapObject queryCardTempLoss(String areaCode){
        String methodName = "common_card_temploss2";
        SoapObject result = null;
        
        HttpTransportSE httpTransport = null;
        
        try {
	  		SoapObject request = new SoapObject(serviceHelper.getNamespace(), methodName);
	  		// The second entry of loadResults() is sent as userpw; an array shorter than two
	  		// throws before any transport exists, and the catch block then ends with null.
	  		String[] storedCredentials = sessionData.loadResults();     		
	  		request.addProperty("aab301", areaCode);
     		// String concatenation turns each AppState value into text, so a null value is sent as
     		// the text null.
     		request.addProperty("aaz500", ""+AppState.getToken());
     		request.addProperty("userpw", storedCredentials[1]);
	  		request.addProperty("aac002", ""+AppState.getOrgCode());
			request.addProperty("aac003", ""+AppState.getOrgName());
     
    		
     		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
     		// Header elements come from AppState.buildRequests().
     		envelope.headerOut = AppState.buildRequests();
            envelope.bodyOut = request;
            envelope.dotNet = false;
     		envelope.setOutputSoapObject(request);

     		
     		httpTransport = new HttpTransportSE(serviceHelper.getQueryUrl());
     		// ksoap2 fills responseDump only when debug is true, and the catch block parses that
     		// text.
     		httpTransport.debug = true;
     		httpTransport.call(null, envelope);
     		System.out.println("response:"+envelope.getResponse().toString());
     		
     		result = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			// Guards the log line for failures that occur before the transport was created.
			Log.i("SOAP", "SOAP:"+(httpTransport == null ? null : httpTransport.responseDump));

            // read code and message from the returned SOAP fault
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            String message;
            String code;

            try {
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // The raw reply is reparsed as DOM: the envelope's first child is taken as the
                // Body and its first child as the Fault.
                InputStream responseStream = new ByteArrayInputStream(httpTransport.responseDump.getBytes("UTF-8"));
                Document doc = dBuilder.parse(responseStream);
                Element docElement = doc.getDocumentElement();

                try {
                    // Preferred source is the first child under the fault's detail element; any
                    // missing node throws and the standard fields are used instead.
                    Element faultDetail = (Element)((Element)docElement.getChildNodes().item(0).getChildNodes().item(0)).getElementsByTagName("detail").item(0).getChildNodes().item(0);
                    message = faultDetail.getElementsByTagName("message").item(0).getTextContent();
                    code    = faultDetail.getElementsByTagName("code").item(0).getTextContent();
                } catch(Exception noDetail) {
                    // no detail element: use the standard faultcode and faultstring
                    Element fault = (Element)docElement.getChildNodes().item(0).getChildNodes().item(0);
                    code    = fault.getElementsByTagName("faultcode").item(0).getTextContent();
                    message = fault.getElementsByTagName("faultstring").item(0).getTextContent();

                    // For this exact faultstring the stored token is cleared and a re-login
                    // request is appended to the message.
                    if( "认证失败".equals(message) ) {
                        AppState.clearToken();
                        message = message + ",请重新登录!";
                    }
                }

                // Only code and message are set, which is how the Runnable recognises a fault.
                result = new SoapObject();
                result.addProperty("code", code);
                result.addProperty("message", message);

            } catch(Exception parseError) {
                // Unreadable fault XML yields null, shown as the default error text.
                result = null;
            }
			
		}
        
        return result;
    };
	
	/**
	 * Parses the named asset as a plist and returns its root Dict; I/O and parser-state errors are
	 * only printed, and the root is read afterwards regardless.
	 */
	public Dict loadDictionary(String name) {
		PListXMLParser parser = new PListXMLParser();
	    PListXMLHandler handler = new PListXMLHandler();

	    parser.setHandler(handler);

	    try {	      
	      AssetManager am = getAssets();
	      parser.parse(am.open(name));
	    } catch (IllegalStateException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    } 
	    Dict root = (Dict)((PListXMLHandler)parser.getHandler()).getPlist().getRootElement();
	    return root;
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

}
