package com.mivorio.dev628657.app616871;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * Opens HTTP connections and copies their content to a file, reporting progress to a
 * {@link ProgressListener} that can stop the copy.
 */
public class DownloadHelper
{
    public interface ProgressListener
    {
        int getBufferSize();

        /**
         * @return True to stop the download.
         */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * The connection is not yet connected. acceptHeader and headers may be null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) throw new IOException("Not an HTTP URL: " + url);

        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return (HttpURLConnection) connection;
    }

    /**
     * Compares the media type of the response, without parameters such as the charset, with each
     * of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
    {
        String contentType = connection.getContentType();
        if (contentType == null) return false;

        int pos = contentType.indexOf(';');
        if (pos >= 0) contentType = contentType.substring(0, pos);
        contentType = contentType.trim();
        for (String mimeType : mimeTypes)
        {
            if (contentType.equalsIgnoreCase(mimeType)) return true;
        }
        return false;
    }

    /**
     * Copies the response body to the file. The listener is called after each full buffer and at
     * the end. When it asks to stop, or the copy fails, the partial file is deleted.
     */
    public static void download(HttpURLConnection connection, File to, ProgressListener listener) throws IOException
    {
        boolean complete = false;
        try
        {
            int responseCode = connection.getResponseCode();
            if ( (responseCode < 200) || (responseCode >= 300) )
            {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }

            int length = connection.getContentLength();
            if (length >= 0) listener.setTotalBytes(length);

            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to))
            {
                int filled;
                do
                {
                    // Fill the whole buffer, or up to the end of the stream.
                    filled = 0;
                    int read = 0;
                    while ( (filled < buffer.length) && ((read = in.read(buffer, filled, buffer.length - filled)) != -1) )
                    {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    if (listener.onProgress(total)) return;
                }
                while (filled == buffer.length);
            }
            complete = true;
        }
        finally
        {
            connection.disconnect();
            if (!complete) to.delete();
        }
    }
}
