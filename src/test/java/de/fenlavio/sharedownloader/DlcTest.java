/*
 * Robolectric tests of the DLC tab of MainActivity. They pick a .dlc container through the
 * FileExplorer, check each link in it against the local HosterServer, edit the resulting list, and
 * download the online links through the DownloadController. The sample container comes from the
 * test resources, with the text SERVER replaced by the running server's URL. The server holds two
 * files, so some links come out online. Downloads go to a folder of their own, which is removed
 * after each test.
 */
package de.fenlavio.sharedownloader;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;

import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.gui.dlc.DlcActivity;
import de.fenlavio.sharedownloader.gui.dlc.DlcAdapter;
import de.fenlavio.sharedownloader.gui.fileexplorer.FileExplorer;
import de.fenlavio.sharedownloader.hoster.download.DownloadItem;
import hosterserver.HosterServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DlcTest extends AppTestCase {

	/**
	 * System.nanoTime makes the folder name unique for each test instance, so files left from one
	 * run do not reach another.
	 */
	private final File folder = new File("/mnt/sdcard/test-dlc-" + System.nanoTime());
	private Account account;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ListView list;

	@After
	public void removeDownloads() throws Exception {
		if (folder.exists())
			Runtime.getRuntime().exec(new String[] { "rm", "-r", folder.getPath() }).waitFor();
	}

	/**
	 * Opens the DLC tab and reads the sample container there.
	 */
	private void readContainer() throws Exception {
		pickContainer();
		// Twelve texts means all four links show their name, size and state.
		waitFor(() -> texts(list).size() == 12);
	}

	/**
	 * Opens the DLC tab and picks the sample container there.
	 */
	private void pickContainer() throws Exception {
		account = addAccount("alice", "secret");
		server.putFile("0", "song.mp3", "la la la".getBytes(), 0);
		server.putFile("0", "movie.part1.avi", new byte[70000], 0);
		String sample = new String(Files.readAllBytes(new File(getClass().getResource("/links.dlc").toURI()).toPath()), "UTF-8");
		Files.write(new File(Environment.getExternalStorageDirectory(), "links.dlc").toPath(), sample.replace("SERVER", serverUrl).getBytes("UTF-8"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")).getListView();
		// notes.txt holds the same content without the .dlc ending. The assert below shows the
		// explorer lists it nowhere, so only .dlc files can be picked.
		Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), sample.getBytes("UTF-8"));
		activity.findViewById(R.id.btn_dlc_links_dlc_select).performClick();
		// peek leaves the request queued so that pick can still take it afterwards.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertFalse(rows(Robolectric.buildActivity(FileExplorer.class, request).setup().get().getListView()).contains("notes.txt"));
		pick(activity, "links.dlc");
	}

	@Test
	public void readsAContainerAndChecksEachLink() throws Exception {
		Files.write(new File(Environment.getExternalStorageDirectory(), "broken.dlc").toPath(), "no container".getBytes());
		readContainer();
		// 70000 bytes divided by 1024 is 68.359, shown as 68.36 KB.
		assertEquals(Arrays.asList("song.mp3", "8 B", "Online", "gone.part1.rar", "10 B", "Offline", "other.zip", "5 B",
				"Unsupported", "movie.part1.avi", "68.36 KB", "Online"), texts(list));

		activity.findViewById(R.id.btn_dlc_links_dlc_select).performClick();
		pick(activity, "broken.dlc");
		// A file that is not a valid container ends in an error toast.
		waitFor(() -> "DLC container could not be extracted".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void checksGoOnAfterTheUserLeft() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		// A server whose link-check calls block until the latch opens, so the checks are still
		// running when the activity is destroyed.
		useServer(new HosterServer("alice", "secret") {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if (exchange.getRequestURI().getPath().equals("/api/link"))
						answer.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				super.handle(exchange);
			}
		});
		pickContainer();
		DlcActivity dlc = (DlcActivity) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		waitFor(() -> dlc.getListAdapter() != null);
		// The activity is destroyed while the checks wait, and only then is the latch released.
		// The wait below passes only if the checks finish and update their items after the screen
		// is gone, leaving no item at status 3.
		controller.pause().stop().destroy();
		answer.countDown();
		waitFor(() -> ((DlcAdapter) dlc.getListAdapter()).getAllItems().stream().noneMatch(item -> item.getStatus() == 3));
		assertEquals(1, ((DlcAdapter) dlc.getListAdapter()).getItem(0).getStatus());
	}

	@Test
	public void editsTheLinkList() throws Exception {
		readContainer();
		contextItem(list, "song.mp3", "Delete");
		assertEquals(Arrays.asList("gone.part1.rar", "other.zip", "movie.part1.avi"), rows(list));
		// The file is added only after it was reported offline, so "Check again" has to query the
		// server anew to show it online with 3 bytes.
		server.putFile("0", "gone.part1.rar", new byte[3], 0);
		contextItem(list, "gone.part1.rar", "Check again");
		waitFor(() -> texts(list).subList(0, 3).equals(Arrays.asList("gone.part1.rar", "3 B", "Online")));

		activity.findViewById(R.id.btn_dlc_links_clear_list).performClick();
		// Clear option 0 removed only the unsupported link and kept the online ones; option 1
		// below empties the list.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(Arrays.asList("gone.part1.rar", "movie.part1.avi"), rows(list));
		activity.findViewById(R.id.btn_dlc_links_clear_list).performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(0, list.getCount());
	}

	@Test
	public void downloadsTheOnlineLinksIntoTheDownloadList() throws Exception {
		folder.mkdirs();
		// The preference holds only the folder's name. As the asserts below expect, each file
		// lands in a subfolder named after the text before its first dot.
		app.getPreferences().edit().putString("default_download_path", folder.getName()).commit();
		readContainer();
		activity.findViewById(R.id.btn_dlc_links_start_download).performClick();
		assertEquals("Download started", ShadowToast.getTextOfLatestToast());
		MainActivity downloads = startedActivity(activity);
		// The download list opens on page 1.
		assertEquals(1, ((ViewPager) downloads.findViewById(R.id.pager)).getCurrentItem());
		ListView downloadList = ((ListFragment) downloads.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":1")).getListView();
		waitFor(() -> texts(downloadList).equals(Arrays.asList("song.mp3", "Finished", "movie.part1.avi", "Finished")));
		assertArrayEquals("la la la".getBytes(), Files.readAllBytes(new File(folder, "song/song.mp3").toPath()));
		assertArrayEquals(new byte[70000], Files.readAllBytes(new File(folder, "movie/movie.part1.avi").toPath()));

		activity.findViewById(R.id.btn_dlc_links_start_download).performClick();
		// Starting again adds no items and opens no screen, so links already queued are not queued
		// twice.
		assertEquals(2, app.getDownloadController().getDownloadItems().size());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// The server holds no file under this URL, so this download ends with status 8.
		app.getDownloadController().addDownload(new File(folder, "gone.bin"), account, serverUrl + "/file/99/gone.bin");
		// This copy is taken after the third item was added. The items are shared with the
		// controller, so status changes made later are still seen through it.
		List<DownloadItem> items = app.getDownloadController().getDownloadItems();
		waitFor(() -> items.get(2).getStatus() == 8);
		// The first download finished, and both its content size and its progress equal the song's
		// 8 bytes.
		assertTrue(items.get(0).getStatus() == 1 && items.get(0).getContentsize() == 8 && items.get(0).getProgress() == 8);
	}
}
