/*
 * Shows a titled screen with an image whose long press offers to share a fixed text through the
 * system chooser. onCreate sets the bar title from the Title extra, labels the back item 关闭 and
 * attaches the long-click listener. It then checks connectivity: with no network it shows an alert
 * whose button finishes the activity, otherwise it starts a thread running the local runnable,
 * whose run method has an empty body.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.net.network.NetworkUtil;

/**
 * 分享.
 */
public class ShareActivity extends FragmentActivity implements
		MyBarActivity.OnBackClickListener {

	private ImageView imageView;
	private int count = 1;
	private MyBarActivity barFragment;
	private AppConfig config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		Intent intent = getIntent();
		final String title = intent.getStringExtra("Title");

		FragmentManager fm = getSupportFragmentManager();
		this.barFragment = (MyBarActivity) fm
				.findFragmentById(R.id.mybar_fragment);
		TextView titleView = (TextView) this.barFragment.getView()
				.findViewById(R.id.ItemTitle);
		titleView.setText(title);
		TextView backView = (TextView) this.barFragment.getView()
				.findViewById(R.id.BackTitle);
		backView.setText("关闭");

		this.imageView = (ImageView) findViewById(R.id.imageViewshare);
		this.imageView.setOnLongClickListener(new ShareLongClickListener());

		this.config = new AppConfig(getBaseContext());
		// 异步处理
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};

		ServiceFactory.init(this);

		final Runnable runnable = new Runnable() {
		    @Override
			public void run() {
			}

		};
		// 检查网络
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			new AlertDialog.Builder(ShareActivity.this)
					.setTitle("提示")
					.setMessage("当前网络不可用！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}

							}).show();
		}
		else{
			new Thread(runnable).start();
		}
	}

	/**
	 * Builds a plain-text ACTION_SEND intent with subject Share and the app name with its page
	 * address, then opens a chooser titled 分享; any exception while starting it is swallowed.
	 */
	private class ShareLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
				intent.putExtra(Intent.EXTRA_TEXT,
						"大同医保 : http://203.0.113.10/dtyb.html");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "分享"));
			} catch (Exception e) {

			}

			// Returning true consumes the long press, so no click follows it.
			return true;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * The back item, labelled 关闭 on this screen, acts like the system back key.
	 */
	@Override
	public void onBackClick() {
		onBackPressed();
	}

}
