/*
 * Reads settings from the raw resource R.raw.config at construction and returns them through
 * getters, each falling back to a built-in default when its key is absent. Each new instance reads
 * the resource again; UpdateChecker builds one per check.
 */
package com.ralrira.android.dtyb.util;

import android.content.Context;

import com.ralrira.android.dtyb.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
	/**
	 * Created before the resource is opened, so after an IOException it stays empty and every
	 * getter returns its default.
	 */
	private Properties properties;

	public AppConfig(Context context) {
		try {
			properties = new Properties();
			InputStream in = context.getResources().openRawResource(
					R.raw.config);
			properties.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getNamespace() {
		return properties.getProperty("namespace",
				"http://webservice.dtyb.example/");
	}

	public String getMemberUrl() {
		return properties.getProperty("member.url",
				"http://10.40.29.20:7001/sxface/services/member?wsdl");
	}

	public String getQueryUrl() {
		return properties.getProperty("query.url",
				"http://127.0.0.1:7001/sxface/services/query?wsdl");
	}

	public String getUpdateUrl() {
		return properties.getProperty("update.url",
				"http://203.0.113.10:8000/preview/apk/update.txt");
	}

	/**
	 * Keys mix dotted and underscore spellings, so the file must use each exactly as written here.
	 */
	public String getCategoryUrl() {
		return properties.getProperty("category_url",
		 "http://localhost:7001/sxface/webservice/categoryList.action");
	}

	public String getMsgUrl() {
		return properties.getProperty("msg_url",
		"http://203.0.113.10:8000/webservice/msgList.action");
	}

	/**
	 * The default holds one %s for the message id, so the result is a format pattern, not a
	 * finished URL.
	 */
	public String getMsgViewUrl() {
		return properties
				.getProperty(
						"msg_view_url",
						"http://203.0.113.10:8000/webservice/msg.action?msgId=%s&siteTemplate=default");
	}

	public String getMsgInsertUrl() {
		return properties
				.getProperty("msg_insert_url",
				"http://203.0.113.10:8000/webservice/msgInsert.action");
	}

	public String getSingleViewUrl() {
		return properties
				.getProperty(
						"single_view_url",
						"http://203.0.113.10:8000/webservice/single.action?articleKey=%s&alias=shebao");
	}

	/**
	 * Two %s slots: article id first, then category id.
	 */
	public String getArticleViewUrl() {
		return properties
				.getProperty(
						"article_view_url",
						"http://203.0.113.10:8000/webservice/article0.action?articleId=%s&alias=shebao&categoryId=%s");
	}

	/**
	 * Parsed on each call; an absent key gives 14, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public Integer getPageSize() {
		return Integer.parseInt(properties.getProperty("pageSize", "14"));
	}

}
