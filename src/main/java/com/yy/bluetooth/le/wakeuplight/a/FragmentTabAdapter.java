/*
 * Pager adapter that builds each page's fragment from a class name with Fragment.instantiate and
 * titles the page with the matching tab name. The page count comes from classNames, so tabNames
 * needs at least as many entries for getPageTitle.
 */
package com.yy.bluetooth.le.wakeuplight.a;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentTabAdapter extends FragmentPagerAdapter {

	private String[] classNames;
	private String[] tabNames;
	private Context context;

	public FragmentTabAdapter(FragmentManager fm, Context context,
			String[] classNames, String[] tabNames) {
		super(fm);
		this.context = context;
		this.classNames = classNames;
		this.tabNames = tabNames;
	}

	public CharSequence getPageTitle(int position) {
		return tabNames[position];
	}

	public Fragment getItem(int position) {
		// Makes a new instance on each call; FragmentPagerAdapter asks for one only when its
		// manager holds no fragment for that position.
		return Fragment.instantiate(context, classNames[position]);
	}

	public int getCount() {
		return classNames.length;
	}

}
