/*
 * Checks the main screen: its tab indicator, the first tab chosen by default, the settings menu
 * entry that starts the preference screen, and a switchTab extra that selects the download list
 * tab.
 */
package de.fenlavio.sharedownloader;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startsWithThreeTabsAndOpensSettings() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(texts(activity.findViewById(R.id.indicator)).containsAll(Arrays.asList("Accounts", "Downloads", "DLC")));
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

		shadowOf(activity).clickMenuItem(R.id.hoster_list_menu_settings);
		assertEquals(MainPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Building the preference screen checks that it sets up without throwing.
		Robolectric.buildActivity(MainPreferenceActivity.class).setup();
	}

	@Test
	public void switchTabSelectsTheDownloadList() {
		// The extra value downloadlist selects pager position 1.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new android.content.Intent().putExtra("switchTab", "downloadlist")).setup().get();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}
}
