/*
 * Wraps either a hoster file or a hoster folder for one list row, whichever constructor was used.
 * Each getter takes the file's value when a file is present and falls back to the folder
 * otherwise. A null file argument therefore makes the row count as a folder, so the constructor
 * argument must not be null.
 */
package de.fenlavio.sharedownloader.gui.filelist;

import de.fenlavio.sharedownloader.hoster.HosterFile;
import de.fenlavio.sharedownloader.hoster.HosterFolder;

import java.util.Date;

/**
 * A row of the file list: a file (type 1) or a folder (type 2), and whether it is selected.
 */
public class HosterFileOverallViewItem {

	private HosterFile hosterFile;
	private HosterFolder hosterFolder;
	/**
	 * Only the list's own calls change this; the wrapped file or folder does not hold it.
	 */
	private boolean selected = false;

	public HosterFileOverallViewItem(HosterFile hosterFile) {
		this.hosterFile = hosterFile;
	}

	public HosterFileOverallViewItem(HosterFolder hosterFolder) {
		this.hosterFolder = hosterFolder;
	}

	public int getType() {
		return hosterFile != null ? 1 : 2;
	}

	public HosterFile getHosterFile() {
		return hosterFile;
	}

	public HosterFolder getHosterFolder() {
		return hosterFolder;
	}

	public String getFileId() {
		return hosterFile != null ? hosterFile.getId() : hosterFolder.getId();
	}

	public String getFilename() {
		return hosterFile != null ? hosterFile.getFilename() : hosterFolder.getTitle();
	}

	public String getUrl() {
		return hosterFile != null ? hosterFile.getUrl() : hosterFolder.getUrl();
	}

	/**
	 * Folders have no size, date or download count: 0, null and 0.
	 */
	public long getFileSize() {
		return hosterFile != null ? hosterFile.getSize() : 0;
	}

	public Date getDate() {
		return hosterFile != null ? hosterFile.getDate() : null;
	}

	public int getDls() {
		return hosterFile != null ? hosterFile.getDlCount() : 0;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void toggleSelect() {
		selected = !selected;
	}
}
