/*
 * Shows a swipeable set of menu pages, one MenuFragment per page, with a title bar and a row of
 * dots marking the current page. The page count, starting page and page titles come from the
 * extras of the launching intent. A tapped menu entry first goes through ActionRouter's local
 * keys. Otherwise it is sent to the service router right away when a token exists, or after a
 * login or a token fetch as requiresLogin decides.
 */
package com.ralrira.android.dtyb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrira.android.dtyb.util.ActionRouter;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.DensityUtil;
import com.ralrira.android.dtyb.util.TokenFetcher;

public class MenuActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener, MenuFragment.MenuFragmentListener {
	private ViewPager pager;

	private int mainMenuId;

	private int mainMenuCount;

	private String titles[];

	private MyBarActivity titleBar;

	private FragmentStatePagerAdapter pagerAdapter;

	private LinearLayout dotLayout;

	private ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		LinearLayout layOut = (LinearLayout) findViewById(R.id.menu_layout);
		ViewGroup.LayoutParams params = layOut.getLayoutParams();

		// hard code height cut
		params.height = dm.heightPixels - DensityUtil.dip2px(this, 105f);
		layOut.setLayoutParams(params);

		// All three extras are required, because getExtras() is used directly. titles sets the
		// size of the dot row and supplies the title for each selected page.
		mainMenuId = getIntent().getExtras().getInt("MainMenuId");
		mainMenuCount = getIntent().getExtras().getInt("MainMenuCount");
		titles = getIntent().getExtras().getStringArray("Titles");

		Log.i("DATA", "mainMenuId=" + mainMenuId);
		Log.i("DATA", "mainMenuCount=" + mainMenuCount);
		Log.i("DATA", "titles=" + titles);

		pager = (ViewPager) this.findViewById(R.id.viewpager);

		dotLayout = (LinearLayout) this.findViewById(R.id.dot_layout);
		dots = new ImageView[titles.length];
		for (int i = 0; i < titles.length; i++) {
			Log.i("DATA", "F" + i);
			dots[i] = new ImageView(this);
			dots[i].setScaleType(ImageView.ScaleType.MATRIX);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every dot but the first gets a 10 px left gap. The first dot starts black because
			// page 0 is shown first.
			lParams.setMargins(i == 0 ? 0 : 10, 0, 0, 15);
			lParams.gravity = Gravity.BOTTOM;
			dots[i].setLayoutParams(lParams);
			dots[i].setImageResource(i == 0 ? R.drawable.dot_black : R.drawable.dot_dark);
			dotLayout.addView(dots[i]);
		}

		pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				try {
					Bundle args = new Bundle();
					// Each fragment receives its page position under "MainMenuId", not the id
					// passed to this activity: position 2 gets 2.
					args.putInt("MainMenuId", position);
					Fragment fragment = new MenuFragment();
					fragment.setArguments(args);
					return fragment;

				} catch (Exception e) {
				}
				throw new IllegalStateException("No fragment at position " + position);
			}

			@Override
			public int getCount() {

				// The page count comes from MainMenuCount, separately from titles.length.
				// onPageSelected indexes titles directly but guards the index into dots.
				return mainMenuCount;
			}

			@Override
			public int getItemPosition(Object object) {

				// POSITION_NONE makes the pager drop and rebuild every fragment whenever the data
				// set is reported as changed.
				return POSITION_NONE;
			}
		};

		pager.setAdapter(pagerAdapter);

		titleBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				TextView tv = (TextView) titleBar.getView().findViewById(R.id.ItemTitle);
				tv.setText(titles[arg0]);

				// All dots are reset to dark, then only the selected one is made black.
				for (int i = 0; i < dots.length; i++) {
					dots[i].setImageResource(R.drawable.dot_dark);
				}

				if (arg0 < dots.length) {
					dots[arg0].setImageResource(R.drawable.dot_black);
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		// The starting page is set last, after the adapter and the listener are attached.
		pager.setCurrentItem(mainMenuId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onBackClick() {
		this.onBackPressed();
	}

	@Override
	public void onMenuItemClick(String title, String action) {
		Bundle bundle = new Bundle();
		bundle.putString("key", action);
		bundle.putString("title", title);
		Log.i("DATA", "key=" + action + "=======================titile=" + title);
		// Local keys are handled without a token. Otherwise, a held token sends the key straight
		// to the service router.
		if (!ActionRouter.dispatchLocalKey(bundle, this)) {
			if (!AppState.hasToken()) {
				// Keys that need a login go to LoginActivity with the key and title in the extras.
				// It is started from the grandparent activity with request code 1, the code that
				// MainActivity.onActivityResult dispatches on success.
				if (requiresLogin(action)) {
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtras(bundle);
					getParent().getParent().startActivityForResult(intent, 1);
				} else {
					// Guest keys try a token fetch first. If the fetch fails, the user is told and
					// sent to login the same way.
					if (!TokenFetcher.fetchToken(this, true, true)) {
						Toast.makeText(this, "请求异常，请登录后重试!", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(this, LoginActivity.class);
						intent.putExtras(bundle);
						getParent().getParent().startActivityForResult(intent, 1);
					} else {
						ActionRouter.dispatchServiceKey(bundle, this);
					}
				}
			} else {
				ActionRouter.dispatchServiceKey(bundle, this);
			}
		}
	}

	// keys listed here are served without a login
	public static boolean requiresLogin(String key) {
		String guestKeys = ",gs_dt_yy_info,gs_dt_yd_info,gs_dt_ypcx,gs_dt_sbzh_info,organ_info_ydwd_bypos,organ_info,organ_info_zzjfwd_bypos,organ_info_byid,getwdyys,organ_info_byarea_page,organ_info_ydwd,organ_info_zzjfwd,";
		// Looks for the key followed by a comma. "organ_info" finds "organ_info," at a positive
		// index, so the method returns false and no login is needed; a key not in the list gives
		// -1 and returns true.
		return guestKeys.indexOf(key + ",") <= 0;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
