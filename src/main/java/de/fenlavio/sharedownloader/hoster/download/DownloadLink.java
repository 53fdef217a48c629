package de.fenlavio.sharedownloader.hoster.download;

/**
 * A link to check with its hoster; checkLinks fills name, size and online state.
 */
public class DownloadLink {

	private String url;
	private String filename;
	private long size;
	private boolean online;

	public DownloadLink(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
