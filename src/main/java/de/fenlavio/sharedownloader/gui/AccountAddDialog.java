/*
 * A cancelable dialog that shows the add-account layout, finds its user ID, password and hoster
 * views, and fills the hoster spinner with the names from the application's hoster controller.
 */
package de.fenlavio.sharedownloader.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;

public class AccountAddDialog extends Dialog {

	// app
	MainApplication mainApplication = null;
	// gui elements
	EditText userId;
	EditText userPw;
	Spinner spinnerHoster;

	private View.OnClickListener clickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	public AccountAddDialog(Context context) {

		super(context);
		// The layout must be set before the findViewById calls below, since they only search the
		// views it inflates and would otherwise return null.
		setContentView(R.layout.add_account_dialog);
		setTitle(R.string.add_account);
		setCancelable(true);
		// get gui elements
		userId = ((EditText) findViewById(R.id.userID));
		userPw = ((EditText) findViewById(R.id.userPw));
		spinnerHoster = (Spinner) findViewById(R.id.spinnerHoster);

		// get references
		this.mainApplication = (MainApplication) context
				.getApplicationContext();

		// fill spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, mainApplication.getHosterController()
						.getHosterNamesArray());
		// This only styles the opened list; the closed spinner keeps the simple_spinner_item
		// layout given to the adapter.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerHoster.setAdapter(adapter);

	}

}
