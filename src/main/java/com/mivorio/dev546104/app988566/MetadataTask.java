/*
 * The base of the track-info tasks: subclasses implement read, and doInBackground turns its
 * outcome into either a StreamMetadata or a stored source and error code, which onPostExecute
 * delivers. A Failure carries its own code, and any other IOException counts as ERROR_CONNECTION.
 * connect, number and describe are shared helpers that subclasses use while reading.
 */
package com.mivorio.dev546104.app988566;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The base of the track-info tasks: it reads one source's metadata in the background and hands
 * the result, or the failed source and an error code, to its listener on the main thread. A
 * cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    /** The connection was refused or broke. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The source was read but could not be understood. */
    public static final int ERROR_FORMAT = -3;

    /** Hears how a task ended: the metadata, or the source (a URL for the remote tasks) and why it failed. */
    public interface MetadataListener {
        void onMetadataDownloaded(StreamMetadata metadata);

        void onDownloadFailed(String source, int errorCode);
    }

    /** A failure with its error code. */
    protected static class Failure extends IOException {
        final int errorCode;

        Failure(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    private final MetadataListener listener;
    private String source;
    private int errorCode;

    protected MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    protected abstract StreamMetadata read(Params source) throws IOException;

    @Override
    protected final StreamMetadata doInBackground(Params... params) {
        // The source is recorded before read so that a failure can name it; String.valueOf turns a
        // null parameter into the text null.
        source = String.valueOf(params[0]);
        try {
            return read(params[0]);
        } catch (Failure e) {
            errorCode = e.errorCode;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // Only a null result counts as a failure, so read has to throw to report a specific code.
        if (result != null)
            listener.onMetadataDownloaded(result);
        else
            listener.onDownloadFailed(source, errorCode);
    }

    /** Connects to the url, sending the user agent unless it is null; an HTTP error fails. */
    static HttpURLConnection connect(URL url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        // Any status other than 200 fails; the connection is closed here because the caller never
        // receives it.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Failure(ERROR_HTTP);
        }
        return connection;
    }

    /** The whole number that a field holds, such as " 128"; anything else fails with ERROR_FORMAT. */
    static int number(String field) throws Failure {
        try {
            // parseInt accepts a sign such as +5, but 1.5 or a value beyond the int range fails.
            return Integer.parseInt(field.trim());
        } catch (NumberFormatException e) {
            throw new Failure(ERROR_FORMAT);
        }
    }

    /** A track's name and bitrate, online and with no listener figures; empty() when it tells neither. */
    static StreamMetadata describe(String name, int bitrate) {
        if (name == null && bitrate == 0)
            return StreamMetadata.empty();
        // The values follow the constructor's order as MetadataFetchTask fills it: 0 listeners,
        // status 1, no peak, maximum or unique counts, then the bitrate and the name. Example:
        // describe(null, 128) gives an empty name at bitrate 128.
        return new StreamMetadata(0, 1, 0, 0, 0, bitrate, name != null ? name : "");
    }
}
