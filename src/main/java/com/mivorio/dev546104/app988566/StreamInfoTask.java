/*
 * Reads stream details from the response headers only, through MetadataTask's connect(), number()
 * and describe().
 */
package com.mivorio.dev546104.app988566;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a remote track's server for it and reads what the answer's headers tell about the stream:
 * its name (icy-name) and bitrate in kbit/s (icy-br). The body is left unread.
 */
public class StreamInfoTask extends MetadataTask<String> {

    public StreamInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata read(String url) throws IOException {
        HttpURLConnection connection = connect(new URL(url), null);
        String name = connection.getHeaderField("icy-name");
        String bitrate = connection.getHeaderField("icy-br");
        connection.disconnect();
        // A missing icy-br header gives bitrate 0; a missing icy-name is passed on as null.
        return describe(name, bitrate != null ? number(bitrate) : 0);
    }
}
