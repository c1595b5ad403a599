/*
 * Flattens named sections, each holding sorted string items, into one list in which every section
 * shows a header row followed by its items. addItem keeps the section names and each section's
 * items sorted; getItem, getItemViewType and getView walk the sections in that order, subtracting
 * each section's row count from the position until it lands inside one. Header rows report view
 * type 0 and are disabled, so only item rows can be selected.
 */
package at.brirono.android.x509tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.Comparator;
import java.util.HashMap;

public class SectionListAdapter extends BaseAdapter {

	public final HashMap<String, ArrayAdapter<String>> items = new HashMap<String, ArrayAdapter<String>>();
	public final ArrayAdapter<String> sections;
	public static final int TYPE_SECTION_HEADER = 0;

	private Context context;

	public SectionListAdapter(Context c) {
		context=c;
		sections = new ArrayAdapter<String>(context, R.layout.listview_section);
	}

	/**
	 * A new section name is added once and the names are re-sorted; the item is appended to that
	 * section's adapter and re-sorted, so a repeated item gives a second row.
	 */
	public void addItem(final String section, final String item) {
		if (sections.getPosition(section) < 0) {
			sections.add(section);
			sections.sort(sorter);
		}

		final ArrayAdapter<String> itemList;

		if(items.containsKey(section)){
			itemList = items.get(section);
		} else{
			itemList = new ArrayAdapter<String>(context, R.layout.listview_item);
		}

		itemList.add(item);
		itemList.sort(sorter);
		items.put(section, itemList);
	}

	@Override
	public int getCount() {
		int total = 0;
		for(Adapter adapter : items.values()) {
			// Each section counts its items plus one header row, so sections holding 2 and 3 items
			// give 7 rows.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(final int position) {
		int p = position;
		// With sections A (2 items) and B (1 item), position 4 skips A's 3 rows leaving p = 1,
		// which is B's first item.
		for(int s=0;s<=sections.getCount();s++) {
			final ArrayAdapter<?> a = items.get(sections.getItem(s));
			final int sectionsize = a.getCount() + 1;
			if (p == 0) {
				return sections.getItem(s);
			}
			if (p < sectionsize) {
				return a.getItem(p - 1);
			}
			p -= sectionsize;
		}
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(final int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public int getItemViewType(final int position) {
		// Type 0 is the header; a section's item types are shifted by 1 plus the type counts of
		// earlier sections, matching the sum in getViewTypeCount.
		int c = 1;
		int p = position;
		for(int s=0;s<=sections.getCount();s++) {
			final ArrayAdapter<?> a = items.get(sections.getItem(s));
			final int sectionSize = a.getCount() + 1;
			if (p == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (p < sectionSize) {
				return c + a.getItemViewType(p - 1);
			}
			p -= sectionSize;
			c += a.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		int p = position;
		for(int s=0;s<=sections.getCount();s++) {
			final ArrayAdapter<?> a = items.get(sections.getItem(s));
			final int sectionSize = a.getCount() + 1;
			if (p == 0) {
				return sections.getView(s, convertView, parent);
			}
			if (p < sectionSize) {
				return a.getView(p - 1, convertView, parent);
			}
			p -= sectionSize;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		int c = 1;
		for(final ArrayAdapter<?> a : items.values()) {
			c += a.getViewTypeCount();
		}
		return c;
	}

	/**
	 * Uses natural String order, which is case-sensitive, so "Z" sorts before "a".
	 */
	private final Comparator<String> sorter = new Comparator<String>() {

		@Override
		public int compare(String object1, String object2) {
			return object1.compareTo(object2);
		}
	};

}
