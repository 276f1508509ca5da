/*
 * Shows a home screen with a timed banner slideshow above a grid of menu entries, and sends a
 * tapped entry to a local handler, a login screen or a service handler. onCreate starts the banner
 * timer, loads three parallel arrays from the menu repository, sizes the grid area to the screen,
 * then builds the grid from those arrays. The click listener maps the tapped position back into
 * the same arrays and hands the result to openItem. The banner timer keeps running until onDestroy
 * cancels it.
 */
package com.ralrira.android.dtyb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.ralrira.android.dtyb.account.MenuRepository;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.ActionRouter;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.DensityUtil;
import com.ralrira.android.dtyb.util.TokenFetcher;

import java.util.ArrayList;
import java.util.HashMap;

public class FirstActivity extends Activity {
	private ImageSwitcher switcher;
	/**
	 * The drawables the switcher cycles through; bannerIndex points into this array and is shared
	 * by startBannerSwitch and the timer ticks.
	 */
	private int[] banners = { R.drawable.banner1, R.drawable.banner2 };

	/**
	 * Parallel arrays filled by loadData, where index i of each describes the same grid cell, so
	 * imageNames and keys must have at least titles.length entries.
	 */
	private String[] titles;
	private String[] imageNames;
	private String[] keys;

	private int bannerIndex = 0;
	/**
	 * Created in startBannerSwitch during onCreate, and cancelled in onDestroy, which relies on it
	 * being set.
	 */
	private CountDownTimer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		startBannerSwitch();

		// Must run before the grid loop below, which reads titles, imageNames and keys.
		loadData();

		RelativeLayout firstlayout = (RelativeLayout) findViewById(R.id.firstlayout);
		// 获取屏幕相关信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		android.view.ViewGroup.LayoutParams mainLayoutParam = mainLayout
				.getLayoutParams();
		// The grid area gets the screen height minus dip2px(120). If that returns 360 on a
		// 1920-pixel-tall screen, the layout is 1560 pixels high.
		mainLayoutParam.height = dm.heightPixels - DensityUtil.dip2px(this, 120)
				;
		mainLayout.setLayoutParams(mainLayoutParam);

		GridView gridView1 = (GridView) firstlayout
				.findViewById(R.id.gridView1);

		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < titles.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// getIdentifier looks up the drawable at run time by the name the repository gave; a
			// name with no matching drawable yields 0.
			map.put("ItemImage",
					getResources().getIdentifier(imageNames[i], "drawable",
							"com.ralrira.android.dtyb"));
			map.put("ItemText", titles[i]);
			lstImageItem.add(map);
		}

		// SimpleAdapter binds each map's ItemImage and ItemText values to the views with ids
		// ItemImage and ItemText in menu_gird_view, pairing the two arrays by order.
		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.menu_gird_view,
				new String[] { "ItemImage", "ItemText" }, new int[] {
						R.id.ItemImage, R.id.ItemText });

		gridView1.setAdapter(saImageItems);
		
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position indexes the same arrays that built the adapter, so the key and
				// title match the tapped cell.
				String key = keys[position];
				openItem(titles[position], key);
			}
		});

	}
	
	/**
	 * Tries a local handler first, and looks at the login token only when dispatchLocalKey returns
	 * false. Without a token, a key flagged by MenuActivity.requiresLogin goes straight to
	 * LoginActivity. Otherwise one token fetch is tried, and the service handler is reached only
	 * if that fetch succeeds. Login is started through getParent(), so the hosting activity
	 * receives request code 1, and the bundle carries the key and title to the login screen.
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
					Intent intent = new Intent(FirstActivity.this,LoginActivity.class);
					intent.putExtras(bundle);
					getParent().startActivityForResult(intent, 1);
				}else{ //尝试取一遍令牌
					boolean succeed = TokenFetcher.fetchToken(this, true, true);
					if (!succeed){
						Toast toast = Toast.makeText(this, "请求异常，请登录后重试!", Toast.LENGTH_LONG);
						toast.show();
						Intent intent = new Intent(FirstActivity.this,LoginActivity.class);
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
		// Stops the timer whose onFinish restarts it; without this, ticks would keep changing the
		// switcher after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	private void loadData(){
		// Menu id 1 is passed to all three lookups so the arrays describe the same menu.
		MenuRepository repository = ServiceFactory.getMenuRepository(this);
		
		titles = repository.getItems(1);
		imageNames = repository.getIcons(1);
		keys = repository.getKeys(1);
	}

	/**
	 * Sizes the switcher from the current banner's proportions, gives it a view factory, shows the
	 * current banner and starts the cycling timer.
	 */
	private View startBannerSwitch() {
		switcher = (ImageSwitcher) findViewById(R.id.switcher);

		// 获取屏幕相关信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 动态获取图片，对view进行操作
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				banners[bannerIndex]);

		// Keeps the banner's aspect ratio at full screen width: a 720x240 bitmap on a
		// 1080-pixel-wide screen gives 1080*240/720 = 360. Multiplying first stops integer
		// division from truncating the ratio to 0.
		int height = dm.widthPixels * bitmap.getHeight() / bitmap.getWidth();
		android.view.ViewGroup.LayoutParams params = switcher.getLayoutParams();
		params.height = height;
		switcher.setLayoutParams(params);
		// The factory must be set before setImageResource, since ImageSwitcher shows images in the
		// views the factory makes.
		switcher.setFactory(new BannerViewFactory());
		// 添加默认的图片资源
		switcher.setImageResource(banners[bannerIndex]);
		// 设置点击监听
		switcher.setOnTouchListener(new BannerTouchListener());
		// 设置进入动画
		switcher.setInAnimation(getApplicationContext(),
				android.R.anim.slide_in_left);
		// 设置退出动画
		switcher.setOutAnimation(getApplicationContext(),
				android.R.anim.slide_out_right);

		// Ticks every 4 s within a 10 s run. onFinish restarts it, so the banners keep cycling
		// until onDestroy cancels it.
		timer = new CountDownTimer(10 * 1000, 4000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Wraps to 0 past the last banner, so with two banners the index runs 0, 1, 0, 1.
				bannerIndex++;
				if (bannerIndex >= banners.length) {
					bannerIndex = 0;
				}
				switcher.setImageResource(banners[bannerIndex]);
			}

			@Override
			public void onFinish() {
				start();
			}
		};

		timer.start();

		return null;
	}

	public class BannerTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Returning false leaves the touch unconsumed, so the switcher's default handling
			// still runs.
			return false;
		}

	}

	// 给ImageSwitch定制的Factory
	private class BannerViewFactory implements ViewSwitcher.ViewFactory {

		@Override
		public View makeView() {
			return new ImageView(FirstActivity.this);
		}

	}

}
