/*
 * Keeps a reference to the application for account import. startExport reads the named file and
 * returns false, and the private helper recognises the prefix that AccountExportHandler puts on
 * encrypted exports.
 */
package de.fenlavio.sharedownloader.account;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.utils.Utils;

import java.io.File;

public class AccountImportHandler {
	private MainApplication mainApplication;
	
	public AccountImportHandler(MainApplication mainApplication) {
		this.mainApplication = mainApplication;
	}
	
	public boolean startExport(String filename) {
		Utils.readFile(new File(filename));
		return false;
	}
	
	private String decryptString(String content) {
		String ret = content;
		if(content.startsWith(AccountExportHandler.ENCRYPT_PREFIX)) {
			content = content.substring(AccountExportHandler.ENCRYPT_PREFIX.length());
			ret = null;
		}
		return ret;
	}
}
