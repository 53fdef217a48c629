/*
 * Shows the start screen as a swipeable pager of three fragments under a tab strip. The arrays
 * TAB_TAGS, TAB_CLASSES and TAB_TITLES describe one tab per index, so a new tab needs an entry in
 * each, in the same order. The adapter creates each fragment from its class name and labels it
 * from the title array.
 */
package de.fenlavio.sharedownloader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.TabPageIndicator;

import de.fenlavio.sharedownloader.gui.AccountActivity;
import de.fenlavio.sharedownloader.gui.dlc.DlcActivity;
import de.fenlavio.sharedownloader.gui.download.DownloadOverallView;

import java.util.Arrays;

/**
 * The start screen: account list, download list and DLC tab. The extra "switchTab" selects a tab
 * by its tag.
 */
public class MainActivity extends SherlockFragmentActivity {

	private static final String[] TAB_TAGS = { "accountlist", "downloadlist", "dlc" };
	private static final Class<?>[] TAB_CLASSES = { AccountActivity.class, DownloadOverallView.class,
			DlcActivity.class };
	private static final int[] TAB_TITLES = { R.string.tab_accounts, R.string.tab_downloads, R.string.tab_dlc };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoster_tabs);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Fragment.instantiate needs a public no-argument constructor on each class in
				// TAB_CLASSES.
				return Fragment.instantiate(MainActivity.this, TAB_CLASSES[position].getName());
			}

			@Override
			public int getCount() {
				// The tab count comes from TAB_TAGS alone, so TAB_CLASSES and TAB_TITLES must be
				// at least as long or getItem and getPageTitle throw.
				return TAB_TAGS.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(TAB_TITLES[position]);
			}
		});
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);

		// A missing extra gives null, which matches no tag, so indexOf returns -1 and the first
		// tab stays selected; "dlc" gives 2.
		int tab = Arrays.asList(TAB_TAGS).indexOf(getIntent().getStringExtra("switchTab"));
		if (tab >= 0)
			indicator.setCurrentItem(tab);
	}
}
