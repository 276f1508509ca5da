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

import com.a.a.b.a.a.k;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QueryCommonCardTemplossActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

	private MyBarActivity titleBarFragment;
	private AppConfig serviceHelper;
	private Spinner areaSpinner;
	private ArrayAdapter<String> areaAdapter;
	private Button queryButton;
	private ProgressDialog progressDialog;

	SessionStore sessionData;
	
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
    	
		com.a.a.b.a.a.d root = loadDictionary("dict.plist");
		com.a.a.b.a.a.a_2 areaArray = root.b("area");
		for(int i = 0; i < areaArray.size(); i++) {
			com.a.a.b.a.a.d object = (com.a.a.b.a.a.d)areaArray.b(i);
			Map<String, com.a.a.b.a.a.h> items = object.a();
			areaCodes.add(((k)items.get("key")).a());
			areaNames.add(((k)items.get("value")).a());
		}

		
		titleBarFragment = (MyBarActivity) getSupportFragmentManager()
				.findFragmentById(R.id.mybar_fragment);

		((TextView) titleBarFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) titleBarFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		
				
        areaSpinner = (Spinner) findViewById(R.id.spinnerArea);
		areaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, areaNames.toArray(new String[areaNames.size()]));
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		areaSpinner.setAdapter(areaAdapter);
		
		
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 获取Bundle对象
				Bundle data = msg.getData();
				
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
					List<HashMap<String,String>> retrieveList = (List<HashMap<String,String>>)data.getSerializable("retrieveList");  
					String r = retrieveList.get(0).get("RESULT");
					String e = retrieveList.get(0).get("ERR");
					if("anyType{}".equals(e)) {
						e = "";
					}
					String message = "临时挂失失败:" + e;
					if(!"anyType{}".equals(r)) {
						if("00".equals(r)) {			// 临时挂失提交申报信息
							message = "挂失成功:" + e;
						} else if("01".equals(r)) {		// 临时挂失已操作
							message = "已经临时挂失";
						} else if("99".equals(r)) {		// 临时挂失错误
							message = "临时挂失失败:" + e;
						} else {
							message = "结果未知:" + e;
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
		
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// 需要做的事:从服务器取数据
				Message msg = new Message();
				Bundle data = new Bundle();
				String area = areaCodes.get((int)areaSpinner.getSelectedItemId());
				
				b.a.a.h object = queryCardTempLoss(area);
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
    			new AlertDialog.Builder(QueryCommonCardTemplossActivity.this)
    				.setTitle("提示")
    				.setMessage("确定要挂失吗？")
    				.setIcon(android.R.drawable.ic_dialog_info)
    				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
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
	
    public b.a.a.h queryCardTempLoss(String areaCode){
        String methodName = "common_card_temploss2";
        b.a.a.h result = null;
        
        b.a.b.a_2 httpTransport = null;
        
        try {
	  		b.a.a.h request = new b.a.a.h(serviceHelper.getNamespace(), methodName);
	  		String[] member = sessionData.loadResults();     		
	  		request.b("aab301", areaCode);
     		request.b("aaz500", ""+AppState.getToken());
     		request.b("userpw", member[1]);
	  		request.b("aac002", ""+AppState.getOrgCode());
			request.b("aac003", ""+AppState.getOrgName());
     
    		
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
