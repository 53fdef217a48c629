package de.fenlavio.sharedownloader.hoster;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The request that fetches a file's bytes: URL and optional form fields for the POST.
 */
public class HosterDownloadParameter {

	private String url;
	private List<NameValuePair> formparams;

	public HosterDownloadParameter(String url, List<NameValuePair> formparams) {
		this.url = url;
		this.formparams = formparams;
	}

	public String getUrl() {
		return url;
	}

	public List<NameValuePair> getFormparams() {
		return formparams;
	}
}
