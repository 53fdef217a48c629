package de.fenlavio.sharedownloader.hoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The content of one hoster folder: its subfolders and its files.
 */
public class HosterFileFolder {

	private ArrayList<HosterFile> hosterFiles = new ArrayList<HosterFile>();
	private ArrayList<HosterFolder> hosterFolders = new ArrayList<HosterFolder>();

	public ArrayList<HosterFile> getHosterFiles() {
		return hosterFiles;
	}

	public ArrayList<HosterFolder> getHosterFolders() {
		return hosterFolders;
	}

	/**
	 * Sorts the files by name, ignoring case.
	 */
	public void sortHosterFiles() {
		Collections.sort(hosterFiles, new Comparator<HosterFile>() {
			@Override
			public int compare(HosterFile file1, HosterFile file2) {
				return file1.getFilename().compareToIgnoreCase(file2.getFilename());
			}
		});
	}

	/**
	 * Sorts the folders by title, ignoring case.
	 */
	public void sortHosterFolders() {
		Collections.sort(hosterFolders, new Comparator<HosterFolder>() {
			@Override
			public int compare(HosterFolder folder1, HosterFolder folder2) {
				return folder1.getTitle().compareToIgnoreCase(folder2.getTitle());
			}
		});
	}
}
