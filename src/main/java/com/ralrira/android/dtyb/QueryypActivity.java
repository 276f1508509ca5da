/*
 * Collects drug search criteria (approval number, drug name, manufacturer and category) and opens
 * ResultYPActivity with them packed into one HashMap extra under the key "params". The category
 * spinner and the code list are kept index for index, so the spinner position picks the code that
 * is sent. The query only starts once the drug name has at least two characters.
 */
package com.ralrira.android.dtyb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrira.android.dtyb.util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 医保药品查询
 */
public class QueryypActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

    private MyBarActivity myBarFragment;

    //配置数据读写
    private AppConfig helper;

    //传入参数
    private String title, sid;

    private EditText pzwhEdit;
    private EditText ypmcEdit;
    private EditText sccjEdit;

    /**
     * categoryCodes and categoryNames are parallel lists: entry i of one belongs to entry i of the
     * other, and the empty code pairs with "所有" (all categories).
     */
    private List<String> categoryCodes;
    private List<String> categoryNames;

    private Spinner categorySpinner;
    private ArrayAdapter<String> spinnerAdapter;

    private Button queryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queryyp);

        helper = new AppConfig(this);

        title = getIntent().getStringExtra("title");
        sid = getIntent().getStringExtra("sid");

        // The title bar is a fragment declared in the layout, so this lookup only works after
        // setContentView has inflated it.
        myBarFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        ((TextView) myBarFragment.getView().findViewById(R.id.ItemTitle)).setText("医保药品查询");
        ((TextView) myBarFragment.getView().findViewById(R.id.BackTitle)).setText("返回");

        categoryCodes = new ArrayList<String>();
        categoryNames = new ArrayList<String>();
        //名称,编码
        categoryCodes.add("");
        categoryNames.add("所有");
        categoryCodes.add("001");
        categoryNames.add("甲类");
        categoryCodes.add("002");
        categoryNames.add("乙类");
        categoryCodes.add("003");
        categoryNames.add("丙类");
        categorySpinner = (Spinner) findViewById(R.id.spinnersflb);
        spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categoryNames.toArray(new String[3]));
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);
        // Position 0 is the "所有" entry, so a query sent without touching the spinner carries an
        // empty sflb.
        categorySpinner.setSelection(0, true);

        pzwhEdit = (EditText) findViewById(R.id.editpzwh);
        ypmcEdit = (EditText) findViewById(R.id.editypmc);
        sccjEdit = (EditText) findViewById(R.id.editsccj);

        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        Runnable runnable = new Runnable() {
            public void run() { }
        };

        queryButton = (Button) findViewById(R.id.btnQuery);
        queryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty drug name stops the query with a toast and nothing is started.
                if (ypmcEdit.getText() == null || "".equals(ypmcEdit.getText().toString())) {
                    Toast.makeText(QueryypActivity.this, "请输入药品名称!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Length counts characters, so "阿" (length 1) is rejected while "阿司" (length 2)
                // passes.
                if (ypmcEdit.getText().toString().length() < 2) {
                    Toast.makeText(QueryypActivity.this, "药品名称最少为两个字!", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(QueryypActivity.this, ResultYPActivity.class);
                Log.i("DATA", "new HashMap");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("pzwh", pzwhEdit.getText().toString());
                params.put("ypmc", ypmcEdit.getText().toString());

                params.put("sccj", sccjEdit.getText().toString());
                // An ArrayAdapter reports each item's position as its id, so the cast gives an
                // index into categoryCodes; for example, choosing 乙类 at position 2 sends "002".
                params.put("sflb", categoryCodes.get((int)categorySpinner.getSelectedItemId()));
                // HashMap is Serializable, so the whole parameter map travels as a single extra.
                intent.putExtra("params", params);
                Log.i("DATA", "startActivity");
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Implements MyBarActivity.OnBackClickListener by treating the bar's back button like the
     * system back key.
     */
    @Override
    public void onBackClick() {
        onBackPressed();
    }
}
