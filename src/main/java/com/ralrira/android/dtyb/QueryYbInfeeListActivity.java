/*
 * Collects a start and end date through popup date pickers and opens ResultActivity with them and
 * the current role code once both are chosen. onTouch intercepts presses on the non-typeable
 * fields, opens a DatePicker dialog set to today, and writes the pick as an eight-digit
 * year-month-day string. The query button shows a notice and stops when the start field, then the
 * end field, is empty. Otherwise it sends reqType "1", the role code and both dates, together with
 * the caller's title and sid.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.AppState;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class QueryYbInfeeListActivity extends FragmentActivity implements OnTouchListener, MyBarActivity.OnBackClickListener {
	
	private MyBarActivity barFragment;
	private EditText startText;
	private EditText endText;
	private Button btnQuery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_yb_infee_list);
		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		startText = (EditText) findViewById(R.id.txt_start);
		endText = (EditText) findViewById(R.id.txt_end);
		startText.setLongClickable(false);
		endText.setLongClickable(false);
		// With TYPE_NULL no keyboard opens and long clicks are off, so text reaches the fields
		// only from the picker dialog.
		startText.setInputType(InputType.TYPE_NULL);
		endText.setInputType(InputType.TYPE_NULL);
		btnQuery = (Button) findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// Start is checked before end, so with both empty only the start notice appears;
				// either notice returns without opening anything.
				if("".equals(startText.getText().toString())) {
					new AlertDialog.Builder(QueryYbInfeeListActivity.this).setTitle("提示").setMessage("请选择起始日期")
							.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else if("".equals(endText.getText().toString())) {
					new AlertDialog.Builder(QueryYbInfeeListActivity.this).setTitle("提示").setMessage("请选择截止日期")
							.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).show();
				} else {
					Intent intent = new Intent(arg0.getContext(), ResultActivity.class);
					intent.putExtra("title", getIntent().getStringExtra("title"));
					intent.putExtra("sid", getIntent().getStringExtra("sid"));
					Map<String, String> params = new HashMap<String, String>();
					params.put("reqType", "1");
					// The role code is sent both as reqData and as bcc001.
					params.put("reqData", AppState.getRoleCode());
					params.put("bcc001", AppState.getRoleCode());
					params.put("start", startText.getText().toString());
					params.put("end", endText.getText().toString());
					intent.putExtra("params", (Serializable) params);
					// Results open at page 1.
					intent.putExtra("curPage", 1);
					startActivity(intent);
				}
			}
        });
		// Both fields share this activity as touch listener; onTouch tells them apart by view id.
		startText.setOnTouchListener(this);
		endText.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Only ACTION_DOWN opens a dialog, while every event returns true and is consumed, so one
		// press gives one dialog.
		if(arg1.getAction() == MotionEvent.ACTION_DOWN) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	final DatePicker datePicker = new DatePicker(this);

	    	builder.setView(datePicker);

	    	Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(System.currentTimeMillis());
	    	// The picker starts at the current date; Calendar.MONTH and DatePicker months both
	    	// count from 0.
	    	datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);

	    	if(arg0.getId() == R.id.txt_start)
	    	{   
	    		// The press is replayed with the input type held at TYPE_NULL, giving the field
	    		// focus and cursor without a keyboard; the type is then restored and the cursor
	    		// put at the end.
	    		int inType = startText.getInputType();
	    		startText.setInputType(InputType.TYPE_NULL);
	    		startText.onTouchEvent(arg1);
	    		startText.setInputType(inType);
	    		startText.setSelection(startText.getText().length());
	    		builder.setTitle("选取起始时间");
	    		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				StringBuffer sb = new StringBuffer();
	    				// Month +1 and zero padding give a fixed year, month, day shape: month
	    				// index 0 and day 5 become 01 and 05 after the year.
	    				sb.append(String.format("%d%02d%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
	    				startText.setText(sb);
	    				// Choosing a start date moves focus to the end field.
	    				endText.requestFocus();
	    				dialog.cancel();
	    			}
	    		});
	    	}
	    	else if (arg0.getId() == R.id.txt_end)
	    	{
	    		int inType = endText.getInputType();
	    		endText.setInputType(InputType.TYPE_NULL);
	    		endText.onTouchEvent(arg1);
	    		endText.setInputType(inType);
	    		endText.setSelection(endText.getText().length());
	    		builder.setTitle("选取结束时间");
	    		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				StringBuffer sb = new StringBuffer();
	    				sb.append(String.format("%d%02d%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
	    				endText.setText(sb);
	    				dialog.cancel();
	    			}
	    		});
	    	}

	    	builder.create().show();
	    }
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false leaves the options menu off.
		return false;
	}

	@Override
	public void onBackClick() {
		// Forwards the bar fragment's back control to normal back handling.
		onBackPressed();
	}
}
