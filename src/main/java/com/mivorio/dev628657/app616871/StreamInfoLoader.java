package com.mivorio.dev628657.app616871;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks a live stream up on its server's status page, /7.html on the stream's host and port.
 */
public class StreamInfoLoader extends TrackInfoTask<String> {
    public StreamInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoData doInBackground(String... streamUris) {
        try {
            return fetchStatus(streamUris[0]);
        } catch (IOException e) {
            return null;
        }
    }

    /** The stream's status; null when the page isn't a status line. */
    static TrackInfoData fetchStatus(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            return TrackInfoData.parseStatus(Playlist.readText(in));
        } finally {
            connection.disconnect();
        }
    }
}
