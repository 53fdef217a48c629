package de.fenlavio.sharedownloader.gui.download;

import de.fenlavio.sharedownloader.hoster.download.DownloadItem;

/**
 * A DownloadOverallItem holds a reference to a downloadItem, the image id of its hoster and its selection state.
 */
public class DownloadOverallItem {

	/**
	 * Only the constructor assigns this, so the wrapped item stays fixed while the hoster image
	 * can change.
	 */
	private DownloadItem downloadItem;
	private int hosterImg;
	/**
	 * Every new item starts unselected; only setSelected and toggleSelected change this.
	 */
	private boolean selected = false;

	public DownloadOverallItem(final DownloadItem pDownloadItem, final int pHosterImg) {
		downloadItem = pDownloadItem;
		hosterImg = pHosterImg;
	}

	public DownloadItem getDownloadItem() {
		return downloadItem;
	}

	public int getHosterImg() {
		return hosterImg;
	}

	public void setHosterImg(final int pHosterImg) {
		hosterImg = pHosterImg;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean pSelected) {
		selected = pSelected;
	}

	public void toggleSelected() {
		selected = !selected;
	}

}
