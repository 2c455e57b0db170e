/*
 * Drives a podcast episode list screen: it shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and forwards user actions to them as intents. The
 * playlist is either built at once from resource arrays or, when those arrays mark it as
 * expandable, loaded, expanded and saved by a playlist manager service that answers with local
 * broadcasts. Service connections, four local broadcast receivers and a background cache sync task
 * all share the playlist, service and adapter fields. Binding and receiver registration are set up
 * mainly in onStart and undone in onStop. Track info dialogs, setting a track as ringtone,
 * notification or alarm sound through a chain of permission steps, sharing and the repeat mode are
 * handled here as well.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * refreshList hands this activity to the PlaylistAdapter constructor, so row events come back
 * here: taps arrive in onItemClick, and context menus are built in onCreateItemContextMenu with
 * the track index stored as each menu item's id.
 */
public class Podcast24896 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    // Preference keys ----------------------------------------------------
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key in the activity's own getPreferences file for the first fully visible list row;
     * saveScrollPosition writes it on pause and before a refresh, and restoreScrollPosition reads
     * it back, with 0 as the default, each time refreshList runs.
     */
    private static final String LAST_LIST_INDEX = "listIndex";
    /**
     * This key and CURRENT_TRACK go into the same activity preferences as the scroll index: this
     * one receives the name of the playlist's playbackState enum and CURRENT_TRACK its current
     * index, both written only when a playlist exists.
     */
    private static final String CURRENT_PLAYLIST = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file that setRepeatMode writes REPEAT_MODE into, separate
     * from the per-activity file returned by getPreferences that holds the scroll and playback
     * keys.
     */
    private static final String PREFS_BASENAME = "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity";

    // Playlist and cache files
    private static final String PLAYLIST_CACHE_FILE = "Podcast24896_playlist.json";
    /**
     * The cache service first selects the shared cache file and then loads and merges this
     * screen's own cache file into it; a LOADED broadcast naming either file reruns the cache sync
     * and redraws the list.
     */
    private static final String SHARED_AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String AUDIO_CACHE_FILE = "Podcast24896_cache.dat";

    // State-saving keys -------------------------------------------
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys for onSaveInstanceState and onCreate; the getting-info key holds the parcelled
     * AudioItem whose info was being fetched, and the showing key holds whether the track info
     * dialog was open.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Stores lastBadHtml across recreation so hasNewBadHtml keeps comparing against the same URL
     * after, for example, a rotation.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * The track info text fields are saved one by one so that onPrepareDialog can refill a
     * restored dialog from these strings.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the description's ScrollView, captured only while the dialog is showing and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * progressPending and needRefreshAction are saved so a refresh that began before recreation
     * still shows its progress once the new options menu exists.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Saved so onCreate keeps the expandable flag when the playlist manager is still busy and the
     * flag is not recomputed from the resources.
     */
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The last text given to showStatusText, restored and shown again in onCreate.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";

    // Request code for the write settings screen
    private static final int ECLAIR_WRITE_PERMISSION_REQUEST = 50;

    // Context menu groups
    private static final int MOD_SET_RINGTONE = 1;
    /**
     * These group ids double as action codes: onCreateItemContextMenu puts one in each menu item's
     * group and the track index in its item id, and the three set-sound values are also used as
     * permission request codes, so onRequestPermissionsResult can switch on them to resume the
     * pending action.
     */
    private static final int MOD_SET_NOTIFICATION_TONE = 2;
    private static final int MOD_SET_ALARM_SOUND = 3;
    private static final int MOD_SHARE = 4;
    private static final int MOD_TRACK_INFO = 6;
    private static final int MOD_DOWNLOAD_AND_PLAY = 11;
    private static final int MOD_DOWNLOAD = 12;
    private static final int MOD_CANCEL_DOWNLOAD = 13;
    private static final int MOD_STREAM = 14;
    private static final int MOD_PLAY = 15;
    private static final int MOD_PAUSE = 16;
    private static final int MOD_STOP = 17;
    private static final int MOD_REWIND = 18;
    private static final int MOD_DELETE = 19;

    /**
     * Managed dialog ids: showDialog builds each dialog once through onCreateDialog and refreshes
     * it through onPrepareDialog every time it is shown; removeDialog discards it so the next
     * showDialog builds it again.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_INFO = 3;

    /**
     * Static, so shared by every instance in the process; when false the download entries are left
     * out of the context menu while the cancel, stream and playback entries can still appear.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * One gate shared by all instances; shouldShowAds asks it whether ads may be shown on this
     * screen.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Last status or error text, kept apart from the view because the title view may not be found
     * and the text must still be saved in onSaveInstanceState.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy; most calls check it for null
     * because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound turns true in onServiceConnected, while cacheServiceBindRequested is set
     * as soon as bindService is called, so onStart does not issue a second bind while the first is
     * still pending; onStop resets both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Bound cache service, or null before it connects and after onStop; the background sync task
     * copies it into a local before use.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent sync task; each service connection or matching cache LOADED broadcast replaces
     * it with a new one, and onStop cancels the one stored here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while track info for this item is being fetched; it is cleared when the lookup
     * ends, fails or is cancelled, and onSaveInstanceState parcels it so onCreate knows a lookup
     * was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasNewBadHtml; volatile makes a write from another thread visible to the UI
     * thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the playlist manager must load or expand;
     * it enables the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the audio service are present;
     * onCreate resets it, and onServiceConnected and refreshList clear it once they have acted.
     */
    private boolean resumePlaybackPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the inflated options menu, or null when the menu is not built yet or has
     * no refresh entry; showRefreshAction falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Set whenever the playlist is expandable; onCreateOptionsMenu keeps the refresh item only
     * when this is true.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it can be replaced by the manager's loaded or expanded list, or
     * by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot adapterSource;
    /**
     * seekBar is set to null in onStop and checked for null before each update; currentTimeView is
     * found on first use by setCurrentTimeText.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int lastSeekPosition;
    int selectedIndex = -1;
    /**
     * pendingAction and pendingTrack carry a set-sound request across permission dialogs and the
     * system settings screen; -1 means nothing is pending, and every decline, cancel or completion
     * resets both.
     */
    private int pendingAction = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated presses of the repeat button change the text
     * of the same toast instead of stacking new ones.
     */
    private Toast toast = null;

    // Control flags
    private int stateFlags = -536870913;
    private int stateFlagsMask = -536870913;

    /**
     * serviceBindRequested is set before bindService so onStart skips a second bind while the
     * first is pending; onStop clears both when it unbinds, and playTrack binds again when the
     * service is not bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These three flags start false and gate the ringtone, notification and alarm cases in
     * onContextItemSelected; while a flag is false its case does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareAllowed controls the per-track share menu entry and its handler; showShareAction
     * decides whether the toolbar share item is shown or removed.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped by timeBlinker on each run.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * listeners run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * by whichever of onServiceConnected or refreshList first sees both a playlist and the audio
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen's playlist with the service's once binding completes, then starts a
     * cache sync and any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The null check below covers a reference that yields no service; then only
            // serviceBound is set and the options menu is refreshed.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // If we're playing a playlist, make the service use it and
                // restart if necessary.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // When the service already holds a non-empty list, it is adopted only if it is
                    // the same playlist; a different non-empty list is left playing untouched and
                    // ours is not pushed.
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        // Same content. Might not be exactly the same list, though,
                        // so use that from the service.
                        playlist = playlistFromService;
                        // Player type 2 is the value written into every play intent and service
                        // field set in this class.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter is pointed at the adopted instance so the rows show the same
                        // object the service holds.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    // Set it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Synchronize the cache states.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Start loading the track if requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlaybackPending = false;
                } else if (resumePlaybackPending) {
                    playTrack(0);
                    resumePlaybackPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-current-track
            // item now that audioService may be known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes here; serviceBindRequested stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Attaches the shared audio cache to this screen once the cache service connects.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache is selected first and this screen's own file merged into it
            // afterwards; with the calls reversed the merge would go into whichever cache was
            // selected before.
            audioCacheService.selectCache(SHARED_AUDIO_CACHE_FILE);
            audioCacheService.loadAndMerge(AUDIO_CACHE_FILE);
            // setActive is applied only when the service is already playing this same playlist.
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Gives the adapter the cache so the rows can show each track's cache state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Synchronize the cache states.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The bound flag and the adapter's cache are cleared so rows stop querying a
            // disconnected service; audioCacheService keeps its reference until onStop.
            cacheServiceBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run applies the current timeVisible value and then flips it, so starting from false the
     * time text goes invisible, then visible, and so on.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, and reposts itself 1000 ms
     * later only while the service is playing, so the loop ends on pause or stop.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getPosition();
            // Position -1 means the service has none; the seek bar is still given -1, which a
            // progress bar clamps to 0, and the text shows 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Podcast24896.this.timeUpdater, 1000L);
            }
        }
    };

    /**
     * Collapses the refresh action view and forgets any pending request; it runs when expansion
     * finishes or fails and in onStop.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist travels through the manager's static current playlist, so setCurrentPlaylist
     * must run before startService hands over the SAVE intent.
     */
    private void savePlaylist() {
        // Save the current playlist.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.action.SAVE",
                null, this, Podcast24896_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE);
        Podcast24896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With flags 0, a PendingIntent whose request code and intent match an existing one is
     * returned with the old extras, because extras are not part of the match; callers pass a fresh
     * RequestCodes.next() value so each play request keeps its own track index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
            int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent sent after a download: track index, player type, playlist id when a
     * playlist exists, the manager's action prefix, the title when not empty, and a pending LOAD
     * intent so the service can reload the saved playlist file when it does not hold it in memory.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24896_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // Lets the service reload the playlist if it is not in memory.
        Intent loadIntent = Podcast24896_PlaylistManager.createLoadIntent(context, PLAYLIST_CACHE_FILE);
        // A fresh request code again keeps this nested PendingIntent from being matched with an
        // earlier one and carrying stale extras.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text: the title, the non-empty parts among album, artist and formatted date in
     * parentheses, then the item type. For title Grace, album Psalms, no artist and a date this
     * gives Grace (Psalms, short date) followed by a space and the type; with only an artist A it
     * gives Grace (A) and the type. Without a title the uri is used alone, with no type. The
     * result is formatted into the listening_to string.
     */
    private String describeTrack(AudioItem entry) {
        String result = "";
        if (entry != null) {
            if (entry.title != null && entry.title.length() > 0) {
                String title = entry.title;
                String album = entry.album;
                String artist = entry.artist;
                String date = entry.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Parenthesised details are added only when at least one of album, artist or date
                // is non-empty; a bare title gets no brackets.
                if (hasAlbum || hasArtist || hasDate) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed and then formatted in the device locale as an
                            // abbreviated date without a time of day.
                            Date d = DateParser.parse(date);
                            result += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            result += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        result += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (result.length() > 0) result += " ";
                result += entry.type;
            } else {
                // With no title the uri is used on its own; if it is empty too, the empty string
                // is what gets formatted below.
                String filename = entry.uri;
                if (filename != null && filename.length() > 0) {
                    result = entry.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest accepted age;
     * onRestart passes 86,400,000 ms (24 × 60 × 60 × 1000, one day) and onCreate passes either
     * that or 0.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent loadPlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.action.LOAD",
                null, this, Podcast24896_PlaylistManager.class);
        loadPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                PLAYLIST_CACHE_FILE);
        loadPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadPlaylistIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers cancellation, such as a back press, which calls neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Clears the lookup fields at once and posts the UI work to the main-thread handler;
     * showingTrackInfo is set before showDialog because onPrepareDialog fills the views only when
     * that flag is true, and the scroll offset is reset so a new result opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and playlist when present, stores its enum name under
     * REPEAT_MODE with a synchronous commit, and shows userMessage in the shared toast; the
     * options menu passes null, so its changes are silent while the repeat button announces the
     * new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
        // Record the new mode in the service and the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences commonPrefs = getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
        if (commonPrefs != null) {
            SharedPreferences.Editor editor = commonPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0 && userMessage != null && userMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(userMessage);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields from the item and the fetched info. With info, a non-empty song
     * title is placed two line breaks below the item title, and the status text lists online
     * state, current and unique listeners, peak, maximum and bitrate on five lines; without info
     * only the item title and description remain. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections after a fresh lookup.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String onlineText;
        // The comparison is by reference, so it matches exactly the object that TrackInfo2.empty()
        // returns at this call.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            onlineText = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackTitle = item.title;
            onlineText = "";
        }
        trackShoutcast = onlineText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; with lastBadHtml null every
     * non-null URL counts as new, and a null URL never does.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The field is copied into a local first because the background sync task calls this while
     * onStop may set the field to null; the file must exist at the path the cache service reports
     * for the name.
     */
    private boolean isDownloadedFilePresent(String filename) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null
                && filename != null
                && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Second step of the set-sound chain, reached once writing settings is allowed: it records the
     * action, then either performs it at once when WRITE_EXTERNAL_STORAGE is already granted or
     * asks for that permission, first explaining why when the system says a rationale should be
     * shown. The grant result arrives in onRequestPermissionsResult.
     */
    private void requestSoundPermission(int action, int trackIndex) {
        pendingAction = action;
        pendingTrack = trackIndex;
        // Start by checking whether we have WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending action serves as the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Podcast24896.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingAction = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast24896.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingAction);
            }
        } else {
            // We have both WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE.
            // Continue with the current action.
            switch (pendingAction) {
                case MOD_SET_RINGTONE:
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MOD_SET_NOTIFICATION_TONE:
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MOD_SET_ALARM_SOUND:
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingAction = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Stores the text before touching the view so it is saved even when the title view cannot be
     * found; the view is looked up again whenever the cached reference was dropped.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Pushes a newly loaded list to the service while keeping its place. If the service's list
     * does not match our current one, the new list must be the same playlist or the service is
     * left alone. The index carries over when the item at the service's index is the same in the
     * new list; otherwise the service's current item is searched by item and then by uri. Example:
     * the service plays uri U at index 3, an episode is added in front, index 3 now holds another
     * item, indexOf finds U at 4 and 4 becomes current.
     */
    private void synchronizePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a list,
                // whether or not the index was carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * First step of the set-sound chain when writing settings is not yet allowed: after the user
     * confirms, the system's write-settings screen for this app opens, and onActivityResult
     * continues with the storage permission step when access was granted.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex) {
        pendingAction = action;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, ECLAIR_WRITE_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has a cellular radio; any
     * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist's folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // If we fail, we make a toast.
        if (!isExternalStorageMounted()) {
            String errorText = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem entry;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                entry = playlist.getItem(trackIndex);
            } else {
                entry = null;
            }
            if (entry != null) {
                if (entry.type.isLiveStream()) {
                    // A live stream can't be used as a sound.
                    String errorText = getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type));
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    return;
                }
                // hasCellularRadio also returns true when no TelephonyManager is available, so
                // only a device that reports PHONE_TYPE_NONE is refused a ringtone.
                if (hasCellularRadio() == false
                        && type == RingtoneManager.TYPE_RINGTONE) {
                    // It won't be usable
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", entry);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track current on our playlist before handing the playlist to the service, so the
     * service starts from the right index. Nothing is sent when the adapter has no item at that
     * index or the service is not connected.
     */
    private void playTrack(int trackIndex) {
        // Play the track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter rather than the playlist, so an index the adapter
            // cannot resolve ends the call here.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Ensure service has our playlist because we might have changed the annotations.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved progress of 0 or more is sent as the seek target, so a track stopped at
                // 90,000 resumes there and a rewound one with progress 0 starts at the beginning;
                // a negative value leaves SEEK_TO out.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // Dropped so the next showStatusText looks the view up again.
            trackTitleView = null;

            // If we pause and come back into the activity, we need to rebind.
            if (!serviceBound) {
                // serviceBindRequested is set before binding, as in onStart, so onStart does not
                // bind a second time.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three types.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(resId);
    }

    /**
     * Looks the time view up on first use and drops the text when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion of the playlist from the four resource arrays. The builder's result
     * is placed as the manager's current playlist before the EXPAND intent is sent, and the
     * manager is asked to save after expanding; the PLAYLIST_EXPANDED handler does not call
     * savePlaylist. The refresh action stays expanded until that broadcast or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24896_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24896/podcast_playlist_407387_214224_24896";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896_Episode";
        Podcast24896_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24896_track_files);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24896_track_titles);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24896_track_descriptions);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24896_track_types);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                PLAYLIST_CACHE_FILE);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist and, when bound,
     * the cache, then restores the saved scroll row. A pending autoplay or resume starts playback
     * only if the service is stopped, or paused on a different playlist, so a paused episode of
     * this list is not restarted; the autoplay index is consumed even when nothing is played.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24896));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        // Playback decisions wait until both the playlist and the service exist; until then
        // autoPlayTrack and resumePlaybackPending stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Autoplay.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!resumePlaybackPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            resumePlaybackPending = false;
        }
    }

    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the saved first row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LAST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's state and index, using a synchronous commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // No items available.
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LAST_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(CURRENT_PLAYLIST,
                                playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen; the
     * transport buttons and the service receiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, progressPending is set so onCreateOptionsMenu can
     * expand it once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Opens the episode screen for the row after any interstitial ad. Positions below 0, such as
     * RecyclerView's NO_POSITION, are ignored. The playlist is passed through the manager's static
     * current playlist, and FLAG_ACTIVITY_CLEAR_TOP brings back an existing episode screen in the
     * task instead of stacking another.
     */
    @Override
    public final void onItemClick(int position) {
        // Ignore invalid positions.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24896_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // Save list in current for it to get loaded by the player
        Podcast24896_PlaylistManager.setCurrentPlaylist(playlist);
        // Use the interstitial handler to show ad and launch intent
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void applyThemeColors(int position, int duration) {
        if (position != -1) {
            lastSeekPosition = position;
        }
    }

    /**
     * Each entry puts its action in the group id and the track index in the item id. With the
     * cache service connected, a downloadable remote track not stored locally gets download,
     * cancel, stream, pause, stop and rewind entries chosen by cache status and the service; any
     * other track gets play, pause, stop, rewind and delete entries chosen by the playlist's
     * playback state. Without the cache service only share can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            if (item != null && item.isDownloadable() && !item.isLocalFile()
                    && !audioCacheService.hasLocalFile(item.uri)) {
                if (downloadOptionsEnabled) {
                    CacheItem.CacheStatus status;
                    // Downloading is offered unless the track is already queued, downloading,
                    // downloaded or playing; download-and-play is also left out while it is
                    // streaming.
                    boolean canDownload = audioCacheService != null
                            && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(MOD_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MOD_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while the track is downloading.
                if (audioCacheService != null
                        && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(MOD_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status;
                // Streaming is offered only when the track is not already streaming, downloading,
                // downloaded or playing.
                boolean canStream = audioCacheService != null
                        && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(MOD_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // The track counts as current only if the service holds this same playlist and the
                // playlist's current index is this track.
                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(MOD_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MOD_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MOD_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(MOD_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                // In this branch the playlist's own playbackState, which synchronizePlaylist
                // copies from the service, decides the entries; play is offered unless this track
                // is current and playing.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(MOD_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MOD_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MOD_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MOD_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(MOD_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache service reports a local file for the uri.
                if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                    menu.add(MOD_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareAllowed) {
            menu.add(MOD_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24896_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Call after dynamically adding a nested layout
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the write-settings screen: if access is now granted and an action is
     * still pending, the chain continues with the storage permission step; otherwise the pending
     * action is dropped. Every request code still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ECLAIR_WRITE_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    // We now have permission. Handle the current action.
                    if (pendingAction != -1 && pendingTrack != -1) {
                        requestSoundPermission(pendingAction, pendingTrack);
                    }
                } else {
                    pendingAction = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play re-sends our playlist and its current index, or 0 without
     * a playlist, to the service. Previous and next go to the service only while it plays this
     * playlist; otherwise they move this playlist's own index and redraw the list. The repeat
     * button cycles the mode and announces it.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Ensure service has our playlist because we might have changed the annotations.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24896");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlayMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF, so the first press selects ONE_TRACK.
            String info = "";
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    info = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    info = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    info = getString(R.string.repeat_is_off);
                    break;
            }
            setRepeatMode(mode, info);
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 belongs to some other menu and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is fetched by showing the progress dialog: onPrepareDialog sees trackInfoItem
        // and starts the lookup.
        if (groupId == MOD_TRACK_INFO) {
            if (playlist != null) {
                AudioItem entry = playlist.getItem(trackIndex);
                if (entry != null) {
                    trackInfoItem = entry;
                    showDialog(DLG_GETTING_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MOD_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Each set-sound action first needs permission to write settings, then the
                    // storage permission, then runs setTrackAsSound; the matching flag must also
                    // allow it, or nothing happens although the click is reported as handled.
                    if (canWriteSettings()) {
                        requestSoundPermission(MOD_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MOD_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case MOD_SET_NOTIFICATION_TONE:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MOD_SET_NOTIFICATION_TONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MOD_SET_NOTIFICATION_TONE, trackIndex);
                    }
                }
                break;
            case MOD_SET_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MOD_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MOD_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case MOD_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(trackIndex);
                        if (entry != null) {
                            String info = describeTrack(entry);
                            // If describeTrack gives an empty string, the share text falls back to
                            // the app name formatted into listening_to.
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MOD_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(trackIndex);
                    if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream()) {
                        // A new request code per download keeps each pending play intent separate,
                        // so two queued downloads each autoplay their own track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, entry.title,
                                requestCode);
                        if (playIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent starts the cache service and carries the
                            // same pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(entry.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        entry.type);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24896");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MOD_DOWNLOAD:
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(trackIndex);
                    if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    entry.type);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(entry.uri, false);
                        }
                    }
                }
                break;
            case MOD_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem entry = playlist.getItem(trackIndex);
                    if (entry != null) {
                        audioCacheService.cancelDownload(entry.uri);
                    }
                }
                break;
            case MOD_STREAM:
            case MOD_PLAY:
                // Stream and play both go through playTrack, which hands the index to the audio
                // service.
                playTrack(trackIndex);
                Analytics.logEvent("Podcast", "Play", "Podcast24896");
                break;
            case MOD_PAUSE:
                // Pause and stop are sent only for the track the service is actually on within
                // this playlist; for any other track the item does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
                }
                break;
            case MOD_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                }
                break;
            case MOD_REWIND:
                // On the active track the service seeks to 0 and the saved progress is reset; on
                // any other track only the saved progress is reset, which needs the cache service.
                // The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MOD_DELETE:
                // Deletes the stored file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(trackIndex);
                    if (entry != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    entry.type);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(entry.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog, status and refresh state, and reads the autoplay index.
     * When the playlist manager is idle, an expandable playlist is requested from it while a fixed
     * one is built from the resource arrays right away; when the manager is busy, only the
     * expandable flag and the refresh progress are set, and the playlist arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24896_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingOrGettingTrackInfo;
        if (savedInstanceState != null) {
            // showingOrGettingTrackInfo starts from the showing flag and also becomes true when a
            // lookup item was saved.
            showingOrGettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingOrGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            showingOrGettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Resume is off on every creation; only an explicit AutoPlayTrack extra starts playback
        // automatically.
        resumePlaybackPending = false;
        if (!Podcast24896_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24896_track_types,
                    R.array.Podcast24896_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // With no track info dialog involved, a saved playlist up to 86,400,000 ms old (24
                // × 60 × 60 × 1000, one day) is accepted; otherwise 0 is passed.
                long maxAgeWithoutRefresh = !showingTrackInfo && !showingOrGettingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                requestPlaylistLoad(maxAgeWithoutRefresh);
            } else {
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.path = "Podcast24896/podcast_playlist_407387_214224_24896";
                Playlist.PlaylistExpander resourceExpander = ex.fromResources(this,
                        R.array.Podcast24896_track_files,
                        R.array.Podcast24896_track_titles,
                        R.array.Podcast24896_track_descriptions,
                        R.array.Podcast24896_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlayMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896_Episode";
                playlist = resourceExpander.build();
                // On a fresh creation the audio service is not bound yet, so refreshList only
                // fills the list and any autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Just been constructed. Assume that it is expandable if the
                // resources are set.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24896_track_types,
                        R.array.Podcast24896_track_files);
            }
            // If an expansion is already running, its progress is shown; showRefreshAction
            // remembers the request until the menu exists.
            if (Podcast24896_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Call after dynamically adding a nested layout
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView and clears showingTrackInfo on OK
     * or cancel. Cancelling the progress dialog stops a running lookup and removes the dialog, so
     * the next lookup builds a fresh one through this method.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DLG_GETTING_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only for expandable playlists, and a progress request made before
     * the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels an unfinished lookup so its result does not try to show a dialog for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text prefers the service's now-playing text while it is active, followed by the
     * current item's type; otherwise it describes this playlist's current item, and falls back to
     * the app name. Refresh saves the scroll row before expanding so refreshList can restore it
     * afterwards. Shuffle items and unknown ids are left to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean isCurrentPlaylist = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }
                if (isCurrentPlaylist && currentIndex != -1) {
                    intent = new Intent(this, Podcast24896_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    // Save list in current for it to get loaded by the player
                    Podcast24896_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                String info = "";
                // For now-playing text X the result is listening_to formatted with X, then a space
                // and the item type; text equal to the no_track string is skipped, which leaves
                // the type on its own.
                if (audioService != null && audioService.isActive()) {
                    String audioStatusText = audioService.getNowPlayingText();
                    if (audioStatusText != null
                            && audioStatusText.length() > 0
                            && !audioStatusText.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, audioStatusText);
                    }
                    AudioItem entry = audioService.getCurrentItem();
                    if (entry != null) {
                        if (info.length() > 0) info += " ";
                        info += entry.type;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeTrack(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24896");
                break;
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                // Stop returns directly, so its service intent is not passed to startActivity
                // below.
                return true;
            default:
                handled = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
        // An intent prepared above, for preferences or the current track, is started here; items
        // not handled go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playlist state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedForConfigChange = false;
    }

    /**
     * For the info dialog, each section of heading, divider and text is shown only when its text
     * is non-empty and hidden entirely otherwise. For the progress dialog the lookup starts here:
     * a live stream uses a Downloader unless its URL matches lastBadHtml, an asset is read through
     * its file descriptor, and any other item is looked up by uri.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            final ScrollView scrollView;
            TextView tv;

            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; ScrollView clamps
                            // scrollTo to its content size, so an offset applied before the text
                            // is measured would end at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_INFO) {
            // Either we already have an item and are getting info for it,
            // or there is nothing to show.
            final AudioItem item = trackInfoItem;
            // A missing item means there is nothing to fetch, and the progress dialog is removed
            // in a posted runnable once this preparation has returned.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Do we already know we've got bad HTML for this one?
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener liveListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // The task is stored before it starts so that cancelling the progress
                        // dialog can reach it.
                        Downloader downloader = new Downloader(liveListener);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        // A URL already known to give bad HTML skips the lookup and opens the
                        // dialog with empty info.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }
                // On-demand file
                trackInfoItem = item;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetFilename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder audio and
                        // uri talk.mp3 open audio/talk.mp3, while an empty or null folder opens
                        // talk.mp3.
                        if (folder != null && !"".equals(folder)) {
                            assetFilename = folder + "/" + assetFilename;
                        }
                        assetInfoTask.execute(getAssets().openFd(assetFilename));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Go-to-current-track is visible only while the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentPlaylist = false;
            int currentIndex = -1;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }
            item.setVisible(isCurrentPlaylist && currentIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending MOD action, and the track is set as a sound only if the
     * first result was granted; the pending state is cleared for every request code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MOD_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MOD_SET_NOTIFICATION_TONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MOD_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingTrack = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's recorded status: EXPANDED triggers a new expansion, SAVED reloads the file with a
     * one-day age limit of 86,400,000 ms, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24896_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info so it can be restored.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, progressPending);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Refreshes the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. The null checks on the receiver fields keep a repeated
     * onStart from registering twice, since onStop unregisters them and sets them back to null.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        IntentFilter intentFilter;
        // Bind to the service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", (Uri) null,
                    this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The audio service is bound without startService, so BIND_AUTO_CREATE creates it for
            // the binding if it is not running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound
                && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", (Uri) null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // The cache service is still bound; reselect our caches.
            audioCacheService.selectCache(SHARED_AUDIO_CACHE_FILE);
            audioCacheService.loadAndMerge(AUDIO_CACHE_FILE);
        }
        if (audioCacheServiceReceiver == null) {
            // Register receiver to return results back to UI.
            intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            // Register receiver to return results back to UI.
            intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register receiver to return results back to UI.
            intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register receiver to return results back to UI.
            intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Podcast24896_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Prevent it from using the cache service after unbinding.
            adapter.setCache((CacheSnapshot) null);
        }
        // The cache is saved while the service reference is still held; it is set to null only
        // after the unbind below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears progressPending, so it is not replayed when the
        // menu is built again.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the set and error broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded playlists replace this
     * screen's list with repeat forced to OFF and the shuffle mode from getPlayMode, are
     * synchronized with the service and shown; a loaded one is saved again, and an expanded one
     * ends the refresh progress. A failed load starts an expansion, and among error statuses only
     * ERROR_EXPANDING is acted on.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist srcPlaylist;
            String action = intent.getAction();
            boolean playlistChanged;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no list or the previous one; only then is the new list pushed to the
                // service.
                playlistChanged = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlayMode();
                srcPlaylist = Podcast24896_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                playlistChanged = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlayMode();
                srcPlaylist = Podcast24896_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshList();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus plStatus = PlaylistStatus.valueOf(statusName);
                switch (plStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and loaded cache files redraw
     * it, loading either of this screen's cache files also reruns the sync, a deleted file
     * belonging to this playlist shows a toast, and non-empty error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast24896.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(SHARED_AUDIO_CACHE_FILE) || filename.equals(AUDIO_CACHE_FILE)) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast24896.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only while the service plays this playlist, so broadcasts about another playlist,
     * including its errors, are ignored. State changes redraw the list, position changes move the
     * seek bar and time text when a seek bar exists, and errors are written to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                // Not relevant.
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar state
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    showStatusText(errorText);
                }
            }
        }
    }

    /*
     * Brings the cache status of the playlist entries in line with the files
     * on storage and the state of the audio service. Getting cache
     * information can be expensive if there are many entries, so this runs
     * in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        /**
         * With the service connected, each entry's availability is corrected, queued downloads
         * start when downloading is allowed, stale playing or streaming marks become STOPPED, and
         * the service's current item is marked STREAMING, PLAYING or PAUSED. Without the service
         * only availability is corrected. The loop stops early when cancelled, and the result
         * tells onPostExecute whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            AudioCacheService audioCacheService = Podcast24896.this.audioCacheService;
            boolean dirty = false;
            if (playlist != null && audioCacheService != null) {
                // Downloads count as kept only while external storage is available; a cached file
                // missing from its path is treated the same as having no storage.
                boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // For another playlist the empty item gives isSameAs a non-null argument;
                        // every later use of isCurrentItem is also guarded by isCurrentPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem entry = playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean isCurrentItem = entry.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                // An available entry becomes unavailable unless storage is
                                // available and its file exists; a DOWNLOADED but unavailable
                                // entry becomes available again when its file is back, or else its
                                // status is reset to NONE.
                                if (item.available) {
                                    if (!(keepDownloads && isDownloadedFilePresent(item.fileName))) {
                                        // Available in the cache but we're not supposed
                                        // to keep them around or the downloaded file is
                                        // not where we think it is. Reset to unavailable.
                                        audioCacheService.setAvailable(uri, false);
                                        dirty = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepDownloads && isDownloadedFilePresent(item.fileName)) {
                                        // Was marked not available but we are now
                                        // supposed to keep downloads. Mark as available.
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Queued downloads are started only when downloading is allowed
                                // and the entry is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // Downloading is queued.
                                    if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                                        audioCacheService.startDownload(entry.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (isCurrentPlaylist == false || isCurrentItem == false)) {
                                    // Marked as playing but the service is not playing it.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current item takes its state from the service; when
                            // the service is neither playing nor paused, the mark is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, entries whose availability already matches the storage
                    // are skipped with continue, so dirty is set only when a mark changed.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem entry = playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.available) {
                                    if (keepDownloads && isDownloadedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && isDownloadedFilePresent(item.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object taskResult) {
            // The list is redrawn only when the task was not cancelled, changed at least one mark
            // and the RecyclerView still exists.
            Boolean dirty = (Boolean) taskResult;
            if (isCancelled() == false
                    && dirty
                    && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
