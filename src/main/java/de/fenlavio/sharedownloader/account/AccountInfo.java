/*
 * Holds the counts and used space that a hoster reports for one account. No setters exist, so the
 * values are fixed when it is built, and usedSpace is passed to Utils.formatSize for display.
 */
package de.fenlavio.sharedownloader.account;

/**
 * What a hoster reports about an account.
 */
public class AccountInfo {

	private String userId;
	private int fileCount;
	private int folderCount;
	private long usedSpace;

	public AccountInfo(String userId, int fileCount, int folderCount, long usedSpace) {
		this.userId = userId;
		this.fileCount = fileCount;
		this.folderCount = folderCount;
		this.usedSpace = usedSpace;
	}

	public String getUserId() {
		return userId;
	}

	public int getFileCount() {
		return fileCount;
	}

	public int getFolderCount() {
		return folderCount;
	}

	public long getUsedSpace() {
		return usedSpace;
	}
}
