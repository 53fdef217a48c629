/*
 * Renders the DlcItem list for the DLC fragment, reusing rows through a view holder. It keeps the
 * very list it is given, so status changes DlcActivity makes on the items appear after
 * notifyDataSetChanged, and getAllItems returns that live list. The removal methods change the
 * list in place and refresh the view.
 */
package de.fenlavio.sharedownloader.gui.dlc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.gui.download.add.DownloadAddItem;
import de.fenlavio.sharedownloader.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class DlcAdapter extends BaseAdapter {

	/**
	 * Shared with the caller, not copied; DlcActivity iterates and mutates the same items.
	 */
	private ArrayList<DlcItem> dlcItems;
	private LayoutInflater layoutInflater;

	public DlcAdapter(DlcActivity dlcActivity, ArrayList<DlcItem> dlcItems) {
		this.dlcItems = dlcItems;
		// Needs the fragment attached to an activity when the adapter is built.
		this.layoutInflater = dlcActivity.getActivity().getLayoutInflater();
	}

	@Override
	public int getCount() {
		return dlcItems.size();
	}

	@Override
	public DlcItem getItem(int position) {
		return dlcItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after each removal.
		return position;
	}

	public void removeItem(int position) {
		// The position must be in range, or ArrayList throws IndexOutOfBoundsException.
		dlcItems.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * true keeps only online items and drops offline, unsupported and still-checking
	 * ones. false empties the list.
	 */
	public void removeAllItems(boolean online) {
		if (online) {
			// Keep only the online items
			for (Iterator<DlcItem> iterator = dlcItems.iterator(); iterator.hasNext();) {
				DlcItem item = iterator.next();
				if (item.getStatus() != DownloadAddItem.STATUS_ONLINE)
					iterator.remove();
			}
		} else {
			dlcItems.clear();
		}
		notifyDataSetChanged();
	}

	public ArrayList<DlcItem> getAllItems() {
		return dlcItems;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.dlc_links_row, null);

			holder = new Holder();
			holder.layLoad = (LinearLayout) view.findViewById(R.id.lay_dlc_links_row_progress);
			holder.layContent = (LinearLayout) view.findViewById(R.id.lay_dlc_links_row_content);
			holder.imgHoster = (ImageView) view.findViewById(R.id.imgview_dlc_links_row_hoster);
			holder.imgStatus = (ImageView) view.findViewById(R.id.imgview_dlc_links_row_status);
			holder.filename = (TextView) view.findViewById(R.id.txt_dlc_links_row_filename);
			holder.filesize = (TextView) view.findViewById(R.id.txt_dlc_links_row_filesize);
			holder.status = (TextView) view.findViewById(R.id.txt_dlc_links_row_status);

			// The holder stored in the tag lets recycled rows skip the findViewById lookups.
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		DlcItem dlcItem = getItem(position);

		// Visibility is reset on every bind, because a recycled row may still carry the hidden
		// state set for LOAD or UNSUPPORT.
		holder.layLoad.setVisibility(View.GONE);
		holder.layContent.setVisibility(View.VISIBLE);
		holder.imgHoster.setVisibility(View.VISIBLE);
		holder.imgHoster.setImageResource(dlcItem.getHosterImg());

		switch (dlcItem.getStatus()) {
			case DownloadAddItem.STATUS_OFFLINE:
				holder.imgStatus.setImageResource(R.drawable.ic_off);
				holder.status.setText(R.string.offline);
				break;
			case DownloadAddItem.STATUS_ONLINE:
				holder.imgStatus.setImageResource(R.drawable.ic_on);
				holder.status.setText(R.string.online);
				break;
			case DownloadAddItem.STATUS_UNKOWN:
				holder.imgStatus.setImageResource(R.drawable.ic_unkown);
				holder.status.setText(R.string.unknown_error);
				break;
			case DownloadAddItem.STATUS_LOAD:
				// While checking, only the progress area is shown, in place of the row content.
				holder.layLoad.setVisibility(View.VISIBLE);
				holder.layContent.setVisibility(View.GONE);
				holder.imgHoster.setVisibility(View.INVISIBLE);
				break;
			case DownloadAddItem.STATUS_UNSUPPORT:
				holder.imgStatus.setImageResource(R.drawable.ic_unsupport);
				holder.imgHoster.setVisibility(View.INVISIBLE);
				holder.status.setText(R.string.unsupported);
				break;
		}

		holder.filename.setText(dlcItem.getFilename());
		// The size is formatted by Utils.formatSize for every status.
		holder.filesize.setText(Utils.formatSize(dlcItem.getFilesize()));

		return view;
	}

	/**
	 * Caches the views of one row; one holder is created per inflated row.
	 */
	private static class Holder {
		LinearLayout layLoad;
		LinearLayout layContent;
		ImageView imgHoster;
		ImageView imgStatus;
		TextView filename;
		TextView filesize;
		TextView status;
	}
}
