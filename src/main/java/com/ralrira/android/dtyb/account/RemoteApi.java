/*
 * Posts URL-encoded form data to endpoints from AppConfig and returns the response body as a
 * string. fetchCategory and fetchPage build their parameter lists and share postForm. postForm
 * opens a fresh HTTP client for each call and shuts it down afterwards. The calls block on the
 * network, so they must run off the main thread.
 */
package com.ralrira.android.dtyb.account;

import android.content.Context;

import com.ralrira.android.dtyb.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RemoteApi {
private	Context context;
	public RemoteApi(Context context) {
		this.context=context;
	}
	
	public  String fetchCategory(String categoryId) {
		AppConfig server=new AppConfig(context);
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("categoryId", categoryId));
		return postForm(server.getCategoryUrl(),parameters);
	}
	
	public String fetchPage(int page,Integer pageSize) {
		
		// A null pageSize defaults to 10, and categoryId is always sent as "2" from this method.
		if (pageSize==null){ pageSize=10;}
		
		AppConfig server=new AppConfig(context);
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("page", ""+page));
		parameters.add(new BasicNameValuePair("pageSize", pageSize+""));
		parameters.add(new BasicNameValuePair("categoryId", "2"));
		return postForm(server.getMsgUrl(),parameters);
	}
	
	private String postForm(String reqUrl,List<NameValuePair> parameters) {
		HttpPost request = new HttpPost(reqUrl);
		HttpClient client = new DefaultHttpClient();
		
		try {
			// Parameter values are percent-encoded as UTF-8 rather than in the entity's default
			// charset.
			UrlEncodedFormEntity entity=new UrlEncodedFormEntity(parameters,"UTF-8");
			request.setEntity(entity);
		HttpResponse response;
		int sc;
			response = client.execute(request);
			sc=response.getStatusLine().getStatusCode();
			// Any status other than 200, and any exception, falls through to the empty string, so
			// callers cannot tell a failure from an empty body.
			if (sc==HttpStatus.SC_OK){
				return EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return of the body, so each call's
			// connections are released.
			client.getConnectionManager().shutdown();
		}
		return "" ;
	}
}
