/*
 * Shows a grid of menu entries for menu id 4 and routes a tapped entry to a local handler, a login
 * screen or a service handler, in the same order FirstActivity uses. onCreate starts a
 * self-restarting timer, loads three parallel arrays from the menu repository, sizes the grid
 * area, and builds the grid. The click listener maps the tapped position back into the arrays.
 * onDestroy cancels the timer.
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

//个人中心
public class Four_GRZXActivity extends Activity {
	/**
	 * Incremented on each timer tick, roughly every 4 s while the screen exists.
	 */
	private int tickCount = 0;
	private CountDownTimer timer;

	private String[] titles;
	private String[] imageNames;
	private String[] keys;

	/**
	 * Passed to every repository lookup in loadData so the three arrays describe the same menu.
	 */
	private final int menuId = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_four_grzx);

		// The timer is created here, so it is set by the time onDestroy cancels it.
		startTimer();

		// Must precede the grid loop, which reads the arrays that loadData fills.
		loadData();

		RelativeLayout firstlayout = (RelativeLayout) findViewById(R.id.firstlayout);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		android.view.ViewGroup.LayoutParams mainLayoutParam = mainLayout
				.getLayoutParams();
		// Reserves the same dip2px(120) as FirstActivity below the grid.
		mainLayoutParam.height = dm.heightPixels - DensityUtil.dip2px(this, 120)
				;
		mainLayout.setLayoutParams(mainLayoutParam);

		GridView gridView1 = (GridView) firstlayout
				.findViewById(R.id.gridView1);

		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Index i of titles, imageNames and keys describes one grid cell; the loop length comes
		// from titles, so the other two arrays must be at least as long.
		for (int i = 0; i < titles.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage",
					getResources().getIdentifier(imageNames[i], "drawable",
							"com.ralrira.android.dtyb"));
			map.put("ItemText", titles[i]);
			lstImageItem.add(map);
		}

		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.menu_gird_view,
				new String[] { "ItemImage", "ItemText" }, new int[] {
						R.id.ItemImage, R.id.ItemText });

		gridView1.setAdapter(saImageItems);
		
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the same arrays the adapter was built from, so key and
				// title match the tapped cell.
				String key = keys[position];
				openItem(titles[position], key);
			}
		});
		
		
	}
	
	/**
	 * Local handler first, then the token state. With no token, keys that need login open
	 * LoginActivity, and other keys get one token fetch; a failed fetch shows a toast and opens
	 * login. Login goes through getParent(), so the hosting activity receives request code 1 along
	 * with the bundle.
	 */
	private void openItem(String title, String key) {
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		bundle.putString("title", title);

		Log.i("DATA", "key=" + key + "=======================titile=" + title);

		if (!ActionRouter.dispatchLocalKey(bundle, this)) {
			if (!AppState.hasToken()) {
				//检查是否需要登录
				if (MenuActivity.requiresLogin(key)){
					Intent intent = new Intent(Four_GRZXActivity.this,LoginActivity.class);
					intent.putExtras(bundle);
					getParent().startActivityForResult(intent, 1);
				}else{ //尝试取一遍令牌
					boolean succeed = TokenFetcher.fetchToken(this, true, true);
					if (!succeed){
						Toast toast = Toast.makeText(this, "请求异常，请登录后重试!", Toast.LENGTH_LONG);
						toast.show();
						Intent intent = new Intent(Four_GRZXActivity.this,LoginActivity.class);
						intent.putExtras(bundle);
						getParent().startActivityForResult(intent, 1);
					}else{
						ActionRouter.dispatchServiceKey(bundle, this);
					}
				}
			} else {
				ActionRouter.dispatchServiceKey(bundle, this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the timer, whose onFinish would otherwise restart it indefinitely.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private void loadData() {
		MenuRepository repository = ServiceFactory.getMenuRepository(this);

		titles = repository.getItems(menuId);
		imageNames = repository.getIcons(menuId);
		keys = repository.getKeys(menuId);
	}

	/**
	 * Starts a 10 s timer ticking every 4 s that restarts itself when it finishes, so tickCount
	 * keeps growing until onDestroy.
	 */
	private View startTimer() {
		// 获取屏幕相关信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		timer = new CountDownTimer(10 * 1000, 4000) {

			@Override
			public void onTick(long millisUntilFinished) {
				tickCount++;
			}

			@Override
			public void onFinish() {
				start();
			}
		};

		timer.start();

		return null;
	}

}
