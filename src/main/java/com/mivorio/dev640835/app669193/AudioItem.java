/*
 * Holds one track's texts and uri with its Type, and carries it between components as a
 * Parcelable. The constructor turns null texts into empty strings, so the string checks here never
 * meet null. Artist, album and year start empty and are set afterwards. Two items count as the
 * same track when uri and type match, whatever their texts.
 */
package com.mivorio.dev640835.app669193;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist: an asset file of the screen's folder or an http(s) address, with the
 * texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track's uri is. PLAYLIST and FEED entries exist only before their playlist is expanded.
     */
    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance served by empty(): an ASSET with empty texts and an empty uri.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title, uri, description, artist, album, year;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title != null ? title : "";
        this.uri = uri != null ? uri : "";
        this.description = description != null ? description : "";
        this.artist = "";
        this.album = "";
        this.year = "";
        this.type = type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isShareableLink() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    /**
     * Null-tolerant comparison: two nulls are the same, while a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The read order must match writeToParcel exactly: title, uri, description, type name,
            // then artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        // The type travels as its enum name and is turned back into a Type with Type.valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
