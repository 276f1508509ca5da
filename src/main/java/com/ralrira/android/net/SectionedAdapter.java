/*
 * Flattens several child adapters into one list, putting a caption row from the subclass's
 * getHeaderView before each section. Every lookup by position walks the sections in order and
 * subtracts each section's count plus one for its header, so a position lands on a header, on a
 * child row, or past the end. View types are laid out as 0 for headers, followed by each child's
 * own range of types in turn. Sections can only be added, and each add notifies observers.
 */
package com.ralrira.android.net;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组列表：每组数据之前显示一行组标题
 */
public abstract class SectionedAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	private final List<String> captions = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		captions.add(caption);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			if (position == 0) {
				return captions.get(i);
			}
			if (position <= adapter.getCount()) {
				return adapter.getItem(position - 1);
			}
			// Skips this section's header and rows. With sections of 2 and 3 rows, position 4
			// becomes 1 in the second section, which is that section's first row.
			position -= adapter.getCount() + 1;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Child types are shifted past the header type and past the type ranges of earlier
		// sections, so type 0 of one child never collides with type 0 of another.
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Adapter adapter : sections) {
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position <= adapter.getCount()) {
				return typeOffset + adapter.getItemViewType(position - 1);
			}
			position -= adapter.getCount() + 1;
			typeOffset += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are the only disabled rows, which is why areAllItemsEnabled reports false.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			if (position == 0) {
				return getHeaderView(captions.get(i), i, convertView, parent);
			}
			if (position <= adapter.getCount()) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= adapter.getCount() + 1;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
