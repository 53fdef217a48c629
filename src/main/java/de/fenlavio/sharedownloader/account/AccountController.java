/*
 * Stores hoster accounts as rows of one SQLite table and turns them back into Account objects.
 * Every read goes through query, which sorts by row id, so lists come back in insertion order.
 * Writes use the account's id as the row key: addAccount sets it, and editAccount and
 * removeAccount rely on it already being set.
 */
package de.fenlavio.sharedownloader.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps the hoster accounts in the SQLite table "account".
 */
public class AccountController extends SQLiteOpenHelper {

	private static final String TABLE = "account";
	/**
	 * query reads these columns by index 0 to 3, so reordering this array changes which value
	 * lands in which Account field.
	 */
	private static final String[] COLUMNS = { "_id", "hoster", "user_id", "user_pw" };

	public AccountController(Context context) {
		// Database file name and schema version 1; onCreate runs only when the file does not exist
		// yet.
		super(context, "accounts.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, hoster TEXT NOT NULL, "
				+ "user_id TEXT NOT NULL, user_pw TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<Account> getAccounts() {
		return query(null, null);
	}

	public Account[] getAccountsArray() {
		ArrayList<Account> accounts = getAccounts();
		return accounts.toArray(new Account[accounts.size()]);
	}

	/**
	 * null if no account has this id.
	 */
	public Account getAccountById(long id) {
		// The id goes in as a bound argument, and since _id is the primary key at most one row
		// matches.
		ArrayList<Account> accounts = query("_id = ?", new String[] { String.valueOf(id) });
		return accounts.isEmpty() ? null : accounts.get(0);
	}

	/**
	 * Stores the account and sets its new id.
	 */
	public void addAccount(Account account) {
		// insert returns the new row id, or -1 if the insert failed, and that value becomes the
		// account's id.
		account.setId(getWritableDatabase().insert(TABLE, null, values(account)));
	}

	public void editAccount(Account account) {
		getWritableDatabase().update(TABLE, values(account), "_id = ?",
				new String[] { String.valueOf(account.getId()) });
	}

	public void removeAccount(Account account) {
		getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(account.getId()) });
	}

	private ContentValues values(Account account) {
		ContentValues values = new ContentValues();
		values.put("hoster", account.getHoster());
		values.put("user_id", account.getUserId());
		values.put("user_pw", account.getUserPw());
		return values;
	}

	private ArrayList<Account> query(String selection, String[] args) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				Account account = new Account(cursor.getString(2), cursor.getString(3));
				account.setId(cursor.getLong(0));
				account.setHoster(cursor.getString(1));
				accounts.add(account);
			}
		} finally {
			cursor.close();
		}
		return accounts;
	}
}
