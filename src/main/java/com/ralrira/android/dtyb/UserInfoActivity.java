/*
 * Shows the user's profile as one multi-line TextView under a titled bar. Each line pairs a label
 * with an AppState getter. The last four lines replace the literal string "null" with an empty
 * value, while the first four show whatever their getters return.
 */
package com.ralrira.android.dtyb;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.DensityUtil;

public class UserInfoActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener{

	private MyBarActivity myBar;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        
        //设置高度
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Screen height less DensityUtil's pixel value for 105; if that value is 210 on a
        // 1280-pixel screen, the layout is 1070 pixels high.
        params.height = dm.heightPixels - DensityUtil.dip2px(this, 105);
        layout.setLayoutParams(params);
        
        myBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		TextView v = (TextView) myBar.getView().findViewById(R.id.ItemTitle);
		v.setText("个人中心");
		
		TextView backText = (TextView) myBar.getView().findViewById(R.id.BackTitle);
		backText.setText("返回");
		
		LinearLayout list = (LinearLayout)findViewById(R.id.list);
		TextView user = new TextView(this);
		String profileText = "社保卡号：" + AppState.getToken() + "\n";
		profileText += "　　姓名：" + AppState.getOrgName() + "\n";
		profileText += "身份证号：" + AppState.getOrgCode() + "\n";
		profileText += "　卡状态：" + AppState.getSessionKey() + "\n";
		// A value equal to the text "null" prints as an empty field.
		profileText += "联系电话：" + ("null".equals(AppState.getSiteName()) ? "" : AppState.getSiteName()) + "\n";
		profileText += "　　手机：" + ("null".equals(AppState.getAccountName()) ? "" : AppState.getAccountName()) + "\n";
		profileText += "联系地址：" + ("null".equals(AppState.getAreaCode()) ? "" : AppState.getAreaCode()) + "\n";
		profileText += "邮政编码：" + ("null".equals(AppState.getAreaName()) ? "" : AppState.getAreaName()) + "";
		profileText = profileText.trim();
		user.setText(profileText);
		user.setPadding(8, 8, 8, 8);
		user.setTextColor(Color.BLACK);
		// Adds 10 pixels between lines with a multiplier of 1; setTextSize(18) is in sp and
		// setPadding is in pixels.
		user.setLineSpacing(10, 1);
		user.setTextSize(18);
		list.addView(user);
		
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }

	@Override
	public void onBackClick() {
		onBackPressed();
	}

}
