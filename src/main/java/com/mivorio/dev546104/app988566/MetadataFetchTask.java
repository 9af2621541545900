/*
 * Implements read for MetadataTask: it opens the page through connect, joins its lines without
 * separators, strips the tags and splits the text into fields. A thrown Failure or IOException is
 * turned into onDownloadFailed by MetadataTask.
 */
package com.mivorio.dev546104.app988566;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the status page "/7.html" of a live stream's server and reads it into a
 * StreamMetadata. The page's body holds seven comma-separated fields: current listeners, stream
 * status (1 online), peak listeners, max listeners, unique listeners, bitrate and the song title,
 * which may itself hold commas.
 */
public class MetadataFetchTask extends MetadataTask<String> {

    public MetadataFetchTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata read(String streamUrl) throws IOException {
        // The server sends the page only to a browser; any other client gets the stream.
        HttpURLConnection connection = connect(new URL(new URL(streamUrl), "/7.html"), "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; )
                page.append(line);
        } finally {
            connection.disconnect();
        }
        // The limit of 7 keeps commas inside the title; example: 3,1,10,100,5,128,A, B gives the
        // title A, B. A page with fewer than seven fields is a format error, and so is a numeric
        // field that number cannot parse.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            throw new Failure(ERROR_FORMAT);
        return new StreamMetadata(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                number(fields[4]), number(fields[5]), fields[6].trim());
    }
}
