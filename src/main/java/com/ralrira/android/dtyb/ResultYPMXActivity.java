/*
 * Shows the details of one drug row chosen on the query results screen as a single left-aligned
 * button of labeled lines. onCreate sets the title bar, reads the row map from the map extra and
 * formats seven fields in a fixed order.
 */
package com.ralrira.android.dtyb;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.AppConfig;

import java.util.Map;

/**
 * 药品明细
 *
 */
public class ResultYPMXActivity extends FragmentActivity implements
		MyBarActivity.OnBackClickListener {

	private LinearLayout listLayout;
	private MyBarActivity barFragment;
	private AppConfig config;
	private Map<String, String> detailMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ypmx);

		this.config = new AppConfig(getBaseContext());
		FragmentManager fm = getSupportFragmentManager();
		barFragment = (MyBarActivity) fm.findFragmentById(R.id.mybar_fragment);
		TextView titleView = (TextView) barFragment.getView().findViewById(R.id.ItemTitle);
		titleView.setText("药品明细信息");
		TextView backView = (TextView) barFragment.getView().findViewById(R.id.BackTitle);
		backView.setText("返回");

		this.listLayout = (LinearLayout) findViewById(R.id.list);
		// The caller must supply the row map under map, and every lookup below reads it.
		this.detailMap = (Map<String, String>) getIntent().getSerializableExtra("map");

		// Each line is a label, space, colon, value and newline; a missing key or the literal
		// anyType{} yields an empty value, so a YPMC of anyType{} gives the line 药品名称 :.
		String text = "";
		// BM00 编码
		text += "编码\u3000\u3000 :"
				+ (detailMap.get("BM00") == null ? "" : detailMap.get("BM00").toString().replace("anyType{}", "")) + '\n';
		// YPMC 药品名称
		text += "药品名称 :"
				+ (detailMap.get("YPMC") == null ? "" : detailMap.get("YPMC").toString().replace("anyType{}", "")) + '\n';
		// SFLB 收费类别
		text += "收费类别 :"
				+ (detailMap.get("SFLB") == null ? "" : detailMap.get("SFLB").toString().replace("anyType{}", "")) + '\n';
		// YPJX 药品剂型
		text += "药品剂型 :"
				+ (detailMap.get("YPJX") == null ? "" : detailMap.get("YPJX").toString().replace("anyType{}", "")) + '\n';
		// YPGG 药品规格
		text += "药品规格 :"
				+ (detailMap.get("YPGG") == null ? "" : detailMap.get("YPGG").toString().replace("anyType{}", "")) + '\n';
		// SCCJ 生产企业
		text += "生产单位 :"
				+ (detailMap.get("SCCJ") == null ? "" : detailMap.get("SCCJ").toString().replace("anyType{}", "")) + '\n';
		// PZWH 批准文号
		text += "批准文号 :"
				+ (detailMap.get("PZWH") == null ? "" : detailMap.get("PZWH").toString().replace("anyType{}", "")) + '\n';

		Button button = new Button(this);
		button.setBackgroundResource(R.drawable.menu_item);
		button.setPadding(15, 8, 15, 8);
		button.setTextSize(20);
		button.setLineSpacing(1.2f, 1.2f);
		// trim drops the trailing newline after the last line.
		button.setText(text.trim());
		button.setGravity(Gravity.LEFT);

		listLayout.addView(button);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * The title bar's back item acts like the system back key.
	 */
	@Override
	public void onBackClick() {
		onBackPressed();
	}

}
