/*
 * Shows the entries of menu 3 as an icon grid and opens the tapped one. onCreate starts a
 * repeating timer, loads titles, images and keys from the repository and builds the grid.
 * openMenuItem then routes a key locally, through login, through a token fetch, or to service
 * dispatch, depending on ActionRouter, AppState and MenuActivity.requiresLogin. onDestroy cancels
 * the timer that onCreate started.
 */
package com.ralrira.android.dtyb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralrira.android.dtyb.account.MenuRepository;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.ActionRouter;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.DensityUtil;
import com.ralrira.android.dtyb.util.TokenFetcher;

import java.util.ArrayList;
import java.util.HashMap;

public class Third_ZHSBKJRActivity extends Activity {
	/**
	 * Menu id passed to each repository lookup in loadMenuData.
	 */
	private final int menuId = 3;
	private String[] menuTitles;

	private String[] menuImages;
	private String[] menuKeys;
    private int tickCount = 0;
    private CountDownTimer countDownTimer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_zhsbkjr);
		// Assigns countDownTimer early in onCreate, so the cancel in onDestroy finds a timer once
		// this line has run.
		startCountdown();
		loadMenuData();

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.firstlayout);

		//设置高度
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		// Screen height less the pixel value DensityUtil gives for 120; if that value is 240 on a
		// 1280-pixel screen, the layout is 1040 pixels high.
		params.height = dm.heightPixels - DensityUtil.dip2px(this, 120);
		layout.setLayoutParams(params);

		GridView gridview = (GridView) rl.findViewById(R.id.gridView1);
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < menuTitles.length; i++)  
		{  
			HashMap<String, Object> map = new HashMap<String, Object>();  
			map.put("ItemImage", getResources().getIdentifier(menuImages[i], "drawable", "com.ralrira.android.dtyb"));//设置图片  
			map.put("ItemText", menuTitles[i]);//设置图片下的标题  
			lstImageItem.add(map);  
		}  

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, lstImageItem,//数据源   
				R.layout.menu_gird_view,//图片显示布局  
				new String[] {"ItemImage","ItemText"}, //图片显示的对应的字段  
				new int[] {R.id.ItemImage,R.id.ItemText});// 图片ID   
		gridview.setAdapter(simpleAdapter); 
		//添加监听事件  
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Assumes menuKeys is at least as long as menuTitles, which sets the number of
				// grid cells.
				String actKey = menuKeys[position];
				Third_ZHSBKJRActivity.this.openMenuItem(menuTitles[position], actKey);
			}
		});
	}

	private void openMenuItem(String title, String key) {
		
		Bundle extras = new Bundle();
		extras.putString("key", key);
		extras.putString("title", title);
		
		Log.i("DATA", "key="+key+"=======================titile="+title);
		
		// A key handled locally returns before any token check.
		if (ActionRouter.dispatchLocalKey(extras, this)) {
			return;
		}
		
		// 未登录
		if (!AppState.hasToken()) {
			// 必须登录
			if (MenuActivity.requiresLogin(key)) {
				Intent intent = new Intent(Third_ZHSBKJRActivity.this, LoginActivity.class);
				intent.putExtras(extras);
				getParent().startActivityForResult(intent, 1);
			} else {
				// For keys that do not require login, a token fetch is tried first. Only when it
				// returns false is the user told to log in and sent to LoginActivity with the same
				// key and title.
				if (!TokenFetcher.fetchToken(Third_ZHSBKJRActivity.this, true, true)) {
					Toast.makeText(Third_ZHSBKJRActivity.this, "请求异常，请登录后重试!", Toast.LENGTH_LONG).show();
					// 登录
					Intent intent = new Intent(Third_ZHSBKJRActivity.this, LoginActivity.class);
					intent.putExtras(extras);
					getParent().startActivityForResult(intent, 1);
				} else {
					ActionRouter.dispatchServiceKey(extras, this);
				}
			}
		} else {
			ActionRouter.dispatchServiceKey(extras, this);
		}
	}

	@Override
	protected void onDestroy() {
		countDownTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}


	private void loadMenuData() {
		MenuRepository repository = ServiceFactory.getMenuRepository(this);
		menuTitles = repository.getItems(menuId);
		menuImages = repository.getIcons(menuId);
		menuKeys = repository.getKeys(menuId);
	}
	
	private View startCountdown() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// create a CountDownTimer
		countDownTimer = new CountDownTimer(10 * 1000, 4 * 1000) {
			// restarts the timer when it finishes
			public void onFinish() {
				start();
			}

			// called each time the CountDownTimer ticks
			public void onTick(long millisUntilFinished) {				
				tickCount +=1;
			}
		};

		// start the timer
		countDownTimer.start();

		// Always returns null; onCreate ignores the result.
		return null;
	} 
}
