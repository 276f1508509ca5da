/*
 * A single-spinner form: areas from the "area" array of dict.plist fill the spinner, and the query
 * button sends the selected area's key plus the typed name to ResultActivity. onCreate loads the
 * plist through loadDict, fills the parallel keys and values lists, and shows only the values. The
 * click handler maps the selection back to its key by index. Title and sid extras arrive from the
 * caller and are forwarded unchanged.
 */
package com.ralrira.android.dtyb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryStoreActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
	
	private MyBarActivity barFragment;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private Button btnQuery;
	/**
	 * Holds the "key" of each area entry at the same index as its display text in values.
	 */
	private List<String> keys;
	private List<String> values;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_store);
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Dict doc = loadDict("dict.plist");
		// Every entry is cast to Dict and must carry "key" and "value" as plist strings; a missing
		// one fails the cast or the getValue call.
		Array areas = doc.getConfigurationArray("area");
		for(int i = 0; i < areas.size(); i++) {
			Dict dict = (Dict) areas.get(i);
			Map<String, PListObject> map = dict.getConfigMap();
			keys.add(((com.longevitysoft.android.xml.plist.domain.String) map.get("key")).getValue());
			values.add(((com.longevitysoft.android.xml.plist.domain.String) map.get("value")).getValue());
		}
        spinner = (Spinner) findViewById(R.id.spinner);
        //将可选内容与ArrayAdapter连接起来
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values.toArray(new String[values.size()]));
        //设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter 添加到spinner中       
        spinner.setAdapter(adapter);
        btnQuery = (Button) findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(arg0.getContext(), ResultActivity.class);
				intent.putExtra("title", getIntent().getStringExtra("title"));
				intent.putExtra("sid", getIntent().getStringExtra("sid"));
				Map<String, String> params = new HashMap<String, String>();
				params.put("reqType", "3");
				// For an ArrayAdapter-backed spinner the selected id equals the selected position,
				// which indexes keys; the first area yields keys.get(0).
				params.put("reqData", keys.get((int) spinner.getSelectedItemId()));
				EditText nameEdit = (EditText)findViewById(R.id.txt_title);
				// The text is taken as typed, and an empty field gives "".
				params.put("akb021", nameEdit.getText().toString());
				intent.putExtra("params", (Serializable) params);
				// ResultActivity is opened on its first page.
				intent.putExtra("curPage", 1);
				startActivity(intent);
			}
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false suppresses the options menu.
		return false;
	}

	@Override
	public void onBackClick() {
		// Called by the bar fragment's back control and behaves like the system back key.
		onBackPressed();
	}
	
	/**
	 * Parses the asset through a fresh parser and handler and returns the plist root as a Dict;
	 * IllegalStateException and IOException are printed, not rethrown.
	 */
	public Dict loadDict(String fileName) {
		PListXMLParser parser = new PListXMLParser();
		PListXMLHandler handler = new PListXMLHandler();
		parser.setHandler(handler);
		try {
			parser.parse(getAssets().open(fileName));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//返回字典对象
		return (Dict) ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();
	}
}
