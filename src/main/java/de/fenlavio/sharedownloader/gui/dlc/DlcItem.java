/*
 * Holds one link read from a DLC container, copied from a DLCFile when created; name and size can
 * be replaced later, and hosterImg stays 0 until it is set.
 */
package de.fenlavio.sharedownloader.gui.dlc;

import de.fenlavio.dlc.decrypter.DLCFile;

/**
 * A link of a DLC container. Status: one of the STATUS values of DownloadAddItem.
 */
public class DlcItem {

	private String fileUrl;
	private String filename;
	private long filesize;
	private int hosterImg;
	/**
	 * volatile so that a status written on one thread is seen on another without locking.
	 */
	private volatile int status;

	public DlcItem(DLCFile dlcFile) {
		this.fileUrl = dlcFile.getUrl();
		this.filename = dlcFile.getFilename();
		this.filesize = dlcFile.getSize();
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public int getHosterImg() {
		return hosterImg;
	}

	public void setHosterImg(int hosterImg) {
		this.hosterImg = hosterImg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
