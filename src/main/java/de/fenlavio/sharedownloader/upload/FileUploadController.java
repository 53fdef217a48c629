package de.fenlavio.sharedownloader.upload;

import java.util.HashMap;

/**
 * Maps an Integer id to a service string. Adding an existing id replaces its entry, and an unknown
 * id reads as null.
 */
public class FileUploadController {


	HashMap<Integer, String> uploadStable;

	public FileUploadController() {
		super();
		uploadStable = new HashMap<Integer, String>();
	}

	public void addFileUploadService(Integer id, String service) {
		uploadStable.put(id, service);
	}

	public String getFileUploadServer(Integer id) {
		return uploadStable.get(id);
	}

	public void removeFileUploadServer(Integer id) {
		uploadStable.remove(id);
	}
}
