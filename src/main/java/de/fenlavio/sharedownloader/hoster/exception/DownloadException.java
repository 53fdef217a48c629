/*
 * Checked exception that carries only a detail message.
 */
package de.fenlavio.sharedownloader.hoster.exception;

public class DownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadException(String detailMessage) {
		super(detailMessage);
	}
}
