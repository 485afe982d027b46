/*
 * Feeds a ListView from a list of MAC strings held by reference, so the caller's later changes
 * show once the list is refreshed. Each row shows its MAC and a hook image that is visible only at
 * the index held in selectedItem.
 */
package com.galmetix.batterymonitor52rex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmetix.batterymonitor52rex.R;

import java.util.ArrayList;

/**
 * Rows of scanned monitor MACs; the selected row shows a hook. -1 means no row is selected.
 */
public class DeviceListAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<String> mList;
	/**
	 * Changing it does not redraw anything; the list must be refreshed for the hook to move.
	 */
	private int selectedItem = -1;

	public DeviceListAdapter(Context context, ArrayList<String> list) {
		this.mContext = context;
		this.mList = list;
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their old content, so the text and the hook are both set on every
		// call below, not only after inflating.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_item_device,
					parent, false);
		}

		((TextView) convertView.findViewById(R.id.textView_listview_item_device_id))
				.setText(mList.get(position));
		convertView.findViewById(R.id.imageView_listview_item_device_hook).setVisibility(
				position == selectedItem ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}
}
