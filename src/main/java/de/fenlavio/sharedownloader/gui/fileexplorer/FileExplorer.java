/*
 * Lets the user browse folders from external storage and pick one file or several. showFolder
 * rebuilds the parallel lists rows and names, so a list position maps straight to a File. Tapping
 * a folder opens it, and tapping a file either returns it or toggles it in checkedPaths.
 * checkedPaths survives folder changes, so checks are kept across folders and the OK button
 * returns them all in the order first checked.
 */
package de.fenlavio.sharedownloader.gui.fileexplorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.fenlavio.sharedownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Picks files, starting in the external storage folder. Extras: "multiselect" lets the user check
 * several files and confirm, returned as "filePaths"; otherwise a tapped file is returned as
 * "filePath". "fileEx" shows only files with that ending, folders always.
 */
public class FileExplorer extends ListActivity implements View.OnClickListener {

	private boolean multiselect;
	private String fileEx;
	/**
	 * The rows shown; the first is the parent folder ("..") unless the folder is the top one.
	 */
	private ArrayList<File> rows = new ArrayList<File>();
	/**
	 * Holds paths rather than positions, because positions change with each folder; the linked set
	 * keeps check order and ignores duplicates.
	 */
	private LinkedHashSet<String> checkedPaths = new LinkedHashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		multiselect = getIntent().getBooleanExtra("multiselect", false);
		fileEx = getIntent().getStringExtra("fileEx");
		View btnOk = findViewById(R.id.btn_file_explorer_ok);
		btnOk.setVisibility(multiselect ? View.VISIBLE : View.GONE);
		btnOk.setOnClickListener(this);
		getListView().setChoiceMode(multiselect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		showFolder(Environment.getExternalStorageDirectory());
	}

	private void showFolder(File folder) {
		setTitle(folder.getPath());
		rows.clear();
		ArrayList<String> names = new ArrayList<String>();
		if (folder.getParentFile() != null) {
			rows.add(folder.getParentFile());
			names.add("..");
		}
		File[] files = folder.listFiles();
		// listFiles gives null for a folder that cannot be read, which then shows as empty.
		if (files == null)
			files = new File[0];
		// folders first, then files, each by name
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory())
					return f1.isDirectory() ? -1 : 1;
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		for (File file : files) {
			// Folders always pass so the user can still navigate; with fileEx "dlc" a file
			// "Links.DLC" passes, since both sides are lowercased.
			if (file.isDirectory() || fileEx == null || file.getName().toLowerCase().endsWith("." + fileEx.toLowerCase())) {
				rows.add(file);
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
		// Checks from the previous folder are cleared first, then restored from checkedPaths for
		// the rows of this folder.
		getListView().clearChoices();
		setListAdapter(new ArrayAdapter<String>(this, multiselect ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, names));
		for (int i = 0; i < rows.size(); i++) {
			getListView().setItemChecked(i, checkedPaths.contains(rows.get(i).getPath()));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = rows.get(position);
		if (file.isDirectory()) {
			showFolder(file);
		} else if (multiselect) {
			// remove returns false when the path was not checked, and only then is it added, which
			// toggles the state.
			if (!checkedPaths.remove(file.getPath()))
				checkedPaths.add(file.getPath());
			l.setItemChecked(position, checkedPaths.contains(file.getPath()));
		} else {
			setResult(RESULT_OK, new Intent().putExtra("filePath", file.getPath()));
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_OK, new Intent().putExtra("filePaths", checkedPaths.toArray(new String[checkedPaths.size()])));
		finish();
	}
}
