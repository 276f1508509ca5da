/*
 * Drives a login screen: it loads saved account names and passwords from a SessionStore, offers
 * them in a drop-down popup, and submits the entered credentials. A login button starts a
 * background Runnable that calls SessionStore.login, moves the account to the front of the saved
 * list and persists it, then passes the raw response to a main-thread Handler. The Handler parses
 * the JSON reply, copies user fields into AppState on success, and finishes the activity. The
 * savedAccounts list is shared by onCreate, the popup adapter, the delete handler and the login
 * thread, and every change to it is written back through saveResults.
 */
package com.ralrira.android.dtyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.account.SessionStore;
import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.net.network.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private Button registerButton;
	private Button loginButton;
	private Button changePasswordButton;
	private Button forgetPasswordButton;
	private EditText cardInput;
	private EditText passwordInput;

	/**
	 * Supplies the stored credential array, persists the saved-account list and performs the
	 * blocking login call.
	 */
	SessionStore accountStore;
	private ImageView switchImage;
	private ImageView closeImage;
	private HistoryAdapter historyAdapter;

	private PopupWindow historyPopup;

	private ProgressDialog progressDialog;

	/**
	 * Decides whether the next login saves the typed password or a single space in its place.
	 */
	private Boolean rememberPassword = true;

	/**
	 * Maps with "name" and "pwd" keys, most recent login first; a pwd of " " marks an account
	 * whose password was not remembered.
	 */
	private ArrayList savedAccounts = new ArrayList();

	private ImageButton dropdownButton;

	private AppConfig config;

	/**
	 * True when the activity was started with the "TabGroup" extra; that mode skips the progress
	 * dialog and opens user info inside the tab host after a successful login.
	 */
	private Boolean fromTabGroup;

	/**
	 * Caches a row's views on the recycled row through setTag, so findViewById runs only when a
	 * row is first inflated.
	 */
	class ViewHolder {
		private TextView nameView;
		private ImageButton deleteButton;
	}

	/**
	 * Draws each saved account as a name plus a delete button, and acts on savedAccounts by row
	 * position.
	 */
	class HistoryAdapter extends SimpleAdapter {
		private List<HashMap<String, Object>> items;

		public HistoryAdapter(Context context,
				List<HashMap<String, Object>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			items = data;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map; the click handlers index savedAccounts
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			System.out.println(position);
			// A null convertView means no recycled row exists, so a row is inflated and its holder
			// attached; otherwise the cached holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.simple_list_item_del, null);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
				holder.nameView = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameView.setText(items.get(position).get("name").toString());
			holder.nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Row positions line up with savedAccounts because buildHistoryPopup copies
					// that list in order.
					Map account = (Map)savedAccounts.get(position);
					cardInput.setText(account.get("name").toString().trim());
					passwordInput.setText(account.get("pwd").toString().trim());
					historyPopup.dismiss();
				}

			});

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map account = (Map)savedAccounts.get(position);
					// Compared case-insensitively, so deleting the account currently in the input
					// also clears both fields.
					String id = cardInput.getText() == null ? "" : cardInput.getText().toString().toLowerCase();
					String deleteId = account.get("name").toString().trim().toLowerCase();
					if (id.equals(deleteId)) {
						cardInput.setText("");
						passwordInput.setText("");
					}
					// The removal is persisted at once, so the deleted account stays gone on the
					// next launch.
					savedAccounts.remove(position);
					accountStore.saveResults(savedAccounts);
					// The popup is rebuilt rather than refreshed, so the adapter's copied rows and
					// captured positions match the shortened list; with no accounts left it is
					// simply closed.
					if(savedAccounts.size() > 0) {
						if(historyPopup != null) historyPopup.dismiss();
						historyPopup = null;
						buildHistoryPopup();
						historyPopup.showAsDropDown(cardInput);
					}
					else {
						historyPopup.dismiss();
						historyPopup = null;
					}
				}

			});
			return convertView;
		}

	}

	/**
	 * Rebuilds the adapter and popup from the current savedAccounts; callers must call it before
	 * showAsDropDown whenever the list may have changed.
	 */
	private void buildHistoryPopup() {

		List data = new ArrayList();
		for (int i=0; i<savedAccounts.size(); i++) {
			Map account = (Map)savedAccounts.get(i);
			HashMap item = new HashMap();
			item.put("name", account.get("name"));
			item.put("drawable", R.drawable.input_delete);
			data.add(item);
		}

		historyAdapter = new HistoryAdapter(LoginActivity.this, data,
				R.layout.simple_list_item_del,
				new String[] {"name", "drawable"},
				new int[] {R.id.textview, R.id.delete});

		ListView historyListView = new ListView(LoginActivity.this);

		historyListView.setAdapter(historyAdapter);

		// Matches the card field's width, and the focusable flag lets the popup take touch and key
		// input while it is open.
		historyPopup = new PopupWindow(historyListView, cardInput.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		historyPopup.setFocusable(true);
		historyPopup.setOutsideTouchable(true);
		// Setting a background drawable, together with the outside-touchable flag, lets a touch
		// outside the popup dismiss it.
		historyPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.info_back));

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The first branch toggles an existing popup, rebuilding before each show so it
			// reflects deletions and logins made since it was built.
			case R.id.dropdown_button:
			    if(historyPopup != null) {
			    	if(!historyPopup.isShowing()) {
			    	    buildHistoryPopup();
			    	    historyPopup.showAsDropDown(cardInput);
			    	}
			    	else {
			    		historyPopup.dismiss();
			    	}
			    } else {
			    	// A freshly built popup is never showing, so this path always shows it.
			    	if(savedAccounts.size() > 0) {
					    buildHistoryPopup();
						if(!historyPopup.isShowing()) {
					    	historyPopup.showAsDropDown(cardInput);
					    }
					    else {
					    	historyPopup.dismiss();
					    }
			    	} else {
			    		// With no saved accounts, a toast replaces the popup.
			    		Toast.makeText(LoginActivity.this, "无记录", Toast.LENGTH_LONG).show();
			    	}
			    }
			    break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		accountStore = ServiceFactory.getSessionStore(this);
		//默认隐藏软键盘
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Defaults to false when the extra is missing.
		fromTabGroup = this.getIntent().getBooleanExtra("TabGroup", false);

		//app配置session
		try {
			// A failure is only printed and leaves config null.
			config = new AppConfig(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		registerButton = (Button) findViewById(R.id.btnRegister);
		loginButton = (Button) findViewById(R.id.btnLogin);
		changePasswordButton = (Button) findViewById(R.id.btnxg);
		forgetPasswordButton = (Button) findViewById(R.id.btnforget);
		dropdownButton = (ImageButton) findViewById(R.id.dropdown_button);
		dropdownButton.setOnClickListener(this);

		cardInput = (EditText)findViewById(R.id.txtCard);
		passwordInput = (EditText)findViewById(R.id.txtPass);
		switchImage = (ImageView)findViewById(R.id.imageViewswitch);

		// The stored array holds alternating name and password entries, most recent first.
		String[] storedCredentials = accountStore.loadResults();

		switchImage.setBackgroundResource(R.drawable.switch_on);

		if(storedCredentials != null && storedCredentials.length > 0) {
			// Rounding up keeps a trailing name that has no password; with 3 entries half is 2,
			// giving pairs (0,1) and (2, missing).
			int half = (storedCredentials.length + 1) / 2;
			for(int i=0; i<half; i++) {
				HashMap map = new HashMap();
				map.put("name", storedCredentials[i * 2]);
				// A name with no password entry gets " ", the same placeholder used for passwords
				// that were not remembered.
				if((i * 2 + 1) < storedCredentials.length)
					map.put("pwd", storedCredentials[i * 2 + 1].trim());
				else
					map.put("pwd", " ");
				savedAccounts.add(map);
			}

			cardInput.setText(storedCredentials[0]);
			if(storedCredentials.length > 1) {
				passwordInput.setText(storedCredentials[1].trim());
				// A blank or placeholder password for the first account starts the switch off; on
				// a first run with nothing stored the switch stays on.
				rememberPassword = "".equals(storedCredentials[1].trim()) ? false : true;
			} else {
				rememberPassword = false;
			}

			if(!rememberPassword)
				switchImage.setBackgroundResource(R.drawable.switch_off);

		} else {
			rememberPassword = true;
		}

		switchImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the next login reads this flag; existing saved entries are left unchanged.
				rememberPassword = !rememberPassword;
				if(rememberPassword)
					switchImage.setBackgroundResource(R.drawable.switch_on);
				else
					switchImage.setBackgroundResource(R.drawable.switch_off);
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), RegisterActivity.class);
				// Request code 0 is shared with the change-password screen; onActivityResult
				// ignores it.
				startActivityForResult(intent, 0);
			}
		});

		closeImage = (ImageView)findViewById(R.id.imageView4);
		closeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});

		// Created on the main thread, so messages sent from the login thread are handled on the UI
		// thread, where dialogs and toasts can be shown.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    super.handleMessage(msg);
			    Bundle b = msg.getData();
			    String result = b.getString("result");

			    // The progress dialog is only created outside tab-group mode, so it is cancelled
			    // only then.
			    if(!fromTabGroup)
			        progressDialog.cancel();
			    // A null result is treated as a failed request, the same as unparseable JSON.
			    if(result == null) {
				    Toast.makeText(LoginActivity.this, "登录失败，请重试！", Toast.LENGTH_LONG).show();
				} else {
					try{
						JSONObject jsonRoot = new JSONObject(result);
						// A missing "result" key throws JSONException and ends in the generic
						// failure toast.
						boolean success = (jsonRoot.getBoolean("result"));

						if(success) {
							JSONObject jsonUser = jsonRoot.getJSONObject("user");
							AppState.setOrgCode(jsonUser.getString("aac002"));
		                    AppState.setOrgName(jsonUser.getString("aac003"));
		                    AppState.setDeptCode(jsonUser.getString("aac004"));
		                    AppState.setDeptName(jsonUser.getString("aac005"));
		                    AppState.setSiteCode(jsonUser.getString("aac006"));
		                    AppState.setSiteName(jsonUser.getString("aae005"));
		                    AppState.setAreaCode(jsonUser.getString("aae006"));
		                    // Only this field tolerates a JSON null; any other missing user field
		                    // throws and the login is reported as failed.
		                    AppState.setAreaName(jsonUser.isNull("aae007") ? "" : jsonUser.getString("aae007"));
		                    AppState.setToken(jsonUser.getString("aaz500"));
		                    AppState.setRoleCode(jsonUser.getString("bcc001"));
		                    AppState.setLoginName(jsonUser.getString("email"));
		                    AppState.setAccountName(jsonUser.getString("mobile"));

		                    AppState.setUserId(jsonRoot.getString("auth"));
		                    // The session key is optional and any error while reading it is
		                    // ignored.
		                    try {
			                    if(jsonRoot.has("aaz502"))
			    				    AppState.setSessionKey(jsonRoot.getString("aaz502"));
		                    } catch(Exception ex) {}
		                    // In tab-group mode the user-info screen is pushed as a child of the
		                    // current tab before this activity finishes.
		                    if(fromTabGroup) {
		                    	Intent intent = new Intent(LoginActivity.this, UserInfoActivity.class);
		                        UserInfoTabActivity.current.startChildActivity("UserInfoActivity", intent);

		                    }
		                    // RESULT_OK with the original intent tells the caller the login
		                    // succeeded.
		                    LoginActivity.this.setResult(RESULT_OK, LoginActivity.this.getIntent());
							LoginActivity.this.finish();
						} else {
							// On refusal the server's own "message" text is shown.
							Toast.makeText(LoginActivity.this, jsonRoot.getString("message"), Toast.LENGTH_LONG).show();
						}
					} catch(JSONException ex) {
						Toast.makeText(LoginActivity.this, "登录失败，请重试！", Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread; it reads the input fields, then hands the response to
				// the handler in a Bundle under "result".
				Message msg = new Message();
				Bundle b = new Bundle();
				String result = "";
				String userName = cardInput.getText().toString();
				String password = passwordInput.getText().toString();

				// Blocks until the login call returns.
				result = accountStore.login(userName, password);

				// An exact, case-sensitive name match removes the old entry so the account appears
				// only once after reinsertion.
				if(savedAccounts.size() > 0) {
					for(int i=0; i<savedAccounts.size(); i++) {
						Map account = (Map) savedAccounts.get(i);
						String savedName = account.get("name") == null ? "" : account.get("name").toString();
						if(savedName.equals(userName)) {
							savedAccounts.remove(i);
							break;
						}
					}
				}

				// The account goes to index 0, which onCreate later reads back as the prefilled
				// account.
				if(rememberPassword) {
					HashMap map = new HashMap();
					map.put("name", userName);
					map.put("pwd", password);
					savedAccounts.add(0, map);
				} else {
					HashMap map = new HashMap();
					map.put("name", userName);
					map.put("pwd", " ");
					savedAccounts.add(0, map);
				}
				// Saved before the response is examined, so the account is recorded whether or not
				// the login succeeds.
				accountStore.saveResults(savedAccounts);

				b.putString("result", result);
				msg.setData(b);
				handler.sendMessage(msg);
			}

		};

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a connection only a notice dialog is shown and no login thread starts.
				boolean networkState = NetworkUtil.isNetworkAvailable(LoginActivity.this.getApplicationContext());

				if(!networkState) {
					new AlertDialog.Builder(LoginActivity.this)
					.setTitle("提示").setMessage("当前网络不可用！")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				} else {
					// The dialog is not cancelable, so it stays until the handler cancels it.
					if(!fromTabGroup) {
						progressDialog = new ProgressDialog(LoginActivity.this);
						progressDialog.setMessage("正在登录，请稍候...");
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					new Thread(runnable).start();

				}
			}
		});

		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean networkState = NetworkUtil.isNetworkAvailable(LoginActivity.this.getApplicationContext());

				if(!networkState) {
					new AlertDialog.Builder(LoginActivity.this)
					.setTitle("提示").setMessage("当前网络不可用！")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				} else {
					Intent intent = new Intent(view.getContext(), ModfipwdActivity.class);
					Bundle bundle = new Bundle();
					// The typed card number is passed to the change-password screen under the
					// "aaz500" key.
					bundle.putString("aaz500", cardInput.getText() != null && ! "".equals(cardInput.getText()) ? cardInput.getText().toString() : "");
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}

			}
		});

		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shows an explanatory notice only; no request is made.
				new AlertDialog.Builder(LoginActivity.this)
				.setTitle("提示").setMessage("移动端暂时无法提供此功能，如果需要重置登录密码，请持有效证件到省内就近的任意社保卡服务窗口（可以通过社保卡综合服务窗口查询）办理。")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			}
		});

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("DATA", "===========show");
		// Any child screen returning RESULT_OK, whether registration or password change, closes
		// this screen with result code 1.
		if(resultCode == RESULT_OK) {
			Log.i("RESULT", "注册成功");
			setResult(1, getIntent());
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


}
