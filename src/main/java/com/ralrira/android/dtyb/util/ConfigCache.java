/*
 * Fetches per-area level values from the SOAP method "getSklqj" and keeps them in a process-wide
 * synchronized map, keyed by area id plus one of six names. startRefresh stores the Context and
 * runs loadQuickData on a new thread. It must run before loadQuickData, because loadQuickData
 * builds its AppConfig from that stored Context. getGroupValues later reads three of the cached
 * values for one module and returns null values for anything not loaded yet.
 */
package com.ralrira.android.dtyb.util;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ConfigCache {
    /**
     * Keys are the area id followed by a name from keyNames, e.g. area "1401" gives "1401FJYY0".
     * Synchronization makes each get and put atomic, so the loader thread and readers can use the
     * map at the same time; values may be null.
     */
    public static Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Set by startRefresh and read by loadQuickData on the background thread.
     */
    static Context appContext = null;
    /**
     * The first three names serve the default module and the last three the "yd" module;
     * getGroupValues rebuilds the same names from a prefix and an index from 0 to 2.
     */
    static String[] keyNames = new String[]{"FJYY0", "FJYY1", "FJYY2",
        "FJYD0", "FJYD1", "FJYD2"};

    static final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadQuickData();
        }
    };

    public static void startRefresh(Context ctx) {
        // A refresh is skipped only when an "OK" entry already exists; otherwise each call starts
        // another thread and replaces appContext.
        if (!cache.containsKey("OK")) {
            appContext = ctx;
            (new Thread(refreshTask)).start();
        }
    }

    /**
     * Any moduleId other than "yd" or "YD", including null, selects the FJYY group. The result
     * always has keys jb0, jb1 and jb2. For example, orgId "1401" with moduleId "yd" sets jb0 to
     * the value cached under "1401FJYD0", or to null if that key has not been loaded.
     */
    public static Map<String, String> getGroupValues(String orgId, String moduleId) {
        Map<String, String> rtn = new HashMap<String, String>();

        String prefix = "FJYY";
        if ("yd".equals(moduleId) || "YD".equals(moduleId)) {
            prefix = "FJYD";
        }

        for (int i = 0; i < 3; ++i) {
            rtn.put("jb" + i, cache.get(orgId + prefix + i));
        }

        return rtn;
    }
    
    /**
     * Runs the SOAP call on the calling thread and returns the response text, or null if the call
     * or response handling throws.
     */
    @SuppressWarnings("unchecked")
    public static String loadQuickData() {
    	
        AppConfig cfg = new AppConfig(appContext);
        
        SoapObject soapRequest = new SoapObject(cfg.getNamespace(), "getSklqj");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
        		SoapEnvelope.VER10);

        // The outgoing header comes from AppState.buildRequests, and the body is the bare request,
        // which has no parameters.
        envelope.headerOut = AppState.buildRequests();
        envelope.bodyOut = soapRequest;
        envelope.dotNet = false;
        envelope.setOutputSoapObject(soapRequest);
		Log.i("DATA","数据=========================快速==============================");
        HttpTransportSE httpTransport = new HttpTransportSE(cfg.getQueryUrl());
        try {
            httpTransport.debug = true;
            httpTransport.call(null, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            System.out.println("response:"+envelope.getResponse().toString());
            Log.i("DATA","数据===end=====================value==============================");
            
            // The loop stops one short of the property count, so the last top-level property is
            // not examined; other properties are skipped unless they are SoapObjects with a
            // "results" child.
            for (int i = 0, n = response.getPropertyCount() - 1; i < n; ++i) {
            	try {
                    if (!(response.getProperty(i) instanceof SoapObject)){
                        continue;
                    }
                    SoapObject node = (SoapObject)response.getProperty(i);
                    if (!node.hasProperty("results")) {
                        continue;
                    }
                    SoapObject results = (SoapObject)node.getProperty("results");
                    Map<String, String> row = new HashMap<String, String>();
                    for (int j = 0, m = results.getPropertyCount(); j < m; ++j) {
                    	SoapObject item = (SoapObject)results.getProperty(j);
                        try {
                            Log.i("DATA","数据===="+item.getPropertyAsString("key")+"=====================value==============================");
                    		Log.i("DATA", item.getPropertyAsString("value"));
                    		row.put(item.getPropertyAsString("key"), item.getPropertyAsString("value"));
                    	} catch (Exception e) {
                    		// When reading an item fails, its key is still stored with an empty
                    		// value.
                    		row.put(item.getPropertyAsString("key"), "");
                    	}
                    }
                    
                    // 按地区缓存各级别的值
                    String orgId = row.get("ORGAN_AREA");
                    for (int k = 0; k < keyNames.length; ++k) {
                        cache.put(orgId + keyNames[k], row.get(keyNames[k]));
                    }
                } catch (Exception e) {
                    // A failure in one node is logged and the loop moves on to the next node.
                    Log.i("DATA", "ERROR"+e.getMessage());
                }
            }

            // The cache is filled before this point, so it is updated even though callers of
            // startRefresh ignore this return value.
            return envelope.getResponse().toString();
        }
        catch(Exception ex) {
  
            Log.e("DATA", "F"+ex.getMessage());
        }
        return null;
    }
}
