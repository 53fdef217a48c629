/*
 * Downloads a file from the active account's hoster into a local path and reports progress through
 * a notification and broadcasts. onHandleIntent resolves the hoster, asks it for download
 * parameters for the "downloadUrl" extra, and starts a FileDownload on its own thread for the
 * "file" path. FileDownload posts a progress notification, listens for cancel broadcasts carrying
 * its downloadId, and refreshes the notification and an "active" broadcast once a second from a
 * Timer. Each run ends in handleStop with status finish, cancel or unknown. handleStop stops the
 * timer, unregisters the receiver, sends a last broadcast and turns the notification into a
 * finished one that opens DownloadStateActivity.
 */
package de.fenlavio.sharedownloader.hoster;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.RemoteViews;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.gui.DownloadStateActivity;
import de.fenlavio.sharedownloader.hoster.exception.DownloadException;
import de.fenlavio.sharedownloader.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

@Deprecated
public class HosterDownload extends IntentService {

	/**
	 * AKTIVE broadcasts carry both the periodic progress and the final status; CANCEL broadcasts
	 * are received to stop the download whose id matches their "downloadId" extra.
	 */
	public static final String FILE_DOWNLOAD_BROADCASE_AKTIVE = "de.fenlavio.sharedownloader.hoster.broadcase.intent.HosterDownload.aktive";
	public static final String FILE_DOWNLOAD_BROADCASE_CANCEL = "de.fenlavio.sharedownloader.hoster.broadcase.intent.HosterDownload.cancel";
	/**
	 * Values of the "statusCode" extra in broadcasts and in intents for DownloadStateActivity.
	 */
	public static final int FILE_DOWNLOAD_STATUS_FINISH = 1;
	public static final int FILE_DOWNLOAD_STATUS_CANCEL = 2;
	public static final int FILE_DOWNLOAD_STATUS_UNKNOWN = 3;
	public static final int FILE_DOWNLOAD_STATUS_ACTIVE = 4;

	/**
	 * Shared by all FileDownload instances of this service; each reads it at the start of run to
	 * get the logged-in HTTP client.
	 */
	private HosterAbstract hosterAbstract;

	public HosterDownload() {
		super("Download");
	}

	public HosterDownload(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without extras, without "downloadUrl" or "file", or for which the hoster
		// returns no parameters is dropped without any notification or broadcast.
		if (intent != null && intent.getExtras() != null) {
			// Application holen
			MainApplication mainApplication = (MainApplication) getApplicationContext();
			// Hoster Accountinformationen holen
			hosterAbstract = mainApplication.getHosterController().getHoster(mainApplication.getAktiveAccount());

			// Bundle holen
			Bundle bundle = intent.getExtras();
			// DownloadURL und Filenamen setzen
			if (bundle.getString("downloadUrl") != null) {
				HosterDownloadParameter downloadParameter = hosterAbstract.getDownloadParameter(bundle.getString("downloadUrl"));
				if(downloadParameter != null && bundle.getString("file") != null) {
					File file = new File(bundle.getString("file"));
					FileDownload fileDownload = new FileDownload(downloadParameter, file);
					// The transfer runs on its own thread, so onHandleIntent returns at once and
					// the download continues past the service's handling of the intent.
					Thread fileDownloadThread = new Thread(fileDownload);
					fileDownloadThread.setName("fileDownloadThread");
					fileDownloadThread.start();
				}
			}
		}
	}

	private class FileDownload implements Runnable {

		/**
		 * A random id that keys the notification and the PendingIntent request code, and is
		 * matched against cancel broadcasts.
		 */
		private int downloadId = 0;
		private File downloadFile;
		private HttpPost httpPost = null;
		private Notification notification;
		private HosterDownloadParameter downloadParameter;
		private Timer mTimer;
		private NotificationManager notificationManager;
		/**
		 * progressByte is written by the download thread and read by the timer thread;
		 * contentLength stays -1 until the response entity is known, and stays negative when the
		 * server sends no length.
		 */
		private long progressByte = 0;
		private long contentLength = -1;

		public FileDownload(HosterDownloadParameter downloadParameter, File file) {
			this.downloadFile = file;
			this.downloadParameter = downloadParameter;
			this.notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			this.downloadId = new Random().nextInt();
			mTimer = new Timer();
		}
		
		private void startNotification() {
			Intent intent = new Intent(HosterDownload.this, DownloadStateActivity.class);
			intent.putExtra("progress", 0);
			intent.putExtra("statusCode", FILE_DOWNLOAD_STATUS_ACTIVE);
			intent.putExtra("savePath",downloadFile.getPath());
			intent.putExtra("downloadId",this.downloadId);
			intent.putExtra("progressbyte", 0);
			intent.putExtra("filesize", 0);
			// Activity nicht im Verlauf behalten
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			PendingIntent pendingIntent = PendingIntent.getActivity(
					HosterDownload.this.getApplicationContext(),downloadId,intent, 0);

			// Layout für RemoteViews
			RemoteViews remoteView = new RemoteViews(HosterDownload.this.getPackageName(),R.layout.download_progress_notification);
			remoteView.setTextViewText(R.id.download_progress_notification_filename,downloadFile.getName());
			remoteView.setProgressBar(R.id.download_progress_notification_bar,100, 0, false);
			remoteView.setTextViewText(R.id.download_progress_notification_filesize, "0");
			remoteView.setTextViewText(R.id.download_progress_notification_progressbyte, "0");
			remoteView.setTextViewText(R.id.download_progress_notification_prozent, "0%");

			// The notification object is kept so that handlerTask and handleStop update the same
			// entry under the same downloadId instead of adding new ones.
			notification = new Notification(android.R.drawable.stat_sys_download, "Download", System.currentTimeMillis());
    		notification.contentIntent=pendingIntent;
    		notification.contentView = remoteView;
    		notification.tickerText="Download";
		    notificationManager.notify(downloadId, notification);
		}
		
		/**
		 * Runs on the Timer thread once a second, pushing the current byte count into the
		 * notification and a broadcast.
		 */
		private void handlerTask() {
			// Multiplying before dividing keeps whole-percent precision in long arithmetic. For
			// example, 512000 of 2048000 bytes gives 25. Without a known length it stays 0.
			int progress = contentLength > 0 ? (int) (progressByte * 100 / contentLength) : 0;
    		
			notification.contentView.setProgressBar(R.id.download_progress_notification_bar,100, progress, false);
			notification.contentView.setTextViewText(R.id.download_progress_notification_filesize, Utils.formatSize(contentLength));
			notification.contentView.setTextViewText(R.id.download_progress_notification_progressbyte, Utils.formatSize(progressByte));
			notification.contentView.setTextViewText(R.id.download_progress_notification_prozent,progress + "%");
			notificationManager.notify(downloadId, notification);

			Intent intent = new Intent(FILE_DOWNLOAD_BROADCASE_AKTIVE);
			intent.putExtra("downloadId",downloadId)
				  .putExtra("progress", progress)
				  .putExtra("statusCode", FILE_DOWNLOAD_STATUS_ACTIVE)
				  .putExtra("progressbyte", progressByte)
				  .putExtra("filesize", contentLength);
			HosterDownload.this.getApplicationContext().sendBroadcast(intent);
		}

		private TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				handlerTask();
			}
		};
		
		private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every running download's receiver gets every cancel broadcast; only the one
				// whose downloadId matches stops.
				if (intent.getExtras().getInt("downloadId") == downloadId) {
					handleStop(FILE_DOWNLOAD_STATUS_CANCEL);
				}
			}
		};
		
		/**
		 * The notification must exist before the first timer tick, because handlerTask updates its
		 * contentView; the first tick comes after 1000 ms, then every 1000 ms at a fixed rate.
		 */
		private void handleStart() {
			startNotification();
			HosterDownload.this.getApplicationContext().registerReceiver(cancelReceiver,new IntentFilter(FILE_DOWNLOAD_BROADCASE_CANCEL));
			mTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
		}

		private void handleStop(int status) {
			// Stops further progress ticks so none replaces the finished notification.
			mTimer.cancel();
			HosterDownload.this.getApplicationContext().unregisterReceiver(cancelReceiver);
			if (status == FILE_DOWNLOAD_STATUS_CANCEL) {
				// Aborting the request makes the blocked read in run fail with an IOException,
				// which ends the transfer loop.
				httpPost.abort();
			}
			Bundle bundle = new Bundle();
			bundle.putInt("statusCode", status);
			bundle.putInt("downloadId", downloadId);
			// Progress is reported as 100 for every final status, including cancel and unknown, so
			// listeners must read statusCode to tell them apart.
			bundle.putInt("progress", 100);
			bundle.putLong("progressbyte",progressByte);
			bundle.putLong("filesize", contentLength);
			bundle.putString("savePath", downloadFile.getPath());
			Intent intent = new Intent(FILE_DOWNLOAD_BROADCASE_AKTIVE);
			intent.putExtras(bundle);
			HosterDownload.this.getApplicationContext().sendBroadcast(intent);

			Intent pIntent = new Intent(HosterDownload.this, DownloadStateActivity.class);
			pIntent.putExtra("statusCode", status);
			pIntent.putExtra("downloadId", downloadId);
			pIntent.putExtra("progress", 100);
			pIntent.putExtra("progressbyte",progressByte);
			pIntent.putExtra("filesize", contentLength);
			pIntent.putExtra("savePath", downloadFile.getPath());
			// Activity nicht im Verlauf behalten
			pIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			// FLAG_CANCEL_CURRENT replaces the earlier PendingIntent with the same request code,
			// so a tap delivers these final extras rather than the zeros set in startNotification.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					HosterDownload.this,downloadId,pIntent, 
					 PendingIntent.FLAG_CANCEL_CURRENT);

			notification.icon=android.R.drawable.stat_sys_download_done;
			notification.setLatestEventInfo(HosterDownload.this, "Download beendet", downloadFile.getName(), pendingIntent);
			// Tapping the finished notification also dismisses it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(downloadId, notification);
		}

		@Override
		public void run() {
			handleStart();
			HttpResponse httpResponse = null;
			HttpEntity entity = null;
			HttpClient httpClient = null;
			OutputStream outputStream = null;
			try {
				httpClient = hosterAbstract.getHttpClientLogin();
				httpPost = new HttpPost(downloadParameter.getUrl());
				// With form parameters the POST carries a URL-encoded UTF-8 body; without them it
				// is sent with an empty body.
				if (downloadParameter.getFormparams() != null) {
					httpPost.setEntity(new UrlEncodedFormEntity(downloadParameter.getFormparams(), "UTF-8"));
				}

				httpResponse = httpClient.execute(httpPost);
				// An error page of the server is no file.
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new DownloadException("HTTP " + httpResponse.getStatusLine().getStatusCode());
				}

				entity = httpResponse.getEntity();

				progressByte = 0;
				// An existing file is never overwritten. The DownloadException ends the run before
				// any bytes are written, with status unknown.
				if (!downloadFile.exists()) {
					downloadFile.createNewFile();
				} else {
					// Datei existiert bereits
					throw new DownloadException("Dateiname existiert bereits");
				}
				outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile.getAbsoluteFile()));
				InputStream inputStream = entity.getContent();
				// The length is read only after the file is created and the stream opened, so
				// earlier ticks show 0% and a size of -1.
				contentLength = entity.getContentLength();
				byte[] buffer = new byte[1024];
				while (true) {
					int numRead = inputStream.read(buffer);
					if (numRead == -1) {
						break;
					}
					outputStream.write(buffer, 0, numRead);
					// Counts the bytes actually read, not the buffer size; for example, a final
					// read of 300 bytes adds 300.
					progressByte += numRead;
				}
				inputStream.close();
				outputStream.close();
				// On success, streams and connections are released before the final status is
				// reported, and the return skips the failure cleanup below.
				httpClient.getConnectionManager().shutdown();
				handleStop(FILE_DOWNLOAD_STATUS_FINISH);
				return;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DownloadException e) {
				e.printStackTrace();
			}
			// Only a failed download gets here: it closes what it opened and ends with status
			// unknown. A cancelled one was already stopped by its receiver.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			// isAborted is true only when handleStop already ran for a cancel, so handleStop is
			// not run a second time.
			if (!httpPost.isAborted()) {
				handleStop(FILE_DOWNLOAD_STATUS_UNKNOWN);
			}
		}
	}
}
