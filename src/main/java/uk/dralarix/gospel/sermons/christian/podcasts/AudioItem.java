/*
 * A mutable value for one track: the constructor sets uri, title, description and type, and the
 * other fields are filled in afterwards. isSameAs compares by uri and title, and one shared EMPTY
 * instance matches nothing, not even itself. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, and CREATOR links the two.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode of a podcast feed, a remote audio file, a live stream or an
 * audio file in the app's assets. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is. The names in lower case are the entries of the R.array.*_track_types arrays.
     */
    public enum TrackType {
        /** An audio file in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file on the device. */
        FILE,
        /** An audio file on a server, which can be streamed or downloaded. */
        REMOTE,
        /** A live stream, which can only be streamed. */
        STREAM,
        /** A podcast feed, which the playlist manager expands into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown or missing names read as REMOTE.
         */
        static TrackType fromName(String name) {
            // Case and surrounding spaces are ignored, e.g. " Podcast " reads as PODCAST.
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            // Null, empty or unrecognised names give REMOTE instead of throwing.
            return REMOTE;
        }
    }

    /**
     * One instance compared by reference in isSameAs; its fields are public, so writing to it
     * would change it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /**
     * The date as the feed gives it; DateParser reads it.
     */
    public String date;
    /**
     * Length in seconds, 0 when not known.
     */
    public int duration;
    public TrackType type;

    /**
     * artist, album and date stay null and duration 0 until set; type must be non-null for
     * isLiveStream and writeToParcel.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads six strings, the duration, then the type's name, the same order writeToParcel writes.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        // valueOf, not fromName, so an unknown name throws; writeToParcel always writes a
        // constant's name.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * The shared item that stands for no track. It is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or the first is the same track as the second.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null second item against a non-null first gives false.
        if (first == null) {
            return second == null;
        }
        return first.isSameAs(second);
    }

    /**
     * The same track: same address and same title. The empty item is the same as no other.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == this) {
            // EMPTY is not the same as itself.
            return this != EMPTY;
        }
        // Type, description and other fields are ignored, so a STREAM and a REMOTE item with the
        // same uri and title are the same track.
        return other != null && other != EMPTY && this != EMPTY
                && equalStrings(uri, other.uri) && equalStrings(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE || (uri != null && (uri.startsWith("file:") || uri.startsWith("/")));
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /**
     * Remote files can be kept in the audio cache; live streams cannot.
     */
    public boolean isDownloadable() {
        // Decided by the uri more than the type: a REMOTE item with a file: uri is not
        // downloadable, while a PODCAST item with an http uri is.
        return isRemote() && !isLiveStream();
    }

    private static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel layout; a new field must go at the same place in the Parcel
        // constructor.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        // Written by name so the reader can rebuild it with valueOf.
        dest.writeString(type.name());
    }

    /**
     * Android finds the Parcelable factory by this public static name.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
