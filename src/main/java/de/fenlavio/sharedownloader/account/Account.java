package de.fenlavio.sharedownloader.account;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A hoster account; id is the database row id, 0 until the account is stored.
 */
public class Account {

	private long id;
	private String hoster;
	private String userId;
	private String userPw;

	public Account(String userId, String userPw) {
		this.userId = userId;
		this.userPw = userPw;
	}

	/**
	 * Sorts by hoster, then by user, both ignoring case.
	 */
	public static void sort(Account[] accounts) {
		Arrays.sort(accounts, new Comparator<Account>() {
			@Override
			public int compare(Account a1, Account a2) {
				int result = a1.getHoster().compareToIgnoreCase(a2.getHoster());
				return result != 0 ? result : a1.getUserId().compareToIgnoreCase(a2.getUserId());
			}
		});
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHoster() {
		return hoster;
	}

	public void setHoster(String hoster) {
		this.hoster = hoster;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserPw() {
		return userPw;
	}

	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}
}
