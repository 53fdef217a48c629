/*
 * Stand-in for the DLC decrypter library (see DLCDecrypter): the links of one container.
 */
package de.fenlavio.dlc.decrypter;

import java.util.ArrayList;

public class DLCContent {

	private ArrayList<DLCFile> dlcFiles;

	DLCContent(ArrayList<DLCFile> dlcFiles) {
		this.dlcFiles = dlcFiles;
	}

	public ArrayList<DLCFile> getDlcFiles() {
		return dlcFiles;
	}
}
