/*
 * Shows the stored hoster accounts as a sorted list and lets the user open, add, edit or delete
 * them. Each change goes through the application's account controller, and then updateHosterList
 * rebuilds the adapter from the controller's current array. The list reflects a change only after
 * that call. Opening an account stores it as the active account on the shared MainApplication
 * before HosterActivity starts. Adding runs showAccountAddDialog, then checkAccount verifies the
 * credentials on a worker thread and posts the result back through the handler, reopening the
 * dialog when the check fails.
 */
package de.fenlavio.sharedownloader.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.MainPreferenceActivity;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.account.AccountInfo;
import de.fenlavio.sharedownloader.gui.hoster.HosterActivity;

import java.util.Arrays;

/**
 * 
 * View with all known hoster accounts
 *
 */
public class AccountActivity extends SherlockFragment {

	private MainApplication mainApplication;
	private ListView hosterListView;
	/**
	 * Created together with the fragment, so it is bound to the looper of the thread that
	 * constructs it; checkAccount posts all its UI work through it.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_main, container, false);

		// Must be set before updateHosterList, which reads the account controller from it.
		mainApplication = (MainApplication) getActivity().getApplicationContext();
		hosterListView = (ListView) view.findViewById(R.id.hostList);
		updateHosterList();

		hosterListView.setClickable(true);
		hosterListView.setLongClickable(true);

		setHasOptionsMenu(true);

		hosterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
				// The adapter item is the Account itself; it is stored on the application object
				// because the Intent below carries no account data.
				mainApplication.setAktiveAccount((Account) adapter.getAdapter().getItem(position));
				Intent act = new Intent(getActivity(), HosterActivity.class);
				startActivity(act);
			}
		});

		hosterListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> adapter, final View v, final int position, final long id) {

				final Account account = (Account) adapter.getAdapter().getItem(position);

				new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.action)
						.setItems(R.array.account_activity_action_list, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int index) {
								// Indexes follow the order of the account_activity_action_list
								// array: 0 open, 1 edit, 2 delete; any other index does nothing.
								if (index == 1) {
									// edit
									showAccountEditDialog(account);
								} else if (index == 2) {
									// delete
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("")
											.setMessage(R.string.account_activity_delete_message)
											.setCancelable(true)
											.setNegativeButton(android.R.string.cancel, null)
											.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

												@Override
												public void onClick(final DialogInterface dialog, final int which) {
													// Removes the Account instance captured at
													// long-click time, then rebuilds the list so its row
													// disappears.
													mainApplication.getAccountController().removeAccount(account);
													updateHosterList();
												}
											}).show();
								} else if (index == 0) {
									// open
									mainApplication.setAktiveAccount(account);
									Intent act = new Intent(getActivity(), HosterActivity.class);
									startActivity(act);
								}
							}
						}).show();
				// Consumed, so the item click does not open the account behind the dialog
				return true;
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.hoster_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = true;
		// When this fragment is not the visible page, its items go to the default handling, so a
		// menu choice made on another page is not acted on here.
		if (!getUserVisibleHint()) {
			return super.onOptionsItemSelected(item);
		} else {

			switch (item.getItemId()) {
			case R.id.hoster_list_menu_settings:
				Intent i = new Intent(getActivity(), MainPreferenceActivity.class);
				startActivity(i);
				break;
			case R.id.add_account:
				// Null starts the dialog with empty fields and the spinner on its first hoster.
				showAccountAddDialog(null);
				break;
			case R.id.account_list_update:
				updateHosterList();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retVal;

	}

	/**
	 * Builds a fresh adapter from the controller's current accounts on every call; this is the
	 * single refresh path after add, edit and delete.
	 */
	private void updateHosterList() {
		Account[] accounts = mainApplication.getAccountController().getAccountsArray();
		// Sorting happens on the returned array before it reaches the adapter, so rows appear in
		// that sorted order.
		Account.sort(accounts);
		HosterListViewAdapter hosterListViewAdapter = new HosterListViewAdapter(getActivity(),
				R.layout.host_list_item_row, accounts);
		hosterListView.setAdapter(hosterListViewAdapter);
	}

	/**
	 * Also called by checkAccount with the rejected account, so a failed check reopens the form
	 * filled with what the user typed.
	 */
	private void showAccountAddDialog(final Account account) {

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.add_account_dialog, null);

		final EditText userId = (EditText) view.findViewById(R.id.userID);
		final EditText userPw = (EditText) view.findViewById(R.id.userPw);
		final Spinner spinnerHoster = (Spinner) view.findViewById(R.id.spinnerHoster);

		mainApplication = (MainApplication) getActivity().getApplicationContext();

		String[] hosterList = mainApplication.getHosterController().getHosterNamesArray();

		// Sorted so the spinner lists hosters alphabetically; the same array backs the adapter, so
		// getPosition below searches the sorted order.
		Arrays.sort(hosterList);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, hosterList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerHoster.setAdapter(adapter);

		// Prefilling happens only on a retry; the hoster is matched by name through the adapter's
		// position lookup.
		if (account != null) {
			userId.setText(account.getUserId());
			userPw.setText(account.getUserPw());
			spinnerHoster.setSelection(
					adapter.getPosition(account.getHoster()));
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.add_account)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {

						// The fields are not checked here; empty values still go to checkAccount,
						// where the hoster's account lookup decides whether they are valid.
						final Account acc = new Account(userId.getText().toString(), userPw.getText().toString());
						acc.setHoster((String) spinnerHoster.getSelectedItem());

						checkAccount(acc);

					}
				}).show();
	}

	/**
	 * Shows an indeterminate progress dialog, fetches the account info off the UI thread, and
	 * hands the result back through handler, because the dialog, the toasts and the list may only
	 * be touched on the UI thread.
	 */
	private void checkAccount(final Account acc) {

		final ProgressDialog dialog = ProgressDialog.show(getActivity(),
				"",
				getResources().getString(R.string.account_check), true);

		Thread checkAccountThread = new Thread(
				new Runnable() {

					@Override
					public void run() {
						// The hoster is resolved from the account's hoster name; a null result is
						// treated as rejected credentials.
						final AccountInfo info = mainApplication.getHosterController().getHoster(acc).fetchAccountInfo();

						handler.post(new Runnable() {

							@Override
							public void run() {
								dialog.cancel();
								if (info == null) {
									Toast.makeText(getActivity(),
											R.string.account_data_invalide, Toast.LENGTH_SHORT)
											.show();
									// Reopens the add dialog with the same values so the user can
									// correct them.
									showAccountAddDialog(acc);
								} else {
									// Only an account whose check returned info is stored.
									mainApplication.getAccountController().addAccount(acc);
									Toast.makeText(getActivity(),
											R.string.account_has_been_created,
											Toast.LENGTH_SHORT).show();
									updateHosterList();
								}
							}
						});
					}
				});
		checkAccountThread.setName("checkAccountThread");
		checkAccountThread.start();
	}

	/**
	 * Edits the passed Account in place; only the user id and password can change here, not the
	 * hoster.
	 */
	private void showAccountEditDialog(final Account account) {

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.edit_account_dialog, null);

		final EditText userId = (EditText) view.findViewById(R.id.userID);
		final EditText userPw = (EditText) view.findViewById(R.id.userPw);

		userId.setText(account.getUserId());
		userPw.setText(account.getUserPw());

		mainApplication = (MainApplication) getActivity().getApplicationContext();

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.edit_account)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {

						// An empty id or password closes the dialog without changing or saving
						// anything and shows no message.
						if (userId.getText().toString().length() == 0
								|| userPw.getText().toString().length() == 0) {
							return;
						}

						// The instance is updated before editAccount is called, so the controller
						// receives the already changed object.
						account.setUserId(userId.getText().toString());
						account.setUserPw(userPw.getText().toString());

						mainApplication.getAccountController().editAccount(account);

						Toast.makeText(getActivity(),
								R.string.account_has_changed, Toast.LENGTH_SHORT)
								.show();
						updateHosterList();

					}
				}).show();
	}
}
