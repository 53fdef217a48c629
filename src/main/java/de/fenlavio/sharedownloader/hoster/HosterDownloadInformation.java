package de.fenlavio.sharedownloader.hoster;

/**
 * Name and size of the file behind a download link.
 */
public class HosterDownloadInformation {

	private String filename;
	private long size;

	public HosterDownloadInformation(String filename, long size) {
		this.filename = filename;
		this.size = size;
	}

	public String getFilename() {
		return filename;
	}

	public long getSize() {
		return size;
	}
}
