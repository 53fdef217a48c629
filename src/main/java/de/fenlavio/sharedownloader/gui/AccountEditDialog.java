/*
 * A cancelable dialog that shows the edit-account layout and fills its user ID and password fields
 * from the Account passed to the constructor.
 */
package de.fenlavio.sharedownloader.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.account.Account;

public class AccountEditDialog extends Dialog {

	// app
	private MainApplication mainApplication = null;
	private Account account;

	// gui elements
	private EditText userId;
	private EditText userPw;

	private View.OnClickListener clickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	public AccountEditDialog(Context context, Account accout) {

		super(context);
		// The account is stored before the fields are filled because the user ID is read back
		// through this field; a null account makes the setText calls throw.
		this.account = accout;
		setContentView(R.layout.edit_account_dialog);
		setTitle(R.string.edit_account);
		setCancelable(true);
		// get gui elements
		userId = ((EditText) findViewById(R.id.userID));
		userPw = ((EditText) findViewById(R.id.userPw));

		// get references
		this.mainApplication = (MainApplication) context
				.getApplicationContext();

		// fill fields
		userId.setText(this.account.getUserId());
		userPw.setText(accout.getUserPw());
	}
}
