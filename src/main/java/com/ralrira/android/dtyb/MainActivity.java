/*
 * Hosts the main screen: a title bar fragment with a popup menu, and three tab activities run by a
 * LocalActivityManager whose decor views are shown as ViewPager pages. onCreate shows a network
 * warning, starts the push and map SDKs, fetches a token, runs a quiet update check, builds the
 * tabs and then the menu. The TabHost, ViewPager, horizontal flings and tabCursor are kept in
 * step: a page swipe sets the tab, and a tab change sets the page and cursor and repaints the tab
 * icons and title. Lifecycle calls are forwarded to the embedded activities, and activity results
 * are routed by request code.
 */
package com.ralrira.android.dtyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.ralrira.android.net.ActivityResultHandler;
import com.ralrira.android.dtyb.util.ActionRouter;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.DensityUtil;
import com.ralrira.android.dtyb.util.StringUtil;
import com.ralrira.android.dtyb.util.TokenFetcher;
import com.ralrira.android.dtyb.util.UpdateChecker;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements BarActivity_kz.BarClickListener {

	private BarActivity_kz barFragment;

	private TextView titleView;

	private ImageView selectImageView;

	private TitlePopupWindow menu;

	private TextIconItem logoutItem;

	private TextIconItem loginItem;

	private TabHost tabHost;

	private ViewPager viewPager;

	private LocalActivityManager localActivityManager;

	/**
	 * Indexed by tab position. Its length sets how many tabs initTabs creates, so the intents
	 * array and the menu_title string array need at least this many entries, and
	 * unselectedTabIcons must follow the same order.
	 */
	private int selectedTabIcons[] = { R.drawable.tab1, R.drawable.tab3, R.drawable.tab2 };

	private int unselectedTabIcons[] = { R.drawable.tab_gray1, R.drawable.tab_gray3, R.drawable.tab_gray2 };

	/**
	 * Last current tab other than tab 1, because updateTabs skips index 1. onActivityResult
	 * switches back to it when request code 2 returns without RESULT_OK.
	 */
	private int lastTabIndex;
	
	//for receive customer msg from jpush server
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";	
	/**
	 * Public and static, true between onResume and onPause.
	 */
	public static boolean isResumed = false;

	final int indexZero = 0;

	final int indexOne = 1;

	final Runnable emptyTask = new Runnable() {

		@Override
		public void run() {
			// just placebo
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SDKInitializer.initialize(this.getApplicationContext());  
		setContentView(R.layout.activity_main);
		// The dialog does not block: the setup below still runs, and the process is killed only
		// when the user presses the button.
		if (!isNetworkAvailable()) {

			new AlertDialog.Builder(this).setTitle("提示").setMessage("当前网络不可用,请检查网络！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							android.os.Process.killProcess(android.os.Process.myPid());

						}
					}).show();
		}
		JPushInterface.setDebugMode(true); 
		JPushInterface.init(this.getApplicationContext());
				
		// Cancelled in the finally block, so the dialog goes away even if the bar lookups or
		// setupMenu throw. The steps between run synchronously on this thread.
		final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在加载，请稍候...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        //register receiver jpush msg
        registerMessageReceiver();  
        
		try {

			barFragment = (BarActivity_kz) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
			titleView = (TextView) barFragment.getView().findViewById(R.id.ItemTitle);
			titleView.setText("医疗服务");
			TextView backTitleView = (TextView) barFragment.getView().findViewById(R.id.BackTitle);
			backTitleView.setText("");

			// Token fetch, update check and tab setup each have their own empty catch, so a
			// failure in one still lets the later steps and setupMenu run.
			try {
				TokenFetcher.fetchToken(this, true, true);
			} catch (Exception e1) {

			}
			try {
				// The tip flag is cleared before the quiet check, which runs only when a network
				// is connected.
				AppState.setShowLatestTip(false);
				checkUpdateSilently();
			} catch (Exception e) {

			}

			try {
				initTabs(savedInstanceState);
			} catch (Exception e) {

			}
			setupMenu();
		} finally {
			pd.cancel();
		}
	}

	/**
	 * The listener below matches items by their title text, so a renamed item needs the same
	 * string changed in both places. Only loginItem is added here, and onSelectImageClick swaps it
	 * with logoutItem before each display.
	 */
	private void setupMenu() {
		selectImageView = (ImageView) barFragment.getView().findViewById(R.id.selectImagea);
		menu = new TitlePopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menu.addItem(new TextIconItem(this, "关于我们", R.drawable.btn_titlebz));
		menu.addItem(new TextIconItem(this, "检查更新", R.drawable.btn_titlebz));
		menu.addItem(new TextIconItem(this, "分享", R.drawable.btn_titlebz));

		logoutItem = (new TextIconItem(this, "退出登录", R.drawable.btn_titlebz));
		loginItem = (new TextIconItem(this, "登录", R.drawable.btn_titlebz));
		menu.addItem(loginItem);
		TitlePopupWindow.OnItemSelectListener listener = new TitlePopupWindow.OnItemSelectListener() {

			@Override
			public void onItemSelect(TextIconItem item, int position) {
				if (item.title != null) {
					String text = item.title.toString();
					if ("关于我们".equals(text)) {
						Intent intent = new Intent(MainActivity.this, AboutActivity.class);
						startActivity(intent);
					} else if ("检查更新".equals(text)) {
						checkUpdate();
					} else if ("分享".equals(text)) {
						Intent intent = new Intent(MainActivity.this, ShareActivity.class);
						intent.putExtra("Title", "分享");
						startActivity(intent);
					} else if ("登录".equals(text)) {
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						startActivity(intent);
					} else if ("退出登录".equals(text)) {
						// Only clears the stored token; the login/logout entry is rebuilt the next
						// time the menu is opened.
						AppState.clearToken();
					} else if ("个人信息".equals(text)) {
						Intent intent = new Intent(MainActivity.this, UserInfoActivity.class);
						startActivity(intent);
					}
				}
			}
		};
		menu.setOnItemSelectListener(listener);
	}

	

	private void checkUpdate() {
		if (!isNetworkAvailable()) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("当前网络不可用！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else {
			new UpdateChecker(this).checkUpdate();
		}
	}

	@Override
	public void onSelectImageClick() {

		// The login/logout entry is chosen again on every open from the current token state, so a
		// login or logout done elsewhere shows the matching item next time.
		if (AppState.hasToken()) {
			menu.removeItem(loginItem);
			menu.addItem(logoutItem);
		} else {
			menu.removeItem(logoutItem);
			menu.addItem(loginItem);
		}
		menu.showAt(selectImageView);
	}

	@Override
	public void onBackClick() {

	}

	/**
	 * Gets the state of Network
	 * 
	 * @return true if a network is available
	 */
	public boolean isNetworkAvailable() {

		// Becomes true as soon as any network reported by getAllNetworkInfo is CONNECTED. A
		// missing service or a null list leaves it false.
		boolean flag = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
			if (networkInfos != null)
				for (int i = 0; i < networkInfos.length; i++) {
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
						flag = true;
						break;
					}
				}
		}

		return flag;
	}

	private void checkUpdateSilently() {
		if (isNetworkAvailable()) {
			new UpdateChecker(this).checkUpdate(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return false;
	}
	
	@Override
	protected void onResume() {
		// The tab activities live in localActivityManager, so each lifecycle call is forwarded to
		// them. The manager is created in initTabs during onCreate.
		isResumed = true;
		super.onResume();
		localActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		isResumed = false;
		super.onPause();
		localActivityManager.dispatchPause(isFinishing());
	}	
	
	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate through registerMessageReceiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		localActivityManager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}
	

	private void initTabs(Bundle savedInstanceState) {

		this.tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// the activity manager that runs the tab contents
		localActivityManager = new LocalActivityManager(this, true);
		// dispatchCreate must run before tabHost.setup, which takes this manager to start the
		// content intent of each tab.
		localActivityManager.dispatchCreate(savedInstanceState);

		tabHost.setup(localActivityManager);
		String[] tabNames = this.getResources().getStringArray(R.array.menu_title);
		final Intent[] intents = new Intent[] {
				new Intent(this, FirstActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				new Intent(this, Third_ZHSBKJRActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
				new Intent(this, Four_GRZXActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) };

		for (int i = 0; i < selectedTabIcons.length; i++) {
			// Tab ids are "tab0", "tab1" and "tab2". TabChangeListener parses everything after the
			// first three characters back into a page index, so the prefix must stay three
			// characters long.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab" + i).setIndicator(tabNames[i],
					this.getResources().getDrawable(selectedTabIcons[i])).setContent(intents[i]);
			tabHost.addTab(tabSpec);
		}
		// set tab relative information
		int w = this.getWindowManager().getDefaultDisplay().getWidth();
		// A width under 100 px is treated as invalid and replaced by 768.
		if (w < 100) {
			w = 768;
		}

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = DensityUtil.dip2px(this, 50f);
			// Tab 1 is made wider than the others. With w = 720, tab 1 gets 720 / 2 + 20 = 380 px,
			// and tabs 0 and 2 each get 720 / 10 * 3 = 216 px, using integer division.
			if (i == 1) {
				params.width = w / 2 + 20;
			} else {
				params.width = w / 10 * 3;
			}
			view.setLayoutParams(params);
			view.setBackgroundResource(R.drawable.bg_2);

			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(14.0f);

			ImageView image = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon);
			ViewGroup.LayoutParams iconParams = image.getLayoutParams();
			iconParams.height = DensityUtil.dip2px(this, 20f);
			image.setLayoutParams(iconParams);

		}

		// set tab relative listener
		viewPager = (ViewPager) this.findViewById(R.id.pager);
		// The adapter keeps this same list, so the pages added after it is constructed but before
		// setAdapter are the ones it serves. The order A, B, C matches tab indices 0 to 2.
		List<View> viewList = new ArrayList<View>();
		TabPagerAdapter adapter = new TabPagerAdapter(viewList);
		viewList.add(startTabActivity("A", intents[0]));
		viewList.add(startTabActivity("B", intents[1]));
		viewList.add(startTabActivity("C", intents[2]));
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// Tab icons and title are painted once here, before the listener is attached; the listener
		// repaints them on later changes.
		updateTabs(tabHost);
		tabHost.setOnTabChangedListener(new TabChangeListener());
		tabHost.setCurrentTab(0);

	}

	/**
	 * A fling counts only when its raw horizontal travel exceeds 80 px. A 100 px move to the right
	 * goes to the previous tab and a 100 px move to the left goes to the next; shorter flings fall
	 * through to the default handling.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			if (e2.getRawX() - e1.getRawX() > 80) {
				previousTab();
			} else if (e1.getRawX() - e2.getRawX() > 80) {
				nextTab();
			} else {
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			return true;
		}

	});

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			// will be called after swipe left or right
			// set tab button relative state

			switch (arg0) {

			// Setting the tab fires TabChangeListener, which sets the same page back on the
			// ViewPager, updates tabCursor and repaints the tabs. Other positions are ignored.
			case 0:
				tabHost.setCurrentTab(0);
				break;
			case 1:
				tabHost.setCurrentTab(1);
				break;
			case 2:
				tabHost.setCurrentTab(2);
				break;

			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	/**
	 * Serves the decor views of the tab activities, built in advance. Each page object is the view
	 * itself, which is why isViewFromObject compares by identity and destroyItem only detaches the
	 * view.
	 */
	private class TabPagerAdapter extends PagerAdapter {
		public List<View> pages;

		public TabPagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pages.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// Returns no saved state, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}

	/**
	 * Cycles 0 -> 1 -> 2 -> 0 in nextTab and previousTab, and follows every tab change.
	 */
	int tabCursor = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees only touches that no view under the activity consumed. The event still
		// goes on to the default handling.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	protected void nextTab() {
		// Wraps forward: 0 becomes 1, 1 becomes 2 and 2 becomes 0. The tab change then sets
		// tabCursor again from the tab id.
		if (tabCursor == 2) {
			tabCursor = 0;
		} else {
			tabCursor++;
		}
		tabHost.setCurrentTab(tabCursor);
		Log.i("kennet", tabCursor + "");
	}

	protected void previousTab() {
		// Wraps backward: 0 becomes 2, 2 becomes 1 and 1 becomes 0.
		if (tabCursor == 0) {
			tabCursor = 2;
		} else {
			tabCursor--;
		}
		tabHost.setCurrentTab(tabCursor);

	}

	/**
	 * when tab bar changed which have the same affect as viewPager.setCurrent
	 */
	private class TabChangeListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			Log.i("DATA", "TABID=" + tabId);
			// For "tab2", substring(3) gives "2", which becomes both tabCursor and the ViewPager
			// page, keeping tabs, swipes and flings in step.
			String pageIndex = tabId.substring(3);
			tabCursor = Integer.parseInt(pageIndex);
			viewPager.setCurrentItem(Integer.parseInt(pageIndex));
			updateTabs(tabHost);
		}
	}

	// update tab view to show correct information at last
	private void updateTabs(TabHost tabHost) {
		// Index 1 is never stored, so after a visit to tab 1, lastTabIndex still names the tab
		// shown before it.
		if (tabHost.getCurrentTab() != 1) {
			lastTabIndex = tabHost.getCurrentTab();
		}
		for (int k = 0; k < tabHost.getTabWidget().getChildCount(); k++) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(k).findViewById(android.R.id.title);
			ImageView image = (ImageView) tabHost.getTabWidget().getChildAt(k).findViewById(android.R.id.icon);
			Log.i("DATA", "============i==" + k);
			if (tabHost.getCurrentTab() == k) {
				image.setImageResource(selectedTabIcons[k]);
				tv.setTextColor(this.getResources().getColorStateList(android.R.color.white));
				// The title bar shows a fixed prefix followed by the label of the selected tab.
				titleView.setText("大同医保－" + tv.getText());
			} else {
				image.setImageResource(unselectedTabIcons[k]);
				tv.setTextColor(this.getResources().getColorStateList(android.R.color.darker_gray));
			}
		}
	}

	// handle sub activity's result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 with RESULT_OK is passed on to the tab activity currently shown, but only
		// if it implements ActivityResultHandler.
		Activity currentActivity = localActivityManager.getCurrentActivity();
		if (requestCode == 0 && resultCode == Activity.RESULT_OK
				&& (currentActivity instanceof ActivityResultHandler)) {
			((ActivityResultHandler) currentActivity).handleActivityResult(requestCode, resultCode, data);
		}
		// Code 1 is the code MenuActivity uses to start LoginActivity through its grandparent. On
		// success, the returned extras go to ActionRouter.dispatchServiceKey.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Log.i("DATA", "============xx==1");
			ActionRouter.dispatchServiceKey(data.getExtras(), this);
		}
		// A result for code 2 that is not RESULT_OK brings back the last tab other than tab 1.
		if (requestCode == 2 && resultCode != Activity.RESULT_OK) {
			Log.i("DATA", "============xx==2");
			tabHost.setCurrentTab(lastTabIndex);
		}
		Log.i("DATA", "============xx==3");
		super.onActivityResult(requestCode, resultCode, data);
	}

	// generate tab view contents
	private View startTabActivity(String id, Intent intent) {
		// Starts the activity under the given id in localActivityManager and uses the decor view
		// of its window as the page.
		return localActivityManager.startActivity(id, intent).getDecorView();
	}

	// for jpush msg
	public void registerMessageReceiver() {
		// Registered with LocalBroadcastManager, so only broadcasts sent in this process through
		// that manager with MESSAGE_RECEIVED_ACTION arrive. onDestroy unregisters it.
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				filter);
	}	
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The toast shows "message : " followed by the message, plus an "extras : " line
				// only when extras is not empty. Any exception is dropped.
				if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
					String message = intent.getStringExtra("message");
					String extras = intent.getStringExtra("extras");
					StringBuilder showMsg = new StringBuilder();
					showMsg.append("message : " + message + "\n");
					if (!StringUtil.isEmpty(extras)) {
						showMsg.append("extras : " + extras + "\n");
					}
					showMessage(showMsg.toString());
				}
			} catch (Exception e) {
			}
		}
	}	
	
	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}	
}
