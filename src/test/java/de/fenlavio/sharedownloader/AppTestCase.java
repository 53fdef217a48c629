package de.fenlavio.sharedownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.gui.fileexplorer.FileExplorer;
import hosterserver.HosterServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against a stand-in hoster server with the account alice/secret.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

	protected HosterServer server;
	protected String serverUrl;
	protected MainApplication app;

	@Before
	public void startServer() throws Exception {
		server = new HosterServer("alice", "secret");
		serverUrl = server.start();
		app = (MainApplication) RuntimeEnvironment.getApplication();
		app.getPreferences().edit().putString(PreferenceStore.MEDIAFIRE_SERVER, serverUrl).commit();
	}

	/**
	 * Puts this server, one that answers some calls otherwise, in the place of the stand-in.
	 */
	protected void useServer(HosterServer other) throws Exception {
		server.stop();
		server = other;
		serverUrl = server.start();
		app.getPreferences().edit().putString(PreferenceStore.MEDIAFIRE_SERVER, serverUrl).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Account addAccount(String user, String password) {
		Account account = new Account(user, password);
		account.setHoster("mediafire.com");
		app.getAccountController().addAccount(account);
		return account;
	}

	/**
	 * Runs the main looper until the condition holds, while worker threads go on.
	 */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", false);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses a button of the dialog, such as DialogInterface.BUTTON_POSITIVE.
	 */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Long-presses the list row showing the text and picks the context menu item with the title,
	 * if it is enabled; returns that item.
	 */
	protected static MenuItem contextItem(ListView list, String row, String title) {
		shadowOf(list).populateItems();
		list.showContextMenuForChild(shadowOf(list).findItemContainingText(row));
		idle();
		AlertDialog menu = dialog();
		MenuItem item = null;
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
			if (shadowOf(menu).getAdapter().getItem(i).toString().equals(title)) {
				item = (MenuItem) shadowOf(menu).getAdapter().getItem(i);
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle();
		return item;
	}

	/**
	 * The first text of each row of the list.
	 */
	protected static List<String> rows(ListView list) {
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)).get(0));
		return rows;
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Launches the activity that the given one started last.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startedActivity(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/**
	 * Shows the FileExplorer that the activity started for a result, clicks its rows with these
	 * texts ("OK" for its button, "BACK" for the back key) and hands its result back.
	 */
	protected static void pick(Activity from, String... clicks) {
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).getNextStartedActivity();
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, request).setup().get();
		for (String click : clicks) {
			if (click.equals("OK"))
				explorer.findViewById(R.id.btn_file_explorer_ok).performClick();
			else if (click.equals("BACK"))
				explorer.onBackPressed();
			else
				shadowOf(explorer.getListView()).clickFirstItemContainingText(click);
		}
		assertTrue(explorer.isFinishing());
		shadowOf(from).receiveResult(request, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		idle();
	}

	/**
	 * The texts that the view and its children show.
	 */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
