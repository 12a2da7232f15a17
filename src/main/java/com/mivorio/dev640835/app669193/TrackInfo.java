/*
 * Holds four tag strings filled from a MediaMetadataRetriever. read takes an asset descriptor or a
 * web address as the source and builds the object only after the source is accepted. It releases
 * the retriever on every path.
 */
package com.mivorio.dev640835.app669193;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A file's tags, read with MediaMetadataRetriever; "" where a tag is absent.
 */
public class TrackInfo {

    public String artist, album, year, genre;

    /**
     * Called only once setDataSource has succeeded, so each tag is read from a ready retriever.
     */
    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Reads the tags of an asset (which it closes), or else of the file at a web address; null
     * when the file can't be read.
     */
    static TrackInfo read(AssetFileDescriptor asset, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                        asset.getLength());
            } else {
                // The empty header map requests the address without extra headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike; a failing close is only printed, so the value
            // already returned stands.
            try {
                retriever.release();
                if (asset != null) {
                    asset.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
