/*
 * Reads menu definitions from the sub_menu.plist asset and stores the user's chosen menu keys in
 * the SP_SXSB preferences. loadPlist parses the asset once and caches the Dict, and every plist
 * reader here goes through it. Each top-level entry is a Dict holding parallel Item, Icon and Key
 * string arrays, where index i across the three arrays describes one menu item.
 */
package com.ralrira.android.dtyb.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.ralrira.android.dtyb.model.MenuItem;
import com.ralrira.android.net.network.PlistParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuRepository {
	private Context context;
	
	public MenuRepository(Context context) {
		this.context=context;
	}
	/**
	 * 保存个性化设置参数（用于选择后保存参数）
	 * 
	 * @param usedmenus 用户选择的常用角标
	 */
	public void saveUsedMenus(List<String> usedmenus) {
		Editor editor = context.getSharedPreferences("SP_SXSB", Context.MODE_PRIVATE).edit();
		// Keys are joined with a trailing comma, so ["a","b"] is stored as "a,b,".
		String usestr = "";
		for (String menuKey : usedmenus) {
			usestr += menuKey + ",";
		}
		Log.i("MENU", usestr);
		editor.putString("USED_MENU", usestr);
		editor.commit();
	}

	/**
	 * 加载个性化设置参数
	 */
	public List<String> loadUsedMenus() {
		SharedPreferences prefs = context.getSharedPreferences("SP_SXSB", Context.MODE_PRIVATE);
		String result = prefs.getString("USED_MENU", "");
		if ("".equals(result)) {
			return new ArrayList<String>();
		} else {
			// String.split drops trailing empty strings, so "a,b," reads back as ["a","b"]. The
			// list from Arrays.asList is fixed-size, so callers cannot add to it or remove from
			// it.
			return Arrays.asList(result.split(","));
		}
	}
	
	public Map<String, MenuItem> loadMenuItems() {
		Dict plist = this.loadPlist();

	Map<String, MenuItem> result = new HashMap<String, MenuItem>();

		// Keys from later menus overwrite earlier ones with the same key, and HashMap iteration
		// gives no fixed menu order.
		for (PListObject x : plist.getConfigMap().values()) {

		Dict menu = (Dict) x;

			String[] items = PlistParser.getStringArray(menu, "Item");
			String[] icons = PlistParser.getStringArray(menu, "Icon");
			String[] keys = PlistParser.getStringArray(menu, "Key");

			for (int i = 0; i < items.length; i++) {
				// Icon and Key are read at the same index as Item, so both arrays must be at least
				// as long as Item.
				MenuItem item = new MenuItem(items[i], icons[i], keys[i]);
				result.put(item.getKey(), item);
			}
		}
		return result;
	}
	/**
	 * 得到子菜单Item数组
	 * 
	 * @param no
	 *            第几子菜单
	 */
	public String[] getItems(int no) {
		return PlistParser.getStringArray(this.getMenu(no), "Item");
	}

	public String[] getIcons(int no) {
		return PlistParser.getStringArray(this.getMenu(no), "Icon");
	}

	public String[] getKeys(int no) {
		return PlistParser.getStringArray(this.getMenu(no), "Key");
	}

	/**
	 * 
	 * @param no
	 *            Menu下标的索引号
	 * @return 对应的子菜单字典
	 */
	public Dict getMenu(int no) {
		Dict dict = this.loadPlist();

		// Entries are named "Menu" plus the index, so getMenu(2) reads "Menu2"; a missing entry
		// gives null.
		return (Dict) dict.getConfigMap().get("Menu" + no);
	}

	private Dict plist = null;

	/**
	 * 加载plist文档
	 */
	public synchronized Dict loadPlist() {
		// If opening the asset throws IOException, plist stays null and null is returned. The next
		// call tries again.
		if (this.plist == null) {
			try {

				this.plist = PlistParser.parse(context
						.getAssets().open("sub_menu.plist"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return plist;
	}

}
