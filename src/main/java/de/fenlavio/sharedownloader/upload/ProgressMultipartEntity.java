/*
 * Makes sending a multipart HTTP entity report upload progress: writeTo passes the output through
 * an inner stream that counts bytes and notifies the registered listener with total length and
 * bytes sent.
 */
package de.fenlavio.sharedownloader.upload;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    /**
     * May stay null; bytes are then still counted, but nothing is reported.
     */
    private UploadProgress listener = null;

    public void setUploadListener(UploadProgress listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream));
    }

    // Counts every written byte and reports it together with the total content length.
    private class ProgressOutputStream extends OutputStream {
        private OutputStream out;
        private long progressBytes = 0;
        private long length;

        public ProgressOutputStream(OutputStream out) {
            this.out = out;
            // Read once per writeTo call, so every report in that call uses the same total.
            length = ProgressMultipartEntity.this.getContentLength();
        }

        @Override
        public void write(int oneByte) throws IOException {
            // Array writes fall back to OutputStream's per-byte loop, so the listener fires once
            // per byte.
            out.write(oneByte);
            progressBytes++;
            if (listener != null) listener.onProgress(length, progressBytes);
        }
    }

    public interface UploadProgress {
        void onProgress(long total, long current);
    }
}
