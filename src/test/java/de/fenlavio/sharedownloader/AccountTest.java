/*
 * Robolectric tests of account handling in MainActivity: adding an account through the form
 * dialog, editing and deleting it through the long-press action dialog, opening its hoster screen,
 * and exporting and re-importing accounts. Each test drives the real views and dialogs, then
 * checks both what the list shows and what the account controller holds. Accounts added with
 * addAccount are stored before start() builds the activity, so the list shows them as soon as it
 * is created.
 */
package de.fenlavio.sharedownloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.account.AccountExportHandler;
import de.fenlavio.sharedownloader.gui.hoster.HosterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

	private MainActivity activity;

	private ListView accountList() {
		return (ListView) activity.findViewById(R.id.hostList);
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so the list and options
		// menu exist afterwards.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void fill(AlertDialog dialog, String user, String password) {
		((EditText) dialog.findViewById(R.id.userID)).setText(user);
		((EditText) dialog.findViewById(R.id.userPw)).setText(password);
		// Pressing the positive button submits the form with the values set just above.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Holds a finger on the row until the long press shows the actions, lifts it and picks one.
	 */
	private void longPress(int row, int action) {
		ListView list = accountList();
		shadowOf(list).populateItems();
		// Touches the vertical middle of the row, 10 px from the left edge, so both events fall
		// inside that row.
		float y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Advancing the main looper by twice the long-press timeout lets the pending long-press
		// callback fire while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
		idle();
		// Action indices the tests use: 0 opens the account, 1 edits it and 2 deletes it.
		shadowOf(dialog()).clickOnItem(action);
	}

	@Test
	public void addsAValidAccountAndRefillsTheFormForAWrongPassword() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.add_account);
		AlertDialog form = dialog();
		assertEquals("mediafire.com", ((Spinner) form.findViewById(R.id.spinnerHoster)).getSelectedItem());
		fill(form, "alice", "wrong");
		// The form comes back as a new dialog after a failed check. Waiting for a different latest
		// dialog that has a user field proves the login was rejected and the form was shown again.
		waitFor(() -> dialog() != form && dialog().findViewById(R.id.userID) != null);
		assertEquals("Account data invalid", ShadowToast.getTextOfLatestToast());
		assertEquals("wrong", ((EditText) dialog().findViewById(R.id.userPw)).getText().toString());
		assertEquals(0, app.getAccountController().getAccounts().size());

		fill(dialog(), "alice", "secret");
		waitFor(() -> accountList().getCount() == 1);
		assertEquals("Account has been created", ShadowToast.getTextOfLatestToast());
		shadowOf(accountList()).populateItems();
		assertEquals(Arrays.asList("mediafire.com", "alice"), texts(accountList().getChildAt(0)));
		assertEquals("secret", app.getAccountController().getAccounts().get(0).getUserPw());
	}

	@Test
	public void editsAnAccountButSavesNoEmptyField() throws Exception {
		addAccount("zoe", "pw");
		addAccount("alice", "secret");
		start();
		// The list is sorted by user name, so the account added second shows in the first row. The
		// controller keeps insertion order, which is why index 1 is read below.
		assertEquals(Arrays.asList("alice", "zoe"), Arrays.asList(texts(accountList().getChildAt(0)).get(1), texts(accountList().getChildAt(1)).get(1)));
		longPress(0, 1);
		// An empty password stops the save, and the stored user id stays as it was.
		fill(dialog(), "bob", "");
		assertEquals("alice", app.getAccountController().getAccounts().get(1).getUserId());

		longPress(0, 1);
		fill(dialog(), "bob", "pw2");
		Account stored = app.getAccountController().getAccounts().get(1);
		assertEquals("bob", stored.getUserId());
		assertEquals("pw2", stored.getUserPw());
		shadowOf(accountList()).populateItems();
		assertTrue(texts(accountList().getChildAt(0)).contains("bob"));
	}

	@Test
	public void deletesAnAccountAfterConfirming() throws Exception {
		addAccount("alice", "secret");
		start();
		longPress(0, 2);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, app.getAccountController().getAccounts().size());
		assertEquals(0, accountList().getCount());
	}

	@Test
	public void opensAnAccountWithItsTabsAndInfo() throws Exception {
		addAccount("alice", "secret");
		start();
		shadowOf(accountList()).performItemClick(0);
		HosterActivity hoster = startedActivity(activity);
		// Clicking a row makes that account the active one before the hoster screen opens.
		assertEquals("alice", app.getAktiveAccount().getUserId());
		assertEquals(Arrays.asList("Info", "Files", "Upload", "Download"), texts(hoster.findViewById(R.id.indicator)));
		// The info page is loaded from the server off the main thread, so the test waits for it;
		// an empty account shows zero files, zero folders and 0 B.
		waitFor(() -> texts(hoster.findViewById(R.id.pager)).contains("User: alice\nFiles: 0\nFolders: 0\nUsed space: 0 B"));

		longPress(0, 0);
		assertEquals(HosterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The open action started exactly one activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void importsExportedAccountsOnceAndRefusesAWrongPassword() throws Exception {
		addAccount("alice", "secret");
		Account bob = addAccount("bob", "pw");
		AccountExportHandler export = new AccountExportHandler(app);
		export.setPassword("key");
		export.setFilename("accounts");
		assertTrue(export.startExport());
		// The export is written under shareDownloader/export on external storage, named after
		// setFilename plus ".xml".
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "shareDownloader/export/accounts.xml");
		app.getAccountController().removeAccount(bob);

		AccountExportHandler wrong = new AccountExportHandler(app);
		wrong.setPassword("nokey");
		// A handler with a different password cannot read the file and reports the failure with a
		// toast.
		assertFalse(wrong.startImport(file));
		assertEquals("Accounts cannot be imported", ShadowToast.getTextOfLatestToast());

		assertTrue(export.startImport(file));
		// After two imports there are still only two accounts, so accounts already present are not
		// added again; the removed account returns with its password.
		assertTrue(export.startImport(file));
		Account[] accounts = app.getAccountController().getAccountsArray();
		assertEquals(2, accounts.length);
		assertEquals("pw", accounts[1].getUserPw());
	}
}
