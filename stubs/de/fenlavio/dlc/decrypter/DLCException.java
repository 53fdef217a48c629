/*
 * Stand-in for the DLC decrypter library (see DLCDecrypter): a container that cannot be read.
 */
package de.fenlavio.dlc.decrypter;

public class DLCException extends Exception {

	private static final long serialVersionUID = 1L;

	DLCException(Throwable cause) {
		super(cause);
	}
}
