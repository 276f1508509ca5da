/*
 * Shows a list of messages, 15 per page, fetched through RemoteApi; pulling from the bottom loads
 * the next page. A background Runnable fetches page pageIndex and posts the reply to a Handler on
 * the main thread. The handler appends the parsed rows, records pageCount and turns pulling off
 * once the last page is in. pageIndex is shared: the pull listener raises it before each fetch,
 * the Runnable reads it and the handler lowers it on failure. Tapping a row opens WebViewActivity
 * on that message's URL, and the bar's text opens MsgFormActivity.
 */
package com.ralrira.android.dtyb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralrira.android.dtyb.account.RemoteApi;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.net.network.NetworkUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgListActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

	/**
	 * Total page count from the last reply that parsed, compared with pageIndex to stop paging.
	 */
	private int pageCount;
	/**
	 * The 1-based number of the page most recently asked for.
	 */
	private int pageIndex = 1;
	/**
	 * The adapter's backing list. Each row map holds title, id and createDate; the adapter shows
	 * title and createDate, and a tap uses title and id.
	 */
	private List<Map<String, Object>> messages;
	private PullToRefreshListView listView;
	private SimpleAdapter adapter;
	private AppConfig helper;
	private MyBarActivity barFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_list);

		Intent intent = getIntent();
		String title = intent.getStringExtra("Title");

		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView) barFragment.getView().findViewById(R.id.ItemTitle)).setText(title);
		((TextView) barFragment.getView().findViewById(R.id.BackTitle)).setText("关闭");
		// The bar's extra text is shown and used as the button that opens the message form.
		TextView itemText = (TextView) barFragment.getView().findViewById(R.id.ItemText);
		itemText.setText("留言");
		itemText.setVisibility(View.VISIBLE);
		itemText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 留言
				Intent msgForm = new Intent(view.getContext(), MsgFormActivity.class);
				view.getContext().startActivity(msgForm);
			}
		});

		helper = new AppConfig(getBaseContext());
		listView = (PullToRefreshListView) findViewById(R.id.listView1);
		messages = new ArrayList<Map<String, Object>>();

		adapter = new SimpleAdapter(this, messages, R.layout.simple_list_item_2, new String[] { "title", "createDate" }, new int[] { R.id.title, R.id.createDate });
		listView.setAdapter(adapter);

		// 主线程
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			// Each page is appended to messages rather than replacing it, so each pull adds to the
			// list. Any missing field or bad reply throws: the refresh ends and the next pull asks
			// for that page again.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String reply = msg.getData().getString("result");
				try {
					JSONObject json = new JSONObject(reply);
					JSONObject pageObj = json.getJSONObject("page");
					JSONArray resultsArray = pageObj.getJSONArray("results");
					for (int i = 0; i < resultsArray.length(); i++) {
						JSONObject jsonObj = (JSONObject) resultsArray.get(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", jsonObj.getString("title"));
						map.put("id", jsonObj.getString("msgId"));
						// Only the first ten characters of publishDate are kept for the date
						// column; a shorter value throws.
						map.put("createDate", jsonObj.getString("publishDate").substring(0, 10));
						messages.add(map);
					}
					pageCount = pageObj.getInt("pageCount");

					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();

					// 判断当前页是否是最后一页
					if (pageIndex >= pageCount) {
						listView.setMode(Mode.DISABLED);
					}
				} catch (Exception e) {
					e.fillInStackTrace();
					pageIndex--;
					listView.onRefreshComplete();
				}
			}
		};

		final RemoteApi remoteApi = ServiceFactory.getRemoteApi(this);

		// 后台线程
		final Runnable runnable = new Runnable() {
			public void run() {
				String result = "";
				try {
					// Asks for page pageIndex with 15 items per page.
					result = remoteApi.fetchPage(pageIndex, 15);
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("result", result);
					msg.setData(data);
					// 向Handler发送消息,更新UI
					handler.sendMessage(msg);
				} catch (Exception e) {
					// On failure the empty message carries no "result", so the handler's parsing
					// fails and its catch ends the refresh and steps pageIndex back.
					e.fillInStackTrace();
					// no result: the handler ends the refresh
					handler.sendEmptyMessage(0);
				}
			}
		};

		// Network is checked only once, at startup. When it is down, the dialog closes the screen
		// on confirm, and no fetch runs and no listeners are set.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("当前网络不可用！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MsgListActivity.this.finish();
				}
			}).show();

		} else {
			// 启动线程
			new Thread(runnable).start();

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Subtracts one so the tapped position lines up with messages: position 1
					// reads messages[0], and the first row is not treated as a message.
					int msgIndex = position - 1;
					Intent intent = new Intent(view.getContext(), WebViewActivity.class);
					intent.putExtra("title", messages.get(msgIndex).get("title").toString());
					// getMsgViewUrl is a format string whose placeholder receives the message id.
					intent.putExtra("url", String.format(helper.getMsgViewUrl(), messages.get(msgIndex).get("id")));
					MsgListActivity.this.startActivity(intent);
				}
			});

			// Set a listener to be invoked when the list should be refreshed.
			listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Advances first so the Runnable asks for the next page.
					pageIndex++;
					// 启动线程
					new Thread(runnable).start();
				}
			});
			// Pulling works only from the bottom, for loading more pages.
			listView.setMode(Mode.PULL_FROM_END);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onBackClick() {
		onBackPressed();
	}
}
