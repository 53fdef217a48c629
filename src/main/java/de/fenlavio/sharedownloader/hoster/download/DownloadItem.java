/*
 * Mutable state of one queued download. The download worker thread writes it while the UI reads
 * it, and the size, progress, speed and status fields are volatile so readers see the latest
 * values without taking a lock.
 */
package de.fenlavio.sharedownloader.hoster.download;

import de.fenlavio.sharedownloader.account.Account;

import java.io.File;

/**
 * One queued download. Status: 1 finished, 4 loading, 5 to 7 waiting, 8 stopped.
 */
public class DownloadItem {

	private File file;
	private Account account;
	private String url;
	/**
	 * Taken from the response entity, so it is -1 when the server sends no length.
	 */
	private volatile long contentsize;
	/**
	 * Bytes written so far; the worker thread updates it by adding each chunk's size to the value
	 * it just read.
	 */
	private volatile long progress;
	private volatile long speed;
	private volatile int status;
	private DownloadItemPackage downloadItemPackage;

	public DownloadItem(File file, Account account, String url) {
		this.file = file;
		this.account = account;
		this.url = url;
	}

	public File getFile() {
		return file;
	}

	public Account getAccount() {
		return account;
	}

	public String getUrl() {
		return url;
	}

	public long getContentsize() {
		return contentsize;
	}

	public void setContentsize(long contentsize) {
		this.contentsize = contentsize;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	/**
	 * Bytes per second.
	 */
	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDownloadItemPackage(DownloadItemPackage downloadItemPackage) {
		this.downloadItemPackage = downloadItemPackage;
	}
}
