/*
 * Reads a DLC container on a background thread and turns each decrypted entry into a DlcItem shown
 * through DlcAdapter. Each item is then checked against its hoster on its own thread, and every
 * result is posted back through the shared Handler, where the item is updated and the list
 * refreshed. The container path comes either from an intent extra when the fragment starts or from
 * a FileExplorer result. The download button queues online items whose target paths stay inside
 * the download folder, then switches to the download list.
 */
package de.fenlavio.sharedownloader.gui.dlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.fenlavio.dlc.decrypter.DLCContent;
import de.fenlavio.dlc.decrypter.DLCDecrypter;
import de.fenlavio.dlc.decrypter.DLCException;
import de.fenlavio.dlc.decrypter.DLCFile;
import de.fenlavio.sharedownloader.MainActivity;
import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.PreferenceStore;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.gui.download.add.DownloadAddItem;
import de.fenlavio.sharedownloader.gui.fileexplorer.FileExplorer;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterDownloadInformation;
import de.fenlavio.sharedownloader.hoster.download.DownloadController;
import de.fenlavio.sharedownloader.hoster.exception.DownloadException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the links of a decrypted DLC container, checks each link with its hoster and queues the
 * online ones for download. DlcItem status codes are the STATUS values of DownloadAddItem.
 */
@Deprecated
public class DlcActivity extends ListFragment implements View.OnClickListener {

	/**
	 * Intent extra holding the path of a DLC file to decrypt as soon as the fragment is created;
	 * read in handleIntent.
	 */
	public static final String EXTRA_DECRYPT_DLC = "decryptDLC";

	/**
	 * Request code for the FileExplorer pick, matched in onActivityResult.
	 */
	private static final int REQ_FILE_EXPLORER = 1;

	/**
	 * Loading indicator, visible only while a container is being decrypted.
	 */
	private LinearLayout layLoad;
	/**
	 * Starts as the base download path; checkLinkThread later overwrites it with the folder of an
	 * online item.
	 */
	private TextView savePath;

	private MainApplication mainApplication;

	/**
	 * Worker threads post to this handler, so item and view updates run on the looper of the
	 * thread that constructed the fragment.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlc_links, container, false);

		this.mainApplication = (MainApplication) getActivity().getApplicationContext();

		this.layLoad = (LinearLayout) view.findViewById(R.id.lay_dlc_links_load);
		this.savePath = (TextView) view.findViewById(R.id.txt_dlc_links_path);

		view.findViewById(R.id.btn_dlc_links_dlc_select).setOnClickListener(this);
		view.findViewById(R.id.btn_dlc_links_start_download).setOnClickListener(this);
		view.findViewById(R.id.btn_dlc_links_clear_list).setOnClickListener(this);

		// An unset preference gives just "/mnt/sdcard/".
		savePath.setText("/mnt/sdcard/" + 
			mainApplication.getPreferences().getString(PreferenceStore.DOWNLOAD_PATH, ""));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		registerForContextMenu(getListView());

		// Runs after onCreateView, because startDecyrptDlc needs layLoad and the list view to
		// exist.
		handleIntent(getActivity().getIntent());
	}


	private void handleIntent(Intent intent) {
		if ((intent != null) && (intent.getStringExtra(EXTRA_DECRYPT_DLC) != null)) {
			startDecyrptDlc(intent.getStringExtra(EXTRA_DECRYPT_DLC));
		}
	}

	@Override
	public void onClick(View view) {
		// Null until a container has been decrypted, so the clear and download buttons do nothing
		// before that.
		DlcAdapter adapter = (DlcAdapter) getListAdapter();

		switch (view.getId()) {

			case R.id.btn_dlc_links_dlc_select:
				Intent intent = new Intent(getActivity(), FileExplorer.class);
				intent.putExtra("fileEx", "dlc");
				startActivityForResult(intent, REQ_FILE_EXPLORER);
				break;

			case R.id.btn_dlc_links_clear_list:
				if (adapter != null) {
					handleRemoveItems(adapter);
				}
				break;
			case R.id.btn_dlc_links_start_download:
				if (adapter != null) {
					handleDownload(adapter);
				}
				break;
		}
	}

	private void handleDownload(DlcAdapter adapter) {
		DownloadController dc = mainApplication.getDownloadController();
		ArrayList<DlcItem> dlcItems = adapter.getAllItems();

		boolean isStartDownload = false;
		String path = "/mnt/sdcard/" + mainApplication.getPreferenceStore().getDownloadPath();

		for (DlcItem dlcItem : dlcItems) {
			if (dlcItem.getStatus() == DownloadAddItem.STATUS_ONLINE) {
				// The regex strips a trailing ".partN.ext" or one extension, so all parts of a
				// multipart archive share a folder: "movie.part1.rar" gives "movie",
				// "archive.tar.gz" gives "archive.tar".
				File tPath = new File(path + "/" + dlcItem.getFilename().replaceAll("((\\.part[0-9]+\\.[\\w]+)|(\\.[\\w]+))$", ""));
				File file = new File(tPath.getPath() + "/" + dlcItem.getFilename());
				File basePath = new File(path);
				// Filenames come from the hoster; any that resolve outside the download folder,
				// for example through "..", are skipped.
				if (!isInsideFolder(basePath, tPath) || !isInsideFolder(basePath, file))
					continue;

				// mkdir creates only this last level, so it relies on the base download folder
				// already existing.
				if (!tPath.exists())
					tPath.mkdir();

				// Files already on disk are not queued again, so pressing the button twice does
				// not duplicate them.
				if (!file.exists()) {
					// Online is only set in checkLinkThread after a hoster matched this URL.
					dc.addDownload(file, mainApplication.getHandleHosterUrl(dlcItem.getFileUrl()).getAccount(), dlcItem.getFileUrl());
					// The toast and the tab switch happen only if at least one download was
					// queued.
					isStartDownload = true;
				}
			}
		}

		if (isStartDownload) {
			Toast.makeText(getActivity(), R.string.download_started, Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(mainApplication, MainActivity.class).putExtra("switchTab", "downloadlist").setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	/**
	 * Compares canonical paths; the added separator stops "/sdcard/dl" from accepting
	 * "/sdcard/dl2/x". If the paths cannot be resolved, the item counts as outside and is skipped.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void handleRemoveItems(final DlcAdapter adapter) {
		// Index 0 keeps only online items, index 1 empties the list; any other index does nothing.
		new AlertDialog.Builder(getActivity()).setTitle(R.string.what_should_be_removed).setItems(R.array.dlc_activity_remove_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					adapter.removeAllItems(true);
				} else if (which == 1) {
					adapter.removeAllItems(false);
				}
			}
		}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_FILE_EXPLORER:
				if ((resultCode == Activity.RESULT_OK) && (data.getExtras() != null) && (data.getExtras().getString("filePath") != null)) {
					startDecyrptDlc(data.getExtras().getString("filePath"));
				}
				break;
		}
	}

	/**
	 * A path that is not a regular file is ignored without any message.
	 */
	private void startDecyrptDlc(String filePath) {
		final File file = new File(filePath);

		if (file.isFile()) {
			layLoad.setVisibility(View.VISIBLE);

			new Thread(new Runnable() {
				@Override
				public void run() {
					DLCContent content = null;
					try {
						// A DLCException leaves content null, which leads to the failure toast
						// below.
						content = DLCDecrypter.decrypt(file);
					} catch (DLCException e) {
					}

					if (content != null) {
						final ArrayList<DLCFile> dlcFile = content.getDlcFiles();
						final ArrayList<DlcItem> dlcItems = new ArrayList<DlcItem>();
 
						int c = dlcFile.size();
						for(int i = 0; i < c; i++) {
							DlcItem dlcItem = new DlcItem(dlcFile.get(i));
							// Checks start before the adapter exists. A result arriving earlier
							// finds no adapter to notify, but the new adapter holds these same
							// items and so renders their updated status.
							checkLinkThread(dlcItem);
							dlcItems.add(dlcItem);
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								// Replaces any earlier list, so links from a previously opened
								// container are dropped.
								setListAdapter(new DlcAdapter(DlcActivity.this, dlcItems));
								layLoad.setVisibility(View.GONE);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								layLoad.setVisibility(View.GONE);
								Toast.makeText(mainApplication, R.string.dlc_container_could_not_be_extracted,
									Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Sets LOAD synchronously on the caller's thread, then starts one thread per item. The hoster
	 * lookup and the network query run off the UI thread, and every other item change is posted
	 * through the handler.
	 */
	private void checkLinkThread(final DlcItem dlcItem) {
		// Set the status to loading
		// And start the check thread
		dlcItem.setStatus(DownloadAddItem.STATUS_LOAD);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Get the HosterAbstract and get the information from the URL
				final HosterAbstract hosterAbstract = mainApplication.getHandleHosterUrl(dlcItem.getFileUrl());
				HosterDownloadInformation infoTemp = null;
				if (hosterAbstract != null) {
					try {
						// A DownloadException leaves info null, so the link is shown as offline.
						infoTemp = hosterAbstract.getDownloadInformation(dlcItem.getFileUrl());
					} catch (DownloadException e) {
						e.printStackTrace();
					}
				}
				// Final copy so the posted Runnable can read the result.
				final HosterDownloadInformation info = infoTemp;

				// Notify the UI about the status
				handler.post(new Runnable() {
					@Override
					public void run() {
						// If the HosterAbstract isn't null, then set the HosterImg
						// which interpreted the URL
						if (hosterAbstract != null) {
							// The hoster icon is set even when the link turns out offline.
							dlcItem.setHosterImg(mainApplication.getHosterController()
								.getHosterIcon(hosterAbstract.getAccount().getHoster()));
						}

						// No hoster gives UNSUPPORT, a hoster without information gives OFFLINE,
						// and information gives ONLINE with its name and size.
						if (info == null) {
							// If there isn't a Information for the URL,
							// than it is offline or, if the Hoster isn't
							// supported, then it is unsupported
							if (hosterAbstract == null) {
								dlcItem.setStatus(DownloadAddItem.STATUS_UNSUPPORT);
							} else {
								dlcItem.setStatus(DownloadAddItem.STATUS_OFFLINE);
							}
						} else {
							// Else set the filename and filesize and the Status
							// to online
							dlcItem.setFilename(info.getFilename());
							dlcItem.setFilesize(info.getSize());
							dlcItem.setStatus(DownloadAddItem.STATUS_ONLINE);

							// This shows the folder of the most recent online result, so each
							// online link overwrites it. The application is asked, as the fragment may
							// have left its activity meanwhile.
							savePath.setText("/mnt/sdcard/" + 
									mainApplication.getPreferences().getString(PreferenceStore.DOWNLOAD_PATH, "") + 
									"/" + dlcItem.getFilename().replaceAll("((\\.part[0-9]+\\.[\\w]+)|(\\.[\\w]+))$", ""));
						}

						// When the adapter isn't null, then notify UI for changing
						DlcAdapter dlcAdapter = (DlcAdapter) getListAdapter();
						// Null while decryption is still running; see the note on the loop above.
						if (dlcAdapter != null) {
							dlcAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Save the ContextIteminformations and to use them
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Assumed non-null, since the context menu opens only on rows of an existing list.
		DlcAdapter adapter = (DlcAdapter) getListAdapter();

		switch (item.getItemId()) {
			case R.id.dlc_links_context_menu_delete:
				// removeItem notifies the list itself.
				adapter.removeItem(info.position);
				break;
			case R.id.dlc_links_context_menu_replay_check:
				// checkLinkThread has already set the loading status, so this notify shows the spinner until
				// the new result arrives.
				checkLinkThread(adapter.getItem(info.position));
				adapter.notifyDataSetChanged();
				break;
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.dlc_links_context_menu, menu);
	}
}
