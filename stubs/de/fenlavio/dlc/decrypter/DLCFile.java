/*
 * Stand-in for the DLC decrypter library (see DLCDecrypter): one link of a container.
 */
package de.fenlavio.dlc.decrypter;

public class DLCFile {

	private String url;
	private String filename;
	private long size;

	DLCFile(String url, String filename, long size) {
		this.url = url;
		this.filename = filename;
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public String getFilename() {
		return filename;
	}

	public long getSize() {
		return size;
	}
}
