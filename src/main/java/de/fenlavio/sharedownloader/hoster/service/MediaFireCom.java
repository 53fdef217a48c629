/*
 * Connects the hoster interface to the mediafire.com API: each operation posts a form to
 * <server>/api/<call> and parses the tab-separated answer. The server address is read from the
 * preferences on every use, so URL checks and requests follow a changed setting. post logs in
 * lazily and reuses the client in httpClient, while login, fetchAccountInfo and
 * getUploadInformation replace that client each time. Failed or non-200 requests yield null, which
 * the fetch methods pass on as null and the delete, move and rename calls ignore.
 */
package de.fenlavio.sharedownloader.hoster.service;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.account.AccountInfo;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterDownloadInformation;
import de.fenlavio.sharedownloader.hoster.HosterDownloadParameter;
import de.fenlavio.sharedownloader.hoster.HosterFile;
import de.fenlavio.sharedownloader.hoster.HosterFileFolder;
import de.fenlavio.sharedownloader.hoster.HosterFolder;
import de.fenlavio.sharedownloader.hoster.HosterUploadInformation;
import de.fenlavio.sharedownloader.hoster.download.DownloadLink;
import de.fenlavio.sharedownloader.hoster.exception.DownloadException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * mediafire.com, reached at the server address of the settings. Its API answers in
 * tab-separated lines; a logged-in session is kept in the cookie "session".
 */
public class MediaFireCom extends HosterAbstract {

	/**
	 * Logged-in client shared by the calls of this object; null until login succeeds.
	 */
	private DefaultHttpClient httpClient;

	private String server() {
		return MainApplication.getInstance().getPreferenceStore().getMediaFireServer();
	}

	@Override
	public void login() {
		httpClient = getHttpClientLogin();
	}

	@Override
	public AccountInfo fetchAccountInfo() {
		login();
		// The info answer needs at least four fields, taken by position: the middle two are parsed
		// as int and the last as long, and a non-numeric field throws NumberFormatException.
		String[] info = split(post("info"));
		return info == null ? null : new AccountInfo(info[0], Integer.parseInt(info[1]), Integer.parseInt(info[2]),
				Long.parseLong(info[3]));
	}

	@Override
	public boolean canHandleUrl(String url) {
		return url != null && url.startsWith(server() + "/file/");
	}

	@Override
	public boolean isSupportFreeDownload() {
		return true;
	}

	@Override
	public String[] getHandleUrls() {
		return new String[] { server() + "/file/" };
	}

	@Override
	public HosterDownloadInformation getDownloadInformation(String url) throws DownloadException {
		String id = fileId(url);
		// The answer's first field and its second field, parsed as long, build the information;
		// the result is null for foreign URLs or a failed request.
		String[] link = id == null ? null : split(post("link", "id", id));
		return link == null ? null : new HosterDownloadInformation(link[0], Long.parseLong(link[1]));
	}

	@Override
	public HosterDownloadParameter getDownloadParameter(String url) {
		String id = fileId(url);
		// The direct address is built from the id alone, so no request is made here.
		return id == null ? null : new HosterDownloadParameter(server() + "/download/" + id, null);
	}

	@Override
	public HosterUploadInformation getUploadInformation(File file) {
		login();
		// The upload form field is "Filedata", and the cookies of the freshly logged-in client go
		// along so the session cookie authenticates the upload.
		return httpClient == null ? null : new HosterUploadInformation(server() + "/api/upload", null, "Filedata",
				httpClient.getCookieStore());
	}

	@Override
	public String createFolder(String name, String parentId) {
		// Returns the raw answer text, or null on failure.
		return post("create", "name", name, "parent", parentId);
	}

	@Override
	public HosterFileFolder fetchHosterFileList(String folderId) {
		String list = post("list", "folder", folderId);
		if (list == null)
			return null;
		HosterFileFolder fileFolder = new HosterFileFolder();
		for (String line : lines(list)) {
			String[] field = line.split("\t");
			// A first field of "folder" passes fields 1–3 to HosterFolder. Any other line is a
			// file built from fields 1, 2 and 6, with size from field 3, a date from field 4 in
			// epoch milliseconds and a download count from field 5. For example,
			// "file\tab\tx.pdf\t2048\t0\t3\tu" gives size 2048 and count 3.
			if (field[0].equals("folder")) {
				fileFolder.getHosterFolders().add(new HosterFolder(field[1], field[2], field[3]));
			} else {
				HosterFile file = new HosterFile(field[1], field[2], field[6]);
				file.setSize(Long.parseLong(field[3]));
				file.setDate(new Date(Long.parseLong(field[4])));
				file.setDlCount(Integer.parseInt(field[5]));
				fileFolder.getHosterFiles().add(file);
			}
		}
		return fileFolder;
	}

	/**
	 * All folders, root first; each title is the folder's path, such as "root/Docs".
	 */
	@Override
	public HosterFolder[] fetchFolderTree() {
		String tree = post("tree");
		if (tree == null)
			return null;
		List<String> lines = lines(tree);
		// The array is sized from the non-empty lines, each of which must hold three fields.
		HosterFolder[] folders = new HosterFolder[lines.size()];
		for (int i = 0; i < folders.length; i++) {
			String[] field = lines.get(i).split("\t");
			folders[i] = new HosterFolder(field[0], field[1], field[2]);
		}
		return folders;
	}

	@Override
	public void deleteFolder(String[] folderId) {
		// ids("folder", {"a","b"}, null) sends type=folder, id=a, id=b in a single form.
		post("delete", ids("folder", folderId, null));
	}

	@Override
	public void deleteFile(String[] fileId) {
		post("delete", ids("file", fileId, null));
	}

	@Override
	public void moveFolder(String[] folderId, String newParentId) {
		post("move", ids("folder", folderId, newParentId));
	}

	@Override
	public void moveFile(String[] fileId, String newParentId) {
		post("move", ids("file", fileId, newParentId));
	}

	/**
	 * A new client, logged in for the account; null if the login fails. The caller shuts it down.
	 */
	@Override
	public DefaultHttpClient getHttpClientLogin() {
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
		// On a failed login the pool is shut down, so the unused client frees its connections.
		if (execute(client, "login", "user", getAccount().getUserId(), "password", getAccount().getUserPw()) == null) {
			client.getConnectionManager().shutdown();
			return null;
		}
		return client;
	}

	/**
	 * The upload answer is "id, name, URL" of the new file; null for an empty answer.
	 */
	@Override
	public HosterFile parseUploadRequestToId(String content) {
		String[] field = split(content);
		// An answer with fewer than three fields also yields null.
		return field == null || field.length < 3 ? null : new HosterFile(field[0], field[1], field[2]);
	}

	@Override
	public boolean isDownloadFileAvailable(String url) {
		try {
			// Any DownloadException counts as unavailable.
			return getDownloadInformation(url) != null;
		} catch (DownloadException e) {
			return false;
		}
	}

	/**
	 * Fills name, size and online state of each link; false if a link could not be checked.
	 */
	@Override
	public boolean checkLinks(DownloadLink[] downloadLinks) {
		boolean checked = true;
		for (DownloadLink link : downloadLinks) {
			try {
				HosterDownloadInformation info = getDownloadInformation(link.getUrl());
				// A link with no information is marked offline. A thrown exception leaves that
				// link untouched, but the loop goes on to the rest.
				link.setOnline(info != null);
				if (info != null) {
					link.setFilename(info.getFilename());
					link.setSize(info.getSize());
				}
			} catch (DownloadException e) {
				checked = false;
			}
		}
		return checked;
	}

	@Override
	public void renameFolder(String folderId, String name) {
		post("rename", "type", "folder", "id", folderId, "name", name);
	}

	@Override
	public void renameFile(String fileId, String name) {
		post("rename", "type", "file", "id", fileId, "name", name);
	}

	/**
	 * The id in a file URL <server>/file/<id>/<name>; null for other URLs.
	 */
	private String fileId(String url) {
		// "<server>/file/ab12" and "<server>/file/ab12/x.zip" both give "ab12".
		return canHandleUrl(url) ? url.substring((server() + "/file/").length()).split("/")[0] : null;
	}

	/**
	 * Builds a flat name/value array, such as ids("file", {"a","b"}, "p") → type, file, id, a, id,
	 * b, parent, p. The repeated "id" name carries every id in one form, and a null parent leaves
	 * the pair out.
	 */
	private static String[] ids(String type, String[] ids, String parent) {
		ArrayList<String> params = new ArrayList<String>();
		params.add("type");
		params.add(type);
		for (String id : ids) {
			params.add("id");
			params.add(id);
		}
		if (parent != null) {
			params.add("parent");
			params.add(parent);
		}
		return params.toArray(new String[params.size()]);
	}

	private static String[] split(String text) {
		// Null and blank answers both become null, so callers test one value; otherwise the
		// trimmed text is split on tabs.
		return text == null || text.trim().length() == 0 ? null : text.trim().split("\t");
	}

	private static List<String> lines(String text) {
		List<String> lines = new ArrayList<String>();
		// Empty lines are dropped, so a trailing newline adds no entry.
		for (String line : text.split("\n")) {
			if (line.length() > 0)
				lines.add(line);
		}
		return lines;
	}

	/**
	 * Calls the API through the logged-in client, logging in first if needed.
	 */
	private String post(String call, String... params) {
		// While earlier logins failed, every call tries again to log in.
		if (httpClient == null)
			login();
		return httpClient == null ? null : execute(httpClient, call, params);
	}

	/**
	 * POSTs the name/value pairs to /api/<call>; the answer, or null if the server refused it or
	 * could not be reached.
	 */
	private String execute(DefaultHttpClient client, String call, String... params) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			form.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		try {
			HttpPost httpPost = new HttpPost(server() + "/api/" + call);
			httpPost.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = client.execute(httpPost);
			// The body is read before the status check, since EntityUtils.toString consumes the
			// entity and frees the pooled connection for the next call in both cases.
			String text = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? text : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
