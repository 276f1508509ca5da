/*
 * Shows a one-field query form whose button sends the role code and the text of the txt_title
 * field, as blc001, to ResultActivity, along with the title and sid received from the launching
 * intent.
 */
package com.ralrira.android.dtyb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.AppState;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 工伤事故-个人工伤待遇查询
 */
public class QueryGsTreatInfoActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
    //标题栏
    private MyBarActivity titleBar;
    //查询按钮
    private Button queryButton;

    /**
     * The layout must contain mybar_fragment, because its view is used right away to set the title
     * and back label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_gs_treat_info);
        titleBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        TextView itemTitle = (TextView) titleBar.getView().findViewById(R.id.ItemTitle);
        itemTitle.setText(this.getIntent().getStringExtra("title"));
        TextView backTitle = (TextView) titleBar.getView().findViewById(R.id.BackTitle);
        backTitle.setText("返回");

        // Keeps the keyboard hidden when the screen opens; it appears only after the user touches
        // the field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //查询按钮监听
        queryButton = (Button) findViewById(R.id.btnQuery);
        //定义按钮点击监听
        queryButton.setOnClickListener(new View.OnClickListener() {
            // Unlike the date-range queries, this intent carries no curPage extra.
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ResultActivity.class);
                intent.putExtra("title", QueryGsTreatInfoActivity.this.getIntent().getStringExtra("title"));
                intent.putExtra("sid", QueryGsTreatInfoActivity.this.getIntent().getStringExtra("sid"));
                Map<String, Object> params = new HashMap<>();
                params.put("reqType","1");
                params.put("reqData", AppState.getRoleCode());
                // reqData and bcc001 carry the same AppState.getRoleCode() value.
                params.put("bcc001", AppState.getRoleCode());
                // The field is looked up on each click, so its current text is sent, or an empty
                // string if it is blank.
                EditText blc001Edit = (EditText)QueryGsTreatInfoActivity.this.findViewById(R.id.txt_title);
                params.put("blc001", blc001Edit.getText().toString());
                // The cast selects the Serializable overload of putExtra for the HashMap.
                intent.putExtra("params", (Serializable) params);
                QueryGsTreatInfoActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu.
        return false;
    }

    @Override
    public void onBackClick() {
        // Title bar back behaves like the system back key.
        this.onBackPressed();
    }
}
