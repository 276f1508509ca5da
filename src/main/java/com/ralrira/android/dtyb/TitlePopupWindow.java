/*
 * Shows a dropdown list of TextIconItem titles in a popup placed under an anchor view. addItem and
 * removeItem change the in-memory list and only mark it dirty. The adapter is rebuilt lazily in
 * showAt, so changes made while the popup is open appear on the next showAt. Tapping a row
 * dismisses the popup first, then passes the tapped item and its position to the registered
 * listener. The inflated layout must contain a ListView with id title_list, which the constructor
 * looks up once.
 */
package com.ralrira.android.dtyb;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class TitlePopupWindow extends PopupWindow {
	public interface OnItemSelectListener {
		public void onItemSelect(TextIconItem item, int position);
	}

	private OnItemSelectListener listener;

	/**
	 * Set by addItem and removeItem, and cleared when showAt rebuilds the adapter.
	 */
	private boolean adapterDirty;

	private ArrayList<TextIconItem> items = new ArrayList<TextIconItem>();

	private ListView listView;

	private int screenHeight;

	private int screenWidth;

	private Rect anchorRect = new Rect();

	private final int[] anchorLocation = new int[2];

	private Context context;

	@SuppressWarnings("deprecation")
	public TitlePopupWindow(Context context, int width, int height) {
		this.context = context;

		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		screenWidth = DisplayUtil.getScreenWidth(this.context);
		screenHeight = DisplayUtil.getScreenHeight(this.context);
		this.setWidth(width);
		this.setHeight(height);

		// setOutsideTouchable only dismisses on outside taps when a background drawable is set, so
		// an empty one is installed.
		setBackgroundDrawable(new BitmapDrawable());

		View view = LayoutInflater.from(this.context).inflate(
				R.layout.title_popup, null);
		this.setContentView(view);

		setupList();
	}

	private void setupList() {
		listView = (ListView) getContentView().findViewById(R.id.title_list);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				dismiss();
				if (null != listener) {
					// The position can index items directly because the adapter reads this same
					// list.
					listener.onItemSelect(items.get(position), position);
				}
			}
		});

	}

	/**
	 * Right margin in pixels, used in showAt's x coordinate.
	 */
	protected final int offset = 20;

private int gravity=Gravity.NO_GRAVITY;
	
	public void showAt(View anchor) {
		anchor.getLocationOnScreen(anchorLocation);
		anchorRect.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchor.getWidth(), anchorLocation[1] + anchor.getHeight());

		if (adapterDirty)
			refreshAdapter();

		// x is screenWidth minus offset minus half the popup width, and y is the anchor's bottom
		// edge on screen. With a 1080-pixel screen and a 400-pixel popup, x = 1080 - 20 - 200 =
		// 860.
		showAtLocation(anchor, gravity, screenWidth - offset
				- getWidth() / 2, anchorRect.bottom);
	}

	private void refreshAdapter() {
		adapterDirty = false;

		// Each refresh creates a new adapter, but it reads items live, so getCount and getView see
		// the list as it is at draw time.
		listView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view;

				// Recycled rows are reused as TextViews and only retitled, so colour, size,
				// gravity and padding are set once per new view.
				if (null == convertView) {
					view = new TextView(context);
					view.setTextColor(context.getResources().getColor(
							android.R.color.white));
					view.setTextSize(18);
					view.setGravity(Gravity.CENTER);
					view.setPadding(0, 20, 0, 20);
					view.setSingleLine(true);
				} else
					view = (TextView) convertView;

				view.setText(items.get(position).title);

				view.setCompoundDrawablePadding(10);

				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public int getCount() {
				return items.size();
			}
		});
	}

	public void addItem(TextIconItem item) {
		if (null == item)
			return;

		// Duplicates are judged by TextIconItem.equals and skipped, but the list is still marked
		// dirty.
		if (!items.contains(item))
			items.add(item);

		adapterDirty = true;
	}

	public void removeItem(TextIconItem item) {
		if (null == item)
			return;

		// Removing an item that is not there leaves the list unchanged, yet still forces a rebuild
		// on the next showAt.
		items.remove(item);

		adapterDirty = true;
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		this.listener = listener;
	}

}
