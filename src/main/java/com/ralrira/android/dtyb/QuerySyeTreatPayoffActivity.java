/*
 * Collects a start and end month through popup date pickers and opens ResultActivity with them and
 * the current role code. The two text fields accept no typing. onTouch intercepts each press,
 * opens a DatePicker dialog set to today with its day column hidden where found, and writes the
 * chosen year and month into the touched field. The query button reads both fields as they are and
 * packs them with reqType "1" into the params map, sent along with the caller's title and sid.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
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
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class QuerySyeTreatPayoffActivity extends FragmentActivity implements OnTouchListener, MyBarActivity.OnBackClickListener {
	
	private MyBarActivity barFragment;
	private EditText startText;
	private EditText endText;
	private Button btnQuery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_sye_treat_payoff);
		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("返回");
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		startText = (EditText) findViewById(R.id.txt_start);
		endText = (EditText) findViewById(R.id.txt_end);
		// TYPE_NULL keeps the soft keyboard from opening, so the fields change only through the
		// picker dialog; turning off long clicks keeps the text selection menu away.
		startText.setInputType(InputType.TYPE_NULL);
		endText.setInputType(InputType.TYPE_NULL);
		startText.setLongClickable(false);
		endText.setLongClickable(false);
		btnQuery = (Button) findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(arg0.getContext(), ResultActivity.class);
				intent.putExtra("title", getIntent().getStringExtra("title"));
				intent.putExtra("sid", getIntent().getStringExtra("sid"));
				Map<String, String> params = new HashMap<String, String>();
				params.put("reqType", "1");
				// The role code fills both reqData and bcc001.
				params.put("reqData", AppState.getRoleCode());
				params.put("bcc001", AppState.getRoleCode());
				// Fields are read as shown, so an unpicked field sends an empty string.
				params.put("start", startText.getText().toString());
				params.put("end", endText.getText().toString());
				intent.putExtra("params", (Serializable) params);
				intent.putExtra("curPage", 1);
				startActivity(intent);
			}
        });
		// Registering this activity as the touch listener sends every touch on either field to
		// onTouch.
		startText.setOnTouchListener(this);
		endText.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Only the press opens a dialog; move and up events fall through to return true and are
		// consumed, so the field's own touch handling does not run for them.
		if(arg1.getAction() == MotionEvent.ACTION_DOWN) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	final DatePicker datePicker = new DatePicker(this);
	    	
	    	//去除日期中“日”
	    	try {
	            // Scans DatePicker's own declared fields for a day view under any of three names
	            // and hides it with GONE, leaving year and month; if no name matches, the day
	            // stays visible. Reflection failures are logged and the dialog still opens.
	            Field[] datePickerFields = datePicker.getClass().getDeclaredFields();
	            for (Field datePickerField : datePickerFields) {
	                if (datePickerField.getName().equals("mDayPicker")
	                        || datePickerField.getName().equals("mDaySpinner") || datePickerField.getName().equals("mDayWheel")) {
	                    datePickerField.setAccessible(true);
	                    Object dayPicker = new Object();
	                    dayPicker = datePickerField.get(datePicker);
	                    ((View) dayPicker).setVisibility(View.GONE);
	                }
	            }
	        }
	        catch (SecurityException e) {
	            Log.d("ERROR", e.getMessage());
	        } catch (IllegalArgumentException e) {
	            Log.d("ERROR", e.getMessage());
	        } catch (IllegalAccessException e) {
	            Log.d("ERROR", e.getMessage());
	        }

	    	builder.setView(datePicker);

	    	Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(System.currentTimeMillis());
	    	// The picker starts at today; Calendar.MONTH is zero-based, matching DatePicker's
	    	// month argument.
	    	datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);

	    	if(arg0.getId() == R.id.txt_start)
	    	{   
	    		// The press is replayed to the field with its input type held at TYPE_NULL, so it
	    		// takes focus and cursor without a keyboard; then the previous type is restored
	    		// and the cursor moved to the end.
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
	    				// Month is zero-based, hence the +1 and the two-digit padding: a picked
	    				// month index of 8 yields the year followed by 09, with no day part.
	    				sb.append(String.format("%d%02d", datePicker.getYear(), datePicker.getMonth() + 1));
	    				startText.setText(sb);
	    				// After a start month is chosen, focus moves on to the end field.
	    				endText.requestFocus();
	    				dialog.cancel();
	    			}
	    		});
	    	}
	    	else if(arg0.getId() == R.id.txt_end)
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
	    				sb.append(String.format("%d%02d", datePicker.getYear(), datePicker.getMonth() + 1));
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
		// Returning false means no options menu.
		return false;
	}

	@Override
	public void onBackClick() {
		// The back control in the bar fragment acts like the system back key.
		onBackPressed();
	}
}
