package de.fenlavio.sharedownloader.hoster;

/**
 * A folder stored at a hoster; the root has the id "0".
 */
public class HosterFolder {

	private String id;
	private String title;
	private String url;

	public HosterFolder(String id, String title, String url) {
		this.id = id;
		this.title = title;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
