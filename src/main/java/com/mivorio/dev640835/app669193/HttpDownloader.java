/*
 * Static helpers meant to be used in order: connect opens the request, hasUnacceptableContentType
 * lets the caller reject the answer before reading it, and download streams the body to a file.
 * During the copy a ProgressListener is told the expected size once and the running byte count
 * after every block, and it can stop the copy.
 */
package com.mivorio.dev640835.app669193;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP downloads: opens a connection, checks its content type and copies its body to a file,
 * reporting progress as it goes.
 */
public final class HttpDownloader {

    /** Told the expected size and the bytes read so far; onProgress returns true to cancel. */
    public interface ProgressListener {
        boolean onProgress(long downloadedBytes);

        void addTotalBytes(long bytes);
    }

    private HttpDownloader() { }

    /**
     * Connects to url with the given Accept header and time-outs; a null userAgent keeps the
     * default.
     */
    static HttpURLConnection connect(String url, String acceptHeader, String userAgent,
                                     int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Opening the connection here makes a bad host or a refused connection throw IOException
        // from this method, not at the first read.
        connection.connect();
        return connection;
    }

    /** True when the response's content type, without its parameters, is one of the given ones. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String type = connection.getContentType();
        if (type != null) {
            // Drops the parameters, so "audio/mpeg; charset=UTF-8" becomes "audio/mpeg" before the
            // case-insensitive match; a response with no content type counts as acceptable.
            type = type.split(";")[0].trim();
            for (String unacceptable : unacceptableMimeTypes) {
                if (unacceptable.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the response body to the file; an HTTP error throws. When the listener cancels, the
     * copy stops and the partial file is deleted.
     */
    static void download(HttpURLConnection connection, File to, ProgressListener listener) throws IOException {
        boolean cancelled = false;
        // getContentLength is -1 when the server sends no length, so the total is reported only
        // for a known size.
        if (connection.getContentLength() > 0) {
            listener.addTotalBytes(connection.getContentLength());
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            // cancelled is checked before every read, so the copy ends right after the block that
            // onProgress answered true to.
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                // The count is cumulative: with full 8192-byte reads, a 20000-byte body reports
                // 8192, then 16384, then 20000.
                cancelled = listener.onProgress(total);
            }
        } finally {
            // Runs after try-with-resources has closed both streams, whether the copy ended
            // normally, by cancel or by an exception.
            connection.disconnect();
        }
        if (cancelled) {
            // Only a cancelled copy deletes its file; a finished file stays for the caller.
            to.delete();
        }
    }
}
