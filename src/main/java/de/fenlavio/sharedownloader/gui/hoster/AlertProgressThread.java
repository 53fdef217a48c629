/*
 * Creating this object makes an AlertDialog builder for the given context and a Thread around an
 * empty runnable, both kept only in local variables.
 */
package de.fenlavio.sharedownloader.gui.hoster;

import android.app.AlertDialog;
import android.content.Context;

public class AlertProgressThread
{
	private Runnable mRunnable = new Runnable()
	{

		@Override
		public void run()
		{
		}
	};

	public AlertProgressThread(Context context, String text)
	{
		AlertDialog.Builder dialog;

		dialog = new AlertDialog.Builder(context);

		// the thread is created but never started
		Thread thread = new Thread(mRunnable);
	}
	
}
