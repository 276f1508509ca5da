/*
 * Builds a search form whose two spinners are filled from the "area" and "level" arrays of the
 * dict.plist asset, then opens ResultActivity with the chosen keys and the typed name as request
 * parameters. onCreate calls loadDict first and copies each entry's "key" and "value" strings into
 * parallel lists. The spinners show only the values, and at click time each selection is mapped
 * back to its key by the same index. The title and sid extras from the caller are passed on
 * unchanged, and the bar fragment's back control routes to onBackClick.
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

public class QueryInstActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
	
	private MyBarActivity barFragment;
	private Spinner spinner;
	private Spinner spinnerLevel;
	private ArrayAdapter<String> adapter;
	private ArrayAdapter<String> adapterLevel;
	private Button btnQuery;
	/**
	 * Parallel to values: index i in both lists comes from the same "area" entry, so a spinner
	 * position selects its key.
	 */
	private List<String> keys;
	private List<String> values;
	/**
	 * Parallel to levelValues in the same way, filled from the "level" array.
	 */
	private List<String> levelKeys;
	private List<String> levelValues;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_inst);
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
		levelKeys = new ArrayList<String>();
		levelValues = new ArrayList<String>();
		// The bar fragment is declared in the layout, so it and its view exist once setContentView
		// has run; its title reuses the caller's "title" extra.
		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Dict doc = loadDict("dict.plist");
		Array areas = doc.getConfigurationArray("area");
		// Each element is cast to Dict and its "key" and "value" are read as plist String objects,
		// so every entry needs both as strings or the cast or the getValue call fails.
		for(int i = 0; i < areas.size(); i++) {
			Dict dict = (Dict) areas.get(i);
			Map<String, PListObject> map = dict.getConfigMap();
			keys.add(((com.longevitysoft.android.xml.plist.domain.String) map.get("key")).getValue());
			values.add(((com.longevitysoft.android.xml.plist.domain.String) map.get("value")).getValue());
		}
		
		Array levels = doc.getConfigurationArray("level");
		for(int i = 0; i < levels.size(); i++) {
			Dict dict = (Dict) levels.get(i);
			Map<String, PListObject> map = dict.getConfigMap();
			levelKeys.add(((com.longevitysoft.android.xml.plist.domain.String) map.get("key")).getValue());
			levelValues.add(((com.longevitysoft.android.xml.plist.domain.String) map.get("value")).getValue());
		}
			
        spinner = (Spinner) findViewById(R.id.spinner);
        //将可选内容与ArrayAdapter连接起来
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values.toArray(new String[values.size()]));
        //设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter 添加到spinner中       
        spinner.setAdapter(adapter);
        
        spinnerLevel = (Spinner) findViewById(R.id.spinnerLevel);
        //将可选内容与ArrayAdapter连接起来
        adapterLevel = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelValues.toArray(new String[levelValues.size()]));
        //设置下拉列表的风格
        adapterLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter 添加到spinner中       
        spinnerLevel.setAdapter(adapterLevel);
        btnQuery = (Button) findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(arg0.getContext(), ResultActivity.class);
				intent.putExtra("title", getIntent().getStringExtra("title"));
				intent.putExtra("sid", getIntent().getStringExtra("sid"));
				Map<String, String> params = new HashMap<String, String>();
				params.put("reqType", "3");
				// ArrayAdapter reports an item's position as its id, so the selected id doubles as
				// an index into keys: picking the third area sends keys.get(2).
				params.put("reqData", keys.get((int) spinner.getSelectedItemId()));
				params.put("aka101", levelKeys.get((int) spinnerLevel.getSelectedItemId()));
				EditText nameEdit = (EditText)findViewById(R.id.txt_title);
				// The name field is read at click time, so an empty field sends an empty string
				// under "akb021".
				params.put("akb021", nameEdit.getText().toString());
				intent.putExtra("params", (Serializable) params);
				// Result paging starts at page 1.
				intent.putExtra("curPage", 1);
				startActivity(intent);
			}
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public void onBackClick() {
		onBackPressed();
	}
	
	/**
	 * Parses the named asset with the plist handler and returns its root element cast to Dict;
	 * parse errors are only printed, and the root is read afterwards either way.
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
