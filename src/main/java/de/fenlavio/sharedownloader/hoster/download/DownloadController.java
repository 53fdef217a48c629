/*
 * Queues DownloadItem objects and runs each one on a single worker thread, so downloads load
 * strictly one at a time, in the order they were added. addDownload marks an item as waiting and
 * appends it under the list lock before handing it to the executor. download then asks the
 * account's hoster for the request and a logged-in client, streams the response body into the
 * item's file, and updates the item's progress, speed and status as it goes. UI readers get only
 * copies of the list, never the list itself.
 */
package de.fenlavio.sharedownloader.hoster.download;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterDownloadParameter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

/**
 * Queues downloads and loads them one after another through the hoster of their account.
 */
public class DownloadController {

	private MainApplication mainApplication;
	private ArrayList<DownloadItem> downloadItems = new ArrayList<DownloadItem>();
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public DownloadController(MainApplication mainApplication) {
		this.mainApplication = mainApplication;
	}

	public void addDownload(File file, Account account, String url) {
		final DownloadItem item = new DownloadItem(file, account, url);
		// Status 5 is set before the item is submitted, so it shows as waiting until the worker
		// thread picks it up.
		item.setStatus(5);
		synchronized (downloadItems) {
			downloadItems.add(item);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(item);
			}
		});
	}

	/**
	 * A copy of the queue, oldest first.
	 */
	public ArrayList<DownloadItem> getDownloadItems() {
		synchronized (downloadItems) {
			return new ArrayList<DownloadItem>(downloadItems);
		}
	}

	private void download(DownloadItem item) {
		item.setStatus(4);
		HosterAbstract hoster = mainApplication.getHosterController().getHoster(item.getAccount());
		HosterDownloadParameter parameter = hoster.getDownloadParameter(item.getUrl());
		HttpClient httpClient = hoster.getHttpClientLogin();
		// If there is no request or no logged-in client, the item ends with status 8 and no
		// request is sent.
		if (parameter == null || httpClient == null) {
			item.setStatus(8);
			return;
		}
		try {
			HttpPost httpPost = new HttpPost(parameter.getUrl());
			if (parameter.getFormparams() != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(parameter.getFormparams(), "UTF-8"));
			}
			HttpResponse response = httpClient.execute(httpPost);
			// Any answer other than 200 becomes an IOException, so it takes the same path as a
			// network failure.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException(response.getStatusLine().toString());
			item.setContentsize(response.getEntity().getContentLength());
			InputStream in = response.getEntity().getContent();
			OutputStream out = new BufferedOutputStream(new FileOutputStream(item.getFile()));
			long start = System.currentTimeMillis();
			byte[] buffer = new byte[8192];
			int read;
			try {
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					item.setProgress(item.getProgress() + read);
					// Average bytes per second since the first read. Math.max keeps the divisor at
					// least 1 ms, so 16384 bytes after 0 ms gives 16384000 instead of a division
					// by zero.
					item.setSpeed(item.getProgress() * 1000 / Math.max(1, System.currentTimeMillis() - start));
				}
			} finally {
				in.close();
				out.close();
			}
			// Speed is reset to 0 on both the finished and the stopped path, so a finished item
			// shows no rate.
			item.setSpeed(0);
			item.setStatus(1);
		} catch (IOException e) {
			e.printStackTrace();
			item.setSpeed(0);
			item.setStatus(8);
		} finally {
			// Runs after success and after failure alike, releasing the connections of the client,
			// which serves this one download only.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
