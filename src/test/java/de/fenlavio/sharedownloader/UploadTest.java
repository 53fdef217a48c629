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

import de.fenlavio.sharedownloader.gui.UploadStateActivity;
import de.fenlavio.sharedownloader.gui.hoster.HosterActivity;
import de.fenlavio.sharedownloader.hoster.HosterUpload;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private boolean buttonsEnabled() {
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
		Robolectric.buildService(HosterUpload.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
		waitFor(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getIntExtra("statusCode", 0) == statusCode);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		return Robolectric.buildActivity(UploadStateActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
	}

	@Test
	public void picksAndEditsTheFileList() throws Exception {
		file("a.txt", new byte[1]);
		file("docs/b.txt", new byte[1]);
		file("c.txt", new byte[1]);
		open();
		assertFalse(buttonsEnabled());
		click(R.id.btn_file_browser);
		pick(activity, "docs/", "b.txt", "..", "a.txt", "c.txt", "c.txt", "OK");
		assertEquals(Arrays.asList("b.txt", "a.txt"), rows(list));
		assertTrue(buttonsEnabled());
		click(R.id.btn_file_browser);
		pick(activity, "BACK");
		assertEquals(2, list.getCount());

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
		new java.util.Random(1).nextBytes(data);
		file("big.bin", data);
		open();
		click(R.id.btn_file_browser);
		pick(activity, "big.bin", "OK");
		server.setBytesPerSecond(200000);
		click(R.id.btn_upload_start);
		assertEquals("Upload started", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());

		UploadStateActivity state = runUpload(HosterUpload.FILE_UPLOAD_STATUS_OK);
		waitFor(() -> texts(state.findViewById(R.id.file_upload_state_table)).size() == 6);
		assertArrayEquals(data, server.getFileData("big.bin"));
		Intent progress = broadcasts.get(0);
		assertEquals(HosterUpload.FILE_UPLOAD_STATUS_ACTIVE, progress.getIntExtra("statusCode", 0));
		assertTrue(progress.getIntExtra("progress", -1) > 0);
		assertTrue(progress.getLongExtra("progressByte", 0) > 0 && progress.getLongExtra("fileSize", 0) > data.length);

		List<String> texts = texts(state.getWindow().getDecorView());
		String url = serverUrl + "/file/1/big.bin";
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("big.bin", "Upload finished", "100 %", url, "1")));
		assertFalse(state.findViewById(R.id.file_upload_state_cancel).isEnabled());
		state.findViewById(R.id.btn_file_upload_state_copy_url).performClick();
		assertEquals(url, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		state.findViewById(R.id.btn_file_upload_state_copy_id).performClick();
		assertEquals("1", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void cancelsARunningUpload() throws Exception {
		file("big.bin", new byte[400000]);
		open();
		click(R.id.btn_file_browser);
		pick(activity, "big.bin", "OK");
		server.setBytesPerSecond(100000);
		click(R.id.btn_upload_start);
		UploadStateActivity state = runUpload(HosterUpload.FILE_UPLOAD_STATUS_ACTIVE);
		assertTrue(texts(state.getWindow().getDecorView()).contains("Uploading"));
		state.findViewById(R.id.file_upload_state_cancel).performClick();
		waitFor(() -> texts(state.getWindow().getDecorView()).contains("Upload cancelled"));
		assertFalse(state.findViewById(R.id.file_upload_state_cancel).isEnabled());
	}
}
