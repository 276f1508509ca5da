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
 * Query form with one area spinner. The query button opens ResultActivity with the chosen area key
 * and the txt_title text.
 */
public class QueryStoreActivity extends FragmentActivity implements MyBarActivity.BackListener {
	
	private MyBarActivity barFragment;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private Button btnQuery;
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
		// Keeps the soft keyboard closed when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		d doc = loadDict("dict.plist");
		// Keys and values are appended in the same order, so spinner position i maps to
		// keys.get(i).
		a_2 accounts = (a_2) doc.b("area");
		for(int i = 0; i < accounts.size(); i++) {
			d dict = (d) accounts.b(i);
			Map<String, h> map = (Map<String, h>) dict.a();
			keys.add(((k) map.get("key")).a());
			values.add(((k) map.get("value")).a());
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
				// title and sid are passed on unchanged from the intent that opened this screen.
				intent.putExtra("title", getIntent().getStringExtra("title"));
				intent.putExtra("sid", getIntent().getStringExtra("sid"));
				Map<String, String> params = new HashMap<String, String>();
				params.put("reqType", "3");
				// ArrayAdapter's item id is its position, so the selected id indexes keys
				// directly.
				params.put("reqData", keys.get((int) spinner.getSelectedItemId()));
				EditText zh = (EditText)findViewById(R.id.txt_title);
				params.put("akb021", zh.getText().toString());
				// HashMap is Serializable, so the map goes through as a single extra.
				intent.putExtra("params", (Serializable) params);
				intent.putExtra("curPage", 1);
				startActivity(intent);
			}
        });
	}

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
