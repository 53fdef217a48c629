/*
 * Groups download items under a name and a creation date and keeps each item's back-reference to
 * its package in step with the list. generateDownloadInfo walks the items once and stores totals,
 * status counts, speed and an ETA in fields that the getters then return. These fields keep their
 * last values until it is called again, and the setters can also overwrite them. sort orders a
 * list of packages by creation date.
 */
package de.fenlavio.sharedownloader.hoster.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadItemPackage {
	
	/**
	 * Stays 0 unless the three-argument constructor or setDownloadPackageId supplies it.
	 */
	private long downloadPackageId;
	private String name;
	private String comments;
	private String displayName;
	private long createDate = 0;
	private ArrayList<DownloadItem> downloadItemList = new ArrayList<DownloadItem>();
	
	/**
	 * These are derived values, valid only as of the last generateDownloadInfo call.
	 */
	private long downloadSize;
    private long downloadProgressSize;
    private long downloadSpeed;
    private int downloadStatusLoad;
    private int downloadStatusWait;
    private int downloadStatusFinish;
    private int downloadStatusStop;
    private int downloadEta;
    private long downloadEtaLeftSize;
	
	public DownloadItemPackage(String name) {
		this.name = name;
		// A new package is stamped with the current time; sort uses this stamp for ordering.
		createDate = System.currentTimeMillis();
	}
	
	public DownloadItemPackage(long id, String name, long createDate) {
		this.downloadPackageId = id;
		this.name = name;
		this.createDate = createDate;
	}
	
	/**
	 * Local variables shadow the fields, so the fields change together only at the end. Status 1
	 * counts as finished, 4 as loading and adds speed and remaining bytes, 5 to 7 as waiting and
	 * add remaining bytes, and 8 as stopped; any other status only adds to size and progress. For
	 * example, a loading item with size 1000, progress 400 and speed 100, plus a waiting item with
	 * size 500 and progress 0, gives 1100 remaining and an ETA of 11.
	 */
	public void generateDownloadInfo() {
		long downloadSize = 0;
		long downloadProgressSize = 0;
		long downloadSpeed = 0;
		int downloadStatusLoad = 0;
		int downloadStatusWait = 0;
		int downloadStatusFinish = 0;
		int downloadStatusStop = 0;
		long downloadEtaLeftSize = 0;
		
		for (DownloadItem item : downloadItemList) {
			downloadSize += item.getContentsize();
			downloadProgressSize += item.getProgress();
			switch (item.getStatus()) {
			case 1:
				downloadStatusFinish++;
				break;
			case 4:
				downloadStatusLoad++;
				downloadSpeed += item.getSpeed();
				downloadEtaLeftSize += (item.getContentsize() - item.getProgress());
				break;
			case 5:
			case 6:
			case 7:
				downloadStatusWait++;
				downloadEtaLeftSize += (item.getContentsize() - item.getProgress());
				break;
			case 8:
				downloadStatusStop++;
				break;
			}
		}

		this.downloadSize = downloadSize;
		this.downloadProgressSize = downloadProgressSize;
		this.downloadSpeed = downloadSpeed;
		this.downloadStatusLoad = downloadStatusLoad;
		this.downloadStatusWait = downloadStatusWait;
		this.downloadStatusFinish = downloadStatusFinish;
		this.downloadStatusStop = downloadStatusStop;
        // A total speed of 10 or less yields -1, which also prevents division by zero.
        this.downloadEta = (int) ((downloadSpeed>10) ? downloadEtaLeftSize / downloadSpeed : -1);
        this.downloadEtaLeftSize = downloadEtaLeftSize;
	}

	public static void sort(List<DownloadItemPackage> list) {
		Comparator<DownloadItemPackage> mComparator = new Comparator<DownloadItemPackage>() {
			@Override
			public int compare(DownloadItemPackage file1, DownloadItemPackage file2) {
				// Long.compareTo orders packages by ascending creation date and avoids the
				// overflow that subtracting the dates could cause.
				return Long.valueOf(file1.getCreateDate()).compareTo(Long.valueOf(file2.getCreateDate()));
			}
		};
		
		// Sorting while holding the list's monitor keeps out other code that synchronizes on the
		// same list.
		synchronized (list) {
			Collections.sort(list, mComparator);
		}
	}

	public long getDownloadPackageId() {
		return downloadPackageId;
	}

	public void setDownloadPackageId(long downloadPackageId) {
		this.downloadPackageId = downloadPackageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * This is the number of items, not a size in bytes.
	 */
	public int getSize() {
		return this.downloadItemList.size();
	}
	
	/**
	 * The item and the package are linked both ways; adding the same item twice puts it in the
	 * list twice.
	 */
	public void addDownloadItem(DownloadItem downloadItem) {
		this.downloadItemList.add(downloadItem);
		downloadItem.setDownloadItemPackage(this);
	}
	
	/**
	 * This returns the live list, so changes to it change the package.
	 */
	public ArrayList<DownloadItem> getDownloadItems() {
		return this.downloadItemList;
	}
	
	public void removeDownloadItem(DownloadItem downloadItem) {
		this.downloadItemList.remove(downloadItem);
		// The back-reference is cleared even when the item was not in this package.
		downloadItem.setDownloadItemPackage(null);
	}
	
	public void removeDownloadItems() {
			for (DownloadItem item : downloadItemList) {
				item.setDownloadItemPackage(null);
			}
			// A fresh list is assigned rather than clearing the old one, so a list taken earlier
			// from getDownloadItems still holds the old items.
			downloadItemList = new ArrayList<DownloadItem>();
	}
	
	public long getCreateDate() {
		return createDate;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public long getDownloadProgressSize() {
		return downloadProgressSize;
	}

	public void setDownloadProgressSize(long downloadProgressSize) {
		this.downloadProgressSize = downloadProgressSize;
	}

	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(long downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public int getDownloadStatusLoad() {
		return downloadStatusLoad;
	}

	public void setDownloadStatusLoad(int downloadStatusLoad) {
		this.downloadStatusLoad = downloadStatusLoad;
	}

	public int getDownloadStatusWait() {
		return downloadStatusWait;
	}

	public void setDownloadStatusWait(int downloadStatusWait) {
		this.downloadStatusWait = downloadStatusWait;
	}

	public int getDownloadEta() {
		return downloadEta;
	}

	public void setDownloadEta(int downloadEta) {
		this.downloadEta = downloadEta;
	}

	public int getDownloadStatusFinish() {
		return downloadStatusFinish;
	}

	public void setDownloadStatusFinish(int downloadStatusFinish) {
		this.downloadStatusFinish = downloadStatusFinish;
	}

	public int getDownloadStatusStop() {
		return downloadStatusStop;
	}

	public void setDownloadStatusStop(int downloadStatusStop) {
		this.downloadStatusStop = downloadStatusStop;
	}

	public long getDownloadEtaLeftSize() {
		return downloadEtaLeftSize;
	}

	public void setDownloadEtaLeftSize(long downloadEtaLeftSize) {
		this.downloadEtaLeftSize = downloadEtaLeftSize;
	}
	
}
