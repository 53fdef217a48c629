package de.fenlavio.sharedownloader;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.account.AccountController;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterController;
import de.fenlavio.sharedownloader.hoster.download.DownloadController;

/**
 * Holds the controllers and the account that the hoster screens act for.
 */
public class MainApplication extends Application {

	private static MainApplication instance;

	private AccountController accountController;
	private HosterController hosterController;
	private DownloadController downloadController;
	private Account aktiveAccount;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		accountController = new AccountController(this);
		hosterController = new HosterController();
		downloadController = new DownloadController(this);
	}

	/**
	 * The running application, for classes that are created without a context.
	 */
	public static MainApplication getInstance() {
		return instance;
	}

	public AccountController getAccountController() {
		return accountController;
	}

	public HosterController getHosterController() {
		return hosterController;
	}

	public DownloadController getDownloadController() {
		return downloadController;
	}

	public Account getAktiveAccount() {
		return aktiveAccount;
	}

	public void setAktiveAccount(Account aktiveAccount) {
		this.aktiveAccount = aktiveAccount;
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public PreferenceStore getPreferenceStore() {
		return new PreferenceStore(getPreferences());
	}

	/**
	 * The hoster of the first stored account whose hoster handles the URL; null if there is none.
	 */
	public HosterAbstract getHandleHosterUrl(String url) {
		for (Account account : accountController.getAccounts()) {
			HosterAbstract hoster = hosterController.getHoster(account);
			if (hoster != null && hoster.canHandleUrl(url))
				return hoster;
		}
		return null;
	}
}
