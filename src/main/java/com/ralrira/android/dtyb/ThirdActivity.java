/*
 * Shows the user's frequently used menu items as an icon grid, followed by an add tile that opens
 * UsedSettingActivity. loadMenuItems keeps menuItems aligned with the grid cells, and the click
 * listener relies on that alignment to tell the add tile from a menu entry. A menu entry is
 * dispatched locally if ActionRouter handles its key. Otherwise it goes to login when AppState
 * holds no token, or to service dispatch when it does. Any activity result rebuilds the grid from
 * the repository.
 */
package com.ralrira.android.dtyb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralrira.android.dtyb.account.MenuRepository;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.model.MenuItem;
import com.ralrira.android.dtyb.util.ActionRouter;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.DensityUtil;
import com.ralrira.android.net.ActivityResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThirdActivity extends FragmentActivity implements ActivityResultHandler, MyBarActivity.OnBackClickListener{

	private MyBarActivity myBar;
	
	private List<String> menuKeys = new ArrayList<String>();
	
	private List<MenuItem> menuItems = new ArrayList<MenuItem>();
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third);
        
        //设置高度
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // The main layout gets the screen height less the pixel value DensityUtil gives for 70; if
        // that value is 140 on a 1280-pixel screen, the layout is 1140 pixels high.
        params.height = dm.heightPixels - DensityUtil.dip2px(this, 70);
        layout.setLayoutParams(params);
        
        myBar = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		TextView v = (TextView) myBar.getView().findViewById(R.id.ItemTitle);
		v.setText("常用功能");
		
		// Back title and image are hidden here, though onBackClick still calls onBackPressed.
		myBar.getView().findViewById(R.id.BackTitle).setVisibility(View.GONE);
		myBar.getView().findViewById(R.id.BackImage).setVisibility(View.GONE);
		
        initGridView();
    }
	
	private void initGridView() {
		GridView gridview = (GridView) findViewById(R.id.gridView1);
        ArrayList<HashMap<String, Object>> lstImageItem = loadMenuItems();
        
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, lstImageItem,
                R.layout.menu_gird_view,new String[] {"ItemImage","ItemText"},
                new int[] {R.id.ItemImage,R.id.ItemText});
        gridview.setAdapter(simpleAdapter);
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	
            	// A position at or beyond menuItems.size() is the add tile.
            	if (position >= menuItems.size()) {
            		Intent intent = new Intent(ThirdActivity.this, UsedSettingActivity.class);
                	// Started through the parent activity, so this activity must run inside a
                	// parent or getParent() is null here and the call throws.
                	getParent().startActivityForResult(intent, 0);
            	} else {
            		MenuItem item = menuItems.get(position);
            		Bundle extraBundle = new Bundle();
            		extraBundle.putString("key", item.getKey());
            		extraBundle.putString("title", item.getName());
            		
            		// A key handled by dispatchLocalKey needs no token check.
            		if (ActionRouter.dispatchLocalKey(extraBundle, ThirdActivity.this)) {
            			return;
            		}
            		
					if (!AppState.hasToken()) {
	    				Intent intent = new Intent(ThirdActivity.this, LoginActivity.class);
	    				intent.putExtras(extraBundle);
	    				getParent().startActivityForResult(intent, 1);
					} else {
						ActionRouter.dispatchServiceKey(extraBundle, ThirdActivity.this);
					}
            	}
            }
            
        });
	}
	
	/**
	 * Rebuilds menuItems and the grid rows together, and used keys that are absent from the
	 * repository's map are skipped in both. For keys [a, x, b] where only a and b are known,
	 * menuItems is [a, b] and the rows are a, b, add, which makes position 2 the add tile.
	 */
	public ArrayList<HashMap<String, Object>> loadMenuItems() {
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		
		// 构建常用菜单
		MenuRepository repository = ServiceFactory.getMenuRepository(this);
		menuKeys = repository.loadUsedMenus();
		// 构建显示菜单表
        Map<String, MenuItem> map = repository.loadMenuItems();
        // Cleared before refilling, because the grid is rebuilt on every activity result.
        menuItems.clear();
        for (String key : menuKeys) {
        	if (map.containsKey(key)) {
        		MenuItem item = map.get(key);
        		menuItems.add(item);
        		
        		HashMap<String, Object> gridItem = new HashMap<String, Object>();
        		gridItem.put("ItemImage", getResources().getIdentifier(item.getIcon(), "drawable", "com.ralrira.android.dtyb"));
                gridItem.put("ItemText", item.getName());
                lstImageItem.add(gridItem);
        	}
        }
        // 增加加号
		HashMap<String, Object> addTile = new HashMap<String, Object>();
		addTile.put("ItemImage", R.drawable.icon_add);
        addTile.put("ItemText", getResources().getString(R.string.list_add_button));
        lstImageItem.add(addTile);
        
        return lstImageItem;
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores requestCode and resultCode, so any returned result, including a cancelled
		// settings screen, reloads the used menus and replaces the adapter.
		initGridView();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

	@Override
	public void onBackClick() {
		onBackPressed();
	}

}
