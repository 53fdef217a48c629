/*
 * Uploads a file to the hoster of the active account in the background and reports progress
 * through a notification and broadcasts. Each start intent carries a file path; onHandleIntent
 * looks up the hoster and starts a FileUpload thread. That thread asks the hoster for upload
 * information, posts a progress notification, starts a one-second timer, registers a cancel
 * receiver and then runs the blocking multipart POST. The entity reports written bytes through
 * onProgress, and the timer turns them into a percentage. finishUpload ends a completed, failed or
 * cancelled upload by unregistering the receiver, stopping the timer and sending the final
 * broadcast and notification.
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
import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.gui.UploadStateActivity;
import de.fenlavio.sharedownloader.upload.ProgressMultipartEntity;
import de.fenlavio.sharedownloader.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Service für Uploads zu verschiedenen Filehoster
 * 
 * 
 */
public class HosterUpload extends IntentService {

    /**
     * Anfrage zum Abbrechen eines Uploads
     */
    public static final String FILE_UPLOAD_BROADCAST_CANCEL = "de.fenlavio.sharedownloader.hoster.intent.broadcase.fileupload.cancel";
    /**
     * Fortschritt und Ergebnis eines Uploads
     */
    public static final String FILE_UPLOAD_BROADCAST = "de.fenlavio.sharedownloader.hoster.intent.broadcase.fileupload";

    /**
     * Values sent as "statusCode": ACTIVE in the start intent and the timer broadcasts, OK, CANCEL
     * or UNKNOWN (failed) from finishUpload.
     */
    public static final int FILE_UPLOAD_STATUS_OK = 0x1;
    public static final int FILE_UPLOAD_STATUS_CANCEL = 0x2;
    public static final int FILE_UPLOAD_STATUS_UNKNOWN = 0x3;
    public static final int FILE_UPLOAD_STATUS_ACTIVE = 0x4;

    /**
     * These fields are set again by every onHandleIntent call and are read by the FileUpload
     * threads it starts.
     */
    private MainApplication mainApplication;

    private Account account;
    private HosterController hosterController;
    private HosterAbstract hosterAbstract;
    private File file;
    private NotificationManager notificationManager;

    public HosterUpload(String name) {
	super(name);
    }

    /**
     * The platform creates the service through this no-argument constructor, so it must stay.
     */
    public HosterUpload() {
	super("FileUpload-Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

	// This cast requires the application class to be MainApplication.
	mainApplication = ((MainApplication) getApplicationContext());
	hosterController = mainApplication.getHosterController();
	account = mainApplication.getAktiveAccount();
	hosterAbstract = hosterController.getHoster(account);

	notificationManager = (NotificationManager) mainApplication
		.getSystemService(Context.NOTIFICATION_SERVICE);

	final Bundle bundle = intent.getExtras();
	// The start intent must carry a "filePath" string; without extras or without that string this
	// line throws a NullPointerException.
	file = new File(bundle.getString("filePath"));
	// The upload runs on its own thread, so onHandleIntent returns at once and several uploads can
	// run side by side.
	Thread fileUploadThread = new Thread(new FileUpload(file));
	fileUploadThread.setName("fileUploadThread");
	fileUploadThread.start();

    }

    private class FileUpload implements Runnable,
	    ProgressMultipartEntity.UploadProgress {

	private File file;
	private Intent intent;
	private PendingIntent conIntent;
	private long length = -1;
	private long progressBytes = 0;
	private Timer mTimer;
	private int notificationId;
	private HttpPost httpPost = null;
	// Each upload keeps its own, as uploads of one service run at the same time
	private HosterUploadInformation hosterUploadInformation;
	private Notification notification;

	public FileUpload(File file) {
	    this.file = file;
	}

	@Override
	public void run() {

	    // Zufallszahl erstellen
	    notificationId = new Random().nextInt();

	    // notificationId must be set before startUpload, because the notification, both
	    // PendingIntents, every broadcast and the cancel match are keyed by it.
	    startUpload();

	}
	
	/**
	 * UploadCancel Listener
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {

		// getInt returns 0 when the extra is missing, so a request without "uploadId" only matches
		// an upload whose random id happens to be 0.
		if (intent.getExtras().getInt("uploadId") == notificationId) {
		    cancelUpload();
		}
	    }
	};
	
	/**
	 * Aktuell laufenden Upload abbrechen
	 */
	private void cancelUpload(){
	    
	    // httpPost is only assigned at the start of handleUpload, so a cancel that arrives before
	    // the request exists is ignored. Aborting makes execute fail on the upload thread, and
	    // that thread then skips its own finish because the post reports isAborted.
	    if(httpPost!=null) {
		mTimer.cancel();
		httpPost.abort();
		finishUpload("", FILE_UPLOAD_STATUS_CANCEL);
	    }
	    
	};

	/**
	 * Upload beenden
	 * 
	 * @param content - Antwort des Servers
	 * @param status - Statuscode
	 */
	public void finishUpload(String content, int status){

	    // The receiver was registered in startUpload; finishUpload is the point where it is
	    // released.
	    getApplicationContext().unregisterReceiver(mBroadcastReceiver);

	    mTimer.cancel();

	    Intent bIntent = new Intent(FILE_UPLOAD_BROADCAST);
	    bIntent.putExtra("progress", 100);
	    bIntent.putExtra("uploadId", notificationId);
	    bIntent.putExtra("resp", content);
	    bIntent.putExtra("statusCode", status);
	    // A finished upload reports progressByte equal to the full length, so listeners see 100
	    // percent whatever the last timer tick showed.
	    bIntent.putExtra("progressByte", length);
	    bIntent.putExtra("fileSize", length);
	    if (hosterUploadInformation.getExtra() != null) {
		bIntent.putExtra("respExtra", hosterUploadInformation
			.getExtra());
	    }

	    Intent stateIntent = new Intent(HosterUpload.this,
		    UploadStateActivity.class);
	    stateIntent.putExtra("filename", file.getName());
	    stateIntent.putExtra("uploadId", notificationId);
	    stateIntent.putExtra("hosterName", account.getHoster());
	    stateIntent.putExtra("resp", content);
	    stateIntent.putExtra("progress", 100);
	    stateIntent.putExtra("statusCode", status);
	    stateIntent.putExtra("progressByte", length);
	    stateIntent.putExtra("fileSize", length);
	    if (hosterUploadInformation.getExtra() != null) {
		stateIntent.putExtra("respExtra", hosterUploadInformation
			.getExtra());
	    }

	    stateIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

	    mainApplication.sendBroadcast(bIntent);

	    // Using notificationId as the request code with FLAG_CANCEL_CURRENT replaces the
	    // in-progress PendingIntent, so tapping the notification opens the activity with the final
	    // status and response.
	    PendingIntent contentIntent = PendingIntent.getActivity(
		    HosterUpload.this, notificationId, stateIntent,
		    PendingIntent.FLAG_CANCEL_CURRENT);
	    notification.icon = android.R.drawable.stat_sys_upload_done;
	    // setLatestEventInfo installs the standard title and text layout in place of the progress
	    // layout.
	    notification.setLatestEventInfo(HosterUpload.this,
		    "Upload beendet", file.getName(), contentIntent);
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notificationManager.notify(notificationId, notification);
	}

	public void startUpload(){

	    // If the hoster returns null, nothing else happens: no notification, no timer, no receiver
	    // and no broadcast.
	    hosterUploadInformation = hosterAbstract
		    .getUploadInformation(file);
	    
	    if(hosterUploadInformation!=null){

	    intent = new Intent(HosterUpload.this, UploadStateActivity.class);
	    intent.putExtra("filename", file.getName());
	    intent.putExtra("uploadId", notificationId);
	    intent.putExtra("hosterName", account.getHoster());
	    intent.putExtra("progress", 0);
	    intent.putExtra("progressByte", 0L);
	    intent.putExtra("fileSize", 0L);
	    intent.putExtra("statusCode", FILE_UPLOAD_STATUS_ACTIVE);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    conIntent = PendingIntent.getActivity(HosterUpload.this,
		    notificationId, intent, 0);
	    notification = new Notification(
		    android.R.drawable.stat_sys_upload, "Upload",
		    System.currentTimeMillis());
	    RemoteViews remoteViews = new RemoteViews(getPackageName(),
		    R.layout.upload_progress_notification);

	    remoteViews.setTextViewText(
		    R.id.upload_progress_notification_filename, file.getName());
	    remoteViews.setProgressBar(R.id.upload_progress_notification_bar,
		    100, 0, false);
	    notification.contentView = remoteViews;
	    notification.tickerText = "Upload";
	    notification.contentIntent = conIntent;
	    notificationManager.notify(notificationId, notification);

	    mTimer = new Timer();
	    // The first tick comes after one second, then one every second until finishUpload or
	    // cancelUpload cancels the timer.
	    mTimer.scheduleAtFixedRate(timerTask, 1000, 1000);

	    // The receiver is registered before the blocking upload starts, so a cancel request can
	    // abort the POST while execute is running.
	    getApplicationContext().registerReceiver(mBroadcastReceiver,
		    new IntentFilter(FILE_UPLOAD_BROADCAST_CANCEL));

	    handleUpload();
	    }

	}

	/**
	 * NotificationStatusUpdate in der Notificationleiste
	 */
	private TimerTask timerTask = new TimerTask() {

	    @Override
	    public void run() {
		// Turns bytes sent into a whole percentage, for example progressBytes 512000 of length
		// 2048000 gives 51200000 / 2048000 = 25.
		int pProgress = (int) ((progressBytes * 100L) / length);

		notification.contentView.setProgressBar(
			R.id.upload_progress_notification_bar, 100, pProgress,
			false);
		notification.contentView
			.setTextViewText(
				R.id.upload_progress_notification_prozent,
				pProgress + "%");
		notification.contentView.setTextViewText(
			R.id.upload_progress_notification_progressbyte,
			Utils.formatSize(progressBytes));
		notification.contentView.setTextViewText(
			R.id.upload_progress_notification_filesize, Utils
				.formatSize(length));
		notificationManager.notify(notificationId, notification);

		Intent intent = new Intent(FILE_UPLOAD_BROADCAST);
		intent.putExtra("progress", pProgress);
		intent.putExtra("uploadId", notificationId);
		intent.putExtra("progressByte", progressBytes);
		intent.putExtra("fileSize", length);
		intent.putExtra("statusCode", FILE_UPLOAD_STATUS_ACTIVE);
		mainApplication.sendBroadcast(intent);

	    }
	};

	private void handleUpload() {

	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    try {

		// Assigning httpPost here is what allows cancelUpload to act.
		httpPost = new HttpPost(hosterUploadInformation.getUrl());

		ProgressMultipartEntity mpEntity = new ProgressMultipartEntity();

		if (hosterUploadInformation.getCookieStore() != null) {
		    httpClient
			    .setCookieStore(hosterUploadInformation.getCookieStore());
		}

		// Each form parameter becomes a text part, in list order and before the file part.
		if (hosterUploadInformation.getFormparams() != null) {
		    List<NameValuePair> nvps = hosterUploadInformation
			    .getFormparams();

		    int count = nvps.size();
		    for (int i = 0; i < count; i++) {
			mpEntity.addPart(nvps.get(i).getName(), new StringBody(
				nvps.get(i).getValue()));
		    }
		}

		if (hosterUploadInformation.isEmptyField()) {
		    // an empty field of that name; the file itself is added once, below
		    mpEntity.addPart(hosterUploadInformation
			    .getContentPostName(), new StringBody(""));
		}

		// The file is sent under the hoster's field name, or as "Filedata" when no name is given.
		if (hosterUploadInformation.getContentPostName() != null) {
		    mpEntity.addPart(hosterUploadInformation
			    .getContentPostName(), new FileBody(file));
		} else {
		    mpEntity.addPart("Filedata", new FileBody(file));
		}

		// The entity calls onProgress as bytes are written, which feeds the timer's percentage.
		mpEntity.setUploadListener(this);

		httpPost.setEntity(mpEntity);
		httpClient.getParams().setParameter("http.protocol.version",
			HttpVersion.HTTP_1_1);

		// length must be known before execute, because the timer divides by it while the upload
		// runs.
		this.length = mpEntity.getContentLength();

		HttpResponse resp = httpClient.execute(httpPost);
		// Only HTTP 200 counts as success; any other status is reported as UNKNOWN, and the
		// response body is still passed on.
		if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

		    finishUpload(EntityUtils.toString(resp.getEntity()), FILE_UPLOAD_STATUS_OK);

		} else {
		    finishUpload(EntityUtils.toString(resp.getEntity()), FILE_UPLOAD_STATUS_UNKNOWN);
		}

		httpClient.getConnectionManager().shutdown();
		return;

	    } catch (FileNotFoundException e) {
		e.printStackTrace();
	    } catch (ClientProtocolException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    } catch (IllegalStateException e) {
		e.printStackTrace();
	    }
	    // Only a failed upload gets here; one that a cancel aborted was finished by cancelUpload.
	    httpClient.getConnectionManager().shutdown();
	    if (!httpPost.isAborted()) {
		finishUpload("", FILE_UPLOAD_STATUS_UNKNOWN);
	    }
	}

	@Override
	public void onProgress(long length, long progressByte) {
	    progressBytes = progressByte;
	}

    }

}
