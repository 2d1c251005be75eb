/*
 * Ties a TabHost to a ViewPager. The constructor makes this object the tab listener, the pager's
 * adapter and its page listener. addTab adds a TabInfo and the host's tab in the same order, so a
 * tab's index equals its page position. Fragments are made lazily in getItem, and instantiateItem
 * stores whichever fragment the pager actually uses. A tab change moves the pager, and a page
 * change selects the tab.
 */
package com.TorvoVio.aDownloader.uictrls;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Joins a TabHost to a ViewPager: a tab is one page, and choosing either moves the other.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {
	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	/**
	 * Entry i belongs to tab i of the TabHost and page i of the pager.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private OnTabChanged mOnTabChanged = null;

	public interface OnTabChanged {
		public void onTabChanged(String tabId);
	}

	public static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * TabHost requires content for every tab, but the pages come from the pager, so each tab gets
	 * an empty zero-size view.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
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

	public void setOnTabChanged(OnTabChanged listener) {
		mOnTabChanged = listener;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		addTab(tabSpec, clss, args, null);
	}

	/** A tab whose page is fragment, when there is one already, else a new clss with args. */
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args, Fragment fragment) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
		info.fragment = fragment;
		mTabs.add(info);
		mTabHost.addTab(tabSpec);
		// This tells the pager that the page count has changed.
		notifyDataSetChanged();
	}

	public TabInfo getTabInfoByTag(String tag) {
		// The first tab with the tag wins; a later tab with the same tag is never found.
		for (TabInfo info : mTabs)
			if (info.tag.equals(tag))
				return info;
		return null;
	}

	/** The page of the tab tag, or null while it has none. */
	public Fragment getItemByTag(String tag) {
		TabInfo info = getTabInfoByTag(tag);
		return info == null ? null : info.fragment;
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// A fragment is made once per tab and then kept. A fragment handed to addTab is used as it
		// is.
		if (info.fragment == null)
			info.fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
		return info.fragment;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// FragmentPagerAdapter can return a fragment its manager already holds, for example after
		// recreation, without calling getItem. Storing it keeps getItemByTag pointing at the page
		// on screen.
		Object item = super.instantiateItem(container, position);
		mTabs.get(position).fragment = (Fragment) item;
		return item;
	}

	public void onTabChanged(String tabId) {
		// This uses the tab's index, not tabId, which works because tabs and pages are added in
		// the same order.
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
		if (mOnTabChanged != null)
			mOnTabChanged.onTabChanged(tabId);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// Selecting the tab fires onTabChanged, which sets the pager to the page already showing.
		mTabHost.setCurrentTab(position);
	}

	public void onPageScrollStateChanged(int state) {
	}
}
