/*
 * Shows one menu's entries as an icon grid and hands taps to the host activity. onAttach keeps the
 * host as MenuFragmentListener, onCreate loads titles, icons and keys for the "MainMenuId"
 * argument, and onCreateView then builds the grid, so the arrays exist before setupGrid reads
 * them. A tapped cell passes its title and key to the listener.
 */
package com.ralrira.android.dtyb;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.ralrira.android.dtyb.account.MenuRepository;
import com.ralrira.android.dtyb.account.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuFragment extends Fragment {

	public interface MenuFragmentListener {
		public void onMenuItemClick(String title, String key);
	}
	
	MenuFragmentListener listener;
	
	private String[] titles;
	private String[] icons;
	private String[] keys;
	
	/**
	 * A host that does not implement MenuFragmentListener fails here with ClassCastException
	 * instead of on the first tap.
	 */
	public void onAttach(Activity activity) {  
	    super.onAttach(activity);  
	    
	    if (activity != null) {
	    	try {
                listener = (MenuFragmentListener) activity;
	    	} catch (ClassCastException e) {
	    		throw new ClassCastException(activity.toString() + "must implement OnFragmentListener");
	    	}
	    }
	}  
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if no arguments were set; a missing key reads as 0.
        int menuId = this.getArguments().getInt("MainMenuId");
        loadData(menuId);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_menu_fragment, container, false);
		// 设置表格
		setupGrid(root);
		
		return root;
	}
	
	/**
	 * Index i in titles, icons and keys is one entry; setupGrid needs icons and keys to be at
	 * least as long as titles.
	 */
	public void loadData(int mainMenuId) {
		MenuRepository repository = ServiceFactory.getMenuRepository(getActivity());
		this.titles = repository.getItems(mainMenuId);
		this.icons = repository.getIcons(mainMenuId);
		this.keys = repository.getKeys(mainMenuId);
	}
	
	public void setupGrid(View root) {
		GridView gridView = (GridView) root.findViewById(R.id.gridView1);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < titles.length; i ++) {  
			HashMap<String, Object> map = new HashMap<String, Object>();  
			// getIdentifier yields 0 when no drawable has that name.
			map.put("ItemImage", getResources().getIdentifier(icons[i], "drawable", "com.ralrira.android.dtyb"));
			map.put("ItemText", titles[i]);
			items.add(map);  
		}  

		SimpleAdapter simpleAdapter = new SimpleAdapter(root.getContext(), items, R.layout.menu_gird_view,
				new String[] {"ItemImage", "ItemText"}, 
				new int[] {R.id.ItemImage, R.id.ItemText});

		gridView.setAdapter(simpleAdapter);  
		// 添加监听事件
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Positions follow array order, so one index serves both keys and titles.
				String actKey = keys[position];
				listener.onMenuItemClick(titles[position], actKey);
			}
		});
	}
}
