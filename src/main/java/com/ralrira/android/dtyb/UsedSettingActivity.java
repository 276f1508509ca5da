/*
 * Lets the user pick frequently used menu entries from a sectioned checklist and saves the choice.
 * setupList adds one section per title and fills itemKeys in list order, then checks the rows
 * whose keys were saved before. The save button in the bar maps checked positions back through
 * itemKeys, stores the keys with MenuRepository.saveUsedMenus and finishes with RESULT_OK.
 */
package com.ralrira.android.dtyb;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrira.android.dtyb.account.MenuRepository;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.net.SectionedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsedSettingActivity extends FragmentActivity implements MyBarActivity.OnBackClickListener {

	private MyBarActivity myBar;
	private ListView listView;
	private List<String> itemKeys = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_used_setting);
		
		myBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		TextView v = (TextView) myBar.getView().findViewById(R.id.ItemTitle);
		v.setText("选择常用功能");
		
		TextView backText = (TextView) myBar.getView().findViewById(R.id.BackTitle);
		backText.setText("返回");
		
		TextView itemText = (TextView) myBar.getView().findViewById(R.id.ItemText);
		itemText.setText("保存");
		itemText.setVisibility(View.VISIBLE);
		itemText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is saved if setupList has not yet run.
				if (listView == null || itemKeys == null) {
					return;
				}
				// 保存设置
				List<String> checkedKeys = new ArrayList<String>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				int size = checked.size(); 
				for (int i = 0; i < size; i ++) { 
					// getCheckedItemPositions can hold positions mapped to false after a row is
					// unchecked, so only true values count.
					if (checked.get(checked.keyAt(i))) {
						checkedKeys.add(itemKeys.get(checked.keyAt(i)));
					}
				}
				
				MenuRepository repository = ServiceFactory.getMenuRepository(UsedSettingActivity.this);
				repository.saveUsedMenus(checkedKeys);
				
				setResult(RESULT_OK);
				finish();
			}
		});
		setupList();
	}
	
	private void setupList() {
		listView = (ListView)findViewById(R.id.listView1);
		
		String[] titles = getResources().getStringArray(R.array.list_title);
		MenuRepository repository = ServiceFactory.getMenuRepository(this);
		itemKeys = new ArrayList<String>();
		for (int i = 0; i < titles.length; i ++) {
			// One entry goes ahead of each section's keys for its header row, so an index into
			// itemKeys matches a list position.
			itemKeys.add(titles[0]);
			// Section i reads menu id i, so titles[0] heads the entries of menu 0.
			String[] menuItems = repository.getItems(i);
			String[] keys = repository.getKeys(i);
			itemKeys.addAll(Arrays.asList(keys));
 			adapter.addSection(titles[i], new ArrayAdapter<String>(this, R.layout.simple_list_item_checked, menuItems));
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		
		// 勾选
		List<String> checkedMenus = ServiceFactory.getMenuRepository(this).loadUsedMenus();
		for (String key : checkedMenus) {
			// Saved keys no longer in the list are skipped, and a key that appears twice checks
			// only its first position.
			if (itemKeys.contains(key)) {
				int checkId = itemKeys.indexOf(key);
				listView.setItemChecked(checkId, true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.used_setting, menu);
		return true;
	}

	@Override
	public void onBackClick() {
		onBackPressed();
	}

	/**
	 * Created as a field initializer, so it exists before onCreate calls setupList.
	 */
	private SectionedAdapter adapter = new SectionedAdapter() {
		@Override
		protected View getHeaderView(String item, int section, View convertView, ViewGroup parent) {
			TextView result;

			// Reuses convertView as the header TextView when one is passed.
			if (convertView == null) {
				result = (TextView) getLayoutInflater().inflate(R.layout.category_title, null);
			} else {
				result = (TextView) convertView;
			}

			result.setText(item);

			return (result);
		}
	};
}
