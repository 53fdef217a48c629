/*
 * Defines what each hoster must do for the account set on it, from login and account info through
 * link checks and downloads to file and folder management. The abstract methods take raw ids. The
 * concrete overloads at the end accept HosterFile and HosterFolder objects or lists, turn them
 * into id arrays and forward to the abstract forms, so a subclass implements only those. The
 * account is null until setAccount is called.
 */
package de.fenlavio.sharedownloader.hoster;

import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.account.AccountInfo;
import de.fenlavio.sharedownloader.hoster.download.DownloadLink;
import de.fenlavio.sharedownloader.hoster.exception.DownloadException;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A file hoster, acting for the account it is given. Subclasses need a public no-argument
 * constructor, because they are created by reflection.
 */
public abstract class HosterAbstract {

	private Account account;

	public HosterAbstract() {
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public abstract void login();

	/**
	 * null if the account data is not valid.
	 */
	public abstract AccountInfo fetchAccountInfo();

	public abstract boolean canHandleUrl(String url);

	public abstract boolean isSupportFreeDownload();

	public abstract String[] getHandleUrls();

	/**
	 * null if the link is offline.
	 */
	public abstract HosterDownloadInformation getDownloadInformation(String url) throws DownloadException;

	public abstract HosterDownloadParameter getDownloadParameter(String url);

	public abstract HosterUploadInformation getUploadInformation(File file);

	/**
	 * Returns the id of the new folder, null if it could not be created.
	 */
	public abstract String createFolder(String name, String parentId);

	public abstract HosterFileFolder fetchHosterFileList(String folderId);

	public abstract HosterFolder[] fetchFolderTree();

	public abstract void deleteFolder(String[] folderId);

	public abstract void deleteFile(String[] fileId);

	public abstract void moveFolder(String[] folderId, String newParentId);

	public abstract void moveFile(String[] fileId, String newParentId);

	public abstract DefaultHttpClient getHttpClientLogin();

	public abstract HosterFile parseUploadRequestToId(String content);

	public abstract boolean isDownloadFileAvailable(String url);

	public abstract boolean checkLinks(DownloadLink[] downloadLinks);

	public abstract void renameFolder(String folderId, String name);

	public abstract void renameFile(String fileId, String name);

	/**
	 * extra is what HosterUploadInformation.getExtra gave for the upload; hosters that need it
	 * override this.
	 */
	public HosterFile parseUploadRequestToId(String content, String extra) {
		// By default extra is ignored and the one-argument form decides.
		return parseUploadRequestToId(content);
	}

	public void deleteFile(ArrayList<HosterFile> files) {
		// An empty list gives an empty id array, which is still passed on.
		deleteFile(fileIds(files));
	}

	public void deleteFile(HosterFile file) {
		// A single item becomes a one-element array, so the array form handles both cases.
		deleteFile(new String[] { file.getId() });
	}

	public void deleteFolder(ArrayList<HosterFolder> folders) {
		deleteFolder(folderIds(folders));
	}

	public void deleteFolder(HosterFolder folder) {
		deleteFolder(new String[] { folder.getId() });
	}

	public void moveFile(ArrayList<HosterFile> files, String newParentId) {
		moveFile(fileIds(files), newParentId);
	}

	public void moveFile(HosterFile file, String newParentId) {
		moveFile(new String[] { file.getId() }, newParentId);
	}

	public void moveFolder(ArrayList<HosterFolder> folders, String newParentId) {
		moveFolder(folderIds(folders), newParentId);
	}

	/**
	 * Rename goes by id only; the file object itself is not changed here.
	 */
	public void renameFile(HosterFile file, String name) {
		renameFile(file.getId(), name);
	}

	public void renameFolder(HosterFolder folder, String name) {
		renameFolder(folder.getId(), name);
	}

	/**
	 * Copies ids in list order, so ids[i] belongs to files.get(i); a null entry in the list throws
	 * NullPointerException.
	 */
	private static String[] fileIds(ArrayList<HosterFile> files) {
		String[] ids = new String[files.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = files.get(i).getId();
		}
		return ids;
	}

	/**
	 * Same as fileIds, for folders.
	 */
	private static String[] folderIds(ArrayList<HosterFolder> folders) {
		String[] ids = new String[folders.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = folders.get(i).getId();
		}
		return ids;
	}
}
