/*
 * Shows progress and outcome of one upload, picked by the uploadId extra. The launch Intent is
 * rendered once in onCreate. While the activity is resumed, a receiver on the application context
 * passes FILE_UPLOAD_BROADCAST updates with the same id to handleIntent. When an OK status
 * arrives, uploadFinish has the hoster's class parse the response on a worker thread and posts the
 * resulting URL and id back to the UI, where the copy buttons can put them on the clipboard.
 * Cancelling only broadcasts a request keyed by uploadId.
 */
package de.fenlavio.sharedownloader.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterFile;
import de.fenlavio.sharedownloader.hoster.HosterUpload;
import de.fenlavio.sharedownloader.utils.Utils;

/**
 * 
 * This activity represents the current state of an upload
 *
 */
public class UploadStateActivity extends Activity implements android.view.View.OnClickListener {

	private TextView id;
	private TextView url;
	private TextView prozent;
	private TextView filename;
	private TextView txtStatus;
	private Button btnCopyUrl;
	private Button btnCopyId;
	private Button btnCancel;
	private ProgressBar progress;
	/**
	 * Filter key for upload broadcasts, read once from the launch extras.
	 */
	private int uploadId;
	/**
	 * Name used to look up the hoster class that parses the finished upload's response.
	 */
	private String hosterName;
	private TextView txtProgresByte;
	private TextView txtFilesize;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_upload_state_activity);
		url = (TextView) findViewById(R.id.file_upload_state_url);
		id = (TextView) findViewById(R.id.file_upload_state_id);
		prozent = (TextView) findViewById(R.id.file_upload_state_prozent);
		filename = (TextView) findViewById(R.id.file_upload_state_filename);
		txtStatus = (TextView) findViewById(R.id.txt_file_upload_state_status);

		txtProgresByte = (TextView) findViewById(R.id.file_upload_state_progressbyte);
		txtFilesize = (TextView) findViewById(R.id.file_upload_state_filesize);

		progress = (ProgressBar) findViewById(R.id.file_upload_state_progressbar);
		btnCopyUrl = (Button) findViewById(R.id.btn_file_upload_state_copy_url);
		btnCopyId = (Button) findViewById(R.id.btn_file_upload_state_copy_id);
		btnCancel = (Button) findViewById(R.id.file_upload_state_cancel);

		btnCancel.setOnClickListener(this);
		btnCopyId.setOnClickListener(this);
		btnCopyUrl.setOnClickListener(this);

		// Progress values are shown as percentages, so the bar runs from 0 to 100.
		progress.setMax(100);
		progress.setProgress(0);

		Intent intent = getIntent();

		filename.setText(intent.getExtras().getString("filename"));
		uploadId = intent.getExtras().getInt("uploadId");
		hosterName = intent.getExtras().getString("hosterName");

		// The launch Intent skips the id check because it is the one that set uploadId; if its
		// statusCode is already OK, this starts uploadFinish at once.
		handleIntent(intent);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistered from the same application context used in onResume; updates sent while
		// paused are missed, and only the next one after resuming refreshes the screen.
		getApplicationContext().unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(HosterUpload.FILE_UPLOAD_BROADCAST);
		getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Other uploads use the same action, so only a matching id updates this screen.
			if (intent.getExtras().getInt("uploadId") == uploadId) {
				handleIntent(intent);
			}
		}
	};

	private void handleIntent(final Intent intent) {
		progress.setProgress(intent.getExtras().getInt("progress"));
		prozent.setText(intent.getExtras().getInt("progress") + " %");
		// The keys are camel case here (fileSize, progressByte), unlike the download screen; a
		// missing one shows as 0.
		txtFilesize.setText(Utils.formatSize(intent.getExtras().getLong("fileSize")));
		txtProgresByte.setText(Utils.formatSize(intent.getExtras().getLong("progressByte")));
		// Codes not listed change neither the status text nor the button.
		switch (intent.getExtras().getInt("statusCode")) {
		case HosterUpload.FILE_UPLOAD_STATUS_ACTIVE:
			txtStatus.setText(getResources().getText(R.string.upload_status_active));
			break;
		case HosterUpload.FILE_UPLOAD_STATUS_CANCEL:
			txtStatus.setText(getResources().getText(R.string.upload_status_cancel));
			btnCancel.setEnabled(false);
			break;
		case HosterUpload.FILE_UPLOAD_STATUS_OK:
			txtStatus.setText(getResources().getText(R.string.upload_status_ok));
			// resp and respExtra are passed unchanged to the hoster's parser in uploadFinish.
			uploadFinish(intent.getExtras().getString("resp"), intent.getExtras().getString("respExtra"));
			btnCancel.setEnabled(false);
			break;
		case HosterUpload.FILE_UPLOAD_STATUS_UNKNOWN:
			txtStatus.setText(getResources().getText(R.string.upload_status_unkown));
			btnCancel.setEnabled(false);
			break;
		}
	}

	/**
	 * Covers the screen with a progress dialog while a fresh hoster instance parses the response
	 * off the UI thread; every view change is posted back through a handler created here on the UI
	 * thread.
	 */
	private void uploadFinish(final String content, final String extra) {
		String title = getResources().getString(R.string.please_wait);
		final ProgressDialog progressDialog = ProgressDialog.show(UploadStateActivity.this, title, title);

		final Handler handler = new Handler();

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// The class registered for hosterName is instantiated by reflection, so it
					// needs an accessible no-argument constructor; failures land in the catch
					// blocks below.
					HosterAbstract hosterAbstract = (HosterAbstract) ((MainApplication) getApplicationContext())
							.getHosterController().getHosterClass(hosterName)
							.newInstance();

					final HosterFile hosterFile = hosterAbstract.parseUploadRequestToId(content, extra);

					handler.post(new Runnable() {

						@Override
						public void run() {
							// A null result still reveals the table, leaving url and id as they
							// were.
							if (hosterFile != null) {
								url.setText(hosterFile.getUrl());
								id.setText(hosterFile.getId());
							}
							TableLayout tableLayout = (TableLayout) findViewById(R.id.file_upload_state_table);
							tableLayout.setVisibility(View.VISIBLE);
						}
					});

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} finally {
					// Placed in finally so the dialog closes both on success and on a reflection
					// failure; when instantiation fails, the table stays hidden.
					handler.post(new Runnable() {

						@Override
						public void run() {
							progressDialog.cancel();
						}
					});
				}

			}
		});
		t.start();
	}

	@Override
	public void onClick(final View v) {
		ClipboardManager clipboardManager;
		Intent bIntent;
		// Built on every click but sent only by the cancel case.
		bIntent = new Intent(HosterUpload.FILE_UPLOAD_BROADCAST_CANCEL);
		switch (v.getId()) {
		case R.id.btn_file_upload_state_copy_id:
			clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Copies the id field as currently shown, which uploadFinish fills after a successful
			// upload.
			clipboardManager.setText(id.getText());
			Toast.makeText(this, R.string.id_copied, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_file_upload_state_copy_url:
			clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboardManager.setText(url.getText());
			Toast.makeText(this, R.string.url_copied, Toast.LENGTH_SHORT).show();
			break;
		case R.id.file_upload_state_cancel:
			// Only a request; cancel is disabled when a broadcast with the cancel status arrives.
			bIntent.putExtra("uploadId", uploadId);
			getApplicationContext().sendBroadcast(bIntent);
			break;

		}

	}
}
