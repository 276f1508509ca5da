/*
 * Lets the user pick an area and an insurance class from lists loaded out of the dict.plist asset,
 * then runs the common_card_reg1 SOAP call on a background thread and shows the first returned
 * row's ERR text in a dialog. onCreate builds the paired code and name lists, binds them to the
 * spinners, and wires a worker Runnable to a Handler created on the main thread. The button shows
 * a progress dialog before starting the thread, and the Handler cancels it. queryCardReg turns a
 * readable SOAP fault into a SoapObject holding only code and message, which the Runnable tells
 * apart from a normal reply. Results reach the UI only as a Bundle inside a Message.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

public class QueryCommonCardReg1Activity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

	/**
	 * Title bar fragment declared in the layout; its back label calls back into this activity
	 * through onBackClick.
	 */
	private MyBarActivity titleBarFragment;
	/**
	 * Supplies the namespace and query URL that queryCardReg uses for every request.
	 */
	private AppConfig serviceHelper;
	private Spinner areaSpinner;
	private Spinner classSpinner;

	private ArrayAdapter<String> areaAdapter;
	private ArrayAdapter<String> classAdapter;
	private Button queryButton;
	
	/**
	 * Created fresh on each button press before the worker thread starts, so the Handler always
	 * finds it set when it cancels it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Codes and names are appended together in one loop, so index i in one list matches index i in
	 * the other and a spinner position selects the matching code.
	 */
	private List<String> areaCodes;
	private List<String> areaNames;
	
	/**
	 * Same pairing for the aae140 entries shown in classSpinner.
	 */
	private List<String> classCodes;
	private List<String> classNames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_common_card_reg1);
		
		serviceHelper = new AppConfig(this);

		// Looked up only after setContentView, because the fragment is inflated from the layout;
		// its view then gets the intent's "title" extra and the back label.
		titleBarFragment = (MyBarActivity) getSupportFragmentManager()
				.findFragmentById(R.id.mybar_fragment);

		((TextView) titleBarFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) titleBarFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		
		
    	areaCodes = new ArrayList<String>();
    	areaNames = new ArrayList<String>();
    	
    	classCodes = new ArrayList<String>();
    	classNames = new ArrayList<String>();
    	
		// The plist root must hold arrays "area" and "aae140" whose entries are dicts with string
		// "key" and "value"; a missing array or a non-string entry throws here and onCreate fails.
		Dict root = loadDictionary("dict.plist");
		Array areaArray = root.getConfigurationArray("area");
		for(int i = 0; i < areaArray.size(); i++) {
			Dict object = (Dict)areaArray.get(i);
			Map<String, PListObject> items = object.getConfigMap();
			areaCodes.add(((com.longevitysoft.android.xml.plist.domain.String)items.get("key")).getValue());
			areaNames.add(((com.longevitysoft.android.xml.plist.domain.String)items.get("value")).getValue());
		}

		Array classArray = root.getConfigurationArray("aae140");
		for(int i = 0; i < classArray.size(); i++) {
			Dict object = (Dict)classArray.get(i);
			Map<String, PListObject> items = object.getConfigMap();
			classCodes.add(((com.longevitysoft.android.xml.plist.domain.String)items.get("key")).getValue());
			classNames.add(((com.longevitysoft.android.xml.plist.domain.String)items.get("value")).getValue());
		}
		
		
        areaSpinner = (Spinner) findViewById(R.id.spinnerArea);
		// The adapter gets a new array of the names, so later changes to areaNames would not show
		// in the spinner.
		areaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, areaNames.toArray(new String[areaNames.size()]));
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		areaSpinner.setAdapter(areaAdapter);
		
        classSpinner = (Spinner) findViewById(R.id.spinnerClass);
		classAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, classNames.toArray(new String[classNames.size()]));
		classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		classSpinner.setAdapter(classAdapter);
			
		
		
		// Built on the main thread inside onCreate, so handleMessage runs on the UI thread and may
		// show dialogs; it reads only "result", "message" and "retrieveList" from the Bundle.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 获取Bundle对象
				Bundle data = msg.getData();
				
				// A Message whose data was never set yields an empty Bundle, where getBoolean
				// defaults to false, so a null reply from queryCardReg lands in the failure branch
				// with the default text.
				Boolean result = data.getBoolean("result");
				progressDialog.cancel();
				
				if(!result) {
					String message = "未知结果";
					// A fault carries the code and message parsed in queryCardReg; without a
					// "message" key the fixed default text is shown.
					if(data.containsKey("message")) {
						message = data.getString("message");
					}
					new AlertDialog.Builder(QueryCommonCardReg1Activity.this)
						.setTitle("提示")
						.setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null).show();
				} else {
					// the application's row says how it went
					List<HashMap<String,String>> retrieveList = (List<HashMap<String,String>>)data.getSerializable("retrieveList");
					// Only the first row's ERR value is shown; an empty list shows the default
					// text instead.
					new AlertDialog.Builder(QueryCommonCardReg1Activity.this)
						.setTitle("提示")
						.setMessage(retrieveList.isEmpty() ? "未知结果" : retrieveList.get(0).get("ERR"))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null).show();
				}
			}
		};
		
		// Runs off the UI thread: reads both spinner selections, calls the service, and packs the
		// outcome into a Bundle for the Handler.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// 需要做的事:从服务器取数据
				Message msg = new Message();
				Bundle data = new Bundle();
				// ArrayAdapter item ids equal positions, so choosing the third area name (id 2)
				// sends areaCodes.get(2).
				String area = areaCodes.get((int)areaSpinner.getSelectedItemId());
				String insuranceType = classCodes.get((int)classSpinner.getSelectedItemId());
				
				SoapObject object = queryCardReg(AppState.getRoleCode(), area, insuranceType);
				if(null != object) {
					// A SoapObject carrying both code and message is the fault form built in
					// queryCardReg's catch block, not a normal reply.
					if(object.hasProperty("message") && object.hasProperty("code")) {
						data.putBoolean("result", false);
						data.putString("code", object.getPropertyAsString("code"));
						data.putString("message", object.getPropertyAsString("message"));
						msg.setData(data);
					} else {						
						// totalNum is stored only when it parses; a missing or non-numeric value
						// simply leaves it out of the Bundle.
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
						
						// Every top-level property is tried as a row; any that is not a SoapObject
						// or has no "results" child throws and is skipped by the empty catch, so
						// only row entries reach retrieveList, in reply order.
						for(int i = 0; i < n; i++) {
							try {
								row = (SoapObject) object.getProperty(i);
								SoapObject rowFields = (SoapObject) row.getProperty("results");
								Log.i("QUERY", "result info: "+rowFields);
								
								HashMap<String,String> item = new HashMap<String,String>();
								int m = rowFields.getPropertyCount();
	
								for(int j = 0; j < m; j++) {
									SoapObject info = (SoapObject) rowFields.getProperty(j);
									// The TOTALNUM field is dropped from each row; every other key
									// maps to its value text, a repeated key keeping the last
									// value.
									if(!"TOTALNUM".equals(info.getPropertyAsString("key"))) {
										item.put(info.getPropertyAsString("key"),info.getPropertyAsString("value"));  
									}
								}
	        					retrieveList.add(item);  
	        					
	        					
							} catch(Exception e) {
							}
						}	        			 
						
						data.putBoolean("result", true);
						// The casts hold because LinkedHashMap, ArrayList and HashMap are
						// Serializable, which putSerializable requires.
						data.putSerializable("structsMap", (Serializable)structsMap);
						data.putSerializable("retrieveList", (Serializable)retrieveList);
						msg.setData(data);
					}
				} else {
					data.putBoolean("result", false);
				}
				// Sent in all three outcomes, so the Handler always runs and the progress dialog
				// is always cancelled.
				handler.sendMessage(msg);					

			}
		};
		
		queryButton = (Button)findViewById(R.id.btnQuery);
	    queryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(QueryCommonCardReg1Activity.this);
				progressDialog.setMessage("正在提交，请稍候...");
				progressDialog.setIndeterminate(true);
				// Not cancelable, so the dialog stays until the Handler answers.
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				new Thread(runnable).start();
			}
		});
	}
	
    /**
     * Returns the reply SoapObject on success, a SoapObject with only "code" and "message" when a
     * fault's XML can be read, and null when neither works; it blocks on network I/O, so it must
     * run off the UI thread.
     */
    public SoapObject queryCardReg(String roleCode, String areaCode, String insuranceType){
        String methodName = "common_card_reg1";
        SoapObject result = null;
        
        HttpTransportSE httpTransport = null;
        
        try {
	  		SoapObject request = new SoapObject(serviceHelper.getNamespace(), methodName);
     		// bcc001 is read from AppState.getRoleCode(), the same value the Runnable passes in as
     		// roleCode.
     		request.addProperty("bcc001", AppState.getRoleCode());
     		request.addProperty("aab301", areaCode);
     		request.addProperty("aae140", insuranceType);
     
    		
     		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
     		// Header elements for every request come from AppState.buildRequests().
     		envelope.headerOut = AppState.buildRequests();
            envelope.bodyOut = request;
            envelope.dotNet = false;
     		envelope.setOutputSoapObject(request);

     		
     		httpTransport = new HttpTransportSE(serviceHelper.getQueryUrl());
     		// ksoap2 keeps responseDump only when debug is true, and the catch block needs that
     		// raw text to recover the fault's code and message.
     		httpTransport.debug = true;
     		// A null SOAPAction is sent; a fault reply makes call or getResponse throw, which
     		// leads into the catch block.
     		httpTransport.call(null, envelope);
     		System.out.println("response:"+envelope.getResponse().toString());
     		
     		result = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			Log.i("SOAP", "SOAP:"+httpTransport.responseDump);

            // read code and message from the returned SOAP fault
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            String message;
            String code;

            try {
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // The raw reply is parsed again as DOM: the envelope's first child is taken as the
                // Body and its first child as the Fault.
                InputStream responseStream = new ByteArrayInputStream(httpTransport.responseDump.getBytes("UTF-8"));
                Document doc = dBuilder.parse(responseStream);
                Element docElement = doc.getDocumentElement();

                try {
                    // Preferred source is the first child of the fault's detail element, holding
                    // "message" and "code"; any missing node throws and the fallback below is
                    // used.
                    Element faultDetail = (Element)((Element)docElement.getChildNodes().item(0).getChildNodes().item(0)).getElementsByTagName("detail").item(0).getChildNodes().item(0);
                    message = faultDetail.getElementsByTagName("message").item(0).getTextContent();
                    code    = faultDetail.getElementsByTagName("code").item(0).getTextContent();
                } catch(Exception noDetail) {
                    // no detail element: use the standard faultcode and faultstring
                    Element fault = (Element)docElement.getChildNodes().item(0).getChildNodes().item(0);
                    code    = fault.getElementsByTagName("faultcode").item(0).getTextContent();
                    message = fault.getElementsByTagName("faultstring").item(0).getTextContent();

                    // For this exact faultstring the stored token is cleared and a re-login
                    // request is appended to the message shown.
                    if( "认证失败".equals(message) ) {
                        AppState.clearToken();
                        message = message + ",请重新登录!";
                    }
                }

                // Packed with only code and message so the Runnable can recognise it through
                // hasProperty.
                result = new SoapObject();
                result.addProperty("code", code);
                result.addProperty("message", message);

            } catch(Exception parseError) {
                // Fault XML that cannot be read gives null, which the Runnable reports as failure
                // with the default text.
                result = null;
            }
			
		}
        
        return result;
    };
	
	/**
	 * Parses the named asset with the plist handler and returns its root Dict; I/O and
	 * parser-state errors are only printed, and the root is read afterwards regardless.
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
