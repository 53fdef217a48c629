/*
 * Shows progress and status of one download, chosen by the downloadId extra of the launching
 * Intent. The launch Intent is rendered once in onCreate through handleIntent. After that, a
 * receiver registered from onCreate to onDestroy feeds every FILE_DOWNLOAD_BROADCASE_AKTIVE
 * broadcast through the same method, which ignores those for other ids. Cancelling is done by
 * broadcasting the same id to whatever runs the download.
 */
package de.fenlavio.sharedownloader.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.hoster.HosterDownload;
import de.fenlavio.sharedownloader.utils.Utils;

import java.io.File;

/**
 * 
 * This activity represents the current state of a download
 *
 */
public class DownloadStateActivity extends Activity implements android.view.View.OnClickListener {

	private ProgressBar progressBar;
	/**
	 * Filter key for incoming broadcasts; it is read from the launch extras, which must be present
	 * or onCreate fails.
	 */
	private int downloadId;
	private TextView txtStatus;
	private Button btnCancel;
	private TextView txtProgressByte;
	private TextView txtFileSize;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_download_state_activity);
		progressBar = (ProgressBar) findViewById(R.id.file_download_state_progressbar);

		Intent i = getIntent();

		downloadId = i.getExtras().getInt("downloadId");

		txtStatus = (TextView) findViewById(R.id.txt_file_download_state_status);
		txtProgressByte = (TextView) findViewById(R.id.file_download_state_progressbyte);
		txtFileSize = (TextView) findViewById(R.id.file_download_state_filesize);

		btnCancel = (Button) findViewById(R.id.file_download_state_cancel);

		TextView filename = (TextView) findViewById(R.id.file_download_state_filename);

		// The file name shown is the last path segment of savePath, e.g. /sdcard/a/b.zip gives
		// b.zip.
		filename.setText(new File(getIntent().getExtras().getString("savePath")).getName());

		TextView savePath = (TextView) findViewById(R.id.file_download_state_save_path);

		savePath.setText(getIntent().getExtras().getString("savePath"));

		btnCancel.setOnClickListener(this);

		// Renders the launch extras at once; they carry the same id, so they pass the id check.
		handleIntent(getIntent());

		// Registered for the whole lifetime rather than per resume, so updates keep arriving while
		// the activity is paused; onDestroy must unregister it.
		registerReceiver(broadcastReceiver,
				new IntentFilter(HosterDownload.FILE_DOWNLOAD_BROADCASE_AKTIVE));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			handleIntent(intent);
		}
	};

	private void handleIntent(final Intent intent) {
		Bundle extras = intent.getExtras();
		// Broadcasts for other downloads share this action and are skipped here.
		if (extras.getInt("downloadId") == downloadId) {
			progressBar.setProgress(extras.getInt("progress"));
			((TextView) findViewById(R.id.file_download_state_prozent)).setText(extras.getInt("progress")
					+ " %");

			// The keys here are lowercase (filesize, progressbyte), unlike the upload screen; a
			// missing key reads as 0.
			txtFileSize.setText(Utils.formatSize(extras.getLong("filesize")));

			txtProgressByte.setText(Utils.formatSize(extras.getLong("progressbyte")));
			// A status code that matches no case leaves the status text and the button unchanged.
			switch (extras.getInt("statusCode")) {
			case HosterDownload.FILE_DOWNLOAD_STATUS_ACTIVE:
				txtStatus.setText(getResources().getText(R.string.download_status_active));
				break;
			case HosterDownload.FILE_DOWNLOAD_STATUS_CANCEL:
				txtStatus.setText(getResources().getText(R.string.download_status_cancel));
				btnCancel.setEnabled(false);
				break;
			// Finish, cancel and unknown disable cancel because nothing is left running. Only "finished"
			// reveals the result table.
			case HosterDownload.FILE_DOWNLOAD_STATUS_FINISH:
				txtStatus.setText(getResources().getText(R.string.download_status_finish));
				btnCancel.setEnabled(false);
				TableLayout tableLayout = (TableLayout) findViewById(R.id.file_download_state_table);
				tableLayout.setVisibility(View.VISIBLE);
				break;
			case HosterDownload.FILE_DOWNLOAD_STATUS_UNKNOWN:
				txtStatus.setText(getResources().getText(R.string.download_status_unkown));
				btnCancel.setEnabled(false);
				break;
			}

		}
	}

	@Override
	public void onClick(final View v) {
		Intent bIntent;
		switch (v.getId()) {
		case R.id.file_download_state_cancel:
			// Only a request. The screen changes when a broadcast with the cancel status comes back.
			bIntent = new Intent(HosterDownload.FILE_DOWNLOAD_BROADCASE_CANCEL);
			// The id lets the receiver of the cancel broadcast pick the right download.
			bIntent.putExtra("downloadId", downloadId);
			getApplicationContext().sendBroadcast(bIntent);
			break;

		default:
			break;
		}

	}
}
