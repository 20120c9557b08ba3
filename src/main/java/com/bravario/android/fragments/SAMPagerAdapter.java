/*
 * Backs a tab pager whose fragments are created on demand. addTab records each tab's fragment
 * class and arguments and adds a matching null slot to fragments, so both lists stay
 * index-aligned. getItem builds the fragment through Fragment.instantiate and stores it in that
 * slot. Page titles come from a string-array resource indexed by position.
 */
package com.bravario.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import com.bravario.android.R;

import java.util.ArrayList;

/**
 * Pager adapter for the tabs of the Sam activity.
 */
public class SAMPagerAdapter extends FragmentPagerAdapter {
	private final String simpleName = SAMPagerAdapter.class.getSimpleName();
	protected final ArrayList<TabInfo> tabs = new ArrayList<>();
	protected final ArrayList<Fragment> fragments;

	protected final Context context;

	public SAMPagerAdapter(AppCompatActivity activity) {
		super(activity.getSupportFragmentManager());
		this.fragments = new ArrayList<>();
		// Keeps the application context rather than the activity, so the adapter holds no
		// reference to the activity itself.
		this.context = activity.getApplicationContext();
	}

	public final void addTab(Class<?> clss, Bundle args, String title) {
		tabs.add(new TabInfo(clss, args, title));
		fragments.add(null);

		// Tells the pager that getCount has grown so the new tab appears.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = tabs.get(position);
		Fragment fragment = Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
		// set works only because addTab added a slot at this index.
		fragments.set(position, fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		final Resources res = context.getResources();
		String[] tabTitles = res.getStringArray(R.array.sam_sam_tab_titles);
		// The position must fall inside the resource array, or an ArrayIndexOutOfBoundsException
		// is thrown.
		return tabTitles[position];
	}

	static final class TabInfo {
		private final Class<?> fragmentClass;
		private final Bundle arguments;
		private final String title;

		TabInfo(final Class<?> fragmentClass, final Bundle arguments, final String title) {
			this.fragmentClass = fragmentClass;
			this.arguments = arguments;
			this.title = title;
		}
	}
}
