/*
 * Lists the downloads of the shared DownloadController with a hoster icon, file name, status and
 * percent bar per row. While the fragment is resumed, a Runnable on the Handler runs again every
 * second. Each run wraps the downloads added since the last run and redraws, so the rows pick up
 * new progress and status. onPause removes the pending run, which ends the loop.
 */
package de.fenlavio.sharedownloader.gui.download;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.hoster.download.DownloadItem;

import java.util.ArrayList;

/**
 * The download list: every download of the DownloadController, refreshed each second while shown.
 */
public class DownloadOverallView extends ListFragment {

	/**
	 * Entry i wraps download i of the controller's list, and entries are only appended, so the
	 * match holds only while that list grows at its end.
	 */
	private ArrayList<DownloadOverallItem> items = new ArrayList<DownloadOverallItem>();
	private Handler handler = new Handler();

	private Runnable refresh = new Runnable() {
		@Override
		public void run() {
			MainApplication mainApplication = (MainApplication) getActivity().getApplicationContext();
			ArrayList<DownloadItem> downloadItems = mainApplication.getDownloadController().getDownloadItems();
			// Starting at the current size wraps only the new downloads; with 3 rows and 5
			// downloads, indices 3 and 4 are added.
			for (int i = items.size(); i < downloadItems.size(); i++) {
				DownloadItem downloadItem = downloadItems.get(i);
				items.add(new DownloadOverallItem(downloadItem, mainApplication.getHosterController().getHosterIcon(
						downloadItem.getAccount().getHoster())));
			}
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			// Rescheduling itself makes this a one-second loop that only removeCallbacks in
			// onPause ends.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new DownloadOverallAdapter());
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh.run();
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(refresh);
		super.onPause();
	}

	private class DownloadOverallAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public DownloadOverallItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.download_overall_view_row, parent, false);
			}
			DownloadItem downloadItem = getItem(position).getDownloadItem();
			((ImageView) view.findViewById(R.id.imgview_download_overall_view_row_hoster)).setImageResource(getItem(
					position).getHosterImg());
			((TextView) view.findViewById(R.id.txt_download_overall_view_row_filename)).setText(downloadItem.getFile()
					.getName());
			((TextView) view.findViewById(R.id.txt_download_overall_view_row_status)).setText(statusText(downloadItem
					.getStatus()));
			// Percent done: 512 of 2048 bytes gives 512*100/2048 = 25, and a size of 0 or less
			// shows 0 instead of dividing by zero.
			long size = downloadItem.getContentsize();
			((ProgressBar) view.findViewById(R.id.download_overall_view_row_progressbar)).setProgress(size > 0
					? (int) (downloadItem.getProgress() * 100 / size) : 0);
			return view;
		}

		/**
		 * Maps the status code to a string: 1 finished, 4 active, 8 stopped, any other value
		 * waiting.
		 */
		private int statusText(int status) {
			switch (status) {
			case 1:
				return R.string.download_status_finish;
			case 4:
				return R.string.download_status_active;
			case 8:
				return R.string.download_status_stopped;
			default:
				return R.string.download_status_waiting;
			}
		}
	}
}
