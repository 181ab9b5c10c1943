/*
 * Builds one equal-width TextView tab per adapter page, switches pages when a tab is clicked, and
 * draws a bar under the current tab that slides as the pages scroll. setViewPager must be called
 * after the pager has its adapter. It takes over the pager's page-change listener and forwards
 * events to any listener set through setOnPageChangeListener.
 */
package com.yy.bluetooth.le.wakeuplight.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager的标签栏：标签标题取自页面标题，点击切换页面，当前标签下画指示条
 *
 */
public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegate;
	private int currentPosition;
	private float currentOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so without this call the indicator would never be
		// drawn.
		setWillNotDraw(false);
		indicatorPaint.setColor(0xFF666666);
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(this);
		// Clearing first lets setViewPager be called again to rebuild the tabs.
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(this);
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// This puts the bar under the pager's current page before any scroll happens.
		currentPosition = pager.getCurrentItem();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	@Override
	public void onClick(View v) {
		// Tabs are the only children and were added in page order, so the child index is the page
		// index.
		pager.setCurrentItem(indexOfChild(v));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = getChildAt(currentPosition);
		if (tab != null) {
			// The bar moves by the scroll fraction of the tab width: at position 1 with offset
			// 0.5, and tabs 100 px wide with tab 1 starting at 100, the bar spans 150 to 250.
			float left = tab.getLeft() + currentOffset * tab.getWidth();
			canvas.drawRect(left, getHeight() - indicatorHeight, left + tab.getWidth(), getHeight(), indicatorPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPosition = position;
		currentOffset = positionOffset;
		// Redraws on every scroll step so the bar follows the finger.
		invalidate();
		if (delegate != null) {
			delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (delegate != null) {
			delegate.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (delegate != null) {
			delegate.onPageScrollStateChanged(state);
		}
	}
}
