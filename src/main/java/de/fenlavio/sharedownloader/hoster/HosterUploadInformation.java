package de.fenlavio.sharedownloader.hoster;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;

/**
 * How a hoster takes an upload: the URL of the multipart POST, its form fields, the name of the
 * file part and the cookies of the logged-in session.
 */
public class HosterUploadInformation {

	private String url;
	private List<NameValuePair> formparams;
	private String contentPostName;
	private CookieStore cookieStore;
	private boolean emptyField;
	private String extra;

	public HosterUploadInformation(String url, List<NameValuePair> formparams, String contentPostName,
			CookieStore cookieStore) {
		this.url = url;
		this.formparams = formparams;
		this.contentPostName = contentPostName;
		this.cookieStore = cookieStore;
	}

	public String getUrl() {
		return url;
	}

	public List<NameValuePair> getFormparams() {
		return formparams;
	}

	public String getContentPostName() {
		return contentPostName;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public boolean isEmptyField() {
		return emptyField;
	}

	/**
	 * Extra data the hoster needs to read its upload answer; null when it needs none.
	 */
	public String getExtra() {
		return extra;
	}
}
