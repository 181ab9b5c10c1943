package com.tjerkw.slideexpandable;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the (modified) Android-SlideExpandableListView's
 * ActionSlideExpandableListView, which is not served by any registry: a ListView in which tapping a
 * row's toggle view shows or hides that row's expandable view; one row is open at a time.
 */
public class ActionSlideExpandableListView extends ListView {

    private BaseAdapter wrapper;
    private int openPosition = -1;

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final ListAdapter adapter, final int toggleId, final int expandableId) {
        wrapper = new BaseAdapter() {

            public int getCount() {
                return adapter.getCount();
            }

            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = adapter.getView(position, convertView, parent);
                // Rows show and hide at once here; the library slides them open and shut with an
                // animation.
                row.findViewById(expandableId).setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
                row.findViewById(toggleId).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openPosition = position == openPosition ? -1 : position;
                        notifyDataSetChanged();
                    }
                });
                return row;
            }
        };
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                wrapper.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                wrapper.notifyDataSetInvalidated();
            }
        });
        setAdapter(wrapper);
    }

    /** Collapses the open row. */
    public void collapseLastOpen() {
        openPosition = -1;
        wrapper.notifyDataSetChanged();
    }

    /** Resets the open row, after an item was added at the top. */
    public void itemAddedAtTop() {
        collapseLastOpen();
    }

    /** Resets the open row for a list of count items. */
    public void setItemCount(int count) {
        collapseLastOpen();
    }
}
