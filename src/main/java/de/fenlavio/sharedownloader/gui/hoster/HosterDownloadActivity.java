/*
 * Checks a download link with the active account's hoster, then starts the download service for
 * it. checkUrl fetches the link's information on a new thread and posts the result back through
 * the Handler. The result fills the name and size fields, and Start is enabled only for a link
 * that is online. A link passed to setDownloadUrl before the view exists is kept and checked in
 * onCreateView.
 */
package de.fenlavio.sharedownloader.gui.hoster;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.hoster.HosterDownload;
import de.fenlavio.sharedownloader.hoster.HosterDownloadInformation;
import de.fenlavio.sharedownloader.hoster.exception.DownloadException;
import de.fenlavio.sharedownloader.utils.Utils;

import java.io.File;

/**
 * Download tab of HosterActivity: checks a link of the active account's hoster and starts the
 * HosterDownload service for it.
 */
public class HosterDownloadActivity extends Fragment implements View.OnClickListener {

	/**
	 * Carries checkUrl's result from its worker thread back to the thread that created the
	 * fragment, where the views are changed.
	 */
	private Handler handler = new Handler();
	private EditText editUrl;
	private TextView txtFilename;
	private TextView txtSize;
	private Button btnStart;
	/**
	 * A URL handed over before the view exists; onCreateView checks it.
	 */
	private String downloadUrl;
	/**
	 * Result of the last check; null after an offline or failed check, when Start stays disabled.
	 */
	private HosterDownloadInformation info;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hoster_download_activity, container, false);
		editUrl = (EditText) view.findViewById(R.id.edit_hoster_download_url);
		txtFilename = (TextView) view.findViewById(R.id.txt_hoster_download_filename);
		txtSize = (TextView) view.findViewById(R.id.txt_hoster_download_size);
		btnStart = (Button) view.findViewById(R.id.btn_hoster_download_start);
		btnStart.setOnClickListener(this);
		// Disabled until a check finds the link online.
		btnStart.setEnabled(false);
		view.findViewById(R.id.btn_hoster_download_check).setOnClickListener(this);
		if (downloadUrl != null) {
			editUrl.setText(downloadUrl);
			checkUrl();
		}
		return view;
	}

	/**
	 * Takes the URL under "fileId" and checks it.
	 */
	public void setDownloadUrl(Bundle bundle) {
		downloadUrl = bundle.getString("fileId");
		// Before onCreateView the views are null, so the URL waits in the field; afterwards it is
		// shown and checked at once.
		if (editUrl != null) {
			editUrl.setText(downloadUrl);
			checkUrl();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_hoster_download_check:
			checkUrl();
			break;
		case R.id.btn_hoster_download_start:
			MainApplication mainApplication = (MainApplication) getActivity().getApplicationContext();
			// The folder setting is taken relative to the sd card path, so "Downloads" gives
			// /mnt/sdcard/Downloads, and mkdirs creates it if missing.
			File folder = new File("/mnt/sdcard/" + mainApplication.getPreferenceStore().getDownloadPath());
			folder.mkdirs();
			Intent intent = new Intent(getActivity(), HosterDownload.class);
			intent.putExtra("downloadUrl", editUrl.getText().toString().trim());
			intent.putExtra("file", new File(folder, info.getFilename()).getPath());
			getActivity().startService(intent);
			Toast.makeText(getActivity(), R.string.download_started, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void checkUrl() {
		final String url = editUrl.getText().toString().trim();
		final MainApplication mainApplication = (MainApplication) getActivity().getApplicationContext();
		// Start is disabled and the fields reset before the request, so a stale result cannot be
		// started while the new check runs.
		btnStart.setEnabled(false);
		txtFilename.setText(R.string.load_data);
		txtSize.setText("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				HosterDownloadInformation result = null;
				try {
					result = mainApplication.getHosterController().getHoster(mainApplication.getAktiveAccount())
							.getDownloadInformation(url);
				} catch (DownloadException e) {
					e.printStackTrace();
				}
				// Copied into a final local so that the posted Runnable can read it.
				final HosterDownloadInformation checked = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						info = checked;
						if (checked == null) {
							txtFilename.setText(R.string.offline);
						} else {
							txtFilename.setText(checked.getFilename());
							txtSize.setText(Utils.formatSize(checked.getSize()));
						}
						btnStart.setEnabled(checked != null);
					}
				});
			}
		}).start();
	}
}
