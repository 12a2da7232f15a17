/*
 * Holds the cache as a HashMap from uri to CacheItem. Setters go through obtain, which creates
 * missing entries, while getters fall back to CacheItem.empty() without storing anything. Only the
 * map crosses a Parcel, so the listener never travels with it.
 */
package com.mivorio.dev640835.app669193;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache as a map from uri to CacheItem. It travels between the cache service and its
 * saver and loader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Written to and read from the cache file as it is (see AudioCacheSaver). */
    final HashMap<String, CacheItem> items;
    /**
     * This field is not written to the Parcel, so an instance made through CREATOR starts without
     * a listener.
     */
    private AudioCache.Listener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Returns the stored item, first creating and storing a new CacheItem when the uri is absent.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getTempPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public void setItemPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        obtain(uri).status = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setItemStatus(String uri, int percentComplete, CacheItem.Status status) {
        // Progress is stored before setItemStatus runs, so the listener is told only after the
        // item already holds the new progress.
        obtain(uri).progress = percentComplete;
        setItemStatus(uri, status);
    }

    @Override
    public void setItemProgress(String uri, int percentComplete) {
        // Only progress changes here, so the listener is not told.
        obtain(uri).progress = percentComplete;
    }

    @Override
    public void setPlaybackPosition(String uri, int positionMs) {
        obtain(uri).playbackPosition = positionMs;
    }

    @Override
    public void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isInCache(String uri) {
        // Unknown uris read the empty item and return false, without adding an entry.
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getItemStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    @Override
    public String getCachePath() {
        // Built on every call from the application's files directory; this method does not create
        // the directory.
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Named after the uri's hash, numbered past the files on disk and the paths other items hold.
     */
    @Override
    public String createFilePath(String uri) {
        // getFileExtensionFromUrl returns the extension without its dot, or an empty string when
        // it finds none, which makes the suffix empty.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension.length() > 0 ? "." + extension : "";
        // For example, a uri with hashCode 255 and extension mp3 tries ff_0.mp3, then ff_1.mp3,
        // and so on in getCachePath(). The loop has no upper bound and stops at the first free
        // name.
        for (int n = 0; ; n++) {
            File file = new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + n + suffix);
            boolean taken = file.exists();
            for (CacheItem item : items.values()) {
                // Every item is checked, including items that are not downloaded, so a path that
                // any item holds blocks the name even when no file exists for it.
                taken |= file.getPath().equals(item.path);
            }
            if (!taken) {
                return file.getPath();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the map is written, as one Serializable, so every CacheItem must be serializable.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            // Wraps the deserialized HashMap in a new map that has no listener.
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
