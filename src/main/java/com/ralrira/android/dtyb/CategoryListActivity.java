/*
 * Lists the subcategories of the category id passed in the intent. A worker thread gets JSON text
 * from remoteApi.fetchCategory and posts it to a main-thread Handler. The handler parses the list
 * array, fills the parallel names and ids lists and sets an adapter. Tapping a row opens
 * WebViewActivity at a single-view URL built from that row's id. With no network, an alert
 * appears, and confirming it closes the activity.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrira.android.dtyb.account.RemoteApi;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.net.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {
    private MyBarActivity barFragment;
    private ListView listView;
    private  AppConfig helper;
    private String categoryId;
    /**
     * Parallel to ids: index i in both lists is the row at position i.
     */
    private List<String> names;
    private List<String> ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);
        String title = getIntent().getStringExtra("Title");
        categoryId = getIntent().getStringExtra("CategoryId");

        barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);

        ((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText(title);
        ((TextView)barFragment.getView().findViewById(R.id.BackTitle)).setText("关闭");

        helper = new AppConfig(getBaseContext());
        listView = (ListView)findViewById(R.id.listView1);
        names = new ArrayList<String>();
        ids = new ArrayList<String>();

        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);

                Bundle data = msg.getData();
                String result = data.getString("result");

                try {
                    // Expects an object with a list array whose elements have categoryName and
                    // categoryId. Any parse failure is caught, and the list stays empty.
                    JSONArray categorys = (new JSONObject(result)).getJSONArray("list");
                    List<String> categoryNames = new ArrayList<String>();
                    for (int i = 0 ;i < categorys.length();i++){
                        JSONObject category = (JSONObject)categorys.get(i);
                        // categoryNames feeds the adapter, and names keeps the same titles for the
                        // click handler.
                        categoryNames.add((String) category.get("categoryName"));
                        names.add(category.getString("categoryName"));
                        ids.add(category.getString("categoryId"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(CategoryListActivity.this,R.layout.simple_list_item_1,categoryNames);

                    listView.setAdapter(adapter);
                    // The view with android.R.id.title is set to one line with an ellipsis at the
                    // end.
                    TextView titleView = (TextView) CategoryListActivity.this.findViewById(android.R.id.title);
                    titleView.setSingleLine(true);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }
        };

        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // 提示网络错误，关闭当前activity
            new AlertDialog.Builder(this).setTitle("提示").setMessage("当前网络不可用！").setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).show();
        }else {
            // Obtained on the main thread and used from the worker thread.
            final RemoteApi remoteApi = ServiceFactory.getRemoteApi(this);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {

                        String result = remoteApi.fetchCategory(categoryId);
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("result", result);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        // If the fetch throws, no message is sent and the list stays empty with no
                        // alert.
                        e.fillInStackTrace();
                    }
                }
            };

            new Thread(runnable).start();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView , View view, int index, long arg3) {
                    // A plain ListView has no header row, so the index maps straight onto names
                    // and ids.
                    Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                    intent.putExtra("title", names.get(index));
                    // The single-view template is filled with the tapped category's id.
                    intent.putExtra("url", String.format(helper.getSingleViewUrl(),ids.get(index)));
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackClick() {
        // Back clicks from the bar fragment act like the system back button.
        onBackPressed();
    }
}
