/*
 * Runs once per stream address. doInBackground asks the stream's host for its status page and
 * parses the comma-separated body into a DownloadResult; on any failure it keeps a reason code and
 * returns the shared empty result. onPostExecute then reports the reason, if there is one, and the
 * result to the listener on the UI thread.
 */
package com.mivorio.dev640835.app669193;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status from its ShoutCast server's status page (/7.html on the stream's
 * host and port) and hands it to a ResultListener on the UI thread.
 */
public class MetadataFetchTask extends TrackInfoTask<String, DownloadResult> {

    /**
     * Receives a stream's status; a failure is reported first through onStatus, then onResult
     * gets DownloadResult.empty().
     */
    public interface ResultListener {

        void onResult(DownloadResult result);

        /**
         * The stream's address with the reason it gave no status: -1 the answer was not a status
         * page, -2 the server could not be reached or read, -3 it answered with an HTTP error.
         */
        void onStatus(String address, int code);
    }

    /** The server answered with something other than a status page. */
    private static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    private static final int CONNECTION_FAILED = -2;
    /** The server answered with an HTTP error status. */
    private static final int HTTP_ERROR = -3;

    // The body of a ShoutCast v1 status page: current,status,peak,max,unique,bitrate,song
    private static final Pattern STATUS_PAGE = Pattern.compile(
            "<body[^>]*>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // A status page is short; a server that sends its stream instead is not read further.
    private static final int MAX_PAGE_CHARS = 8192;

    private final ResultListener listener;
    /**
     * address and failure are set in doInBackground and read in onPostExecute; failure stays 0
     * when the page was parsed.
     */
    private String address;
    private int failure;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... streamUrls) {
        address = streamUrls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(address);
            // Keeps the stream's protocol, host and port and swaps only the path, so a stream on
            // port 8000 at /live is asked for /7.html on port 8000. A url without a port gives -1,
            // which URL takes as the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // ShoutCast gives the status page to browsers only, and its stream to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; any answer other than 200 is reported as
            // HTTP_ERROR without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failure = HTTP_ERROR;
                return DownloadResult.empty();
            }
            // find() is used rather than matches(), so markup around the body tag is allowed.
            Matcher page = STATUS_PAGE.matcher(read(connection));
            if (!page.find()) {
                failure = NOT_A_STATUS_PAGE;
                return DownloadResult.empty();
            }
            DownloadResult result = new DownloadResult();
            // The page's field order differs from the result's: "12,1,40,100,30,128,Song" gives 12
            // current, status 1, peak 40, max 100, 30 unique, bitrate 128 and the song "Song".
            result.currentListeners = Integer.parseInt(page.group(1));
            result.status = Integer.parseInt(page.group(2));
            result.peakListeners = Integer.parseInt(page.group(3));
            result.maxListeners = Integer.parseInt(page.group(4));
            result.uniqueListeners = Integer.parseInt(page.group(5));
            result.bitrate = Integer.parseInt(page.group(6));
            result.songTitle = page.group(7);
            return result;
        } catch (IOException e) {
            failure = CONNECTION_FAILED;
            return DownloadResult.empty();
        } finally {
            // connection is null when the url could not be built, so there is nothing to
            // disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Reads the start of the answer; the connection's disconnect closes the stream.
    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[1024];
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        // The length is checked before each read, so the text can pass the limit by up to one
        // buffer; after eight full reads of 1024 chars it holds 8192 and the loop stops.
        for (int count; page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1; ) {
            page.append(buffer, 0, count);
        }
        return page.toString();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // onStatus comes first, so the listener knows the reason before it gets the empty result;
        // onResult is always called.
        if (failure != 0) {
            listener.onStatus(address, failure);
        }
        listener.onResult(result);
    }
}
