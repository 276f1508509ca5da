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

import com.a.a.b.a.b_2;
import com.a.a.b.a.c;
import com.a.a.b.a.a.a_2;
import com.a.a.b.a.a.d;
import com.a.a.b.a.a.h;
import com.a.a.b.a.a.k;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query form with an area spinner and a level spinner. The query button opens ResultActivity with
 * the chosen keys and the text from txt_title.
 */
public class QueryInstActivity extends FragmentActivity implements MyBarActivity.BackListener {
	
	private MyBarActivity barFragment;
	private Spinner spinner;
	private Spinner spinnerLevel;
	private ArrayAdapter<String> adapter;
	private ArrayAdapter<String> adapterLevel;
	private Button btnQuery;
	private List<String> keys;
	private List<String> values;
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
		// This has to run after setContentView, so the bar fragment and its views exist before
		// their titles are set.
		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		// Keeps the soft keyboard closed when the screen opens, even though a text field is on it.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		d doc = loadDict("dict.plist");
		// Each "area" entry adds one key and one value in the same order. Spinner position i
		// therefore maps to keys.get(i).
		a_2 accounts = (a_2) doc.b("area");
		for(int i = 0; i < accounts.size(); i++) {
			d dict = (d) accounts.b(i);
			Map<String, h> map = (Map<String, h>) dict.a();
			keys.add(((k) map.get("key")).a());
			values.add(((k) map.get("value")).a());
		}
		
		// "level" is filled the same way: levelValues is what the user sees and levelKeys is what
		// gets sent.
		a_2 levelAccounts = (a_2) doc.b("level");
		for(int i = 0; i < levelAccounts.size(); i++) {
			d dict = (d) levelAccounts.b(i);
			Map<String, h> map = (Map<String, h>) dict.a();
			levelKeys.add(((k) map.get("key")).a());
			levelValues.add(((k) map.get("value")).a());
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
				// ArrayAdapter uses the position as the item id, so the selected id indexes
				// straight into the matching key list.
				params.put("reqData", keys.get((int) spinner.getSelectedItemId()));
				params.put("aka101", levelKeys.get((int) spinnerLevel.getSelectedItemId()));
				EditText zh = (EditText)findViewById(R.id.txt_title);
				params.put("akb021", zh.getText().toString());
				// HashMap is Serializable, so the cast holds and the whole map travels as one
				// extra.
				intent.putExtra("params", (Serializable) params);
				intent.putExtra("curPage", 1);
				startActivity(intent);
			}
        });
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onBarBack() {
		onBackPressed();
	}
	
	public d loadDict(String fileName) {
		c pp = new c();
		b_2 handler = new b_2();
		pp.a(handler);
		try {
			pp.a(getAssets().open(fileName));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//返回字典对象
		return (d) ((b_2) pp.a()).a().a();
	}
}
