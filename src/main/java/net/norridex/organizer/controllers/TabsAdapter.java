package net.norridex.organizer.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.norridex.organizer.utils.Consts;

/**
 * Pages one fragment per tab and keeps the tab host and the pager in step both ways: choosing a
 * tab shows its page, a swipe selects its tab. Every tab change is broadcast as
 * BR_TAB/BR_TAB_COLOR with the tab's tag, so CalendarActivity highlights that tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener, Consts {

	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	private final List<Class<?>> mClasses = new ArrayList<Class<?>>();
	private final List<Bundle> mArgs = new ArrayList<Bundle>();

	/**
	 * The pager shows the pages, so the tab host only needs an empty view per tab.
	 */
	private static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			return new View(mContext);
		}
	}

	public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mTabHost = tabHost;
		mViewPager = pager;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		mClasses.add(clss);
		mArgs.add(args);
		notifyDataSetChanged();
		mTabHost.addTab(tabSpec);
	}

	@Override
	public int getCount() {
		return mClasses.size();
	}

	@Override
	public Fragment getItem(int position) {
		return Fragment.instantiate(mContext, mClasses.get(position).getName(), mArgs.get(position));
	}

	@Override
	public void onTabChanged(String tabId) {
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());

		Intent intent = new Intent(BR_TAB);
		intent.setDataAndType(Uri.parse(tabId), BR_TAB + File.separator + BR_TAB_COLOR);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
