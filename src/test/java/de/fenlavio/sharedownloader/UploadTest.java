/*
 * Runs uploads end to end against the test hoster server. Each test writes files to external
 * storage, picks them in the upload tab's file browser and starts the upload. It then runs the
 * upload service by hand and reads the outcome from broadcasts, notifications and the data stored
 * on the server. open must run first, because it sets the account, shows tab 2 and registers the
 * receiver that fills broadcasts; runUpload waits on the newest entry of that list. One test swaps
 * in a server whose upload endpoint fails, to cover refused and broken uploads.
 */
package de.fenlavio.sharedownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;

import de.fenlavio.sharedownloader.gui.UploadStateActivity;
import de.fenlavio.sharedownloader.gui.hoster.HosterActivity;
import de.fenlavio.sharedownloader.hoster.HosterUpload;
import hosterserver.HosterServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTestCase {

	private HosterActivity activity;
	private ListView list;
	private List<Intent> broadcasts = new ArrayList<Intent>();

	private void open() throws Exception {
		app.setAktiveAccount(addAccount("alice", "secret"));
		activity = Robolectric.buildActivity(HosterActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		// The tag follows the support FragmentPagerAdapter naming, android:switcher:<pager
		// id>:<position>, which is how the fragment for tab 2 is found.
		list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")).getListView();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(HosterUpload.FILE_UPLOAD_BROADCAST));
	}

	private File file(String path, byte[] data) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// Parent folders are created so that paths such as docs/b.txt can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// idle follows every click because the callers check the screen right after clicking.
		idle();
	}

	private boolean buttonsEnabled() {
		// Returns true only when start, clear and delete are all enabled; the tests expect all
		// three to switch together depending on whether the list has entries.
		return activity.findViewById(R.id.btn_upload_start).isEnabled()
				&& activity.findViewById(R.id.btn_hoster_upload_clear_list).isEnabled()
				&& activity.findViewById(R.id.file_upload_delete_file_in_list).isEnabled();
	}

	/**
	 * Runs the upload service that the app started and waits for a broadcast with the status;
	 * returns the state screen that the notification leads to then.
	 */
	private UploadStateActivity runUpload(int statusCode) throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service intent the app started is run here with startId 0, because Robolectric does
		// not start services itself.
		Robolectric.buildService(HosterUpload.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
		// The status must appear in both the newest broadcast and its notification before the
		// state screen is built from that notification's intent.
		waitFor(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getIntExtra("statusCode", 0) == statusCode
				&& notified(manager).getIntExtra("statusCode", 0) == statusCode);
		return Robolectric.buildActivity(UploadStateActivity.class, notified(manager)).setup().get();
	}

	/**
	 * What the notification of the last broadcast's upload leads to; it is set after the broadcast.
	 */
	private Intent notified(NotificationManager manager) {
		// The uploadId extra of the newest broadcast names the notification to read.
		Notification notification = shadowOf(manager).getNotification(broadcasts.get(broadcasts.size() - 1).getIntExtra("uploadId", 0));
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void picksAndEditsTheFileList() throws Exception {
		file("a.txt", new byte[1]);
		file("docs/b.txt", new byte[1]);
		file("c.txt", new byte[1]);
		open();
		assertFalse(buttonsEnabled());
		click(R.id.btn_file_browser);
		// The browser enters docs/ and picks b.txt, then goes back up for a.txt; c.txt is picked
		// twice, and the expected list leaves it out.
		pick(activity, "docs/", "b.txt", "..", "a.txt", "c.txt", "c.txt", "OK");
		assertEquals(Arrays.asList("b.txt", "a.txt"), rows(list));
		assertTrue(buttonsEnabled());
		click(R.id.btn_file_browser);
		// Leaving the browser with BACK keeps the list at its two entries.
		pick(activity, "BACK");
		assertEquals(2, list.getCount());

		// Selecting row 0 (b.txt) lets the delete button remove it.
		shadowOf(list).performItemClick(0);
		click(R.id.file_upload_delete_file_in_list);
		assertEquals(Arrays.asList("a.txt"), rows(list));
		assertTrue(buttonsEnabled());
		click(R.id.btn_hoster_upload_clear_list);
		assertEquals(0, list.getCount());
		assertFalse(buttonsEnabled());
	}

	@Test
	public void uploadsAndShowsTheResult() throws Exception {
		byte[] data = new byte[300000];
		// The fixed seed gives the same 300000 bytes on every run. At 200000 bytes per second the
		// upload takes about 1.5 seconds, so an active-status broadcast comes first.
		new java.util.Random(1).nextBytes(data);
		file("big.bin", data);
		open();
		click(R.id.btn_file_browser);
		pick(activity, "big.bin", "OK");
		server.setBytesPerSecond(200000);
		click(R.id.btn_upload_start);
		assertEquals("Upload started", ShadowToast.getTextOfLatestToast());
		// Starting hands the files to the service and empties the list.
		assertEquals(0, list.getCount());

		UploadStateActivity state = runUpload(HosterUpload.FILE_UPLOAD_STATUS_OK);
		// The result table is not complete when the screen is set up, so the test waits until it
		// holds six texts.
		waitFor(() -> texts(state.findViewById(R.id.file_upload_state_table)).size() == 6);
		assertArrayEquals(data, server.getFileData("big.bin"));
		Intent progress = broadcasts.get(0);
		assertEquals(HosterUpload.FILE_UPLOAD_STATUS_ACTIVE, progress.getIntExtra("statusCode", 0));
		assertTrue(progress.getIntExtra("progress", -1) > 0);
		// The reported fileSize is expected to exceed the file's 300000 bytes, so the check uses
		// greater-than rather than equality.
		assertTrue(progress.getLongExtra("progressByte", 0) > 0 && progress.getLongExtra("fileSize", 0) > data.length);

		List<String> texts = texts(state.getWindow().getDecorView());
		// Id 1 is the id the server gives this test's only upload; the same id and URL are checked
		// on the screen and on the clipboard.
		String url = serverUrl + "/file/1/big.bin";
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("big.bin", "Upload finished", "100 %", url, "1")));
		assertFalse(state.findViewById(R.id.file_upload_state_cancel).isEnabled());
		state.findViewById(R.id.btn_file_upload_state_copy_url).performClick();
		assertEquals(url, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		state.findViewById(R.id.btn_file_upload_state_copy_id).performClick();
		assertEquals("1", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void uploadsTwoFilesAtOnceEachWithItsOwnNotification() throws Exception {
		file("a.bin", new byte[100000]);
		file("b.bin", new byte[100000]);
		open();
		click(R.id.btn_file_browser);
		pick(activity, "a.bin", "b.bin", "OK");
		server.setBytesPerSecond(200000);
		click(R.id.btn_upload_start);
		// One press of start left two service intents, one for each file. Both go to the same
		// service instance with startIds 1 and 2, so the two uploads run together.
		ServiceController<HosterUpload> service = Robolectric.buildService(HosterUpload.class, shadowOf(app).getNextStartedService()).create();
		service.startCommand(0, 1).withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Broadcasts from both uploads arrive in one list, so the test counts OK statuses until
		// there are two.
		waitFor(() -> broadcasts.stream().filter(b -> b.getIntExtra("statusCode", 0) == HosterUpload.FILE_UPLOAD_STATUS_OK).count() == 2);
		Set<String> shown = new HashSet<String>();
		// Each notification's content intent names its file, so a set that holds both a.bin and
		// b.bin shows there are two separate notifications.
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			shown.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("filename"));
		assertEquals(new HashSet<String>(Arrays.asList("a.bin", "b.bin")), shown);
	}

	@Test
	public void endsARefusedOrBrokenUploadWithAnUnknownStatus() throws Exception {
		// A one-element array lets the anonymous server read a value the test changes later: 507
		// first, then 0 for the broken case.
		int[] answer = { 507 };
		useServer(new HosterServer("alice", "secret") {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Every path other than /api/upload keeps the normal server behaviour, so login
				// and file listing still work.
				if (!exchange.getRequestURI().getPath().equals("/api/upload")) {
					super.handle(exchange);
					return;
				}
				// The request body is read in full before the reply, so the client can send the
				// whole file.
				exchange.getRequestBody().readAllBytes();
				if (answer[0] > 0) {
					// The first upload gets 507 with the 4-byte body full. With 0, no status is
					// sent and closing the exchange drops the connection.
					exchange.sendResponseHeaders(answer[0], 4);
					exchange.getResponseBody().write("full".getBytes());
				}
				exchange.close();
			}
		});
		file("a.bin", new byte[10]);
		open();
		click(R.id.btn_file_browser);
		pick(activity, "a.bin", "OK");
		click(R.id.btn_upload_start);
		UploadStateActivity state = runUpload(HosterUpload.FILE_UPLOAD_STATUS_UNKNOWN);
		assertTrue(texts(state.getWindow().getDecorView()).contains("Unknown status"));

		// the connection breaks before an answer
		answer[0] = 0;
		// Cleared so that runUpload waits for the second upload's status and not the first one's.
		broadcasts.clear();
		click(R.id.btn_file_browser);
		pick(activity, "a.bin", "OK");
		click(R.id.btn_upload_start);
		runUpload(HosterUpload.FILE_UPLOAD_STATUS_UNKNOWN);
		// After the failed uploads, no receiver for the cancel action is still registered.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(HosterUpload.FILE_UPLOAD_BROADCAST_CANCEL)).isEmpty());
	}

	@Test
	public void cancelsARunningUpload() throws Exception {
		file("big.bin", new byte[400000]);
		open();
		click(R.id.btn_file_browser);
		pick(activity, "big.bin", "OK");
		// 400000 bytes at 100000 bytes per second take about four seconds, so the upload is still
		// active when the cancel button is pressed.
		server.setBytesPerSecond(100000);
		click(R.id.btn_upload_start);
		UploadStateActivity state = runUpload(HosterUpload.FILE_UPLOAD_STATUS_ACTIVE);
		assertTrue(texts(state.getWindow().getDecorView()).contains("Uploading"));
		state.findViewById(R.id.file_upload_state_cancel).performClick();
		waitFor(() -> texts(state.getWindow().getDecorView()).contains("Upload cancelled"));
		// Cancel is disabled once the upload has been cancelled.
		assertFalse(state.findViewById(R.id.file_upload_state_cancel).isEnabled());
	}
}
