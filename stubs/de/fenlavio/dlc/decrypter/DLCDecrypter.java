/*
 * Stand-in for the DLC decrypter library de.fenlavio.dlc.decrypter, which is not served and whose
 * key service cannot be reached. It reads a plain container of the form
 * <dlc><file url="..." name="..." size="..."/>...</dlc> and nothing encrypted.
 */
package de.fenlavio.dlc.decrypter;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DLCDecrypter {

	/**
	 * Reads the links of the container; throws DLCException if the file is no container or holds
	 * no link.
	 */
	public static DLCContent decrypt(File file) throws DLCException {
		ArrayList<DLCFile> files = new ArrayList<DLCFile>();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("file");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				String size = element.getAttribute("size");
				files.add(new DLCFile(element.getAttribute("url"), element.getAttribute("name"),
						size.length() == 0 ? 0 : Long.parseLong(size)));
			}
		} catch (Exception e) {
			throw new DLCException(e);
		}
		if (files.isEmpty())
			throw new DLCException(new IllegalArgumentException("no links in " + file));
		return new DLCContent(files);
	}
}
