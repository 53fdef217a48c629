/*
 * Shows the active account's hoster as a swipeable tab pager with a tab strip. The Info tab is
 * always present, while the Files, Upload and Download tabs appear only when the hoster controller
 * does not report the hoster as multi-host. onCreate fills a HosterTabAdapter with TabInfo
 * entries, each pairing a tag, a title and a fragment class, and binds it to both the pager and
 * the TabPageIndicator. switchTabBundle and onBackPressed use the tags to find a tab's position.
 * The adapter caches each fragment in its TabInfo, so those methods reach the same instance the
 * pager displays.
 */
package de.fenlavio.sharedownloader.gui.hoster;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;

import de.fenlavio.sharedownloader.MainActivity;
import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.gui.filelist.HosterFileOverallView;

import java.util.ArrayList;

public class HosterActivity extends SherlockFragmentActivity {

	/**
	 * Tags are matched with equals in getItemPosition, so each must be unique within the adapter;
	 * the first matching tab wins.
	 */
	public static final String TAB_TAG_INFO = "Info";
	public static final String TAB_TAG_FILES = "Files";
	public static final String TAB_TAG_UPLOAD = "Upload";	
	public static final String TAB_TAG_DOWNLOAD = "Download";	

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoster_tabs);

		MainApplication mainApplication = (MainApplication) getApplicationContext();
		Account account = mainApplication.getAktiveAccount();

		HosterTabAdapter  mTabsAdapter = new HosterTabAdapter(getSupportFragmentManager());
		mTabsAdapter.addTab(new TabInfo(TAB_TAG_INFO, getResources().getString(R.string.tab_info) ,HosterInfoActivity.class));
		
		// For a multi-host hoster the adapter holds only the Info tab, so looking up the Files or
		// Download tag yields -1.
		if(!mainApplication.getHosterController().isMultiHost(account.getHoster())) {
			mTabsAdapter.addTab(new TabInfo(TAB_TAG_FILES, getResources().getString(R.string.tab_files) ,HosterFileOverallView.class));
			mTabsAdapter.addTab(new TabInfo(TAB_TAG_UPLOAD, getResources().getString(R.string.tab_upload) ,HosterFileUpload.class));
			mTabsAdapter.addTab(new TabInfo(TAB_TAG_DOWNLOAD, getResources().getString(R.string.tab_download) ,HosterDownloadActivity.class));
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// HosterFileListActivity hands a file URL over to the Download tab
		if (getIntent().getStringExtra("fileId") != null) {
			// The whole extras bundle is forwarded, so the Download fragment receives every extra
			// of the intent, not only fileId.
			switchTabBundle(TAB_TAG_DOWNLOAD, getIntent().getExtras());
		}
	}

	/**
	 * Selects the tab with the given tag. For the Download tab it also passes the bundle to that
	 * tab's fragment, which getItem returns once the pager shows it, or creates on first use.
	 */
	public void switchTabBundle(String tabTag, Bundle bundle) {
		HosterTabAdapter mTabsAdapter = (HosterTabAdapter) mViewPager.getAdapter();
		int pos = mTabsAdapter.getItemPosition(tabTag);
		mViewPager.setCurrentItem(pos);
		if(tabTag.equals(TAB_TAG_DOWNLOAD)) {
			// getItem returns the cached fragment or creates and caches one, so the bundle reaches
			// the instance the pager uses; the cast relies on the Download tab being registered
			// with HosterDownloadActivity.
			HosterDownloadActivity mHosterDownloadActivity = ((HosterDownloadActivity)mTabsAdapter.getItem(pos));
			if(mHosterDownloadActivity != null) {
				mHosterDownloadActivity.setDownloadUrl(bundle);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		HosterTabAdapter mTabsAdapter = (HosterTabAdapter) mViewPager.getAdapter();
		// Without a Files tab the lookup gives -1, which never equals a current item of 0 or more,
		// so the default back handling runs.
		if(mViewPager.getCurrentItem() == mTabsAdapter.getItemPosition(TAB_TAG_FILES)) {
			HosterFileOverallView fileView = (HosterFileOverallView) mTabsAdapter.getItem(mViewPager.getCurrentItem());
			// The activity handles back itself only when the file view returns true; on false the
			// file view has taken the press.
			if(fileView.onBackPressed()) {
				super.onBackPressed();
			}
		}  else {
			super.onBackPressed();
		}
	}

	// Item des ActionBars geklickt
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Backbutton geklickt macht ein Up daraus
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity in the task,
			// including this one, instead of stacking a new MainActivity on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			consumed = true;
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	/**
	 * All tabs are added in onCreate before the adapter is given to the pager, and none are
	 * removed, so tab positions stay stable.
	 */
	private class HosterTabAdapter  extends FragmentPagerAdapter {

		private ArrayList<TabInfo> tabInfos = new ArrayList<HosterActivity.TabInfo>();

		public HosterTabAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addTab(TabInfo tabInfo) {
			tabInfos.add(tabInfo);
		}

		/**
		 * Linear search over the tabs in insertion order; returns -1 when no tab carries the tag.
		 */
		public int getItemPosition(String tag) {
			int pos = -1;
			for (int i = 0; i < tabInfos.size(); i++) {
				TabInfo tabInfo = tabInfos.get(i);
				if(tabInfo.tag.equals(tag)) {
					pos = i;
					break;
				}
			}
			return pos;
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo tabInfo = tabInfos.get(position);
			if(tabInfo.fragment == null) {
				// The fragment is created by class name through its no-argument constructor,
				// without an arguments bundle.
				tabInfo.fragment = Fragment.instantiate(HosterActivity.this, tabInfos.get(position).clazz.getName());
			}
			return tabInfo.fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated the pager shows the fragment that the fragment
			// manager restored, without calling getItem; the tab keeps the one that is shown.
			tabInfos.get(position).fragment = (Fragment) super.instantiateItem(container, position);
			return tabInfos.get(position).fragment;
		}

		@Override
		public int getCount() {
			return tabInfos.size();
		}	

		@Override
		public CharSequence getPageTitle(int position) {
			return tabInfos.get(position).title;
		}
	}


	/**
	 * fragment stays null until getItem or instantiateItem fills it. clazz must name a Fragment
	 * subclass, because Fragment.instantiate creates it by class name.
	 */
	private static class TabInfo {
		private Fragment fragment;
		private String tag;
		private String title;
		@SuppressWarnings("rawtypes")
		private Class clazz;
		@SuppressWarnings("rawtypes")
		public TabInfo(String tag, String title ,Class clazz) {
			this.tag = tag;
			this.title = title;
			this.clazz = clazz;
		}
	}

}
