/*
 * A checked exception that carries an int status alongside the usual message and cause.
 * Constructors without a status argument leave it at 0, so getStatus returns 0 for them.
 */
package de.fenlavio.sharedownloader.hoster.download;

import java.io.IOException;

public class DownloadStopException extends Exception {

    private static final long serialVersionUID = 8559448640001992982L;
    private int mStatus = 0;

    public DownloadStopException() {
        super();
    }

    public DownloadStopException(int status) {
        super();
        mStatus = status;
    }

    public DownloadStopException(int status, String detailMessage) {
        super(detailMessage);
        mStatus = status;
    }

    public DownloadStopException(String detailMessage) {
        super(detailMessage);
    }

    public DownloadStopException(Throwable throwable) {
        super(throwable);
    }

    public DownloadStopException(int status, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);

        mStatus = status;
    }

    public DownloadStopException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * The message comes from the IOException cause, as with Throwable(Throwable).
     */
    public DownloadStopException(int status, IOException e) {
        super(e);
        mStatus = status;
    }
}
