/*
 * Sets up a query form with a start and end year-month that are sent to ResultActivity as aae041
 * and aae042, along with the role code. onCreate makes both date fields non-typable and registers
 * this activity as their touch listener. A press on either field runs onTouch, which opens a
 * year-month picker dialog whose confirm button writes a yyyyMM string into that field. The query
 * button reads both fields when clicked and starts ResultActivity at page 1 with the intent's
 * title and sid.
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

/**
 * 工伤事故-个人工伤缴费信息查询
 */
public class QueryGsTreatPayoffActivity extends FragmentActivity implements View.OnTouchListener, MyBarActivity.OnBackClickListener {
    //标题栏
    private MyBarActivity titleBar;
    //起始时间
    private EditText startEdit;
    //结束时间
    private EditText endEdit;
    //查询按钮
    private Button queryButton;

    /**
     * setContentView must precede the fragment and view lookups; mybar_fragment must be in this
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_gs_treat_payoff);
        titleBar = (MyBarActivity)getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        TextView itemTitle = (TextView)titleBar.getView().findViewById(R.id.ItemTitle);
        itemTitle.setText(this.getIntent().getStringExtra("title"));
        TextView backTitle = (TextView)titleBar.getView().findViewById(R.id.BackTitle);
        backTitle.setText("返回");

        // The keyboard stays hidden because the dates come only from the picker dialog.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //初始化查询时间
        startEdit = (EditText)this.findViewById(R.id.txt_start);
        endEdit = (EditText)this.findViewById(R.id.txt_end);
        // TYPE_NULL stops the soft keyboard for these fields, and disabling long click removes the
        // selection and paste menu.
        startEdit.setInputType(InputType.TYPE_NULL);
        endEdit.setInputType(InputType.TYPE_NULL);
        startEdit.setLongClickable(false);
        endEdit.setLongClickable(false);

        //查询按钮监听
        queryButton = (Button)findViewById(R.id.btnQuery);
        //定义按钮点击监听
        queryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ResultActivity.class);
                intent.putExtra("title", QueryGsTreatPayoffActivity.this.getIntent().getStringExtra("title"));
                intent.putExtra("sid", QueryGsTreatPayoffActivity.this.getIntent().getStringExtra("sid"));
                Map<String,Object> params = new HashMap<>();
                params.put("reqType","1");
                params.put("reqData", AppState.getRoleCode());
                // reqData and bcc001 both get the same AppState.getRoleCode() value.
                params.put("bcc001", AppState.getRoleCode());
                // These are the raw field texts, for example "202401", or empty strings if no date
                // was picked.
                params.put("aae041", startEdit.getText().toString());
                params.put("aae042", endEdit.getText().toString());
                // Casting the HashMap selects the Serializable putExtra overload.
                intent.putExtra("params", (Serializable) params);
                // The results screen starts at page 1.
                intent.putExtra("curPage", 1);
                QueryGsTreatPayoffActivity.this.startActivity(intent);
            }
        });
        //编辑监听
        startEdit.setOnTouchListener(this);
        endEdit.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final DatePicker picker = new DatePicker(this);
            // 通过反射隐藏DatePicker的日字段，只选年月
            try {
                // The day column is hidden through reflection on three possible day-field names;
                // if none matches, the day column stays visible and the dialog still works.
                Field[] fields = picker.getClass().getDeclaredFields(); 
                for (Field field : fields) { 
                 // 不同版本中日字段的名称不一样
                    if (field.getName().equals("mDayPicker") || 
                            field.getName().equals("mDaySpinner")  ||
                            field.getName().equals("mDayWheel")) { 
                        field.setAccessible(true); 
                        Object datePick = new Object();
                        // The field's current value is read from this picker instance and hidden
                        // with GONE.
                        datePick = field.get(picker);
                        ((View)datePick).setVisibility(View.GONE); 
                        }  
                    } 
                } catch (SecurityException e) { 
                Log.d("ERROR", e.getMessage()); 
                } catch (IllegalArgumentException e) { 
                Log.d("ERROR", e.getMessage()); 
                } catch (IllegalAccessException e) { 
                Log.d("ERROR", e.getMessage()); 
                } 
            builder.setView(picker);
            // 设置日期
            final Calendar calendar = Calendar.getInstance();
            // The picker starts on the current date; only year and month are used.
            calendar.setTimeInMillis(System.currentTimeMillis());
            picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
            
            if (v.getId() == R.id.txt_start) {
                // The down event is forwarded while TYPE_NULL is set, so the field gains focus and
                // cursor without the keyboard, and the saved input type is put back afterwards.
                int inType = startEdit.getInputType();
                startEdit.setInputType(InputType.TYPE_NULL);
                startEdit.onTouchEvent(event);
                startEdit.setInputType(inType); 
                // Places the cursor after any existing text.
                startEdit.setSelection(startEdit.getText().length());
                builder.setTitle("选取起始时间");
                builder.setPositiveButton("确  定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        StringBuffer date = new StringBuffer();
                        // The month is zero-based, so +1 and %02d padding turn year 2023 with
                        // month index 11 into "202312".
                        date.append(String.format("%d%02d", picker.getYear(),
                                picker.getMonth() + 1));
                        startEdit.setText(date);
                        // Choosing a start date moves focus on to the end field.
                        endEdit.requestFocus();
                        // 关闭dialog
                        dialog.cancel();
                        }
                    });
            }
            else if (v.getId() == R.id.txt_end) {
                int inType = endEdit.getInputType();
                endEdit.setInputType(InputType.TYPE_NULL);
                endEdit.onTouchEvent(event);
                endEdit.setInputType(inType); 
                endEdit.setSelection(endEdit.getText().length());
                builder.setTitle("选取结束时间");
                builder.setPositiveButton("确  定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        StringBuffer date = new StringBuffer();
                        date.append(String.format("%d%02d", picker.getYear(),
                                picker.getMonth() + 1));
                        // The end branch writes its field and closes without moving focus.
                        endEdit.setText(date);
                        // 关闭dialog
                        dialog.cancel();
                        }
                    });
            }
            // The dialog is shown on every press, even for a view that matches neither id;
            // onCreate attaches this listener only to the two date fields.
            builder.create().show();
        }
      return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackClick() {
        // Title bar back is handled like the system back key.
        this.onBackPressed();
    }
}
