/*
 * Lets the user gather files into a checkable list and starts one HosterUpload service per file.
 * The file-browser button opens FileExplorer in multiselect mode, and onActivityResult appends the
 * returned paths to the inner adapter, which holds each File with a checked flag. Row taps and row
 * checkboxes both flip that flag, and the delete button drops the checked rows. Every step that
 * changes the list recomputes the three action buttons, which are enabled exactly when rows exist.
 * Starting the upload hands each path to the service and then empties the list.
 */
package de.fenlavio.sharedownloader.gui.hoster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.gui.fileexplorer.FileExplorer;
import de.fenlavio.sharedownloader.hoster.HosterUpload;

import java.io.File;
import java.util.ArrayList;

public class HosterFileUpload extends ListFragment implements View.OnClickListener {

	/**
	 * Request code that routes the explorer's answer, started in handleFileBrowser, back to the
	 * matching case in onActivityResult.
	 */
	private static final int REQ_FILE_EXPLORTER = 0;

	private ListView fileList;
	private Button btnDeleteAllFile, btnDeleteFile, btnUploadStart;

	/**
	 * Paths from the last explorer result; the rows themselves live in the adapter, so this array
	 * only mirrors the last pick and is reset after an upload.
	 */
	private String[] selectedFiles=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.file_upload_activity, container,false);

		btnDeleteFile = (Button) view.findViewById(R.id.file_upload_delete_file_in_list);
		fileList=(ListView) view.findViewById(R.id.listView_hoster_file_upload_file_list);

		Button btn = (Button) view.findViewById(R.id.btn_file_browser);
		btn.setOnClickListener(this);

		btnDeleteAllFile = (Button)view.findViewById(R.id.btn_hoster_upload_clear_list);
		btnDeleteAllFile.setOnClickListener(this);
		// All three buttons start disabled because the list is empty until files are picked.
		btnDeleteAllFile.setEnabled(false);

		btnDeleteFile.setOnClickListener(this);
		btnDeleteFile.setEnabled(false);

		btnUploadStart = (Button)view.findViewById(R.id.btn_upload_start);
		btnUploadStart.setOnClickListener(this);
		btnUploadStart.setEnabled(false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is the only store of rows; onClick, onActivityResult and onListItemClick
		// cast getListAdapter back to it.
		setListAdapter(new HosterFileUploadAdapter());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Removes the checked rows, then sets the buttons from what is left: with 3 rows all
		// checked, 0 remain and all three buttons are disabled.
		case R.id.file_upload_delete_file_in_list:
			((HosterFileUploadAdapter)getListAdapter()).clearSelected();
			if (((HosterFileUploadAdapter)getListAdapter()).getCount()>0) {
				btnDeleteAllFile.setEnabled(true);
				btnDeleteFile.setEnabled(true);
				btnUploadStart.setEnabled(true);
			} else {
				btnDeleteAllFile.setEnabled(false);
				btnDeleteFile.setEnabled(false);
				btnUploadStart.setEnabled(false);
			}
			break;
		case R.id.btn_hoster_upload_clear_list:
			((HosterFileUploadAdapter)getListAdapter()).clear();
			btnDeleteAllFile.setEnabled(false);
			btnDeleteFile.setEnabled(false);
			btnUploadStart.setEnabled(false);
			break;
		case R.id.btn_file_browser:
			handleFileBrowser( v);
			break;
		case R.id.btn_upload_start:
			handleFileUpload();
			break;
		default:
			break;
		}
	}

	private void handleFileBrowser(View v) {
		Intent intent;
		intent=new Intent(getActivity(),FileExplorer.class);
		// Asks the explorer to allow several files; the answer comes back as the "filePaths" array
		// read in onActivityResult.
		intent.putExtra("multiselect", true);
		startActivityForResult(intent, REQ_FILE_EXPLORTER);
	}

	private void handleFileUpload() {
		final HosterFileUploadAdapter fileUploadAdapter = (HosterFileUploadAdapter)getListAdapter();
		// One service start per row, each carrying only that row's path under "filePath".
		for( int i =0, c = fileUploadAdapter.getCount(); i<c; i++) {
			if (fileUploadAdapter.getItem(i)==null) {
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error)
				.setMessage(R.string.no_file_selected)
				.setPositiveButton(android.R.string.ok, null)
				.show();
				return;
			} else {
				Intent intent = new Intent(getActivity(), HosterUpload.class);

				intent.putExtra("filePath",	fileUploadAdapter.getItem(i).getPath());

				getActivity().startService(intent);
			}
		}

		// The list is emptied after starting, so the same files cannot be started again by another
		// tap.
		Toast.makeText(getActivity(), R.string.upload_started, Toast.LENGTH_SHORT).show();

		selectedFiles=null;
		((HosterFileUploadAdapter)getListAdapter()).clear();
		btnDeleteAllFile.setEnabled(false);
		btnDeleteFile.setEnabled(false);
		btnUploadStart.setEnabled(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_FILE_EXPLORTER:
			// Only a successful result adds rows, but a cancelled one still falls through to the
			// button refresh below. Repeated picks append, so one path can appear twice.
			if (resultCode == Activity.RESULT_OK) {
				// Expects the result extras to hold a String array under "filePaths".
				selectedFiles = data.getExtras().getStringArray("filePaths");

				for( int i =0, c = selectedFiles.length; i<c; i++) {
					((HosterFileUploadAdapter)getListAdapter()).addItem(new File(selectedFiles[i]));
				}
			}
			if (((HosterFileUploadAdapter)getListAdapter()).getCount()>0) {
				btnDeleteAllFile.setEnabled(true);
				btnDeleteFile.setEnabled(true);
				btnUploadStart.setEnabled(true);
			} else {
				btnDeleteAllFile.setEnabled(false);
				btnDeleteFile.setEnabled(false);
				btnUploadStart.setEnabled(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		HosterFileUploadAdapter adapter = (HosterFileUploadAdapter)getListAdapter();
		// Tapping a row flips its flag, the same as clicking its checkbox.
		adapter.toggleChecked(position);
	}

	private class HosterFileUploadAdapter extends BaseAdapter {
		/**
		 * Row data in display order; list positions index into it.
		 */
		private ArrayList< AdapterDataClass> files=null;

		public HosterFileUploadAdapter () {
			super();
			files = new ArrayList<AdapterDataClass>();
		}

		public void addItem (File file) {
			files.add(new AdapterDataClass(file, false));
			notifyDataSetChanged();
		}

		public void clear () {
			files.clear();
			notifyDataSetChanged();
		}

		/**
		 * Keeps the unchecked rows in their order in a new list: rows A (checked), B, C (checked)
		 * leave only B.
		 */
		public void clearSelected () {
			ArrayList< AdapterDataClass> items = new ArrayList<AdapterDataClass>();
			for (int i =0, c = files.size();i < c; i++) {
				if (!files.get(i).isChecked()) {
					items.add(files.get(i));
				}
			}
			files = items;
			notifyDataSetChanged();
		}

		public void toggleChecked (int position) {
			files.get(position).toggleChecked();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public File getItem(int position) {
			return files.get(position).getFile();
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AdapterHolder adapterHolder;
			// A new view is inflated and gets its listener only once; a recycled view reuses the
			// holder stored in its tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.hoster_file_upload_list_row,null);
				adapterHolder = new AdapterHolder();
				adapterHolder.text = (TextView)convertView.findViewById(R.id.txt_hoster_file_upload_list_row_text);
				adapterHolder.checkBox = (CheckBox) convertView.findViewById(R.id.hoster_file_upload_list_row_checkbox);
				// The listener reads the row data from the checkbox tag rather than from a
				// captured position, so it stays correct after the view is recycled for another
				// row.
				adapterHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox chkBox = (CheckBox)v;
						AdapterDataClass dataClass = (AdapterDataClass) chkBox.getTag(); 
						dataClass.setChecked(chkBox.isChecked());
						HosterFileUploadAdapter.this.notifyDataSetChanged();
					}
				});
				convertView.setTag(adapterHolder);
			} else {
				adapterHolder = (AdapterHolder)convertView.getTag();
			}
			// The tag is set on every bind, before setChecked, so the listener always updates the
			// row currently shown.
			adapterHolder.checkBox.setTag(files.get(position));
			adapterHolder.text.setText(getItem(position).getName());
			adapterHolder.checkBox.setChecked(files.get(position).isChecked());
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is inflated.
	 */
	static class AdapterHolder {
		TextView text;
		CheckBox checkBox;
	}

	/**
	 * One picked file plus whether its row is marked for deletion; addItem creates rows unchecked.
	 */
	private class AdapterDataClass {
		private File file;
		private boolean checked;

		public AdapterDataClass (File file, boolean checked) {
			this.file=file;
			this.checked=checked;
		}

		public File getFile() {
			return file;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public void toggleChecked () {
			this.checked = !this.checked;
		}
	}
}
