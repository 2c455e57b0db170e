/*
 * Holds an ordered list of AudioItems with a cursor (currentIndex) and computes the next or
 * previous track from the repeat and shuffle settings, caching a shuffled order between moves.
 * PlaylistExpander assembles a Playlist from a screen's resource arrays, fetching and parsing RSS
 * feeds on the calling thread while a volatile state lets another thread cancel it. PlaylistLoader
 * writes a Playlist as JSON through a temporary file and reads it back, parsing the playlist
 * itself only when getPlaylist asks for it. Both helpers report progress through the shared
 * LoaderState values, and within this code only build and fromJson create Playlist objects.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen, with the current track and the play order.
 *
 * A playlist is built by a PlaylistExpander, from the R.array.*_track_* arrays of a screen, and
 * the podcast feeds among them are expanded into their episodes. A PlaylistLoader saves it to a
 * file and reads it back. AudioService plays it and moves through it with next and previous,
 * following repeatMode and shuffleMode.
 */
public class Playlist {

    /**
     * Only next and previous read it. ONE_TRACK matters only for a COMPLETED advance, so a manual
     * next still moves on, and only ALL_TRACKS wraps at either end of the play order.
     */
    public enum RepeatMode {
        OFF,
        /** The current track plays again when it ends. */
        ONE_TRACK,
        /** After the last track the list starts over. */
        ALL_TRACKS
    }

    /**
     * playOrder reads it on every move. A move made while SEQUENTIAL drops the cached shuffled
     * order, so turning SHUFFLE on again later builds a fresh one.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Where the list of tracks comes from: MANUAL is the list the app's author made (the track
     * arrays).
     */
    public enum PlaylistSource {
        MANUAL
    }

    /**
     * Why the playlist moves on: MANUAL is the user's next; COMPLETED is the end of a track, where
     * ONE_TRACK repeats the track and the end of the list stops unless ALL_TRACKS is set.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * The playlist's key, e.g. "Podcast24802/podcast_playlist_407387_214224_24802". Two lists with
     * the same id are the same playlist (isSamePlaylist).
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    /**
     * The assets folder of the list's ASSET tracks.
     */
    public String folder;
    /**
     * The episode screen that shows this list's tracks.
     */
    public String activityClassName;
    /**
     * The screen the list belongs to, e.g. "Podcast24802": the part of the id before '/'. A class
     * whose name contains it belongs to this list.
     */
    public String ownerName;
    /**
     * Defaults for a new Playlist; build and fromJson both overwrite all three.
     */
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The player's state for this list, as last copied from AudioService.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor, kept as the same object. build passes a fresh ArrayList
     * and fromJson one it has just made, so no other holder shares it.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index: setCurrentIndex rejects all other values, and next and previous
     * only take values from the play order.
     */
    private int currentIndex = -1;

    /** The play order while shuffled: a permutation of the indexes, made when first needed. */
    private int[] shuffleOrder;
    /**
     * One generator per playlist, used only to shuffle the play order.
     */
    private final Random random = new Random();

    /**
     * The folder defaults to the id; fromJson later overwrites it with the saved folder.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        folder = id;
        if (id != null) {
            int slash = id.indexOf('/');
            // For "Podcast24802/podcast_playlist_407387_214224_24802" the slash is at 12, giving
            // "Podcast24802". An id without a slash, or one starting with it, is its own
            // ownerName, and a null id leaves ownerName null.
            ownerName = slash > 0 ? id.substring(0, slash) : id;
        }
    }

    /**
     * Comparisons keep no state between calls, so there is nothing to set up. Kept so that callers
     * can mark where they start comparing a service's list with their own.
     */
    public static void prepare() {
    }

    /**
     * True when the track arrays name a podcast feed, which the playlist manager must expand
     * before the list can be shown.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only indexes present in both arrays are checked, so a PODCAST type past the end of the
        // files array does not make the list expandable.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null for an index outside the list.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 while no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * An index outside the list leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // On a three-track list, setCurrentIndex(5) and setCurrentIndex(-7) both leave
        // currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so with no current track every index, -1 included, answers
        // false.
        return index != -1 && index == currentIndex;
    }

    /**
     * The index of the first track that is the same as the item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first track with this address, or -1.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Calling equals on the argument lets tracks with a null uri be compared without a
                // null check; a null argument finds nothing.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True when the other list is this playlist, though perhaps another copy of it: both have the
     * same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so two lists without ids are not the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean matches(Object other) {
        // Unlike isSamePlaylist, a copy with the same id does not match.
        return other == this;
    }

    /**
     * Moves to the next track in the play order and returns false when there is none to move to:
     * the list is empty, or it ended (COMPLETED past the last track with repeat OFF, or MANUAL past
     * the last track without ALL_TRACKS), and then the current track stays. A track that ends
     * under ONE_TRACK stays current.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // This needs a valid current track. With none, a COMPLETED advance under ONE_TRACK moves
        // to the first track of the play order like any other advance.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With no current track positionOf gives -1, so position + 1 is 0 and the first track of
        // the play order becomes current.
        int position = positionOf(order, currentIndex);
        // Take a sequential three-track list with track 1 current: position is 1, 2 < 3, so track
        // 2 becomes current. From track 2, 3 < 3 fails and the end-of-list rules below apply.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffleOrder = null; // a new order for the next round
                // The order is rebuilt with the track that just ended placed first, as playOrder
                // always puts the current track in front.
                order = playOrder();
            }
            // The first entry is skipped when it is the track that just ended. A new shuffle [2,
            // 0, 1] after track 2 makes track 0 current, while the sequential [0, 1, 2] starts
            // over at 0; a one-track list replays its only track.
            currentIndex = order[order.length > 1 && order[0] == currentIndex ? 1 : 0];
            return true;
        }
        // Reached with repeat OFF or ONE_TRACK; currentIndex is left as it was.
        return false;
    }

    /**
     * Moves to the track before the current one in the play order; from the first track it goes
     * to the last only with ALL_TRACKS, and otherwise returns false and stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        // With no current track, previous starts at the first track of the play order, not the
        // last.
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // From the first track under ALL_TRACKS, the last track of the play order becomes
            // current. Unlike next, this keeps the same shuffled order.
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    /**
     * The indexes in play order. A shuffled order starts with the current track, so that a
     * shuffle switched on while playing plays every other track before the list ends.
     */
    private int[] playOrder() {
        int size = items.size();
        // The sequential order is rebuilt on each call and is simply 0 to size - 1.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Dropping the cached order here means that switching SHUFFLE on later shuffles
            // starting from the track that is current at that moment.
            shuffleOrder = null;
            int[] order = new int[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
            return order;
        }
        // The cached order is reused while the list size stays the same, so next and previous walk
        // one stable order; a size change reshuffles.
        if (shuffleOrder == null || shuffleOrder.length != size) {
            List<Integer> indexes = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                // The current track is left out and then put in front, so the order is still a
                // permutation of all size indexes. With no current track every index is shuffled
                // and none is put first.
                if (i != currentIndex) {
                    indexes.add(i);
                }
            }
            Collections.shuffle(indexes, random);
            if (isValidIndex(currentIndex)) {
                indexes.add(0, currentIndex);
            }
            shuffleOrder = new int[size];
            for (int i = 0; i < size; i++) {
                shuffleOrder[i] = indexes.get(i);
            }
        }
        return shuffleOrder;
    }

    /**
     * A linear search that returns -1 when the index is not in the order, which is always the case
     * for a currentIndex of -1.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the track arrays of a screen, expanding podcast feeds into their
     * episodes. A screen fills in the key (path), modes and episode screen, then calls build; the
     * playlist manager expands the arrays of an expandable list on its worker thread.
     */
    public static class PlaylistExpander {

        /**
         * Fifteen seconds, applied both to connecting to a feed and to each read from it.
         */
        private static final int TIMEOUT_MILLISECONDS = 15000;

        /**
         * The playlist's key, which becomes its id and assets folder.
         */
        public String path;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The class name of the episode screen.
         */
        public String itemClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String category;

        /**
         * Set only by the two-argument constructor or, while it is still null, by the channel
         * title of a parsed feed.
         */
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because expand writes it on the worker thread while cancel and the isX checks
         * may run on another thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed connection in use, published so that cancel can disconnect it from another
         * thread; null between feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // A null title lets the first parsed feed's channel title become the playlist's title.
            this.title = null;
        }

        /**
         * For expanding a playlist that already has an id and a title.
         */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the arrays as they are; podcast feeds among them are not read here.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            // Leaves state untouched, so after only fromResources it is still PENDING and build
            // returns a list.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // The files array sets the track count. A title, description or type array that is
            // shorter gives "" for its missing entries, through entry.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each podcast feed read from its address and replaced by
         * its episodes. A feed that cannot be read fails the expansion: build then returns null.
         * Runs on a worker thread; cancel stops it between feeds and aborts a running download.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that came before expand started keeps its CANCELLED state and nothing is
            // read; build then returns whatever tracks were added before.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length; i++) {
                    // Cancellation is checked before each track, and parseFeed also checks it on
                    // every XML event.
                    if (state == PlaylistLoader.LoaderState.CANCELLED) {
                        return this;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(trackTypes, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        // A feed's episodes are appended in feed order at the position of the
                        // feed's own entry, between the tracks around it.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                // Keeps CANCELLED if cancel came during the last feed, so an expansion that was
                // cut short is not reported as finished.
                if (state != PlaylistLoader.LoaderState.CANCELLED) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                // Likewise, a failure after a cancel, such as a read broken by the disconnect,
                // still reads as cancelled rather than failed.
                if (state != PlaylistLoader.LoaderState.CANCELLED) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /**
         * Null when the expansion failed.
         */
        public Playlist build() {
            // Only FAILED yields null; a cancelled or still pending expander builds a playlist
            // from the tracks it holds.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // A copy, so later calls on this expander do not change the built playlist's tracks.
            Playlist playlist = new Playlist(path, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.activityClassName = itemClassName;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public void cancel() {
            // The state is written first so that the worker's next check sees it; disconnecting
            // the running feed connection can then interrupt a request that is waiting on the
            // network.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local because readFeed may set the field to null between the check
            // and the call.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes an episode (its title,
         * description, enclosure url, pubDate and itunes:duration). The channel's title,
         * description, author and image fill the playlist's where they are not set.
         */
        private void readFeed(String address) throws IOException, XmlPullParserException {
            // openConnection does not send anything yet; getResponseCode below makes the request.
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            // Published before the request is made, so a cancel during connecting or reading can
            // disconnect it.
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLISECONDS);
                http.setReadTimeout(TIMEOUT_MILLISECONDS);
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 becomes a FileNotFoundException, which as an
                    // IOException makes expand fail.
                    throw new FileNotFoundException(address + ": HTTP " + code);
                }
                InputStream in = http.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                http.disconnect();
                // Cleared so that a later cancel does not disconnect a connection that has already
                // finished.
                connection = null;
            }
        }

        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns prefixed names as they are written,
            // which is why the tests below match "itunes:image", "itunes:duration" and
            // "itunes:author" literally.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser determine it from the document itself.
            parser.setInput(in, null);
            // item is non-null only between <item> and </item>, which is how each tag is sorted
            // into belonging to an episode or to the channel.
            AudioItem item = null;
            String channelTitle = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked on every parser event, so a cancel stops parsing partway through a feed;
                // episodes added so far stay in the list.
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return;
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        // Episodes start with null fields and the REMOTE type; the enclosure
                        // supplies their address.
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if ("image".equals(name) && item == null) {
                        // Only the channel's image sets inImage, so that the image's own title,
                        // description and url are not taken as the channel's.
                        inImage = true;
                    } else if ("enclosure".equals(name) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(name) && item == null && imageUrl == null) {
                        // An itunes:image href is used only if no image url has been found yet;
                        // whichever of the two image forms comes first is kept.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("title".equals(name)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the loop's next call moves past the element.
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.title = text;
                        } else if (!inImage && channelTitle == null) {
                            channelTitle = text;
                        }
                    } else if ("description".equals(name)) {
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.description = text;
                        } else if (!inImage && description == null) {
                            description = text;
                        }
                    } else if ("pubDate".equals(name) && item != null) {
                        item.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name) && item != null) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(name) && item == null && author == null) {
                        author = parser.nextText().trim();
                    } else if ("url".equals(name) && inImage && imageUrl == null) {
                        imageUrl = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName())) {
                        // Episodes without an enclosure url, or with an empty one, are dropped at
                        // their end tag.
                        if (item != null && item.uri != null && item.uri.length() > 0) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                }
            }
            // The first feed that has a channel title fills a title that is still null; later
            // feeds leave it unchanged.
            if (title == null) {
                title = channelTitle;
            }
        }

        /**
         * itunes:duration is seconds, "mm:ss" or "hh:mm:ss"; anything else reads as 0.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            // Each part is folded in base 60: "1:02:03" gives ((1 × 60) + 2) × 60 + 3 = 3723 and
            // "45" gives 45, while an empty or non-numeric part, as in "" or "1.5", gives 0.
            for (String part : text.trim().split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        private static String entry(String[] array, int index) {
            // A null array, or an index past its end, gives "" rather than null.
            return array != null && index < array.length ? array[index] : "";
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files directory and reads it back, with the
     * time it was saved (timestamp), so that the playlist manager can tell a stale copy.
     */
    public static class PlaylistLoader {

        /**
         * Shared with PlaylistExpander, whose expand and build use the same values.
         */
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so that another thread can set CANCELLED. load checks for it before
         * starting and after each read, while save ignores it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file read by load was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * The playlist to save or, after load, the one parsed on demand from saved. load clears it
         * so that getPlaylist parses the file just read.
         */
        private Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; an unreadable one another
         * IOException, and the loader has failed.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                // A loader cancelled before load starts reads nothing and stays CANCELLED.
                return;
            }
            state = LoaderState.RUNNING;
            try {
                File file = new File(context.getFilesDir(), fileName);
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // A cancel during the read returns at once: saved, timestamp and playlist
                        // keep their earlier values, and the finally still closes the file.
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The whole file is decoded as UTF-8, the encoding save writes.
                saved = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp fails here with a JSONException, which is turned into
                // an IOException below.
                timestamp = saved.getLong("timestamp");
                playlist = null;
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FINISHED;
                }
            } catch (IOException e) {
                // A missing file's FileNotFoundException also lands here, so a missing file leaves
                // the loader FAILED as well.
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        /**
         * The playlist read by load, or the one given to the constructor.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // The JSON is turned into a playlist only once; later calls return the same object
            // until load runs again.
            if (playlist == null && saved != null) {
                try {
                    playlist = fromJson(saved);
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                    throw new IOException("Bad playlist file", e);
                }
            }
            return playlist;
        }

        /**
         * Writes the playlist with the present time; a write that fails leaves the earlier file in
         * place.
         */
        public void save(Context context, String fileName) throws IOException {
            // save moves to RUNNING whatever the current state, CANCELLED included.
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), fileName);
            // Data is written to fileName.tmp first and moved over fileName only once it is fully
            // written, so any half-written copy is only ever the .tmp file.
            File temp = new File(context.getFilesDir(), fileName + ".tmp");
            try {
                // The timestamp is taken now, so a later load reports the time of this save.
                byte[] data = toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // renameTo returns false rather than throwing, so a failed move is turned into an
                // IOException here.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Writes every playlist field except playbackState and the shuffle order, including
         * currentIndex, so a reload brings back the current track but not the player state;
         * ownerName is recomputed from the id when the file is read.
         */
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            // Enums are stored by name and read back with valueOf.
            json.put("source", playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Each item needs a "type" holding an AudioItem.TrackType name, and the playlist needs
         * "items", "source", "repeatMode" and "shuffleMode", each in the form toJson writes them.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
                        AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.date = text(entry, "date");
                // A missing duration reads as 0.
                item.duration = entry.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), items);
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.category = text(json, "category");
            // Replaces the folder that the constructor set to the id with the saved folder.
            playlist.folder = text(json, "folder");
            playlist.activityClassName = text(json, "activityClassName");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // setCurrentIndex checks the saved index against the items just read, so an index
            // outside them, or no saved index at all, gives -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /**
         * JSONObject.put drops null values, so a missing name reads back as null.
         */
        private static String text(JSONObject json, String name) {
            // isNull is also true for a missing key, so a field saved as null reads back as null
            // rather than as optString's empty string.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
