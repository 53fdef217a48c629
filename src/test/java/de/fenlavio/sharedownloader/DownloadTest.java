/*
 * Runs downloads end to end against the test hoster server. Each test logs in an account and opens
 * the hoster screen on a chosen tab. It fills the download tab either from the files list or from
 * a typed URL, then runs the download service by hand and reads the results from broadcasts,
 * notifications and the saved file. open registers the receiver that fills broadcasts, so it must
 * run before runDownload, which waits on the newest entry of that list. Downloads go into a folder
 * that is unique to each run and is removed after each test.
 */
package de.fenlavio.sharedownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import de.fenlavio.sharedownloader.gui.DownloadStateActivity;
import de.fenlavio.sharedownloader.gui.filelist.HosterFileOverallView;
import de.fenlavio.sharedownloader.gui.hoster.HosterActivity;
import de.fenlavio.sharedownloader.hoster.HosterDownload;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestCase {

	/**
	 * The nanoTime suffix gives each run its own empty folder, so a file left by an earlier run
	 * cannot satisfy or spoil an assertion.
	 */
	private final File folder = new File("/mnt/sdcard/test-downloads-" + System.nanoTime());
	private HosterActivity activity;
	private List<Intent> broadcasts = new ArrayList<Intent>();

	@After
	public void removeDownloads() {
		// listFiles reaches only the top level, which is enough because the tests write plain
		// files directly into the folder; a missing folder gives an empty loop.
		for (File file : folder.exists() ? folder.listFiles() : new File[0])
			file.delete();
		folder.delete();
	}

	private void open(int tab) throws Exception {
		// Only the folder's name is stored, while the assertions look for downloaded files in
		// `folder` itself.
		app.getPreferences().edit().putString("default_download_path", folder.getName()).commit();
		app.setAktiveAccount(addAccount("alice", "secret"));
		activity = Robolectric.buildActivity(HosterActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
		// The receiver is registered after the screen is built but before any download, so every
		// active-status broadcast of the test's downloads lands in broadcasts in arrival order.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(HosterDownload.FILE_DOWNLOAD_BROADCASE_AKTIVE));
	}

	private List<String> downloadTab() {
		// The size label's parent is treated as the download tab's layout, so the returned texts
		// include the URL, file name, size and state shown beside it.
		return texts((View) activity.findViewById(R.id.txt_hoster_download_size).getParent());
	}

	/**
	 * Starts the download, runs the service that it starts and waits for a broadcast with the
	 * status; returns the state screen that the notification leads to then.
	 */
	private DownloadStateActivity runDownload(int statusCode) throws Exception {
		activity.findViewById(R.id.btn_hoster_download_start).performClick();
		// Clicking start only records the service intent under Robolectric; the test fetches that
		// intent and builds the service itself, so startCommand is what runs the download.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(HosterDownload.class, intent).create().startCommand(0, 0);
		// The newest broadcast and its notification must both carry the status; waiting on the
		// broadcast alone could build the state screen from an older notification intent.
		waitFor(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getIntExtra("statusCode", 0) == statusCode
				&& notified().getIntExtra("statusCode", 0) == statusCode);
		return Robolectric.buildActivity(DownloadStateActivity.class, notified()).setup().get();
	}

	/**
	 * What the notification of the last broadcast's download leads to; it is set after the broadcast.
	 */
	private Intent notified() {
		// The downloadId extra of the newest broadcast is used as the notification id, so the
		// notification read belongs to that download.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(broadcasts.get(broadcasts.size() - 1).getIntExtra("downloadId", 0));
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void downloadsAFileChosenInTheFilesTab() throws Exception {
		// 250000 bytes show as 250000 / 1024 = 244.14 KB, the size checked on the download tab and
		// the state screen; the fixed seed makes the data the same on every run.
		byte[] data = new byte[250000];
		new Random(2).nextBytes(data);
		String id = server.putFile("0", "movie.bin", data, 0);
		open(1);
		HosterFileOverallView files = (HosterFileOverallView) activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":1");
		waitFor(() -> files.getListAdapter() != null);
		contextItem(files.getListView(), "movie.bin", "Download");
		waitFor(() -> downloadTab().contains("244.14 KB"));
		assertTrue(downloadTab().containsAll(Arrays.asList(serverUrl + "/file/" + id + "/movie.bin", "movie.bin")));

		// At 150000 bytes per second the 250000 bytes take about 1.7 seconds, long enough for at
		// least one active-status broadcast before the finish, which broadcasts.get(0) checks.
		server.setBytesPerSecond(150000);
		DownloadStateActivity state = runDownload(HosterDownload.FILE_DOWNLOAD_STATUS_FINISH);
		assertArrayEquals(data, Files.readAllBytes(new File(folder, "movie.bin").toPath()));
		Intent progress = broadcasts.get(0);
		assertEquals(HosterDownload.FILE_DOWNLOAD_STATUS_ACTIVE, progress.getIntExtra("statusCode", 0));
		assertTrue(progress.getIntExtra("progress", 0) > 0 && progress.getLongExtra("progressbyte", 0) > 0);
		assertEquals(data.length, progress.getLongExtra("filesize", 0));
		assertTrue(texts(state.getWindow().getDecorView()).containsAll(Arrays.asList("movie.bin", "Finished",
				"244.14 KB", "100 %", new File(folder, "movie.bin").getPath())));
		// Cancel is disabled once the download has finished.
		assertFalse(state.findViewById(R.id.file_download_state_cancel).isEnabled());
	}

	@Test
	public void showsAnUnknownFileAsOfflineAndStartsNothing() throws Exception {
		open(3);
		((EditText) activity.findViewById(R.id.edit_hoster_download_url)).setText(serverUrl + "/file/99/gone.bin");
		// Id 99 was never put on the server, so the check reports Offline.
		activity.findViewById(R.id.btn_hoster_download_check).performClick();
		waitFor(() -> downloadTab().contains("Offline"));
		assertFalse(activity.findViewById(R.id.btn_hoster_download_start).isEnabled());
		// A null from getNextStartedService shows that no service was started.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void endsAFailedDownloadWithAnUnknownStatus() throws Exception {
		String id = server.putFile("0", "a.bin", "new".getBytes(), 0);
		open(3);
		((EditText) activity.findViewById(R.id.edit_hoster_download_url)).setText(serverUrl + "/file/" + id + "/a.bin");
		activity.findViewById(R.id.btn_hoster_download_check).performClick();
		waitFor(() -> activity.findViewById(R.id.btn_hoster_download_start).isEnabled());
		// a file that is there already stays as it is
		folder.mkdirs();
		// The local a.bin holds old while the server's copy holds new, so the final comparison
		// shows that the failed download left the local file unchanged.
		Files.write(new File(folder, "a.bin").toPath(), "old".getBytes());
		DownloadStateActivity state = runDownload(HosterDownload.FILE_DOWNLOAD_STATUS_UNKNOWN);
		assertTrue(texts(state.getWindow().getDecorView()).contains("Unknown status"));
		assertArrayEquals("old".getBytes(), Files.readAllBytes(new File(folder, "a.bin").toPath()));

		// the hoster's error page is saved as no file
		new File(folder, "a.bin").delete();
		// The file is deleted on the server after the check, so the download gets the hoster's
		// error reply instead of the file.
		app.getHosterController().getHoster(app.getAktiveAccount()).deleteFile(new String[] { id });
		// Cleared so that runDownload's wait cannot be met at once by the first download's UNKNOWN
		// broadcast.
		broadcasts.clear();
		runDownload(HosterDownload.FILE_DOWNLOAD_STATUS_UNKNOWN);
		assertFalse(new File(folder, "a.bin").exists());
		// After the download has ended, no receiver for the cancel action is still registered.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(HosterDownload.FILE_DOWNLOAD_BROADCASE_CANCEL)).isEmpty());
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		String id = server.putFile("0", "big.bin", new byte[600000], 0);
		open(3);
		((EditText) activity.findViewById(R.id.edit_hoster_download_url)).setText(serverUrl + "/file/" + id + "/big.bin");
		activity.findViewById(R.id.btn_hoster_download_check).performClick();
		waitFor(() -> activity.findViewById(R.id.btn_hoster_download_start).isEnabled());
		// 600000 bytes at 100000 bytes per second take about six seconds, so the download is still
		// running when the first active status arrives and the cancel click reaches it
		// mid-transfer.
		server.setBytesPerSecond(100000);
		DownloadStateActivity state = runDownload(HosterDownload.FILE_DOWNLOAD_STATUS_ACTIVE);
		assertTrue(texts(state.getWindow().getDecorView()).contains("Downloading"));
		state.findViewById(R.id.file_download_state_cancel).performClick();
		waitFor(() -> texts(state.getWindow().getDecorView()).contains("Download cancelled"));
		assertFalse(state.findViewById(R.id.file_download_state_cancel).isEnabled());
		// A length below 600000 shows that the transfer stopped before the whole file arrived.
		assertTrue(new File(folder, "big.bin").length() < 600000);
	}
}
