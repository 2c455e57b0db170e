/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, pause, download,
 * delete, share or inspect episodes, working through an audio playback service, an audio cache
 * service and a playlist-manager service. onStart binds the two services and registers four local
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters, so the service fields
 * are usable only between a connection callback and the next onStop. The playlist is either built
 * directly from resource arrays or, when expandable, loaded from a saved file or expanded by the
 * manager service, which hands it back through a static current-playlist slot plus a broadcast.
 * Context-menu items encode the action as the group id and the track index as the item id. A
 * background CacheSyncTask reconciles cache entries with the files on storage and with the
 * service's current track.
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
import android.support.v7.app.AlertDialog;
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
 * The activity passes itself as the first three arguments of the PlaylistAdapter built in
 * refreshList, so row clicks, row context menus and the adapter's own callbacks all arrive in this
 * class.
 */
public class Podcast39495 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Intent extra read in onCreate: the index of a track to start as soon as both the playlist
     * and the audio service are available; -1 means no automatic start.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, carrying the
     * track-info dialog contents, the pending info request and the refresh-menu flags across
     * activity recreation.
     */
    private static final String KEY_BACK_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Request code for returning from the system write-settings screen; onActivityResult continues
     * a pending ringtone request only for this code.
     */
    private static final int REQUEST_CHECK_APP_SETTINGS = 50;
    /**
     * These three codes equal CONTEXT_MENU_RINGTONE, CONTEXT_MENU_NOTIFICATION and
     * CONTEXT_MENU_ALARM (1, 2, 3). requestWriteStorage and onRequestPermissionsResult switch on
     * the CONTEXT_MENU_ names while receiving these values, so each pair must keep the same
     * number.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Ids for the activity's managed dialogs: PROGRESS_TRACK_INFO is the spinner shown while track
     * details are fetched, DIALOG_SHOW_TRACK_INFO the dialog that displays them. Both are built in
     * onCreateDialog and filled or started in onPrepareDialog.
     */
    private static final int PROGRESS_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Key under which setRepeatMode stores the RepeatMode constant name, in a separately named
     * preference file rather than this activity's own preferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static switch that lets onCreateItemContextMenu offer the download entries for remote
     * episodes not yet stored locally.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Group ids for item context menus. onCreateItemContextMenu adds each entry with one of these
     * as group id and the row position as item id, and onContextItemSelected dispatches on the
     * group id while treating the item id as the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Player type written into play intents and onto audioService.playerType whenever this screen
     * starts or adopts playback.
     */
    private static final int PLAYER_TYPE_TRACK = 2;
    /**
     * Maximum age handed to loadPlaylist on a normal start or restart; onCreate passes 0 instead
     * while a track-info dialog is open or was being fetched.
     */
    private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Actions for the playlist-manager service; savePlaylist, loadPlaylist and expandPlaylist each
     * start the service with one of them.
     */
    private static final String ACTION_SAVE_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.EXPAND";

    /**
     * Extras for the manager intents. Resource array ids, the file name, the maximum age and the
     * save-after-expand flag travel in the intent, while the playlist object itself goes through
     * Podcast39495_PlaylistManager.setCurrentPlaylist.
     */
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts from the playlist manager, matched in PlaylistManagerReceiver; the filter for
     * them is registered in onStart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.broadcast.ERROR";

    /**
     * Cache service actions. START is both the start command and the bind intent in onStart;
     * DOWNLOAD and DELETE are sent as start commands only when the cache service is not bound,
     * otherwise the bound service's methods are called directly.
     */
    private static final String ACTION_CACHE_START = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE";

    /**
     * Broadcasts from the cache service, all routed to AudioCacheServiceReceiver.
     */
    private static final String CACHE_BROADCAST_DOWNLOADED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED";
    private static final String CACHE_BROADCAST_STATUS_CHANGE = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE";
    private static final String CACHE_BROADCAST_ALREADY_IN_CACHE = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String CACHE_BROADCAST_DELETED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED";
    private static final String CACHE_BROADCAST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED";
    private static final String CACHE_BROADCAST_CANCELLED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED";
    private static final String CACHE_BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR";

    /**
     * Audio service actions: PLAY is used by createPlayIntent for intents fired later through a
     * PendingIntent, START only as the bind intent in onStart.
     */
    private static final String ACTION_AUDIO_PLAY = "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY";
    private static final String ACTION_AUDIO_START = "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START";

    /**
     * Audio service broadcasts handled by AudioServiceReceiver, which drops all of them unless the
     * service holds this screen's playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR";

    /**
     * Result broadcasts of the ringtone service started by setAsRingtone.
     */
    private static final String BROADCAST_RINGTONE_SET = "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR";

    /**
     * Extras shared by play, cache and error intents; EXTRA_FROM_URI identifies an episode by its
     * uri in cache intents and cache broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE";

    /**
     * File the manager service saves this playlist to and loads it from.
     */
    private static final String PLAYLIST_FILENAME = "Podcast39495_playlist.json";
    /**
     * Path assigned to every PlaylistExpander this screen builds, both for resource-built and
     * manager-expanded playlists.
     */
    private static final String PLAYLIST_KEY = "Podcast39495/podcast_playlist_407387_214224_39495";
    /**
     * Item class name recorded on each built playlist; it is the fully qualified name of the
     * episode activity that onItemClick opens.
     */
    private static final String EPISODE_CLASS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495_Episode";

    /**
     * Key in this activity's private preferences for the first completely visible row, written by
     * saveScrollPosition and read by restoreScrollPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * The cache service selects AUDIO_CACHE_FILENAME as its cache and merges
     * PODCAST_CACHE_FILENAME into it each time this screen connects or restarts; a LOADED
     * broadcast naming either file starts a new CacheSyncTask.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PODCAST_CACHE_FILENAME = "Podcast39495_cache.dat";

    /**
     * Static, so every instance of this screen shares one ad gate; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();

    /**
     * Last status text shown in the track_title view; kept in instance state so an error message
     * survives recreation.
     */
    private String statusText;
    /**
     * Contents of the track-info dialog. showTrackInfo, or the asset-error path in
     * onPrepareDialog, fills them; onPrepareDialog copies them into the dialog views and
     * onSaveInstanceState carries them across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    /**
     * Index passed to AppUtils.getAppName when share text falls back to the app name; this class
     * leaves it at -1.
     */
    int fallbackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Current playlist; null until built in onCreate or delivered by the manager. When the audio
     * service already holds the same playlist, audioConnection replaces this with the service's
     * own instance, so index and state changes made here then act on the service's list too.
     */
    private Playlist playlist;

    /**
     * Play mode read from PodcastPreferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Bound audio service, obtained in audioConnection and set to null only in onDestroy; every
     * use checks it for null because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested keeps onStart and playTrack from issuing a second bind while one
     * is pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Same pattern for the cache service: cacheStarting marks an issued start-and-bind, cacheBound
     * a completed one; onStop clears cacheService after unbinding.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    private boolean cacheStarting;
    private CacheSnapshot cacheData;

    /**
     * Receivers are created and registered in onStart only when the field is null and are set back
     * to null after unregistering in onStop, so each is registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Refresh menu item whose action view is expanded to show progress; null whenever the options
     * menu has no refresh entry or has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before refreshItem exists; onCreateOptionsMenu then
     * starts the progress once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set from whether the playlist is
     * expandable and restored from instance state.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources; it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Ringtone request waiting on a permission dialog or the settings screen: its action code and
     * track index. Both return to -1 whenever the request is completed, refused or cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Last playback position reported to onPositionChanged other than -1.
     */
    private int lastPosition;
    /**
     * Track index from the launching intent; consumed by whichever of audioConnection or
     * refreshList handles it first, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start at track 0 once the service is ready; onCreate resets it to false.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Most recent CacheSyncTask. Starting a new one replaces this reference without cancelling the
     * previous task; onStop cancels only the one held here.
     */
    private Podcast39495.CacheSyncTask cacheTask;

    /**
     * Inflated view of the track-info dialog, captured in onCreateDialog so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset.
     */
    private View infoView;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user confirms or cancels
     * it; onPrepareDialog fills the dialog only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; saved as a parcelable in onSaveInstanceState so
     * onCreate can tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when the result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Live-stream uri compared by isNewHtml, saved and restored with the instance state. When a
     * stream's uri equals it, onPrepareDialog skips the remote fetch and shows empty statistics.
     */
    volatile String lastBadHtml;
    private int savedMaskA = -536870913;
    private int savedMaskB = -536870913;
    /**
     * One toast reused by setRepeatMode, so rapid repeat-mode taps replace the shown text instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * View lookups cached on first use; playTrack and onStop set some of them back to null so the
     * next use finds the view again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Gates for context-menu actions: onContextItemSelected acts on a ringtone, notification,
     * alarm or share choice only when the matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    /**
     * Whether the share entry is pinned as an action in the options menu or removed from it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next run; flips each time it runs.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from task callbacks run on
     * the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Collapses the refresh item's progress view if the menu exists, and clears the pending
     * request so onCreateOptionsMenu will not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist object is placed in the manager's static slot before the service is started, so
     * the service finds it when it handles the save; only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(Podcast39495.ACTION_SAVE_PLAYLIST, null, this, Podcast39495_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Podcast39495_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With flags 0, an existing PendingIntent with an equal intent and the same requestId is
     * returned as it is, without the new extras, which is why callers pass a fresh
     * RequestCodes.next() id.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
            int requestId) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds the play command for AudioService: track index, track player type, the playlist id
     * when a playlist is given, the manager's action prefix and an optional non-empty title. It
     * also nests a PendingIntent, under its own fresh request code, that starts the manager's load
     * of PLAYLIST_FILENAME, so the receiving service is handed a way to start that load.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent(ACTION_AUDIO_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_TRACK);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39495_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39495_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share line "title (album, artist, date) uri" and wraps it in the listening_to
     * string. Each bracketed part appears only when non-empty, and the brackets are dropped when
     * all three are empty. Example: title "Grace", artist "Ann", no album or date, uri "a.mp3"
     * gives "Grace (Ann) a.mp3". An item without a title contributes only its non-empty uri.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed with DateParser and printed as a locale-dependent
                            // short date with an abbreviated month.
                            Date dateTime = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date dateTime = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date dateTime = DateParser.parse(date);
                        // With neither album nor artist, the date follows the opening bracket
                        // directly, with no leading comma.
                        title += DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    description = title + " ";
                }
                description += item.uri;
            } else  {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // An empty description still passes through the format string, so the result is the
        // listening_to text with an empty argument.
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given maximum age. The answer arrives in
     * PlaylistManagerReceiver: LOADED adopts the playlist, NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent(Podcast39495.ACTION_LOAD_PLAYLIST, null, this, Podcast39495_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back-press or touch-outside dismissal, where neither button is
     * clicked.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * The dialog work is posted to the main-thread handler, so this can be called from a task
     * callback on any thread. Clearing pendingTask and pendingItem first means a later cancel of
     * the progress dialog finds no task to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing the spinner makes the next showDialog build
                    // a fresh one through onCreateDialog.
                    removeDialog(PROGRESS_TRACK_INFO);
                    String text;
                    // The comparison with TrackInfo2.empty() is by reference, so only that shared
                    // instance counts as no information. With information, the title gains the
                    // song line after a blank line, e.g. item "Morning Live" and song "Hymn 5"
                    // give "Morning Live", an empty line, then "Hymn 5"; the statistics text puts
                    // online status, current and unique listeners, peak, maximum and bitrate on
                    // five lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        text = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        text = "";
                    }
                    infoShoutcast = text;
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those three sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // The result dialog starts scrolled to the top.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then persists its enum name with a
     * synchronous commit; the toast appears only for non-empty text, so the options-menu path,
     * which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null never counts as new. Example:
     * with lastBadHtml null, any non-null uri is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The view is looked up lazily because this runs from onCreate and after onStop has cleared
     * the cached view; a missing view only skips the display, the text is still kept for saving.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Records the request, then takes one of three paths. With the permission already granted it
     * acts at once and clears the request. When the system asks for a rationale, a confirm dialog
     * comes first and OK requests the permission with the remembered code. Otherwise the
     * permission is requested directly. In both request paths the outcome arrives in
     * onRequestPermissionsResult with contextMenuId as request code.
     */
    private void requestWriteStorage(int contextMenuId, int itemIndex) {
        permissionRequestCode = contextMenuId;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39495.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextMenuId);
            }
        } else {
            // Only codes 1 to 3 reach setAsRingtone; any other code just clears the pending
            // request.
            switch (contextMenuId) {
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks run in order and each failure shows a toast and stops: external storage mounted, a
     * playlist present, a valid index with an item, not a live stream, and, for TYPE_RINGTONE
     * only, a device with phone service. The work itself is started in SetRingtoneService, which
     * receives the item, the playlist's audio folder and the ringtone type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String resourceName = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, resourceName, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String resourceName = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, resourceName, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE : {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resourceId);
    }

    /**
     * Selects the track in the playlist, then starts playback only when the adapter has an item at
     * that index and the audio service is bound; otherwise only the selection changes. The play
     * intent carries a seek position from the cache service when a non-negative one is stored for
     * the uri, so playback resumes where it stopped. If the service is not bound yet, the same
     * intent is also used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_TRACK;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            if (cacheService != null) {
                int seek = cacheService.getProgress(item.uri);
                if (seek >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek);
                }
            }
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shuffle mode applied to every playlist this screen builds or receives from the manager.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Builds a playlist from an expander carrying this screen's path, modes and item class, with
     * no resource arrays given to it, places it in the manager's static slot, then asks the
     * manager to fill it from the four resource arrays and save it to PLAYLIST_FILENAME. The
     * refresh progress started here is stopped by the EXPANDED broadcast, an ERROR_EXPANDING
     * error, or onStop.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(Podcast39495.ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Podcast39495_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = EPISODE_CLASS_NAME;
        Podcast39495_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Podcast39495_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast39495_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast39495_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast39495_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards hands the existing adapter the new
     * playlist and, when bound, the cache service. It then restores the saved scroll position and
     * handles a pending auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast39495));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Because && binds tighter than ||, playback starts when the service is stopped, or
            // when it is paused on a different playlist. Example: paused on this same playlist,
            // nothing starts, so the paused track is kept, yet the request is still dropped.
            // autoPlayTrack is reset whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(0);
                }
            } else {
                // With no pending request, return before the flag reset below.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition; with nothing saved the list starts at row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is completely visible
     * (NO_POSITION), for example with an empty list or a single row taller than the screen. The
     * playlist's playback state name and current index are stored alongside it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service, keeping the track the
     * service is currently on selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service playlist, the new playlist is handed over directly with no index
            // or state copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the current one no remapping is needed;
                // otherwise a service list that is a different playlist altogether is left
                // untouched, and this method returns without handing the new one over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if the new list has the same item there, else
                    // looks the playing item up with indexOf and then by its uri. Example: the
                    // service plays item X at index 4 and a refresh inserted one episode at the
                    // top; index 4 now holds another item, indexOf(X) returns 5, and the new list
                    // is positioned at 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list copies the service's playback state, which onCreateItemContextMenu
                // reads for local items.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_TRACK;
        }
    }

    /**
     * Handles the transport buttons. Play, pause and stop are sent to the audio service as start
     * commands and need it bound; previous and next go to the service only when it is playing this
     * playlist, and otherwise just move this list's selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_TRACK;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is still asked to play index 0.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_TRACK);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast39495");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Each tap on the repeat indicator advances OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, announcing the new mode in a toast; a missing playlist counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    String resourceName = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, resourceName);
                    break;
                }
                case ONE_TRACK: {
                    String resourceName = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, resourceName);
                    break;
                }
                case ALL_TRACKS: {
                    String resourceName = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, resourceName);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist; it also gates every broadcast in AudioServiceReceiver.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The item id is the track index and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the base class. Handled
     * groups return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id != -1) {
            Intent intent;
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_RINGTONE : {
                    // Ringtone, notification and alarm need the write-settings grant first;
                    // requestWriteSettings detours through the settings screen, and
                    // onActivityResult then continues to the storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_SET_RINGTONE, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION : {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM : {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE : {
                    if (contextShareEnabled) {
                        // Builds a plain-text share of the item's description; a missing item or
                        // playlist shows a toast and nothing is shared.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String description = describeItem(item);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO : {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // The fetch itself starts in onPrepareDialog for PROGRESS_TRACK_INFO,
                            // which reads pendingItem, so it must be set before showDialog.
                            pendingItem = item;
                            showDialog(PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY : {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        // Only remote, non-live items can be downloaded. Each auto-play request
                        // gets a fresh request code so its PendingIntent, carrying the track index
                        // and title, is not merged with an earlier one.
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            int requestId = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, id, item.title, requestId);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the request
                                // goes out as a start command with the same uri and auto-play
                                // data.
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(item.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast39495");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD : {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false);
                            } else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD : {
                    // Cancelling needs the bound cache service; without it the choice has no
                    // effect.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STREAM : {
                    // Stream and Play take the same path through playTrack.
                    playTrack(id);
                    Analytics.logEvent("Podcast", "Play", "Podcast39495");
                    break;
                }
                case CONTEXT_MENU_PLAY : {
                    playTrack(id);
                    Analytics.logEvent("Podcast", "Play", "Podcast39495");
                    break;
                }
                case CONTEXT_MENU_PAUSE : {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; choices on other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE_TRACK;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP : {
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE_TRACK;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_REWIND : {
                    // For the current track the service seeks to 0 and the stored resume position
                    // is cleared; for any other row only the stored position is cleared, which
                    // needs the cache service. Rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentIndex(id);
                        boolean needNotify = false;
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE_TRACK;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            needNotify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE : {
                    // Deletion goes to the bound cache service, or out as a DELETE start command
                    // when it is not bound; a CACHE_BROADCAST_DELETED reply for this playlist
                    // shows a toast.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default : return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Write-settings is a runtime grant only from API 23 (M); older versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is refused a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Remembers the request and asks for confirmation; OK opens the system write-settings screen
     * for this package and onActivityResult resumes with REQUEST_CHECK_APP_SETTINGS. Cancel, back
     * or dismissal clear the request.
     */
    private void requestWriteSettings(final int contextMenuId, final int itemIndex) {
        permissionRequestCode = contextMenuId;
        permissionItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, REQUEST_CHECK_APP_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * Opens the episode screen for the tapped row through the interstitial ad flow, which launches
     * the intent via IntentLauncher. The playlist is not put in the intent but in the manager's
     * static slot; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39495_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast39495_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Reports of -1 are ignored, so lastPosition keeps the last real position.
     */
    @Override
    protected final void onPositionChanged(int position, int max) {
        if (position != -1) {
            lastPosition = position;
        }
    }

    /**
     * Builds the menu for one row. Entries other than Share appear only while the cache service is
     * bound. Remote items not stored locally get download, cancel, stream, pause, stop and rewind
     * entries by cache status and service state; local or cached items get play, pause, stop,
     * rewind and delete by the playlist's playback state. An invalid position gets no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                if (downloadOptionsEnabled) {
                    CacheItem.CacheStatus downloadStatus;
                    // Download is offered unless the item is already queued, downloading,
                    // downloaded or playing; Download and play is also hidden while the item
                    // streams.
                    boolean canDownloadWithoutAutoplay = cacheService != null
                            && (downloadStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheStatus.PLAYING;
                    if (canDownloadWithoutAutoplay) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                String url = item.uri;
                boolean isDownloading = cacheService != null && cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
                if (isDownloading) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStreamWithoutAutoplay = cacheService != null
                        && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStreamWithoutAutoplay) {
                    menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // The current track means the service holds this playlist and the row is its
                // current index; for that track Pause needs playing, Stop playing or paused, and
                // Rewind a service position above 0. Any other row offers Rewind only when a
                // resume position above 0 is stored.
                boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position);
                // This branch reads the state copied onto the playlist rather than asking the
                // service: Play is hidden only while the current track is Playing, Pause shows for
                // Playing or Preparing, and Stop for any state but Stopped.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache service holds a local file for the item.
                if (item != null && cacheService.hasLocalFile(item.uri)) {
                    menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added for every valid row while contextShareEnabled holds, even without the
        // cache service.
        if (contextShareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Tells the base activity this is not the home screen.
     */
    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * Activity class names come from a string-array resource.
     */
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
        return getString(R.string.Podcast39495_activity_title);
    }

    /**
     * Ads show when the shared static gate allows them for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the base activity's ads, then the banner into contentAdLayout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returning from the write-settings screen: if the grant is now present and a request is
     * remembered, continue to the storage permission with the same code and index; if not, drop
     * the request. Every result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_APP_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestWriteStorage(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play index, then obtains
     * a playlist. If the manager is idle, an expandable playlist is requested from the saved file
     * and arrives later by broadcast, while a fixed one is built here from the four resource
     * arrays and shown at once. If the manager is already loading or expanding, its result is
     * awaited; the flags are recomputed only on a fresh start, and an expansion shows refresh
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast39495_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_BACK_GETTING_TRACK_INFO);
            // A saved pendingItem means an info fetch was under way when the activity was
            // destroyed.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts it back in the title view as well.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playFirstPending = false;

        if (!Podcast39495_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39495_track_types, R.array.Podcast39495_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : ONE_DAY_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast39495_track_files,
                        R.array.Podcast39495_track_titles, R.array.Podcast39495_track_descriptions, R.array.Podcast39495_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = EPISODE_CLASS_NAME;
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39495_track_types, R.array.Podcast39495_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast39495_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls until
     * removeDialog, with onPrepareDialog run before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case PROGRESS_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and forgets its item; with no
                // running task the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_SHOW_TRACK_INFO : {
                LayoutInflater inflater = LayoutInflater.from(this);
                final View view = inflater.inflate(R.layout.audio_track_info, null);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // after creation.
                infoView = view;
                builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(view)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            // OK and cancel both clear showingTrackInfo, so later
                                            // onPrepareDialog calls and state saves no longer
                                            // treat the dialog as open.
                                            public void onClick(DialogInterface dialog, int id) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }
            default : dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share entry is pinned as an action with its icon or removed; the refresh entry stays
     * only when needRefresh holds, and progress requested before the menu existed starts now. The
     * base class's createOptionsMenu supplies the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels an info fetch still running and drops the service reference; the unbind itself
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds text from the service's now-playing title and item uri while the service is
     * active, else from the playlist's current item, and falls back to the app name. Refresh saves
     * the scroll position before the list is replaced. Go-to-current opens the episode screen only
     * when the service holds this playlist with a current index. The shuffle entries go to the
     * base class; the repeat entries change the mode without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += nowPlayingItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39495");
                break;
            }
            case R.id.goto_current_track: {
                boolean ok = false;
                if (playlist != null && audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    ok = isPlaylistPlaying && trackIndex != -1;
                    if (ok) {
                        Intent intent = new Intent(this, Podcast39495_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast39495_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!ok) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                processed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default:
                processed = false;
        }
        // Items not handled here fall through to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here records the row even when the screen is only partly covered and never reaches
     * onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Depending on id, either fills the result dialog or starts the fetch behind the spinner.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO : {
                // The result dialog is filled only while showingTrackInfo holds and its view
                // exists.
                if (!showingTrackInfo || infoView == null) {
                    return;
                }
                // The title always shows, falling back to track_has_no_title; each of the five
                // sections below shows its heading, divider and text only when its value is
                // non-empty, and hides all three with GONE otherwise, so empty fields leave no
                // blank space.
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // immediately would clamp against the old content height.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case PROGRESS_TRACK_INFO : {
                // The fetch depends on the item: a live stream uses RemoteInfoTask, an asset uses
                // AssetInfoTask on its file descriptor, anything else StreamInfoTask. Each task
                // reports through showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network and shows
                        // the dialog with empty statistics at once.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                // Assets are opened under the playlist's folder when it is set and
                                // non-empty: folder "audio" and uri "ep1.mp3" open
                                // "audio/ep1.mp3"; otherwise the uri is the asset path.
                                String path = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_TRACK_INFO);
                                            infoTitle = item.title;
                                            infoAlbum = "";
                                            infoArtist = "";
                                            infoYear = "";
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            infoScrollY = 0;
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * The go-to-current-track entry is visible only when the service holds this playlist with a
     * current index; the supportInvalidateOptionsMenu calls after connecting and after playlist
     * changes rerun this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean hasTrack;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            hasTrack = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                hasTrack = isPlaylistPlaying && trackIndex != -1;
            }
            item.setVisible(hasTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from the ringtone flows and act on the remembered track index once the
     * first result is granted; other codes go to the base class. The pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * For manager-built playlists only: resets the ad loader and refreshes the list from the
     * manager's recorded status, expanding again after an expansion and reloading with a one-day
     * age after a save. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast39495_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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
     * Marks that the activity is being retained across a configuration change, until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is saved only while the info dialog is showing; otherwise the key is
     * absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_BACK_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, and both starts and binds
     * the cache service, so as a started service it keeps running after this screen unbinds. An
     * already bound cache service just reselects its cache and merges the podcast cache again.
     * Each receiver is created and registered only if none is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_TRACK);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            Intent intent = new Intent(ACTION_CACHE_START, null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(CACHE_BROADCAST_DOWNLOADED);
            filter.addAction(CACHE_BROADCAST_STATUS_CHANGE);
            filter.addAction(CACHE_BROADCAST_ALREADY_IN_CACHE);
            filter.addAction(CACHE_BROADCAST_DELETED);
            filter.addAction(CACHE_BROADCAST_LOADED);
            filter.addAction(CACHE_BROADCAST_CANCELLED);
            filter.addAction(CACHE_BROADCAST_ERROR);
            // An intent matches when all its categories are in the filter, so broadcasts sent with
            // no category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saving is skipped while the manager is already saving or expanding. The adapter lets go of
     * the cache before the cache save is requested and the service unbound, so rows stop reading a
     * service this screen no longer holds.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast39495_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again; stopRefreshProgress also
        // clears a pending progress request.
        titleView = null;
        progressBar = null;
        stopRefreshProgress();
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and getShuffleMode(), sync it into the service, redraw and refresh
     * the menu; LOADED also writes it back to the file and EXPANDED ends the refresh progress.
     * NOT_LOADED triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Whether the service was on this playlist is decided before the swap, against the
                // old list; a service with no playlist counts as yes, so it receives the new one.
                boolean isPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39495_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_TRACK;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39495_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_TRACK;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant; only ERROR_EXPANDING has an effect, ending the refresh
                // progress.
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING : {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present the progress shows at once; otherwise the request is remembered
     * and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Status changes redraw the rows, deletion of one of this playlist's uris shows a toast, a
     * LOADED broadcast for either of this screen's cache files starts a new CacheSyncTask and
     * redraws, and a non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (CACHE_BROADCAST_STATUS_CHANGE.equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (CACHE_BROADCAST_DOWNLOADED.equals(action) || CACHE_BROADCAST_ALREADY_IN_CACHE.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if (CACHE_BROADCAST_DELETED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast39495.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if (CACHE_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(PODCAST_CACHE_FILENAME))) {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (CACHE_BROADCAST_CANCELLED.equals(action)) {

            } else if (CACHE_BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39495.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The binder exposes the service object through serviceRef. A service with no or an empty
     * playlist is given this one; one already holding the same playlist keeps its instance, which
     * this screen and the adapter then adopt so both share index and state. Afterwards the cache
     * is synced and a pending auto-play starts without the state checks refreshList applies.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_TRACK;
                    audioService.setActive(true);
                } else {
                    boolean sameList = playlist.isSamePlaylist(serviceList);
                    if (sameList) {
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_TRACK;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Makes the audio cache file active and merges the podcast cache into it, reactivates the
     * audio service if it holds this playlist, hands the cache to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            PlaylistAdapter adapter = (PlaylistAdapter)rawAdapter;
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // The adapter is detached from the cache so rows stop reading the lost service; the
        // cacheService field itself is left as it is here.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheData = null;
            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            PlaylistAdapter adapter = (PlaylistAdapter)rawAdapter;
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time display.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate
            // VISIBLE and INVISIBLE; nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and time text and reposts itself every 1000 ms
     * while the service is playing, so it stops by itself on pause or stop. A position of -1 sets
     * the bar to -1, which ProgressBar clamps to the bottom of its range, and the text to "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    } else {
                        progressBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache states of the playlist's items in line with the files on storage and the
     * track the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected void onCancelled() {}

        /**
         * Returns true when any cache entry was changed, which tells onPostExecute to redraw.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The service is read once into a local, so onStop clearing the field does not change
            // it in the middle of the loop.
            AudioCacheService cacheService = Podcast39495.this.cacheService;
            boolean needUpdate = false;
            if (playlist != null && cacheService != null) {
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean fileExists;
                boolean autopSaveEnabled = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean inUse = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = inUse ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked available whose file is gone, or whose storage
                                // is unmounted, is marked unavailable; a DOWNLOADED entry not
                                // marked available becomes available if its file exists, else
                                // drops to NONE. Example: a downloaded episode whose file was
                                // deleted goes to NONE and the rows are redrawn.
                                if (cacheItem.available) {
                                    fileExists = mounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setAvailable(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    fileExists = mounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // When downloads are allowed, QUEUED remote non-live items start
                                // downloading; a PLAYING or STREAMING entry that is not the
                                // service's current track on this playlist is set to STOPPED.
                                if (autopSaveEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean isValidRemote = item.isRemote() && !item.type.isLiveStream();
                                    if (isValidRemote) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    boolean currentlyPlaying = inUse && currentTrack;
                                    if (!currentlyPlaying) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current track's status is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (inUse && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    fileExists = mounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setAvailable(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    fileExists = mounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }

        /**
         * Redraws the rows only when a change was made and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed != null && changed == true && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {

            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Every broadcast, errors included, is ignored while the service holds some other playlist or
     * none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                int position;
                // Position updates touch the views only while the seek bar reference is set.
                if (progressBar != null) {
                    position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {

            } else if (BROADCAST_ERROR.equals(action)) {
                // A service error replaces the status text in the title view.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
