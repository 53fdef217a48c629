package de.fenlavio.sharedownloader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hosterserver.HosterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: MainActivity under Robolectric, with the stand-in hoster server on 127.0.0.1
 * (user and password from -Duser and -Dpassword, "demo" by default) and the app's server setting
 * pointed at it. Prints the texts that the screen shows.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		HosterServer server = new HosterServer(System.getProperty("user", "demo"), System.getProperty("password", "demo"));
		String url = server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).edit()
				.putString(PreferenceStore.MEDIAFIRE_SERVER, url).commit();
		System.out.println("hoster server: " + url);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		print(controller.get().getWindow().getDecorView(), "");
		server.stop();
	}

	private static void print(View view, String indent) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
