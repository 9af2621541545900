/*
 * Streams one HTTP response into a file, checking the status and the content type before a byte is
 * written. start reads the body in 8192-byte buffers, calls onProgress whenever another
 * getChunkSize bytes have arrived, and once more with the total at the end. Finally blocks close
 * the connection and, on any failure or cancellation, delete the partial file.
 */
package com.mivorio.dev546104.app988566;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** The HTTP transfer of one file, which reports its progress to a {@link TaskCallback}. */
final class DownloadTask {

    interface TaskCallback {
        /** The bytes to read between two progress reports. */
        int getChunkSize();

        /** Told the bytes read so far, after each chunk and at the end; true cancels the transfer. */
        boolean onProgress(long progressBytes);

        /** Told the length of the response, or -1 when the server does not give it. */
        void setTotalBytes(long total);
    }

    private DownloadTask() {
    }

    /**
     * Downloads url into file. The request sends accept as its Accept header when one is given,
     * and a response of a MIME type listed in unacceptableMimeTypes is refused. A refused, failed
     * or cancelled transfer leaves no file; a refusal or failure throws an IOException that says
     * why.
     */
    static void start(String url, File file, String accept, Collection<String> unacceptableMimeTypes,
                      TaskCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + url);
            String type = connection.getContentType();
            // Parameters after the semicolon are dropped, so audio/mpeg; charset=x is compared as
            // audio/mpeg; a missing type is compared as an empty name.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Refused content of type " + mimeType + ": " + url);
            callback.setTotalBytes(connection.getContentLength());

            boolean done = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                // Example with a chunk size of 65536: the first report comes at the read that
                // reaches 65536, the next at least 65536 bytes after that, because reads don't
                // fall on chunk boundaries.
                long nextReport = callback.getChunkSize();
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    read += count;
                    if (read >= nextReport) {
                        cancelled = callback.onProgress(read);
                        nextReport = read + callback.getChunkSize();
                    }
                }
                // The final report comes even after a full read, and true there also cancels; a
                // cancelled transfer returns without throwing and leaves no file.
                done = !cancelled && !callback.onProgress(read);
            } finally {
                // done is also false when the copy throws, so any failure removes the partial
                // file.
                if (!done)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
