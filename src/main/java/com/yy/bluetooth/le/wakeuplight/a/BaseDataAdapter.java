/*
 * Base class for the list adapters. It holds the context, an optional handler that rows pass their
 * events to, and the item list that getCount and getItem read. Subclasses supply getView.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataAdapter<ItemData> extends BaseAdapter {

	protected Context context;
	protected Handler handler;
	protected LayoutInflater inflater;
	protected List<ItemData> items = new ArrayList<ItemData>();


	public BaseDataAdapter(Context context) {
		this(context, null);
	}


	public BaseDataAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ItemData getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	
	/**
	 * Copies the element references into the adapter's own list; null or an empty list leaves it
	 * empty. The list is then told to redraw.
	 */
	public void setItems(List<ItemData> datas) {
		items.clear();
		if (datas != null) {
			items.addAll(datas);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live list, so changes made through it show only after notifyDataSetChanged.
	 */
	public List<ItemData> getItems() {
		return items;
	}
}
