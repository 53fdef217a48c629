/*
 * Maps integer ids to upload service strings: adding an existing id replaces its entry, and
 * lookups of unknown ids return null.
 */
package de.fenlavio.sharedownloader.upload;

import java.util.HashMap;

public class FileUploadController {


	HashMap<Integer, String> uploadTable;

	public FileUploadController() {
		super();
		uploadTable = new HashMap<Integer, String>();
	}

	public void addFileUploadService(Integer id, String service) {
		uploadTable.put(id, service);
	}

	public String getFileUploadServer(Integer id) {
		return uploadTable.get(id);
	}

	public void removeFileUploadServer(Integer id) {
		uploadTable.remove(id);
	}
}
