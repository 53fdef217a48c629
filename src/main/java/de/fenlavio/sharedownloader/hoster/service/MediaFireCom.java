package de.fenlavio.sharedownloader.hoster.service;

import de.fenlavio.sharedownloader.account.AccountInfo;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterDownloadInformation;
import de.fenlavio.sharedownloader.hoster.HosterDownloadParameter;
import de.fenlavio.sharedownloader.hoster.HosterFile;
import de.fenlavio.sharedownloader.hoster.HosterFileFolder;
import de.fenlavio.sharedownloader.hoster.HosterFolder;
import de.fenlavio.sharedownloader.hoster.HosterUploadInformation;
import de.fenlavio.sharedownloader.hoster.download.DownloadLink;
import de.fenlavio.sharedownloader.hoster.exception.DownloadException;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Every lookup returns null or false, and every delete, move and rename returns without acting.
 * Callers get no account, URL, download, upload or folder data from this class.
 */
public class MediaFireCom extends HosterAbstract {

	@Override
	public void login() {
	}

	@Override
	public AccountInfo fetchAccountInfo() {
		return null;
	}
	
	@Override
	public boolean canHandleUrl(String url) {
		// Returns false for every URL, and getHandleUrls returns null, so this class claims no
		// URLs.
		return false;
	}

	@Override
	public boolean isSupportFreeDownload() {
		return false;
	}

	@Override
	public String[] getHandleUrls() {
		return null;
	}

	@Override
	public HosterDownloadInformation getDownloadInformation(String url) throws DownloadException {
		return null;
	}

	@Override
	public HosterDownloadParameter getDownloadParameter(String url) {
		return null;
	}

	@Override
	public HosterUploadInformation getUploadInformation(File file) {
		return null;
	}

	@Override
	public String createFolder(String name, String parentId) {
		return null;
	}

	@Override
	public HosterFileFolder fetchHosterFileList(String folderId) {
		return null;
	}

	@Override
	public HosterFolder[] fetchFolderTree() {
		return null;
	}

	@Override
	public void deleteFolder(String[] folderId) {
		
	}

	@Override
	public void deleteFile(String[] fileId) {
		
	}

	@Override
	public void moveFolder(String[] folderId, String newParentId) {
		
	}

	@Override
	public void moveFile(String[] fileId, String newParentId) {
		
	}

	@Override
	public DefaultHttpClient getHttpClientLogin() {
		return null;
	}

	@Override
	public HosterFile parseUploadRequestToId(String content) {
		return null;
	}

	@Override
	public boolean isDownloadFileAvailable(String url) {
		return false;
	}

	@Override
	public boolean checkLinks(DownloadLink[] downloadLinks) {
		return false;
	}

	@Override
	public void renameFolder(String folderId, String name) {
		
	}

	@Override
	public void renameFile(String fileId, String name) {
		
	}

}
