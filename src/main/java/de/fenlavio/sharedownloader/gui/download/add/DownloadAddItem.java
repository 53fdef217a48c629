/*
 * Wraps one download link as a list entry, holding a hoster image id and a selection flag that
 * starts cleared.
 */
package de.fenlavio.sharedownloader.gui.download.add;

import de.fenlavio.sharedownloader.hoster.download.DownloadLink;

/**
 * Item for the download add list
 */
public class DownloadAddItem {

    public static final int   STATUS_OFFLINE   = 0;
    public static final int   STATUS_ONLINE    = 1;
    public static final int   STATUS_UNKOWN    = 2;
    public static final int   STATUS_LOAD      = 3;
    public static final int   STATUS_UNSUPPORT = 4;

    /**
     * Stays 0 until setHosterImg is called, because the constructor leaves it unset.
     */
    private int               hosterImg;
    private DownloadLink      downloadLink;
    private boolean           selected         = false;

    /**
     * The link is set only here, so each item keeps the link it was built with.
     */
    public DownloadAddItem(DownloadLink downloadLink) {
        this.downloadLink = downloadLink;
    }

    public int getHosterImg() {
        return hosterImg;
    }

    public void setHosterImg(int hosterImg) {
        this.hosterImg = hosterImg;
    }

    public DownloadLink getDownloadLink() {
        return downloadLink;
    }

    /**
     * Flips the flag, so two calls restore the previous state.
     */
    public void toggleSelected() {
        selected = !selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;    
    }
}
