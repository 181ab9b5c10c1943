package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for Android-PullToRefresh's PullToRefreshListView (not served by any registry): a ListView
 * whose first row is the loading header, as the library's ListView extras add it.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        list.setId(android.R.id.list);
        FrameLayout header = new FrameLayout(context);
        header.addView(loadingView);
        list.addHeaderView(header);
        return list;
    }

    /** The header row has no height until it shows, so row 1 may come first at the list's top. */
    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        return list.getChildCount() == 0 || (list.getFirstVisiblePosition() <= 1 && list.getChildAt(0).getTop() >= 0);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }
}
