/*
 * Value object for one file held at a hoster: the id, name and URL are fixed at construction,
 * while size, date and download count start at zero or null and are filled in later through the
 * setters.
 */
package de.fenlavio.sharedownloader.hoster;

import java.util.Date;

/**
 * A file stored at a hoster.
 */
public class HosterFile {

	private String id;
	private String filename;
	private long size;
	private Date date;
	private int dlCount;
	private String url;

	public HosterFile(String id, String filename, String url) {
		this.id = id;
		this.filename = filename;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getFilename() {
		return filename;
	}

	public String getUrl() {
		return url;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getDlCount() {
		return dlCount;
	}

	public void setDlCount(int dlCount) {
		this.dlCount = dlCount;
	}
}
