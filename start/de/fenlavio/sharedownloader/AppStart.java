package de.fenlavio.sharedownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hosterserver.HosterServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: MainActivity under Robolectric, with the stand-in hoster server on 127.0.0.1
 * (account from -Dhoster.user and -Dhoster.password, "demo" by default; -Dhoster.rate limits its
 * bytes a second) and the app's server
 * setting pointed at it. It prints the texts that the screen shows, then carries out the user's
 * steps of -Dsteps (separated by ";") and prints the screen after each. As the host, it starts
 * what the app starts (activities, services), hands results back and shows notifications. Steps:
 * click TEXT, long TEXT (long press a row), menu TITLE (of the action mode, if one runs), type HINT=TEXT (HINT may be empty: the
 * first field), select TEXT (in a spinner), back, notification (tap the latest one), wait SECONDS,
 * put PATH=TEXT (a file on the sd card; ${server} stands for the server's address).
 */
@RunWith(AppTestRunner.class)
public class AppStart {

	private final Context app = RuntimeEnvironment.getApplication();
	private final Deque<Activity> activities = new ArrayDeque<Activity>();
	private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();
	private String url;
	private String toast;

	@Test
	public void start() throws Exception {
		HosterServer server = new HosterServer(System.getProperty("hoster.user", "demo"),
				System.getProperty("hoster.password", "demo"));
		server.setBytesPerSecond(Integer.getInteger("hoster.rate", 0));
		url = server.start();
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putString(PreferenceStore.MEDIAFIRE_SERVER, url).commit();
		System.out.println("hoster server: " + url);
		launch(new Intent(app, MainActivity.class), null);
		settle(1);
		print("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().length() > 0) {
				step(step.trim());
				settle(1);
				print(step.trim());
			}
		}
		server.stop();
	}

	private void step(String step) throws Exception {
		String command = step.split(" ", 2)[0];
		String text = step.substring(command.length()).trim();
		Activity top = activities.peek();
		if (command.equals("click") || command.equals("long")) {
			View view = find(window(), text);
			View row = view;
			while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
				row = (View) row.getParent();
			if (!(row.getParent() instanceof AdapterView)) {
				while (!view.isClickable())
					view = (View) view.getParent();
				if (view.isEnabled())
					view.performClick();
				else
					System.out.println("(" + text + " is disabled)");
			} else if (command.equals("click")) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				if (dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() == list)
					shadowOf((AlertDialog) dialog()).clickOnItem(list.getPositionForView(row));
				else
					list.performItemClick(row, list.getPositionForView(row), list.getPositionForView(row));
			} else {
				// a list asks its long click listener first, then shows the context menu
				((AdapterView<?>) row.getParent()).showContextMenuForChild(row);
			}
		} else if (command.equals("menu")) {
			// the menu of a running action mode, else the options menu
			Field field = top.getWindow().getDecorView().getClass().getDeclaredField("mPrimaryActionMode");
			field.setAccessible(true);
			ActionMode mode = (ActionMode) field.get(top.getWindow().getDecorView());
			Menu menu = mode != null ? mode.getMenu() : new RoboMenu(top);
			if (mode == null)
				top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			for (int i = 0; i < menu.size(); i++) {
				if (!menu.getItem(i).getTitle().toString().equals(text))
					continue;
				if (mode != null)
					menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				else
					shadowOf(top).clickMenuItem(menu.getItem(i).getItemId());
			}
		} else if (command.equals("type")) {
			String hint = text.split("=", 2)[0];
			for (EditText field : views(window(), EditText.class, new ArrayList<EditText>())) {
				if (hint.length() == 0 || hint.equals(String.valueOf(field.getHint()))) {
					field.setText(text.substring(hint.length() + 1));
					break;
				}
			}
		} else if (command.equals("select")) {
			for (Spinner spinner : views(window(), Spinner.class, new ArrayList<Spinner>())) {
				for (int i = 0; i < spinner.getCount(); i++) {
					if (text.equals(String.valueOf(spinner.getItemAtPosition(i))))
						spinner.setSelection(i);
				}
			}
		} else if (command.equals("back")) {
			Dialog dialog = dialog();
			if (dialog != null)
				dialog.cancel();
			else
				top.onBackPressed();
		} else if (command.equals("notification")) {
			Notification latest = null;
			for (Notification notification : shadowOf(
					(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				if (latest == null || notification.when >= latest.when)
					latest = notification;
			}
			launch(shadowOf(latest.contentIntent).getSavedIntent(), null);
		} else if (command.equals("wait")) {
			settle(Integer.parseInt(text));
		} else if (command.equals("put")) {
			File file = new File(Environment.getExternalStorageDirectory(), text.split("=", 2)[0]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.split("=", 2)[1].replace("${server}", url).getBytes("UTF-8"));
		} else {
			throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	/**
	 * The host's part for some seconds: runs the main looper and what the app starts, and hands
	 * the result of a finished activity to the one below it.
	 */
	@SuppressWarnings("unchecked")
	private void settle(int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service)
						.create().startCommand(0, 0);
			}
			Activity top = activities.peek();
			if (top.isFinishing() && activities.size() > 1) {
				activities.pop();
				if (requests.get(top) != null)
					shadowOf(activities.peek()).receiveResult(requests.get(top), shadowOf(top).getResultCode(),
							shadowOf(top).getResultIntent());
				continue;
			}
			org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
			Intent started = shadowOf(top).getNextStartedActivity();
			if (started != null)
				launch(started, forResult == null ? null : forResult.intent);
			Thread.sleep(100);
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, Intent request) throws Exception {
		Activity activity = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		requests.put(activity, request);
		activities.push(activity);
	}

	private static Dialog dialog() {
		Dialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing())
				shown = dialog;
		}
		return shown;
	}

	private View window() {
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : activities.peek().getWindow().getDecorView();
	}

	private void print(String step) {
		System.out.println("== " + step);
		if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
			toast = ShadowToast.getTextOfLatestToast();
			System.out.println("(toast) " + toast);
		}
		print(window());
	}

	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof ListView)
			shadowOf((ListView) view).populateItems();
		if (view instanceof EditText)
			System.out.println("[" + (((EditText) view).getHint() == null ? "" : ((EditText) view).getHint()) + "] "
					+ ((EditText) view).getText());
		else if (view instanceof Checkable)
			System.out.println((((Checkable) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			// a ViewPager shows only the page of its current item
			if (!(view instanceof ViewPager) || child.getLeft() == ((ViewPager) view).getCurrentItem() * view.getWidth())
				print(child);
		}
	}

	/**
	 * The shown button with the text, else the first other view that shows it.
	 */
	private static View find(View window, String text) {
		View found = find(window, text, Button.class);
		if (found == null)
			found = find(window, text, TextView.class);
		if (found == null)
			throw new IllegalArgumentException("nothing shows " + text);
		return found;
	}

	private static View find(View view, String text, Class<?> type) {
		if (view.isShown() && type.isInstance(view) && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text, type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The shown views of the type below the view, in screen order.
	 */
	private static <T> List<T> views(View view, Class<T> type, List<T> views) {
		if (view.isShown() && type.isInstance(view))
			views.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			views(((ViewGroup) view).getChildAt(i), type, views);
		return views;
	}
}
