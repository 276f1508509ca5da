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

import com.a.a.b.a.a.k;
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

public class QueryCommonCardReg1Activity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

	private MyBarActivity titleBarFragment;
	private AppConfig serviceHelper;
	private Spinner areaSpinner;
	private Spinner classSpinner;

	private ArrayAdapter<String> areaAdapter;
	private ArrayAdapter<String> classAdapter;
	private Button queryButton;
	
	private ProgressDialog progressDialog;
	
	private List<String> areaCodes;
	private List<String> areaNames;
	
	private List<String> classCodes;
	private List<String> classNames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_common_card_reg1);
		
		serviceHelper = new AppConfig(this);

		titleBarFragment = (MyBarActivity) getSupportFragmentManager()
				.findFragmentById(R.id.mybar_fragment);

		((TextView) titleBarFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) titleBarFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		
		
    	areaCodes = new ArrayList<String>();
    	areaNames = new ArrayList<String>();
    	
    	classCodes = new ArrayList<String>();
    	classNames = new ArrayList<String>();
    	
		com.a.a.b.a.a.d root = loadDictionary("dict.plist");
		com.a.a.b.a.a.a_2 areaArray = root.b("area");
		for(int i = 0; i < areaArray.size(); i++) {
			com.a.a.b.a.a.d object = (com.a.a.b.a.a.d)areaArray.b(i);
			Map<String, com.a.a.b.a.a.h> items = object.a();
			areaCodes.add(((k)items.get("key")).a());
			areaNames.add(((k)items.get("value")).a());
		}

		com.a.a.b.a.a.a_2 classArray = root.b("aae140");
		for(int i = 0; i < classArray.size(); i++) {
			com.a.a.b.a.a.d object = (com.a.a.b.a.a.d)classArray.b(i);
			Map<String, com.a.a.b.a.a.h> items = object.a();
			classCodes.add(((k)items.get("key")).a());
			classNames.add(((k)items.get("value")).a());
		}
		
		
        areaSpinner = (Spinner) findViewById(R.id.spinnerArea);
		areaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, areaNames.toArray(new String[areaNames.size()]));
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		areaSpinner.setAdapter(areaAdapter);
		
        classSpinner = (Spinner) findViewById(R.id.spinnerClass);
		classAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, classNames.toArray(new String[classNames.size()]));
		classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		classSpinner.setAdapter(classAdapter);
			
		
		
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 获取Bundle对象
				Bundle data = msg.getData();
				
				Boolean result = data.getBoolean("result");
				progressDialog.cancel();
				
				if(!result) {
					String message = "未知结果";
					if(data.containsKey("message")) {
						message = data.getString("message");
					}
					new AlertDialog.Builder(QueryCommonCardReg1Activity.this)
						.setTitle("提示")
						.setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null).show();
				}
			}
		};
		
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// 需要做的事:从服务器取数据
				Message msg = new Message();
				Bundle data = new Bundle();
				String area = areaCodes.get((int)areaSpinner.getSelectedItemId());
				String class_ = classCodes.get((int)classSpinner.getSelectedItemId());
				
				b.a.a.h object = queryCardReg(AppState.getRoleCode(), area, class_);
				if(null != object) {
					if(object.e("message") && object.e("code")) {
						data.putBoolean("result", false);
						data.putString("code", object.d("code"));
						data.putString("message", object.d("message"));
						msg.setData(data);
					} else {						
						Integer totalNum = 0;
						try {
							totalNum = Integer.parseInt(object.d("totalNum"));
							data.putInt("totalNum", totalNum);
						} catch (Exception e) {
						}
						
						// get key-value text
						b.a.a.h structsEntities = (b.a.a.h) object.c("structsEntities");
						int n = structsEntities.a_();		
						Map<String, String> structsMap = new LinkedHashMap<String, String>();
						for(int i = 0; i < n; i++) {
							b.a.a.h node = (b.a.a.h) structsEntities.a_(i);
							structsMap.put(node.d("key"), ((b.a.a.h)node.c("value")).f("label"));
						}
						
						List<HashMap<String,String>> retrieveList = new ArrayList<HashMap<String,String>>();  
						b.a.a.h results;
						
						
						Log.i("QUERY", "soapObject count: "+object.a_());
						n = object.a_();
						
						for(int i = 0; i < n; i++) {
							try {
								results = (b.a.a.h) object.a_(i);
								b.a.a.h resultsx = (b.a.a.h) results.c("results");
								Log.i("QUERY", "result info: "+resultsx);
								
								HashMap<String,String> item = new HashMap<String,String>();
								int m = resultsx.a_();
	
								for(int j = 0; j < m; j++) {
									b.a.a.h info = (b.a.a.h) resultsx.a_(j);
									if(!"TOTALNUM".equals(info.d("key"))) {
										item.put(info.d("key"),info.d("value"));  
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
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				new Thread(runnable).start();
			}
		});
	}
	
    public b.a.a.h queryCardReg(String token, String areaCode, String cardmode){
        String methodName = "common_card_reg1";
        b.a.a.h result = null;
        
        b.a.b.a_2 httpTransport = null;
        
        try {
	  		b.a.a.h request = new b.a.a.h(serviceHelper.getNamespace(), methodName);
     		request.b("bcc001", AppState.getRoleCode());
     		request.b("aab301", areaCode);
     		request.b("aae140", cardmode);
     
    		
     		b.a.a.j envelope = new b.a.a.j(100);
     		envelope.d = AppState.buildRequests();
            envelope.b_4 = request;
            envelope.p = false;
     		envelope.a(request);

     		
     		httpTransport = new b.a.b.a_2(serviceHelper.getQueryUrl());
     		httpTransport.d = true;
     		httpTransport.a(null, envelope);
     		System.out.println("response:"+envelope.a().toString());
     		
     		result = (b.a.a.h) envelope.a();
		} catch (Exception e) {
			Log.i("SOAP", "SOAP:"+httpTransport.f);

            // read code and message from the returned SOAP fault
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            String message;
            String code;

            try {
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                InputStream j = new ByteArrayInputStream(httpTransport.f.getBytes("UTF-8"));
                Document doc = dBuilder.parse(j);
                Element docElement = doc.getDocumentElement();

                try {
                    Element ee = (Element)((Element)docElement.getChildNodes().item(0).getChildNodes().item(0)).getElementsByTagName("detail").item(0).getChildNodes().item(0);
                    message = ee.getElementsByTagName("message").item(0).getTextContent();
                    code    = ee.getElementsByTagName("code").item(0).getTextContent();
                } catch(Exception bbb) {
                    // no detail element: use the standard faultcode and faultstring
                    Element ee = (Element)docElement.getChildNodes().item(0).getChildNodes().item(0);
                    code    = ee.getElementsByTagName("faultcode").item(0).getTextContent();
                    message = ee.getElementsByTagName("faultstring").item(0).getTextContent();

                    if( "认证失败".equals(message) ) {
                        AppState.clearToken();
                        message = message + ",请重新登录!";
                    }
                }

                result = new b.a.a.h();
                result.b("code", code);
                result.b("message", message);

            } catch(Exception aaa) {
                result = null;
            }
			
		}
        
        return result;
    };
	
	public com.a.a.b.a.a.d loadDictionary(String name) {
		com.a.a.b.a.c parser = new com.a.a.b.a.c();
	    com.a.a.b.a.b_2 handler = new com.a.a.b.a.b_2();

	    parser.a(handler);

	    try {	      
	      AssetManager am = getAssets();
	      parser.a(am.open(name));
	    } catch (IllegalStateException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    } 
	    com.a.a.b.a.a.d root = (com.a.a.b.a.a.d)((com.a.a.b.a.b_2)parser.a()).a().a();
	    return root;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onBackClicked() {
		onBackPressed();
	}

}
