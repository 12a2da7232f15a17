/*
 * Keeps a list of tracks with a cursor and a shuffle order; next() and previous() move the cursor
 * along the list order or, in shuffle mode, along the drawn order, and wrap around only when
 * repeat is ALL_TRACKS. Cursor and order changes hold the lock on Playlist.class, which every
 * instance shares and which sync() enters as a barrier. PlaylistExpander collects tracks from
 * resource arrays and remote lists, and its build() turns them into a Playlist. PlaylistFile
 * writes a playlist as JSON to app storage and, after load(), createPlaylist() reads it back.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A screen's list of tracks with its cursor, its play order and play modes and the player state
 * the screen shows for it. PlaylistExpander builds one from the screen's arrays, PlaylistFile
 * keeps one in the app's storage.
 */
public class Playlist {

    /**
     * SHUFFLE makes next() and previous() follow the order array; SEQUENTIAL follows list
     * positions 0, 1, 2 and so on.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the cursor on automatic advances only; ALL_TRACKS wraps at both ends of the
     * play order.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * next() uses this to tell an automatic advance at a track's end from a user's skip, since
     * ONE_TRACK repeat applies only to the former.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    String id;
    String title;
    String folder;
    String activityClassName;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistFile does not write this field, so a loaded playlist starts as Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String description, imageUrl, author, link;

    private final List<AudioItem> items;
    /** The list indexes in the order shuffle drew them. */
    private final int[] order;
    /**
     * -1 when there is no current track, as build() gives for an empty list and createPlaylist()
     * gives for a file without currentIndex.
     */
    private int currentIndex;

    /**
     * Starts the shuffle order as the identity 0 to n-1, so SHUFFLE mode plays in list order until
     * shuffle() draws a new order. The list is kept as given, not copied.
     */
    private Playlist(List<AudioItem> items, int currentIndex) {
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.currentIndex = currentIndex;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int i) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getItemUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        // Takes the same class lock as next(), previous() and shuffle(), so a cursor change never
        // lands in the middle of one of them.
        synchronized (Playlist.class) {
            currentIndex = i;
        }
    }

    boolean isCurrentIndex(int i) {
        // False whenever the cursor is -1 or past the end, even when i equals it.
        return isValidIndex(i) && i == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack, so with duplicates the first matching track wins; -1 when no
            // track matches.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on uri; the first hit wins, and -1 means the uri is absent.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order; true when it names a track to play.
     */
    boolean next(AdvanceReason reason) {
        synchronized (Playlist.class) {
            // Repeat-one replays the same track on automatic advances only; a manual skip falls
            // through to the normal move.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
                return isValidIndex(currentIndex);
            }
            int[] play = playOrder();
            // -1 when the cursor is not in the play order, for example a cursor of -1 on a list
            // that has tracks; the next step then picks play[0], the first track.
            int position = positionOf(play);
            if (position + 1 < play.length) {
                currentIndex = play[position + 1];
            } else if (repeatMode == RepeatMode.ALL_TRACKS && play.length > 0) {
                currentIndex = play[0];
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Moves the cursor to the previous track in play order; true when it names a track to play.
     */
    boolean previous() {
        synchronized (Playlist.class) {
            int[] play = playOrder();
            int position = positionOf(play);
            // From the first track, or with no cursor (position -1), ALL_TRACKS wraps to the last
            // entry of the play order; other modes return false and leave the cursor unchanged.
            if (position > 0) {
                currentIndex = play[position - 1];
            } else if (repeatMode == RepeatMode.ALL_TRACKS && play.length > 0) {
                currentIndex = play[play.length - 1];
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Draws a new play order that starts with the current track. The list order and the cursor
     * stay as they are.
     */
    void shuffle() {
        synchronized (Playlist.class) {
            // Every index except the current one is drawn; when the cursor is not valid, all
            // indexes are drawn.
            List<Integer> drawn = new ArrayList<>();
            for (int i = 0; i < order.length; i++) {
                if (i != currentIndex) {
                    drawn.add(i);
                }
            }
            Collections.shuffle(drawn);
            if (isValidIndex(currentIndex)) {
                // Putting the current track first means turning shuffle on does not jump away from
                // it: with 4 tracks at index 2, the order becomes 2 followed by 0, 1 and 3 in
                // random order.
                drawn.add(0, currentIndex);
            }
            // drawn always has order.length entries, so every slot of order is overwritten.
            for (int k = 0; k < order.length; k++) {
                order[k] = drawn.get(k);
            }
        }
    }

    private int[] playOrder() {
        int[] play = new int[order.length];
        for (int k = 0; k < play.length; k++) {
            // In SEQUENTIAL mode the drawn order is ignored but not reset, so switching back to
            // SHUFFLE resumes the last draw.
            play[k] = shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
        }
        return play;
    }

    private int positionOf(int[] play) {
        for (int k = 0; k < play.length; k++) {
            if (play[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // Compares ids only, null-safe, so two playlists whose ids are both null count as the
        // same.
        return other != null && TextUtils.equals(id, other.id);
    }

    boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // Compares id, size, cursor and each track by isSameTrack; the modes and the shuffle order
        // are not compared, since hasSameOrder covers the order.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        // Compares the effective play orders, so two SEQUENTIAL playlists of equal size always
        // match, whatever their draws.
        return isSamePlaylist(other) && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * A barrier before a screen compares its list with the service's: it waits for the cursor and
     * order changes under way.
     */
    static void sync() {
        // The lock is shared by all instances, so this waits for a change to any playlist, not
        // only the screen's own.
        synchronized (Playlist.class) {
            // nothing more: entering the lock is the barrier
        }
    }

    /**
     * Whether a screen's arrays name a playlist or feed that its manager must expand.
     */
    static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes) {
        String[] types = ctx.getResources().getStringArray(typesArrayRes);
        String[] files = ctx.getResources().getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays; files is read only to bound the loop.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A type name that is not in AudioItem.Type makes valueOf throw
            // IllegalArgumentException.
            AudioItem.Type type = typeOf(types[i]);
            if (type == AudioItem.Type.PLAYLIST || type == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.Type typeOf(String name) {
        // Locale.ROOT keeps the upper-casing the same under every device locale, so " feed" always
        // becomes FEED.
        return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        // The whole body is buffered and then decoded as UTF-8 in one step, so a multi-byte
        // character split across two reads stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Builds a playlist from a screen's four index-aligned arrays (file, title, description, type).
     * The screen adds its fixed tracks; a manager expands them on its worker thread, where each
     * playlist (M3U or PLS) or feed (RSS) entry is fetched and replaced by the tracks it lists.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE }

        /**
         * Becomes the playlist's id, and its part before the last '/' becomes the folder.
         */
        String path;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String description, imageUrl, author, link;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because expand() runs on a worker while the screen polls isPending() and
         * isRunning().
         */
        private volatile State state = State.PENDING;
        /**
         * Set by cancel() from another thread and read by expand() before each entry.
         */
        private volatile boolean cancelled;

        /**
         * The screen's side: the tracks come from addTracks, the list's id from path.
         */
        PlaylistExpander(Context context) {
            this(null, "");
        }

        PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // titles, descriptions and types need at least as many entries as files, or this
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], typeOf(types[i])));
            }
            return this;
        }

        /**
         * Appends to the same items as addTracks, so the fixed tracks come first; entries keep
         * their array order, and each playlist or feed entry is replaced in place by the tracks
         * fetched for it.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // A cancel skips the remaining entries but still ends in DONE, keeping the tracks
            // gathered so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = typeOf(types[i]);
                if (type == AudioItem.Type.PLAYLIST || type == AudioItem.Type.FEED) {
                    try {
                        items.addAll(fetch(files[i], type == AudioItem.Type.FEED, titles[i], descriptions[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // A list that can't be had drops its entry
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                }
            }
            state = State.DONE;
            return this;
        }

        private static List<AudioItem> fetch(String address, boolean feed, String title, String description)
                throws IOException, XmlPullParserException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 15 s for connecting and 15 s for each read, so a dead server fails the entry instead
            // of hanging the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A feed is parsed straight from the stream, while a playlist is first read whole as
            // UTF-8 text; either way the connection is dropped afterwards.
            try (InputStream in = connection.getInputStream()) {
                return feed ? readFeed(url, in) : readPlaylist(url, readText(in), title, description);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The tracks of an M3U (one address a line, #EXTINF titles) or PLS (FileN=, TitleN=) list.
         */
        private static List<AudioItem> readPlaylist(URL base, String text, String title, String description)
                throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            String[] lines = text.split("\r?\n");
            // A PLS file starts with [playlist], matched case-insensitively after trimming; any
            // other text is read as M3U.
            if (text.trim().regionMatches(true, 0, "[playlist]", 0, 10)) {
                Map<String, String> files = new LinkedHashMap<>();
                Map<String, String> titles = new HashMap<>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // A line without '=' gives an empty key and is skipped; "File2=a.mp3" gives
                    // the key "file2", and so the number "2".
                    String key = line.substring(0, Math.max(equals, 0)).trim().toLowerCase(Locale.ROOT);
                    if (key.startsWith("file")) {
                        // The LinkedHashMap keeps the File lines in file order; a repeated number
                        // takes the later address but keeps its first place.
                        files.put(key.substring(4), line.substring(equals + 1).trim());
                    } else if (key.startsWith("title")) {
                        titles.put(key.substring(5), line.substring(equals + 1).trim());
                    }
                }
                for (Map.Entry<String, String> file : files.entrySet()) {
                    // Titles pair with files by number, so Title2 names File2 wherever it appears;
                    // a file with no title gets the entry's title.
                    tracks.add(track(base, file.getValue(), titles.get(file.getKey()), title, description));
                }
            } else {
                String trackTitle = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        // "#EXTINF:215,Artist - Song" gives "Artist - Song" for the next address
                        // line; without a comma the entry's title is used.
                        trackTitle = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(track(base, line, trackTitle, title, description));
                        // Each #EXTINF title serves one address only.
                        trackTitle = null;
                    }
                }
            }
            return tracks;
        }

        /**
         * The tracks of an RSS feed: each item's enclosure, with its title and description.
         */
        private static List<AudioItem> readFeed(URL base, InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> tracks = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            String title = null, description = null, enclosure = null;
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events, so the name checks simply fail on them.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    inItem = true;
                    // Cleared at each item, so one item's values never leak into the next.
                    title = description = enclosure = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                    title = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                    description = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                    enclosure = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    if (enclosure != null) {
                        // An item without an enclosure is skipped; an item with no title gets ""
                        // as the track title.
                        tracks.add(track(base, enclosure, title, "", description));
                    }
                }
            }
            return tracks;
        }

        private static AudioItem track(URL base, String address, String trackTitle, String title, String description)
                throws IOException {
            // Relative addresses resolve against the list's own URL, so "a.mp3" in a list at
            // /p/list.m3u becomes /p/a.mp3 on the same host. A malformed address throws
            // MalformedURLException, which drops the whole list in expand().
            return new AudioItem(TextUtils.isEmpty(trackTitle) ? title : trackTitle,
                    new URL(base, address).toString(), description, AudioItem.Type.REMOTE);
        }

        Playlist build() {
            // The items are copied, so the built playlist does not change with the expander; the
            // cursor starts at 0, or at -1 when there are no items.
            Playlist playlist = new Playlist(new ArrayList<>(items), items.isEmpty() ? -1 : 0);
            playlist.id = path;
            playlist.title = title;
            // A path of "shows/news" gives the folder "shows"; a null path or one without '/'
            // gives "".
            playlist.folder = path != null && path.lastIndexOf('/') >= 0 ? path.substring(0, path.lastIndexOf('/')) : "";
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            return playlist;
        }

        void cancel() {
            // Only stops expand() between entries; a fetch already under way runs to its end.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's storage and loads it back.
     */
    public static class PlaylistFile {

        public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that other threads polling the is...() checks see each change.
         */
        volatile FileState state = FileState.IDLE;
        long lastModified;

        private final Playlist playlist;
        private String text;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context ctx, String filename) throws IOException {
            // setState leaves CANCELLED in place, so a cancel before load returns at once, and a
            // cancel during it keeps the final state CANCELLED.
            setState(FileState.LOADING);
            if (isCancelled()) {
                return;
            }
            try (InputStream in = ctx.openFileInput(filename)) {
                lastModified = ctx.getFileStreamPath(filename).lastModified();
                text = readText(in);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
            // A file holding only whitespace counts as FAILED, though its text is still kept for
            // createPlaylist().
            setState(text.trim().isEmpty() ? FileState.FAILED : FileState.DONE);
        }

        /**
         * Moves to the given state unless a cancel came first.
         */
        private void setState(FileState next) {
            if (state != FileState.CANCELLED) {
                state = next;
            }
        }

        Playlist createPlaylist(Context ctx) throws IOException {
            // load() must have read the file first.
            if (text == null) {
                throw new IOException("No playlist file loaded");
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // uri and type are required, so an entry missing either throws JSONException
                    // and fails the whole file; title and description fall back to "".
                    AudioItem item = new AudioItem(entry.optString("title"), entry.getString("uri"),
                            entry.optString("description"), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    items.add(item);
                }
                // A file without currentIndex loads with no current track. The shuffle draw is not
                // stored, so the order starts as the identity.
                Playlist loaded = new Playlist(items, json.optInt("currentIndex", -1));
                // optString with a null fallback gives back null for fields that save() left out,
                // because putting a null value removes the key.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // The three modes are required: a missing key throws JSONException and an unknown
                // name throws IllegalArgumentException, and the catch below turns both into
                // IOException.
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.link = json.optString("link", null);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Malformed playlist file", e);
            }
        }

        void save(Context ctx, String filename) throws IOException {
            // Sets state directly rather than through setState, so saving goes ahead even after a
            // cancel.
            state = FileState.SAVING;
            try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null artist, album or year is left out of the entry and reads back as ""
                    // through optString.
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("link", playlist.link).put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                // JSONException is wrapped, so callers handle a single IOException type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Reached only after try-with-resources has closed the stream, so DONE means the file
            // is fully written.
            state = FileState.DONE;
        }

        boolean isLoading() {
            return state == FileState.LOADING;
        }

        boolean isSaving() {
            return state == FileState.SAVING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean isFailed() {
            return state == FileState.FAILED;
        }
    }
}
