/*
 * Sets up a query form with a business-type dropdown and a start and end year-month, then hands
 * the choices to ResultActivity. onCreate fills the dropdown from the "sid" array in the
 * dict.plist asset, storing keys and labels in two parallel lists. It also makes the two date
 * fields non-typable and registers this activity as their touch listener. Touching a date field
 * runs onTouch, which opens a year-month picker dialog that writes a yyyyMM string into that
 * field. The query button reads the selected key and both field texts at click time, puts them
 * with the role code into a parameter map, and starts ResultActivity at page 1.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.ralrira.android.dtyb.util.AppState;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 常用服务-个人参保缴费证明
 */
public class QueryCommonContInfoActivity extends FragmentActivity implements View.OnTouchListener, MyBarActivity.OnBackClickListener {
    //标题栏
    private MyBarActivity titleBar;
    //下拉列表适配器
    private ArrayAdapter<String> adapter;
    //起始时间
    private EditText startEdit;
    //结束时间
    private EditText endEdit;
    //下拉列表
    private Spinner spinner;
    //下拉列表的索引

    private List<String> keys, values;

    //查询按钮
    private Button queryButton;

    /**
     * setContentView must run before the fragment and view lookups, and keys and values must exist
     * before the plist loop fills them; the mybar_fragment must be in this layout or
     * titleBar.getView() fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_common_cont_info);
        keys = new ArrayList<>();
        values = new ArrayList<>();
        titleBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        TextView itemTitle = (TextView) titleBar.getView().findViewById(R.id.ItemTitle);
        itemTitle.setText(this.getIntent().getStringExtra("title"));
        TextView backTitle = (TextView) titleBar.getView().findViewById(R.id.BackTitle);
        backTitle.setText("返回");

        // The keyboard stays hidden on entry because both date fields are filled only through the
        // picker dialog.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //初始化查询时间
        startEdit = (EditText) this.findViewById(R.id.txt_start);
        endEdit = (EditText) this.findViewById(R.id.txt_end);
        // TYPE_NULL keeps the soft keyboard from opening on these fields, and turning off long
        // click removes the text selection and paste menu, so the dialog is the only way to set a
        // date.
        startEdit.setInputType(InputType.TYPE_NULL);
        endEdit.setInputType(InputType.TYPE_NULL);
        startEdit.setLongClickable(false);
        endEdit.setLongClickable(false);
        //加入下拉列表
        spinner = (Spinner) findViewById(R.id.spinnerClass);

        // The plist root must be a dict holding a "sid" array; loadPlist casts the root to Dict.
        Dict dict = loadPlist("dict.plist");

        // Each element must be a Dict whose "key" and "value" entries are plist strings; another
        // type fails the cast, and a missing entry gives null and throws on getValue().
        Array datas = dict.getConfigurationArray("sid");
        for (int i = 0; i < datas.size(); i++) {
            Map<String, PListObject> node = ((Dict) datas.get(i)).getConfigMap();
            keys.add(((com.longevitysoft.android.xml.plist.domain.String) node.get("key")).getValue());
            values.add(((com.longevitysoft.android.xml.plist.domain.String) node.get("value")).getValue());
        }
        // The spinner shows only the labels; because keys and values were appended in the same
        // loop, the label at position i belongs to keys.get(i).
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values.toArray(new String[values.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //设置适配器
        spinner.setAdapter(adapter);

        //查询按钮监听
        queryButton = (Button) findViewById(R.id.btnQuery);
        //定义按钮点击监听
        queryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ResultActivity.class);
                intent.putExtra("title", QueryCommonContInfoActivity.this.getIntent().getStringExtra("title"));
                intent.putExtra("sid", QueryCommonContInfoActivity.this.getIntent().getStringExtra("sid"));
                Map<String, Object> params = new HashMap<>();
                // ArrayAdapter uses the position as the item id, so the selected id indexes keys
                // directly; with an empty "sid" array there is no valid position and keys.get
                // throws.
                params.put("sid", keys.get((int) spinner.getSelectedItemId()));//业务名称
                params.put("reqType","1");
                params.put("reqData", AppState.getRoleCode());
                // reqData and bcc001 both carry the same AppState.getRoleCode() value.
                params.put("bcc001", AppState.getRoleCode());
                // The dates are the raw field text, such as "202403" after a pick, or an empty
                // string if the user never opened the picker.
                params.put("start", startEdit.getText().toString());
                params.put("end", endEdit.getText().toString());
                // The cast selects the Serializable overload of putExtra, so the HashMap travels
                // whole in the intent.
                intent.putExtra("params", (Serializable) params);
                intent.putExtra("curPage", 1);
                QueryCommonContInfoActivity.this.startActivity(intent);
            }
        });
        //编辑监听
        startEdit.setOnTouchListener(this);
        endEdit.setOnTouchListener(this);
    }

    /**
     * Parses a plist from the app's assets with a SAX handler and returns its root cast to Dict.
     * IllegalStateException and IOException are only printed, and the handler is read afterwards
     * anyway, so a failed parse is not reported to the caller.
     */
    public Dict loadPlist(String filename) {
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        try {
            parser.parse(getAssets().open(filename));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        PListXMLHandler handler = (PListXMLHandler) parser.getHandler();
        Dict dict = (Dict) handler.getPlist().getRootElement();
        return dict;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * Only ACTION_DOWN opens a dialog, and each press builds a new dialog and picker. Returning
     * true consumes every event, so the EditText's own touch handling does not run except for the
     * down event forwarded below.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final DatePicker picker = new DatePicker(this);
            // 通过反射隐藏DatePicker的日字段，只选年月
            try {
                // The day column is hidden by searching the DatePicker's declared fields for any
                // of three day-field names; if none matches, the dialog still works and shows the
                // day column.
                Field[] fields = picker.getClass().getDeclaredFields();
                for (Field field : fields) {
                    // Every declared field name is logged, which makes it possible to see which
                    // name the running platform uses.
                    Log.i("NAME", field.getName());
                    // 不同版本中日字段的名称不一样
                    if (field.getName().equals("mDayPicker")
                            || field.getName().equals("mDaySpinner")
                            || field.getName().equals("mDayWheel")) {
                        field.setAccessible(true);
                        Object dayView = field.get(picker);
                        ((View) dayView).setVisibility(View.GONE);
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
            // The picker opens on today's date; only its year and month are read back.
            calendar.setTimeInMillis(System.currentTimeMillis());
            picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), null);

            if (v.getId() == R.id.txt_start) {
                // The down event is forwarded with TYPE_NULL set, so the field takes focus and
                // cursor without raising the keyboard, and the previous input type is restored
                // afterwards.
                int inType = startEdit.getInputType();
                startEdit.setInputType(InputType.TYPE_NULL);
                startEdit.onTouchEvent(event);
                startEdit.setInputType(inType);
                // Keeps the cursor after the last character of any earlier pick.
                startEdit.setSelection(startEdit.getText().length());
                builder.setTitle("选取起始时间");
                builder.setPositiveButton("确  定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StringBuffer date = new StringBuffer();
                                // getMonth() is zero-based and %02d pads it, so year 2024 with
                                // month index 2 becomes "202403".
                                date.append(String.format("%d%02d", picker.getYear(),
                                        picker.getMonth() + 1));
                                startEdit.setText(date);
                                // After a start date is chosen, focus moves to the end field.
                                endEdit.requestFocus();
                                // 关闭dialog
                                dialog.cancel();
                            }
                        });
            } else if (v.getId() == R.id.txt_end) {
                int inType = endEdit.getInputType();
                endEdit.setInputType(InputType.TYPE_NULL);
                endEdit.onTouchEvent(event);
                endEdit.setInputType(inType);
                endEdit.setSelection(endEdit.getText().length());
                // The end branch repeats the start branch but does not move focus.
                builder.setTitle("选取结束时间");
                builder.setPositiveButton("确  定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StringBuffer date = new StringBuffer();
                                date.append(String.format("%d%02d", picker.getYear(),
                                        picker.getMonth() + 1));
                                endEdit.setText(date);
                                // 关闭dialog
                                dialog.cancel();
                            }
                        });
            }
            // The dialog is shown for any view this listener is attached to; onCreate attaches it
            // only to the two date fields.
            builder.create().show();
        }
        return true;
    }

    @Override
    public void onBackClick() {
        // The title bar's back action behaves like the system back key.
        this.onBackPressed();
    }
}
