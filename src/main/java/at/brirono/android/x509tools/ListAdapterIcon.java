/*
 * Supplies rows to an Android list view from a list of IconTextSet entries. Each row comes from
 * the listview_icon layout and gets the entry's text and its icon on the left or right side. The
 * list is kept by reference, so the caller's later edits show up after the view reloads its data.
 */
package at.brirono.android.x509tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterIcon extends BaseAdapter {
	
	private Context context;
	/**
	 * This empty list is replaced by the constructor's argument.
	 */
	private List<IconTextSet> iconTextList = new ArrayList<IconTextSet>();
	private boolean iconIsLeft;
		
	public ListAdapterIcon(Context context, List<IconTextSet> iconTextList, boolean iconIsLeft) {
		this.iconTextList = iconTextList;
		this.context = context;
		this.iconIsLeft = iconIsLeft;
	}

	public int getCount() {
		return iconTextList.size();
	}

	public IconTextSet getItem(int position) {
		return iconTextList.get(position);
	}

	/**
	 * The id is just the position, so ids change when entries move.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A recycled row is reused; a new one is inflated only when none is given, and
		// attachToRoot is false because the list view attaches rows itself.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listview_icon, parent, false);
		}

		IconTextSet iconTxtSet = getItem(position);
		
		ImageView icon; 
		// Only the chosen side's image view is set; the other keeps whatever the layout gives it.
		if (iconIsLeft) 
			icon = (ImageView) row.findViewById(R.id.iconListView_icon_left);
		else
			icon = (ImageView) row.findViewById(R.id.iconListView_icon_right);
		
		icon.setImageDrawable(iconTxtSet.icon);
		
		TextView tvText = (TextView)row.findViewById(R.id.iconListView_text);
		tvText.setText(iconTxtSet.text);
		
		return row;
	}
}
