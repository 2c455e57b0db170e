/*
 * Shows one podcast's episodes in a RecyclerView and turns list taps, player buttons, option items
 * and per-episode context menus into commands for a bound AudioService (playback) and a bound
 * AudioCacheService (downloads and stored progress). The playlist is either built at once from
 * resource arrays or requested from Podcast24924_PlaylistManager, whose LOADED, NOT_LOADED,
 * EXPANDED and ERROR broadcasts replace the playlist and refresh the list; the Playlist object
 * itself is handed over through the manager's static setCurrentPlaylist and getCurrentPlaylist.
 * onStart binds both services and registers four local receivers, and onStop undoes these steps
 * after saving the playlist when allowed and requesting a cache save. Setting an episode as a
 * ringtone, notification or alarm sound passes through a write-settings check and a
 * storage-permission request, with pendingRequestCode and pendingTrackIndex carrying the request
 * across dialogs and system callbacks.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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
 * Receives row clicks and context-menu creation from PlaylistAdapter and view clicks from the
 * player buttons; the playlist and service references are fields read both on the UI thread and by
 * the background CacheSyncTask.
 */
public class Podcast24924 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Playlist file name sent with every save, load and expand request and used for the load
     * PendingIntent in createPlayIntent, so all of them refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Podcast24924_playlist.json";
    /**
     * Joined as FOLDER + '/' + ID to form the expander path; expandPlaylist and onCreate build it
     * identically.
     */
    private static final String FOLDER = "Podcast24924";
    private static final String ID = "podcast_playlist_407387_214224_24924";
    private static final String GA_CATEGORY = "Podcast";
    private static final String GA_ACTION_REFRESH = "Refresh";
    private static final String GA_ACTION_PLAY = "Play";

    /**
     * Per-activity cache file that is merged into the shared cache file below; a LOADED broadcast
     * naming either one triggers a cache resync and a redraw.
     */
    private static final String AUDIO_CACHE_FILE = "Podcast24924_cache.dat";
    private static final String AUDIO_SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * Static, so the ad permission state is shared by every instance of this activity;
     * shouldShowAds asks it each time.
     */
    private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();
    /**
     * When false, onCreateItemContextMenu offers no download entries, while cancel, stream and
     * playback entries can still appear.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * SharedPreferences file where setRepeatMode stores the chosen repeat mode name under
     * PREF_REPEAT_MODE.
     */
    private static final String PREFERENCES_FILE = "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: GET_AUDIO_INFO shows
     * the info sheet, PROGRESS_DIALOG a spinner while the info is fetched.
     */
    private static final int GET_AUDIO_INFO = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Request codes for the sound-setting flow; the same value is the type argument of
     * setAsSoundWithPermission and the requestPermissions request code, so
     * onRequestPermissionsResult can tell which sound was wanted. They differ from the
     * RingtoneManager types (ringtone 1, notification 2, alarm 4), which the switch in
     * setAsSoundWithPermission maps them to.
     */
    private final int REQUEST_SOUND_PERMISSION_RINGTONE = 1;
    private final int REQUEST_SOUND_PERMISSION_NOTIFICATION = 2;
    private final int REQUEST_SOUND_PERMISSION_ALARM = 3;

    // context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Context menu group ids: onContextItemSelected picks the action from the group id while the
     * item id carries the track index, so one group id serves every row.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PLAYPAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESUME_PLAYBACK = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Inflated for the GET_AUDIO_INFO dialog in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep trackInfoScrollY.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Bundle keys for the item whose info is being fetched and for the info sheet's vertical
     * scroll offset.
     */
    static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";

    /**
     * Last error text shown in the track title view; saved in the bundle and shown again by
     * onCreate.
     */
    private String statusText;
    static final String STATUS_TEXT = "StatusText";

    /**
     * Item whose info the progress dialog is fetching; when it survives a restart, onCreate
     * requests the playlist load with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI last recorded as bad HTML; a live stream with this URI is not contacted again. Saved and
     * restored under the BAD_HTML key.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the track resource arrays describe a playlist that needs expanding; such playlists
     * are loaded, expanded and saved through the manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the playlist and the audio service are both ready;
     * onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView episodeRecycler;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Refresh menu item, kept only when needRefreshAction; its action view is expanded as a
     * progress indicator while an expansion runs.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh started before the options menu existed, so onCreateOptionsMenu
     * expands the refresh item once it is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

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
        return GA_CATEGORY;
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast24924_activity_title);
    }

    /**
     * True while the info sheet should be shown; cleared by its OK and cancel handlers and kept in
     * the bundle so onPrepareDialog fills the sheet again after a restart.
     */
    boolean showingTrackInfo;

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BAD_HTML = "LastBad7Html";

    static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Texts for the info sheet; a null or empty field hides its heading, divider and text in
     * onPrepareDialog. All six are saved in onSaveInstanceState.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Bundle keys for the refresh-progress and expandable flags, restored in onCreate before the
     * options menu is built.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
    }

    /**
     * Repeat mode given to every playlist built, expanded or loaded here, so each of them starts
     * with repeat off.
     */
    private static Playlist.RepeatMode RepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playlist shown by the adapter; replaced when the manager broadcasts a loaded or expanded
     * playlist, or by the service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot episodeList;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last reported playback position in milliseconds from onPositionChanged.
     */
    private int pendingSeekPosition;

    /**
     * Passed to AppUtils.getAppName when building fallback share text.
     */
    int unsetIndex = -1;
    /**
     * Display rotation read at creation; stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Sound request waiting on a dialog or permission result; -1 in both fields means none. Every
     * outcome of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Play mode read from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One reused toast, so repeated repeat-mode taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    private int noValueMarkerA = -536870913;
    private int noValueMarkerB = -536870913;

    // audio service
    private AudioService audioService;
    /**
     * audioBound becomes true in onServiceConnected; audioBindRequested is set as soon as
     * bindService is called, so onStart does not bind again while the connection is pending.
     * onStop resets both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Gate the ringtone, notification and alarm context actions; while false the selection is
     * consumed and nothing happens.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;

    // audio cache
    private AudioCacheService cacheService;
    /**
     * Same bound/requested pair as for the audio service; onStop nulls cacheService after
     * unbinding.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    /**
     * Newest reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * shareEnabled adds the share context entry; showShareAction keeps the toolbar share item and
     * pins it to the action bar.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the time-view blink driven by blinkTimer.
     */
    private boolean textBlinkOn = false;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; dialog work from the info callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack intent extra; played once when the audio service connects
     * or the list is refreshed, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Value passed to audioService.setActive when the audio service connects.
     */
    private static boolean isAudioCacheEnabled() {
        return true;
    }

    /**
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static current playlist, so it is set before startService.
     */
    private void savePlaylist() {
        Intent musicIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.action.SAVE", null, this, Podcast24924_PlaylistManager.class);
        musicIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast24924_PlaylistManager.setCurrentPlaylist(playlist);
        startService(musicIntent);
    }

    /**
     * Asks the manager to read the stored playlist, passing the maximum age in milliseconds:
     * onCreate passes one day, or 0 when track info state has to be restored. PLAYLIST_LOADED
     * leads the receiver to adopt the result, PLAYLIST_NOT_LOADED to call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent musicIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.action.LOAD", null, this, Podcast24924_PlaylistManager.class);
        musicIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        musicIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(musicIntent);
    }

    /**
     * Ends the refresh progress indicator and clears startProgressWhenReady, so a menu built later
     * does not expand it again. Called when an expansion finishes or fails and from onStop.
     */
    private void collapseRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Has the manager service rebuild the playlist from the track resource arrays: a playlist
     * built from an expander holding this activity's path, order and repeat mode goes into the
     * manager's static slot, the intent names the four resource arrays, and SAVE_AFTER_EXPANDING
     * asks for the result to be stored in PLAYLIST_FILE. The PLAYLIST_EXPANDED broadcast then
     * hands the filled playlist back. The intent uses the application context.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24924_PlaylistManager.class);
        Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(this);
        x.path = FOLDER + '/' + ID;
        x.source = Playlist.PlaylistSource.MANUAL;
        x.shuffleMode = getPlaybackOrder();
        x.repeatMode = RepeatModeOff();
        x.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924_Episode";
        // save this, so the service can pick it up
        Podcast24924_PlaylistManager.setCurrentPlaylist(x.build());
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24924_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24924_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24924_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24924_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshState();
    }

    /**
     * Shuffle order given to playlists built, expanded or loaded here and used by the shuffle
     * indicator.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Shows refresh progress at once when the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu expands the item when it is built. For
     * example, onCreate finding the manager already expanding runs before the menu exists, so the
     * flag stays true until the menu appears.
     */
    private void updateRefreshState() {
        boolean started;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            started = false;
        } else {
            started = true;
        }
        startProgressWhenReady = started;
    }

    /**
     * Opens the episode screen for the tapped row after any interstitial ad; negative positions
     * such as RecyclerView's NO_POSITION (-1) are ignored. The playlist is handed over through the
     * manager's static slot, and FLAG_ACTIVITY_CLEAR_TOP closes activities above an episode screen
     * already in the task instead of stacking another one.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24924_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24924_PlaylistManager.setCurrentPlaylist(playlist);
        // start episode activity
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Applies a repeat mode in three places: the audio service if bound, the local playlist, and
     * the preferences file through a synchronous commit. A toast appears only for a non-empty
     * description, so the options-menu paths, which pass null, change the mode silently while the
     * repeat indicator announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        // show short toast message
        if (description == null || description.length() == 0) {
            return;
        }
        if (description != null && description.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    private static String formatTimeText(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    /**
     * Maps a RingtoneManager type (1 ringtone, 2 notification, 4 alarm) to its label string; any
     * other value throws IllegalArgumentException. Callers pass these types only after the request
     * codes were translated.
     */
    private String getSoundTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Builds share text "Title (details) uri", where details list whichever of artist, album and
     * formatted date exist, separated by ", ". For example title "Grace", no artist, album
     * "Romans" and a date give "Grace (Romans, <date>) <uri>"; a title alone gives "Grace <uri>".
     * Without a title the uri alone is used, and a null item or empty uri leaves an empty string.
     * The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String releaseDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = releaseDate != null && releaseDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(releaseDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date date = DateParser.parse(releaseDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date date = DateParser.parse(releaseDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so one space always separates it from the
                // uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // WRITE_SETTINGS permission

    private boolean canWriteSettings() {
        // Before API 23 the WRITE_SETTINGS permission is granted at install time, so there is
        // nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the pending sound request, then asks the user to open the system write-settings
     * screen. OK starts it with request code 50, which onActivityResult picks up to continue
     * through setAsSoundWithPermission; the negative button, back or an outside tap clear the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // action not allowed, so reset pending action:
                        Podcast24924.this.pendingRequestCode = -1;
                        Podcast24924.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast24924.this.pendingRequestCode = -1;
                Podcast24924.this.pendingTrackIndex = -1;
            }
        };

        // show confirm dialog
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument;
     * cancelListener covers back presses and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, dialogListener);
        builder.setNegativeButton(android.R.string.cancel, dialogListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reports whether the local file for the given key exists, resolving the path through the
     * bound cache service. Returns false when the service is not bound or the key is null or
     * empty. CacheSyncTask passes a cache entry's file name as the key.
     */
    private boolean hasCacheFile(String url) {
        AudioCacheService cacheService = this.cacheService;
        if (cacheService == null || url == null || url.length() == 0) {
            return false;
        }
        String filePath = cacheService.getFilePath(url);
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * is treated as having it. setTrackAsSound uses this to refuse ringtones on devices without a
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    // external storage permission

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; read-only, removed or unmounted states all report false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Handles the storage permission step of a sound request. If granted, the request code is
     * mapped to a RingtoneManager type, the track is set and the pending fields are cleared. If
     * denied after an earlier refusal, a rationale dialog runs first and its OK button requests
     * the permission; otherwise the permission is requested at once. In both request paths the
     * request code equals the type, so onRequestPermissionsResult can finish the job with
     * pendingTrackIndex.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // is permission granted?
        int check = ContextCompat.checkSelfPermission(this, permission);
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The pending code stored above becomes the request code, matching one
                            // case in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission for the pending action:
                                ActivityCompat.requestPermissions(Podcast24924.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast24924.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // action not allowed, so reset pending action:
                                Podcast24924.this.pendingRequestCode = -1;
                                Podcast24924.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // show confirm dialog
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // permission okay
        switch (type) {
            case REQUEST_SOUND_PERMISSION_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SOUND_PERMISSION_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SOUND_PERMISSION_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // reset pending action:
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // set as sound

    private void setTrackAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(Podcast24924.this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast24924.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(Podcast24924.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast24924.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(Podcast24924.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then handles auto-play
     * once both the playlist and the audio service exist. The adapter is created once; later calls
     * swap in the current playlist and, when bound, the cache service.
     */
    private void refreshList() {
        if (episodeRecycler == null) {
            return;
        }

        // If there isn't an adapter set it up, otherwise just update it
        if (episodeRecycler.getAdapter() == null) {
            episodeRecycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast24924));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) episodeRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();

        // auto playback
        if (playlist != null && audioService != null) {
            // A pending autoPlayTrack is consumed whether or not it plays. It plays only if the
            // service is stopped, or paused on a different playlist, so a track paused in this
            // playlist is not restarted: paused here, playback is left alone and the request is
            // still cleared.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayFirst is already false.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the row saved under listIndex by saveListPosition in the activity's own
     * preferences; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    // bring the given playlist in line with the one the audio service is playing
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing unless the service is bound and a playlist is given. When the service's
        // playlist does not match the old one but is the same playlist, the new copy's position
        // follows the service's current item: its index if it still holds that item, else a search
        // by item, then by uri. E.g. service at index 3 after an episode was added at the top:
        // getItem(3) differs, indexOf finds 4, and 4 becomes current. A different playlist returns
        // without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // playlist is same; make current position match
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem matchItem = audioService.getCurrentItem();
                        if (matchItem != null) {
                            position = newPlaylist.indexOf(matchItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(matchItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state so context menus built from the local
                // playlist show matching entries.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or the same one, so from here on the
            // service holds the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each call starts a new task and keeps only the newest in cacheSyncTask, which onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    private void trackPlayEvent() {
        Analytics.logEvent(GA_CATEGORY, GA_ACTION_PLAY, "Podcast24924");
    }

    /**
     * Dispatches the player buttons by view id. Play, pause and stop go to the service when bound.
     * Previous and next go to the service only while it holds this playlist; otherwise they move
     * the local cursor and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, announcing each mode.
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
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when there is no playlist.
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                trackPlayEvent();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // With another playlist in the service, stepping only moves this screen's selection
            // and leaves playback untouched.
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = episodeRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast24924.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = episodeRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast24924.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatModeOff();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores dialog, refresh and status state from the bundle and reads the AutoPlayTrack extra,
     * then picks the playlist source. If the manager is idle, an expandable playlist is requested
     * from storage, while a plain one is built synchronously from the resource arrays and shown at
     * once. If the manager is already loading or expanding, no new request is made and only the
     * flags are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24924_activity_title);

        // Find the recycler view
        episodeRecycler = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, letting it skip
        // relayout of itself on item updates.
        episodeRecycler.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        episodeRecycler.setLayoutManager(listLayoutManager);

        boolean refreshRequired = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                // An info fetch pending at the restart makes the load below use a maximum age of
                // 0.
                refreshRequired = true;
            }

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // get options from intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playlist
        autoPlayFirst = false;

        if (!Podcast24924_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24924_track_types, R.array.Podcast24924_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 86,400,000 ms; 0 is used when an info sheet or fetch has to be
                // restored.
                long maxAge = DateUtils.DAY_IN_MILLIS; // 1 day
                if (showingTrackInfo || refreshRequired) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = FOLDER + '/' + ID;
                expander = expander.fromResources(this, R.array.Podcast24924_track_files,
                        R.array.Podcast24924_track_titles,
                        R.array.Podcast24924_track_descriptions,
                        R.array.Podcast24924_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = RepeatModeOff();
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after a restart the bundle already
            // supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24924_track_types, R.array.Podcast24924_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress for an expansion still running from an earlier instance.
            if (Podcast24924_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The info sheet's view is kept in trackInfoView because
     * onPrepareDialog fills it on every show. Cancelling the progress dialog cancels the running
     * task and removes the dialog so the next request builds a fresh one; with no task running,
     * cancelling does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case GET_AUDIO_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
     * Passes a network result to showTrackInfo together with the item it was requested for;
     * static, holding only the activity and item given to it.
     */
    static class RemoteTrackInfoCallback implements TrackInfoTask.Listener {

        private final Podcast24924 activity;
        private final AudioItem item;

        public RemoteTrackInfoCallback(Podcast24924 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Same forwarding for info read from a packaged asset.
     */
    static class AssetTrackInfoCallback implements TrackInfoTask.Listener {

        private final Podcast24924 activity;
        private final AudioItem item;

        public AssetTrackInfoCallback(Podcast24924 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Posted when the progress dialog is prepared without an item; removes the spinner after the
     * current dialog work has finished.
     */
    static class NoTrackRunnable implements Runnable {

        private final Podcast24924 activity;

        public NoTrackRunnable(Podcast24924 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(PROGRESS_DIALOG);
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the info sheet with empty info, so the title
     * and description still appear.
     */
    static class TrackInfoErrorRunnable implements Runnable {

        private final Podcast24924 activity;
        private final AudioItem item;

        public TrackInfoErrorRunnable(Podcast24924 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Prefixes the playlist folder: folder "sermons" and uri "ep1.mp3" give "sermons/ep1.mp3"; a
     * null or empty folder leaves the uri unchanged. The item must not be null.
     */
    private String getAssetPath(AudioItem item) {
        String file = item.uri;
        String folder = playlist != null ? playlist.folder : null;
        if (folder != null && !"".equals(folder)) {
            file = folder + "/" + file;
        }
        return file;
    }

    /**
     * Runs on every showDialog. For the info sheet it fills each section from the track fields.
     * For the progress dialog it starts the fetch suited to trackInfoItem: a Downloader for live
     * streams, an AssetInfoTask for packaged files and a RemoteInfoTask for other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == GET_AUDIO_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // title

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }

                // artist

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section follows the same rule: a non-empty value shows its heading, divider
                // and text; a null or empty value hides all three with GONE, so no space is left.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // album

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // year

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // shoutcast

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // description

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the sheet is laid out; before layout
                            // the scroll view has no content height and ScrollView clamps scrollTo
                            // to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not contacted again; the sheet
                    // opens at once with empty info.
                    if (isNewBadHtml(item.uri)) {	// don't connect if bad HTML
                        trackInfoItem = item;
                        TrackInfoTask.Listener callback = new RemoteTrackInfoCallback(this, item);
                        Downloader loader = new Downloader(callback);
                        trackInfoLoader = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener callback = new AssetTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoLoader = loader;
                        try {
                            // AssetManager.openFd takes a path relative to the assets root, built
                            // by getAssetPath. On IOException the loader and item are cleared and
                            // the posted error runnable shows the sheet without stream details.
                            String filePath = getAssetPath(item);
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            loader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask loader = new RemoteInfoTask(callback);
                        trackInfoLoader = loader;
                        loader.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Posted so the removal runs after onPrepareDialog has returned and the dialog has
                // been shown.
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; it only compares and never
     * updates the field.
     */
    private boolean isNewBadHtml(String contents) {
        boolean isNew = false;
        if (contents != null && !contents.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Clears the loader state at once, then posts the UI work: the spinner is removed and the info
     * sheet filled and shown. Info other than the TrackInfo2.empty() instance, compared by
     * reference, adds stream status lines; otherwise only the title and description appear.
     * Artist, album and year are always emptied, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String title = item.title;

                    if (info != null && info != TrackInfo2.empty()) {

                        // show shoutcast information

                        String nl = System.getProperty("line.separator");
                        StringBuilder displayText = new StringBuilder();

                        // With a song title the displayed title is the item title, a blank line,
                        // then the song; without one it is the item title alone.
                        String trackData = (info.getSongTitle().length() > 0 ? (title + nl + nl + info.getSongTitle()) : title);
                        trackTitle = trackData;

                        // online is treated as a flag: any non-zero value selects the online
                        // status line.
                        String statusLine = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        displayText.append(statusLine + nl);

                        statusLine = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        displayText.append(statusLine + nl);

                        statusLine = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        displayText.append(statusLine + nl);

                        statusLine = getString(R.string.metadata_max_listeners, info.maxListeners);
                        displayText.append(statusLine + nl);

                        statusLine = getString(R.string.metadata_bitrate, info.bitrate);
                        displayText.append(statusLine);

                        trackShoutcast = displayText.toString();
                    } else {
                        trackTitle = title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;	// reset from the positive button handler
                    showDialog(GET_AUDIO_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the text for the bundle and shows it in the track title view, which is looked up
     * once and kept until playTrack or onStop clears it.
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
     * Inflates the list menu, keeps and pins the share item when showShareAction is set, and keeps
     * the refresh item only when needRefreshAction is set. If a refresh started before the menu
     * existed, its progress is shown now through updateRefreshState.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * "Go to current track" is visible only while the audio service holds this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets returnVal; items left false, such as the repeat items without a
     * playlist and both shuffle items, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        boolean returnVal = false;

        switch (id) {
            // Same conditions as the menu visibility; if they no longer hold when tapped, a toast
            // says there is no current track.
            case R.id.goto_current_track: {
                boolean done = false;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast24924_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24924_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        done = true;
                    }
                }
                if (!done) {
                    Toast.makeText(Podcast24924.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                returnVal = true;
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                returnVal = true;
                break;
            // Share text order of preference: while the service is active, its now-playing text
            // plus its current item's uri; otherwise the local current track through
            // describeTrack; finally the app name in the listening_to string.
            case R.id.share: {	// Action bar share menu option
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track string is excluded, so only the uri is shared in that case.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, unsetIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                returnVal = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    returnVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    returnVal = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                returnVal = true;
                break;
            // The list position is saved first so restoreScrollPosition can return to the same row
            // once the expanded playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent(GA_CATEGORY, GA_ACTION_REFRESH, "Podcast24924");
                returnVal = true;
                break;
            default:
                break;
        }
        return returnVal || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the activity's own preferences;
     * restoreScrollPosition reads listIndex back. commit writes synchronously.
     */
    private void saveListPosition() {
        // Save list position
        if (listLayoutManager != null) {
            // Get completely visible items. Not partially visible ones
            int firstVisible = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // If there isn't a completely visible one, just get the first one
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The item id is the track index and the group id the action, as set in
     * onCreateItemContextMenu; -1 and unknown groups go to the base class. Track info stores the
     * item and shows the progress dialog, whose preparation starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound actions need WRITE_SETTINGS first (requestWriteSettingsPermission) and storage
            // permission second (setAsSoundWithPermission); a false allow flag consumes the
            // selection without action.
            case CONTEXT_MENU_RINGTONE:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SOUND_PERMISSION_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SOUND_PERMISSION_RINGTONE, trackIndex);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SOUND_PERMISSION_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SOUND_PERMISSION_NOTIFICATION, trackIndex);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SOUND_PERMISSION_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SOUND_PERMISSION_ALARM, trackIndex);
                    }
                }
                return true;
            // Shares describeTrack text for the chosen row; a missing playlist or item shows a
            // toast and nothing is sent.
            case CONTEXT_MENU_SHARE: {
                String title = "";
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            title = describeTrack(currentItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, unsetIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Podcast24924.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast24924.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Downloads a downloadable, non-live item with auto-play. The PendingIntent gets a
            // fresh request code from RequestCodes, because PendingIntents with equal intents and
            // the same request code are shared. A bound cache service is called directly;
            // otherwise the same request is sent as a DOWNLOAD intent.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autostartIntent = createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if (autostartIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(trackItem.uri, false, true, autostartIntent);
                            } else {
                                Intent intentCache = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                intentCache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intentCache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autostartIntent);
                                startService(intentCache);
                            }
                            trackPlayEvent();
                        } else {
                            Toast.makeText(Podcast24924.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Same choice between a direct call and a DOWNLOAD intent, without
                        // auto-play.
                        if (cacheService == null) {
                            Intent intentCache = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentCache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                            intentCache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intentCache);
                        } else {
                            cacheService.startDownload(trackItem.uri, false);
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            }
            // Both entries play through playTrack, which resumes from the stored progress.
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                playTrack(trackIndex);
                trackPlayEvent();
                return true;
            case CONTEXT_MENU_PLAYPAUSE: {
                // Acts only on the current track of this playlist in the service; for any other
                // row nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // The rewind entry: the current track in the service seeks to 0, and for any track the
            // stored progress is set to 0 when the cache service is bound. Rows are redrawn only
            // if something changed.
            case CONTEXT_MENU_RESUME_PLAYBACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = episodeRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent intentCache = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intentCache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                            startService(intentCache);
                        } else {
                            cacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the per-row menu, titled with the item's title. Without a bound cache service only
     * share is offered. A downloadable, non-asset item with no local file gets download, cancel
     * and stream entries chosen by cache status: NONE offers download-and-play, download and
     * stream; STREAMING offers download without the other two; DOWNLOADING offers only cancel.
     * Other items get play, pause, stop, rewind and delete entries from the playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // set header title
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // set action items
            if (cacheService != null) {
                if (item != null && item.isDownloadable() && !item.isAsset() && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadMenuEnabled) {
                        // download - if file is not queued, downloading, downloaded or playing
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                            canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // cancel download?
                    boolean downloading = false;
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        downloading = true;
                    }
                    if (downloading) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // stream - if file is not streaming, downloading, downloaded or playing
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // playback: show pause & stop
                    boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PLAYPAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        // Rewind appears only once playback has moved past 0 ms.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_RESUME_PLAYBACK, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        // For a track not current in the service, rewind appears when the cache
                        // holds stored progress above 0.
                        menu.add(CONTEXT_MENU_RESUME_PLAYBACK, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Play appears unless this is the current track and the local playback state
                    // is Playing; that state comes from the local playlist, which
                    // syncPlaylistWithService copies from the service.
                    boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    // playback: show play/resume and stop
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PLAYPAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_RESUME_PLAYBACK, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_RESUME_PLAYBACK, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a local file exists.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // share
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return samePlaylist;
    }

    /**
     * Makes the index current locally; then, only if the adapter returns an item and the service
     * is bound, hands the playlist to the service and starts playback at that index. Stored
     * progress from the cache service, including 0, is sent as the seek position. trackTitleView
     * is dropped so it is looked up again, and if the service is not bound yet the play intent is
     * also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem itemData = null;
        PlaylistAdapter adapter = (PlaylistAdapter) episodeRecycler.getAdapter();
        if (adapter != null) {
            itemData = (AudioItem) adapter.getItem(index);
        }
        if (itemData != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    int playerPosition = cacheService.getProgress(itemData.uri);
                    if (playerPosition >= 0) {
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", playerPosition);
                    }
                }
                startService(playIntent);
                trackTitleView = null;		// starting new item
                if (!audioBound) {
                    audioBindRequested = true;
                    // start bind
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * -1 means no position and leaves the last value in place.
     */
    @Override
    protected final void onPositionChanged(int millisecs, int duration) {
        if (millisecs != -1) {
            pendingSeekPosition = millisecs;
        }
    }

    /**
     * Reconciles the cache service's per-file records with this playlist and the audio service in
     * the background, then redraws the list if anything changed. It reads cacheService once, as
     * onStop nulls it while a pass may still run, and playlist and audioService directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread, stops early when cancelled, and returns whether any record
         * changed so onPostExecute knows whether to redraw.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            AudioCacheService cacheService = Podcast24924.this.cacheService;
            boolean doRefresh = false;

            Playlist playlist = Podcast24924.this.playlist;
            if (playlist != null && cacheService != null) {
                // An entry counts as usable only when this flag is true and its file exists; with
                // the flag false every available entry is marked unavailable and every unavailable
                // DOWNLOADED entry is reset to NONE.
                boolean wifiOnly = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                // With the audio service bound, play statuses are reconciled as well as
                // availability.
                if (audioService != null) {
                    boolean samePlaylist = Podcast24924.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is compared, and the samePlaylist
                    // tests below keep play statuses from being set for this list.
                    AudioItem nowPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = Podcast24924.this.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = Podcast24924.this.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean nowPlayingIsThis = item.isSameAs(nowPlaying);
                            // if item is cached, match states
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Four cases: available with its file is left alone; available
                                // without its file, or with the flag false, becomes unavailable;
                                // unavailable DOWNLOADED with its file becomes available;
                                // unavailable DOWNLOADED without it becomes NONE. E.g. a
                                // downloaded episode whose file was removed ends as NONE and the
                                // list redraws.
                                if (cacheItem.available) {
                                    if (!(wifiOnly && hasCacheFile(cacheItem.fileName))) {
                                        cacheService.setAvailable(url, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiOnly && hasCacheFile(cacheItem.fileName)) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    doRefresh = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not live.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !nowPlayingIsThis)) {	// not this track, so stop
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist is set to STOPPED.
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    doRefresh = true;
                                }
                            }
                            // if playing, show correct status
                            if (samePlaylist && nowPlayingIsThis) {
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other state
                                // leaves the entry as it was and moves on.
                                CacheItem.CacheStatus playStatus;
                                if (audioService.isPlaying()) {
                                    playStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(url, playStatus);
                                doRefresh = true;
                            }
                        }
                    }
                } else {
                    // no audio service: only match download availability
                    int itemCount = Podcast24924.this.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = Podcast24924.this.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // if item is cached, match states
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Same availability rules as above, but an entry needing no change
                                // is skipped so it does not request a redraw.
                                if (cacheItem.available) {
                                    if (wifiOnly && hasCacheFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnly && hasCacheFile(cacheItem.fileName)) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                doRefresh = true;
                            }
                        }
                    }
                }
            }
            return doRefresh;
        }

        @Override
        protected void onPostExecute(final Boolean doRefresh) {
            // A cancelled task, as after onStop, leaves the list alone; otherwise rows are redrawn
            // only when something changed.
            if (!isCancelled() && doRefresh) {
                if (episodeRecycler != null) {
                    RecyclerView.Adapter adapter = episodeRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The list position is saved on every pause, so restoreScrollPosition can return here after
     * navigation or a process restart.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed by the manager's stored
     * status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
     * status leaves the playlist as it is. The ad loader is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24924_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info fetch item, bad-HTML uri, sheet flag and texts, refresh flags and status text
     * for onCreate. The sheet's scroll offset is read only while the sheet is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * On connection, a service with no playlist (or an empty one) is given this one; a service
     * already on the same playlist has its instance adopted here and in the adapter, so both sides
     * share one object. A different playlist in the service is left alone. Then the cache records
     * are reconciled, any pending auto-play runs, and the options menu is rebuilt so the goto
     * item's visibility is recomputed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast needs a ServiceBinder; its serviceRef supplies the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);		// pass our playlist to the service
                    audioService.playerType = 2;
                    audioService.setActive(isAudioCacheEnabled());
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isAudioCacheEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) episodeRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the service reference stays set until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Finishes a sound request after the system permission dialog, using the pendingTrackIndex
     * saved earlier. A denial or an empty result array ends the request silently, and the pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SOUND_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SOUND_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SOUND_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset pending request:
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen. The result code is ignored and the
        // permission checked again; if granted and a request is pending, the flow continues with
        // the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // permission was granted:
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // action not allowed, so reset pending action:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the play mode, binds the audio service and starts and binds the cache service
        // unless already done, then registers the receivers. Each receiver is registered only
        // while its field is null, and onStop unregisters and nulls it, so one start and stop pair
        // registers it once.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // bind to the music service
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // start, bind to the cache service
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself destroy it.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already bound from an earlier start: the shared cache is selected and this
            // activity's file merged again.
            cacheService.selectCache(AUDIO_SHARED_CACHE_FILE);
            cacheService.loadAndMerge(AUDIO_CACHE_FILE);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    // connect to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the cache reference, selects the shared cache, merges this activity's file,
        // activates the audio service if it holds this playlist, attaches the cache to the adapter
        // and reconciles the records.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache(AUDIO_SHARED_CACHE_FILE);
            cacheService.loadAndMerge(AUDIO_CACHE_FILE);

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) episodeRecycler.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;

            // The adapter's cache is detached so rows no longer read a disconnected service.
            episodeList = null;
            PlaylistAdapter adapter = (PlaylistAdapter) episodeRecycler.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // Teardown: the playlist is saved when expandable and the manager is idle, the sync task
        // is cancelled before cacheService is nulled, the adapter drops the cache, and
        // requestSaveCache receives the still-set cache reference before unbinding clears it.
        // Receivers are unregistered and the refresh indicator collapsed last.
        if (playlistExpandable && !Podcast24924_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) episodeRecycler.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        collapseRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info task and drops the item and service references.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        // Wraps the play intent for the cache service's auto-play; the caller supplies a unique
        // request code, and flags are 0.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service with the track index, player type 2, the playlist
     * id when known, the manager's action prefix and a non-empty title. The nested load
     * PendingIntent gets its own fresh request code so it stays distinct from earlier ones.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24924_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // pass the playlist manager intent for restoring the playlist
        Intent loadIntent = Podcast24924_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        int requestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; nothing happens until
     * that view has been found.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Shows the service position on the progress bar and time view, writing "0:00" when the
     * position is -1, and reschedules itself every 1000 ms on the progress bar while the service
     * is playing. It stops once playback stops or when the bar or service is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(formatTimeText(position));
                        }
                    } else {
                        progressBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles cache broadcasts: status changes redraw the rows, deletion of a uri in this playlist
     * shows a toast, LOADED for the shared or per-activity cache file reconciles and redraws, and
     * an ERROR with a non-empty message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeRecycler.getAdapter();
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

                // show message if in playlist

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast24924.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    boolean loadedCache = filename.equals(AUDIO_SHARED_CACHE_FILE) || filename.equals(AUDIO_CACHE_FILE);
                    if (loadedCache) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = episodeRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24924.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes redraw the
     * rows, position changes update the bar and time text, and errors are shown in the track title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = isPlayingThisPlaylist();
            if (!samePlaylist) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(formatTimeText(position));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Adopts a playlist delivered by the manager. For LOADED and EXPANDED, stillPlaying is decided
     * against the old playlist before it is replaced; the new one gets repeat OFF and the shuffle
     * order, is synced with the service and shown. NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean stillPlaying = false;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without a playlist also counts, so it receives the new one below.
                    stillPlaying = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode mode = RepeatModeOff();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist newPlaylist = Podcast24924_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // LOADED saves the adopted playlist again; EXPANDED does not, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (stillPlaying) {
                        // audioService is non-null here because stillPlaying is set true only when
                        // it is.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    stillPlaying = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode mode = RepeatModeOff();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist newPlaylist = Podcast24924_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (stillPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Ends the progress indicator even when no playlist was delivered.
                collapseRefresh();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that
                    // names no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
