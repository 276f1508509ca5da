/*
 * Builds a settings list whose logout row appears only while a token is held, and acts on each row
 * by its position. The list is rebuilt in onCreate, in onResume and after logging out, so it
 * follows the token state when the user returns from other screens. The update row checks for a
 * connected network before running the update check, and shows an alert when there is none.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.DensityUtil;
import com.ralrira.android.dtyb.util.UpdateChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen. It implements OnBackClickListener for the bar fragment, whose back controls are hidden
 * here.
 */
public class FourthActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener{
	/**
	 * Found by id in onCreate after setContentView has inflated it; its view is used at once to
	 * set the title and hide the back controls.
	 */
	private MyBarActivity barFragment;
	
	private ListView listView;

	/**
	 * Row labels in display order; the click handling relies on positions 0 to 2 being fixed.
	 */
	private List<String> items;
	
	private AppConfig helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fourth);
		
		//获取屏幕相关信息
		 DisplayMetrics dm = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(dm);

		 LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		 ViewGroup.LayoutParams mainLayoutParam = mainLayout.getLayoutParams();
		 // Reserves dip2px(70) here, less than the 120 used by the grid tabs.
		 mainLayoutParam.height = dm.heightPixels - DensityUtil.dip2px(this, 70);
		 mainLayout.setLayoutParams(mainLayoutParam);
		 
		//获取自定义部分
		 barFragment = (MyBarActivity)getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		 //设置标题
		 ((TextView)barFragment.getView().findViewById(R.id.ItemTitle)).setText("设置");
		 //不需要显示返回按钮
		 barFragment.getView().findViewById(R.id.BackTitle).setVisibility(View.GONE);
		 barFragment.getView().findViewById(R.id.BackImage).setVisibility(View.GONE);

		
		loadItems();
		
		helper = new AppConfig(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilding here picks up a token gained or lost while another screen was in front, such
		// as after the login screen returns.
		loadItems();
	}
	
	/**
	 * Replaces the list's items, adapter and click listener on each call, so it can safely run
	 * again at any time.
	 */
	public void loadItems(){
		 listView = (ListView) findViewById(R.id.listView1);

		 items = new ArrayList<String>();

		 items.add("关于我们");
		 items.add("检查更新");		 
		 items.add("分享");		 
		 
		 // The fourth row exists only while a token is held, so position 3 can be clicked only
		 // while logged in.
		 if (AppState.hasToken()){
			 items.add("退出登录");  
		 }

		 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1,items);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> parent, View view,
					 int position, long id) {
				 if (position == 0){
					 Intent intent = new Intent(FourthActivity.this,AboutActivity.class);
					 startActivity(intent);
				 }else if (position == 1){
					 showUpdateOrAlert();
				 }else if (position == 2){
					 Intent intent = new Intent(FourthActivity.this,ShareActivity.class);
					 // Passes the row's own label as the Title extra.
					 intent.putExtra("Title", items.get(position));
					 startActivity(intent);
				 }else{
					 // Any position past 2 is the logout row; clearing the token and rebuilding
					 // the list removes that row.
					 AppState.clearToken();
					 
					 loadItems();
				 }
			 }
		 });	 
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onBackClick() {
		// Delegates to the activity's normal back handling.
		this.onBackPressed();				
	}

    private void showUpdateOrAlert() {
        // With no connection an info dialog is shown; its OK listener is empty, so pressing OK
        // just closes the dialog.
        if (!isNetworkAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示")
                    .setMessage("当前网络不可用！")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

        } else {
            UpdateChecker checker = new UpdateChecker(this);
        	checker.checkUpdate();
        }

    }

    
    /**
     * Scans every network that ConnectivityManager reports and returns true on the first one in
     * CONNECTED state; a missing manager, a null array or no connected network gives false.
     */
    public boolean isNetworkAvailable() {
        boolean ret = false;
        ConnectivityManager conn = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {

            NetworkInfo[] ni = conn.getAllNetworkInfo();
            if (ni != null) {
                for (int i = 0; i < ni.length; i++) {
                    if (ni[i].getState() == NetworkInfo.State.CONNECTED) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }
}
