/*
 * Tests the hoster's file browser on the Files tab against the test server. It covers browsing
 * into folders and back, refreshing, sorting, creating, renaming, moving, deleting, copying and
 * exporting URLs, and handing a file to the download tab, and does much the same for the older
 * list screen. Content is put on the server before the screen opens. createFolder also logs in the
 * account on its first call, so each test calls it before open or show and before onServer. Server
 * state is read through onServer and screen state through rows, texts and toasts; dialogs are
 * answered with type, moveTo and press.
 */
package de.fenlavio.sharedownloader.gui.filelist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import de.fenlavio.sharedownloader.AppTestCase;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.gui.hoster.HosterActivity;
import de.fenlavio.sharedownloader.gui.hoster.HosterFileListActivity;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterFile;
import de.fenlavio.sharedownloader.hoster.HosterFolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends AppTestCase {

	/**
	 * Set lazily by createFolder, together with the active account; it is null until the first
	 * call.
	 */
	private HosterAbstract hoster;
	private HosterActivity activity;
	private HosterFileOverallView files;
	private ListView list;

	private void open() throws Exception {
		show(Robolectric.buildActivity(HosterActivity.class).setup().get());
	}

	/**
	 * Shows the Files tab of the screen and waits for its list.
	 */
	private void show(HosterActivity shown) throws Exception {
		// The tab switch and list lookup run on every show, so after a recreate the fields point
		// at the new screen's fragment and list.
		activity = shown;
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// The tag follows the support FragmentPagerAdapter naming, android:switcher:<pager
		// id>:<position>.
		files = (HosterFileOverallView) activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":1");
		// The adapter is not yet set right after the tab is shown, so the test waits for it before
		// taking the list.
		waitFor(() -> files.getListAdapter() != null);
		list = files.getListView();
	}

	private String createFolder(String name) {
		// The account is logged in once, when the first folder is created; later calls reuse the
		// same hoster.
		if (hoster == null) {
			app.setAktiveAccount(addAccount("alice", "secret"));
			hoster = app.getHosterController().getHoster(app.getAktiveAccount());
		}
		// Folder "0" is the root the tests list as root/, so every folder created here lies in
		// root.
		return hoster.createFolder(name, "0");
	}

	/**
	 * Names of the files and folders in the server's folder.
	 */
	private List<String> onServer(String folder) {
		List<String> names = new ArrayList<String>();
		// The folder list is fetched twice, once for folders and once for files, so folders come
		// first in the result.
		for (HosterFolder f : hoster.fetchHosterFileList(folder).getHosterFolders())
			names.add(f.getTitle());
		for (HosterFile f : hoster.fetchHosterFileList(folder).getHosterFiles())
			names.add(f.getFilename());
		return names;
	}

	private String path() {
		// Returns the first text of the path label, such as root/ or root/Docs/.
		return texts(activity.findViewById(R.id.txt_hoster_file_overall_view_path)).get(0);
	}

	private void type(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@SuppressWarnings("unchecked")
	private void moveTo(String folder) {
		Spinner spinner = (Spinner) shadowOf(dialog()).getView();
		// The folder is chosen by its label in the spinner, such as root/Old.
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(folder));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private void action(int id) {
		// A fresh callback is built for the fragment and called with a null action mode, so the
		// action runs without an action bar menu being shown.
		new HosterFileOverallView.ActionModeCallback(files).onActionItemClicked(null, new MenuItemWrapper(new RoboMenuItem(id)));
		idle();
	}

	private static List<String> downloadTab(HosterActivity activity) {
		return texts((View) activity.findViewById(R.id.txt_hoster_download_size).getParent());
	}

	private String clipboard() {
		return ((ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	@Test
	public void browsesFoldersAndRefreshes() throws Exception {
		String docs = createFolder("Docs");
		// hello is 5 bytes and shows as 5 B; 86400000 ms is one day after the epoch and shows as
		// 02.01.1970.
		String a = server.putFile("0", "a.txt", "hello".getBytes(), 86400000L);
		server.putFile(docs, "b.txt", "hi".getBytes(), 0);
		open();
		assertEquals(Arrays.asList("Docs", "a.txt", "5 B", a, "02.01.1970", "0"), texts(list));
		assertEquals("root/", path());

		// back before the folder's list arrives: that list, when it comes, is not shown
		shadowOf(list).performItemClick(0);
		activity.onBackPressed();
		idle();
		// Sleeps in 10 ms steps, up to 500 times (5 seconds), while the main looper has nothing
		// queued. This gives the late folder list time to be posted before idle runs it.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		idle();
		assertEquals(Arrays.asList("Docs", "a.txt"), rows(list));
		assertEquals("root/", path());

		shadowOf(list).performItemClick(0);
		waitFor(() -> rows(list).equals(Arrays.asList("b.txt")));
		assertEquals("root/Docs/", path());
		activity.onBackPressed();
		// No wait is needed here: the root rows are back as soon as onBackPressed returns.
		assertEquals(Arrays.asList("Docs", "a.txt"), rows(list));
		assertEquals("root/", path());

		server.putFile("0", "c.txt", "new".getBytes(), 0);
		shadowOf(activity).clickMenuItem(R.id.hoster_file_overall_view_menu_update);
		waitFor(() -> rows(list).contains("c.txt"));
		// At root, back finishes the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sortsByEachKeyWithFoldersFirst() throws Exception {
		createFolder("Zed");
		createFolder("Abc");
		String a = server.putFile("0", "a.txt", new byte[5], 2000);
		server.putFile("0", "B.txt", new byte[50], 1000);
		new URL(serverUrl + "/download/" + a).openStream().close();
		open();
		assertEquals(Arrays.asList("Abc", "Zed", "a.txt", "B.txt"), rows(list));
		// Each pair is the list position checked in the sort dialog and the button pressed to
		// apply it.
		int[][] sorts = { { 0, DialogInterface.BUTTON_NEUTRAL }, { 1, DialogInterface.BUTTON_POSITIVE },
				{ 2, DialogInterface.BUTTON_POSITIVE }, { 3, DialogInterface.BUTTON_NEUTRAL } };
		// Each entry holds the expected last rows of the list. For i = 1 it has two names, so rows
		// 2 and 3 are compared with B.txt and a.txt.
		String[][] expected = { { "Zed", "Abc", "B.txt", "a.txt" }, { "B.txt", "a.txt" }, { "a.txt", "B.txt" },
				{ "a.txt", "B.txt" } };
		for (int i = 0; i < sorts.length; i++) {
			shadowOf(activity).clickMenuItem(R.id.hoster_file_overall_view_menu_sort);
			dialog().getListView().setItemChecked(sorts[i][0], true);
			press(dialog(), sorts[i][1]);
			List<String> rows = rows(list);
			assertEquals(Arrays.asList(expected[i]), rows.subList(4 - expected[i].length, 4));
			// Whatever the key and button, the two folders stay in the first two rows.
			assertTrue(rows.subList(0, 2).containsAll(Arrays.asList("Abc", "Zed")));
		}
	}

	@Test
	public void createsAndRenamesButNotWithoutAName() throws Exception {
		createFolder("Docs");
		server.putFile("0", "a.txt", "hello".getBytes(), 0);
		open();
		shadowOf(activity).clickMenuItem(R.id.hoster_file_overall_view_menu_create_folder);
		// A single space counts as no name, just like the empty text used later.
		type(" ");
		assertEquals("No name is given", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.hoster_file_overall_view_menu_create_folder);
		type("New");
		waitFor(() -> rows(list).contains("New"));

		contextItem(list, "a.txt", "Rename");
		type("c.txt");
		waitFor(() -> rows(list).contains("c.txt"));
		contextItem(list, "Docs", "Rename");
		type("Texts");
		waitFor(() -> rows(list).contains("Texts"));
		contextItem(list, "Texts", "Rename");
		type("");
		assertEquals("No name is given", ShadowToast.getTextOfLatestToast());
		// onServer lists folders before files, so Texts and New come before c.txt.
		assertEquals(Arrays.asList("Texts", "New", "c.txt"), onServer("0"));

		activity.findViewById(R.id.btn_hoster_file_overall_view_multi_select).performClick();
		// In multiple-selection mode the context menu's Rename item is disabled.
		assertFalse(contextItem(list, "c.txt", "Rename").isEnabled());
	}

	@Test
	public void multipleSelectionMovesAndDeletesAllSelectedRows() throws Exception {
		String old = createFolder("Old");
		createFolder("Docs");
		server.putFile("0", "a.txt", "hello".getBytes(), 0);
		server.putFile("0", "b.txt", "hello".getBytes(), 0);
		open();
		activity.findViewById(R.id.btn_hoster_file_overall_view_multi_select).performClick();
		assertEquals("Multiple selection enabled", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.hoster_file_overall_view_menu_multi_select);
		// After the button, the menu item is pressed, and the button's text turns black; the
		// second menu press comes before any row is selected.
		assertEquals(Color.BLACK, ((Button) activity.findViewById(R.id.btn_hoster_file_overall_view_multi_select)).getCurrentTextColor());
		shadowOf(activity).clickMenuItem(R.id.hoster_file_overall_view_menu_multi_select);
		shadowOf(list).performItemClick(rows(list).indexOf("Docs"));
		shadowOf(list).performItemClick(rows(list).indexOf("a.txt"));
		action(R.id.move);
		// The move dialog is ready only once it has a message and a Spinner as its view, so the
		// test waits for both.
		waitFor(() -> dialog().findViewById(android.R.id.message) != null && shadowOf(dialog()).getView() instanceof Spinner);
		moveTo("root/Old");
		waitFor(() -> rows(list).equals(Arrays.asList("Old", "b.txt")));
		// Docs and a.txt are now in Old on the server, and the list shows what stayed in root.
		assertEquals(Arrays.asList("Docs", "a.txt"), onServer(old));

		// The button is pressed again before both remaining rows, Old and b.txt, are selected.
		activity.findViewById(R.id.btn_hoster_file_overall_view_multi_select).performClick();
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		action(R.id.delete);
		// Delete asks for confirmation, and the positive button removes both rows on the server as
		// well.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(list).isEmpty());
		assertEquals(Arrays.asList(), onServer("0"));
	}

	@Test
	public void copiesAndExportsTheUrlsOfTheSelectedRows() throws Exception {
		String a = server.putFile("0", "a.txt", "hello".getBytes(), 0);
		String b = server.putFile("0", "b b.txt", "hello".getBytes(), 0);
		createFolder("Docs");
		open();
		activity.findViewById(R.id.btn_hoster_file_overall_view_multi_select).performClick();
		action(R.id.copy_url);
		// With no row selected, copying fails with this toast.
		assertEquals("URLs could not be copied", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btn_hoster_file_overall_view_multi_select).performClick();
		shadowOf(list).performItemClick(rows(list).indexOf("a.txt"));
		contextItem(list, "b b.txt", "Copy URL");
		// The two URLs are joined by a newline with a.txt first; the space in b b.txt appears as
		// %20.
		String urls = serverUrl + "/file/" + a + "/a.txt\n" + serverUrl + "/file/" + b + "/b%20b.txt";
		assertEquals(urls, clipboard());

		action(R.id.export_url);
		// The export text ends with a newline after the last URL.
		assertEquals(urls + "\n", ((EditText) dialog().findViewById(R.id.txt_hoster_file_overall_view_export_list_dialog_text)).getText().toString());
		((ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setText("");
		// The clipboard was cleared just before, so the final check shows that the copy button
		// filled it.
		dialog().findViewById(R.id.btn_hoster_file_overall_view_export_list_dialog_copy).performClick();
		assertEquals(urls + "\n", clipboard());
	}

	@Test
	public void downloadHandsTheUrlToTheDownloadTab() throws Exception {
		createFolder("Docs");
		String a = server.putFile("0", "a.txt", "hello".getBytes(), 0);
		open();
		contextItem(list, "a.txt", "Download");
		// Position 3 is the download tab.
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		waitFor(() -> downloadTab(activity).contains("5 B"));
		assertTrue(downloadTab(activity).containsAll(Arrays.asList(serverUrl + "/file/" + a + "/a.txt", "a.txt")));
	}

	@Test
	public void keepsTheShownTabsWhenTheScreenIsRecreated() throws Exception {
		createFolder("Docs");
		String a = server.putFile("0", "a.txt", "hello".getBytes(), 0);
		ActivityController<HosterActivity> controller = Robolectric.buildActivity(HosterActivity.class).setup();
		show(controller.get());
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		// After tabs 3 and 0 have been visited, the recreated screen is shown on the Files tab.
		// Entering Docs and going back must not finish it, and Download must still fill the
		// download tab.
		show(controller.recreate().get());
		shadowOf(list).performItemClick(0);
		waitFor(() -> path().equals("root/Docs/") && rows(list).isEmpty());
		activity.onBackPressed();
		// Back from Docs returns to root instead of finishing the recreated screen.
		assertFalse(activity.isFinishing());
		assertEquals(Arrays.asList("Docs", "a.txt"), rows(list));

		contextItem(list, "a.txt", "Download");
		waitFor(() -> downloadTab(activity).contains("5 B"));
		assertTrue(downloadTab(activity).contains(serverUrl + "/file/" + a + "/a.txt"));
	}

	/**
	 * No dialog is left on the screen.
	 */
	private static boolean dialogsClosed() {
		// Also returns true when no dialog was ever shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing())
				return false;
		}
		return true;
	}

	@Test
	public void olderFileListBrowsesAndEditsItems() throws Exception {
		String docs = createFolder("Docs");
		String old = createFolder("Old");
		String a = server.putFile("0", "a.txt", "hello".getBytes(), 0);
		HosterFileListActivity older = Robolectric.buildActivity(HosterFileListActivity.class).setup().get();
		list = older.getListView();
		waitFor(() -> rows(list).equals(Arrays.asList("Docs", "Old", "a.txt")));
		// The ID line of a.txt is not shown until its row is clicked.
		assertFalse(texts(list.getChildAt(2)).contains("ID: " + a));
		shadowOf(list).performItemClick(2);
		// populateItems rebuilds the list's child views, so getChildAt(2) reflects the row after
		// the click.
		shadowOf(list).populateItems();
		assertTrue(texts(list.getChildAt(2)).contains("ID: " + a));
		shadowOf(list).performItemClick(0);
		waitFor(() -> rows(list).isEmpty());
		older.onBackPressed();
		// Back from Docs brings back the three root rows.
		waitFor(() -> rows(list).size() == 3);

		server.putFile("0", "b.txt", "hi".getBytes(), 0);
		shadowOf(older).clickMenuItem(R.id.hoster_file_list_update);
		// Update is pressed twice in a row, and the wait also requires every dialog to be closed,
		// so the overlapping refreshes leave no dialog on screen.
		shadowOf(older).clickMenuItem(R.id.hoster_file_list_update);
		waitFor(() -> rows(list).contains("b.txt") && dialogsClosed());
		shadowOf(older).clickMenuItem(R.id.hoster_file_list_create_folder);
		type("New");
		waitFor(() -> rows(list).contains("New"));
		contextItem(list, "a.txt", "Rename");
		type("c.txt");
		// The rename dialog must also be gone before the next context menu is opened.
		waitFor(() -> rows(list).contains("c.txt") && dialogsClosed());
		contextItem(list, "c.txt", "Move file into folder");
		// The folder spinner arrives after the dialog, so the test waits for it.
		waitFor(() -> shadowOf(dialog()).getView() instanceof Spinner);
		moveTo("root/Old");
		waitFor(() -> !rows(list).contains("c.txt"));
		assertEquals(Arrays.asList("c.txt"), onServer(old));
		contextItem(list, "Docs", "Copy URL");
		// A folder's URL uses the /folder/ path with the folder id.
		assertEquals(serverUrl + "/folder/" + docs, clipboard());
		contextItem(list, "Docs", "Delete");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !rows(list).contains("Docs"));
		// The server now lists folders Old and New, then b.txt.
		assertEquals(Arrays.asList("Old", "New", "b.txt"), onServer("0"));

		contextItem(list, "b.txt", "Download");
		// Download starts the newer hoster screen, which opens on tab 3 with b.txt filled in.
		HosterActivity hosterActivity = startedActivity(older);
		assertEquals(3, ((ViewPager) hosterActivity.findViewById(R.id.pager)).getCurrentItem());
		waitFor(() -> downloadTab(hosterActivity).contains("b.txt"));
	}
}
