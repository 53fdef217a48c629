/*
 * An AlertDialog subclass that only this package or subclasses can create, since its constructor
 * is protected.
 */
package de.fenlavio.sharedownloader.gui;

import android.app.AlertDialog;
import android.content.Context;

public class AccountDialog extends AlertDialog {

	private Context context;

	protected AccountDialog(Context context) {
		super(context);
	}

	@Override
	public void create() {
	}
}
