/*
 * Runs the episode list screen of one podcast. Playlist rows are shown in a RecyclerView through
 * PlaylistAdapter, playback goes to a bound AudioService, and downloads go to an AudioCacheService
 * that is both started and bound. The playlist is built straight from string-array resources, or,
 * when Playlist.isExpandable says so, it is loaded or expanded by the Podcast24706_PlaylistManager
 * service, which hands the result back through its static current-playlist holder and announces it
 * by local broadcast. onStart binds both services and registers four local receivers; onStop saves
 * state, unbinds and unregisters them, so service references and receivers are live only between
 * those two calls. A background CacheStatusTask reconciles cache entries with files on storage and
 * with the playing track, while context menus, option items and transport buttons turn user
 * actions into service calls or service intents.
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

/**
 * Passes itself three times to the PlaylistAdapter constructor in refreshList, so row taps arrive
 * in onItemClick and row long-presses in onCreateItemContextMenu. Ads, layout and title handling
 * shared with other screens are reached through the AndromoActivity hooks overridden further down,
 * such as setContentLayout, shouldShowAds and getActivityTitle.
 */
public class Podcast24706 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. GET_TRACK_INFO_DIALOG is the indeterminate progress dialog shown while details
     * are fetched. TRACK_INFO_DIALOG is the result dialog that scheduleTrackInfoTask7 opens once
     * the fetch ends.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission.
     * onActivityResult checks for it before resuming a pending ringtone request. Its value is kept
     * apart from 1 to 3, which go to requestPermissions and come back through
     * onRequestPermissionsResult instead.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Maximum playlist age handed to loadPlaylist in normal starts and in onRestart.
     * readInstanceState passes 0 instead when the track-info dialog is being restored or a
     * track-info fetch was in progress. For example, a plain launch asks for a copy at most
     * 86,400,000 ms old, the length of DateUtils.DAY_IN_MILLIS.
     */
    private static final long MILLISECS_PER_DAY = DateUtils.DAY_IN_MILLIS;

    // Permission request codes, one per sound type
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The same values are kept in pendingRingtoneType and are used as request codes for
     * requestPermissions. setTrackAsSoundWithCheck maps them to the TYPE_ constants:
     * REQUEST_NOTIFICATION_SOUND 2 becomes TYPE_NOTIFICATION 2, and REQUEST_ALARM_SOUND 3 becomes
     * TYPE_ALARM 4.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    // Sound types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * soundTypeName accepts only these three values and throws IllegalArgumentException for any
     * other. Every path into setTrackAsSound must therefore pass one of them, and the three
     * REQUEST_ cases in setTrackAsSoundWithCheck and onRequestPermissionsResult do.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Context-menu group ids. Each menu item is added with the row position as its item id, so
     * onContextItemSelected switches on the group id to pick the action and uses the item id as
     * the playlist index. The ids must stay distinct from one another for that switch to work.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int CLIPBOARD_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int STREAM_GROUP_ID = 14;
    private static final int PLAY_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int REWIND_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    /**
     * Static, so it holds for every instance of this screen. When false, onCreateItemContextMenu
     * leaves out the "download and play" and "download" entries for remote rows, while cancel,
     * stream and the other entries still appear.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One gate shared by all instances; shouldShowAds asks it whether ads may be shown.
     */
    private static AdGate adGate = new AdGate();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Replaced in onStart with the value stored by PodcastPreferences, so the STREAM default lasts
     * only until the first start.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Cleared when the cache service disconnects, together with the adapter's cache reference.
     */
    private CacheSnapshot cacheListener;
    /**
     * The "started" flags are set as soon as a bind is requested. onStart's guards therefore stop
     * a second bindService call before the asynchronous connection callback has set the "bound"
     * flag. onStop clears both pairs after unbinding.
     */
    private boolean audioServiceBound = false, audioServiceStarted = false;
    private boolean audioCacheServiceBound, audioCacheServiceStarted;
    /**
     * True while TRACK_INFO_DIALOG is meant to be visible. The dialog's OK button and cancel
     * listener clear it. It is saved and restored, so onPrepareDialog and onSaveInstanceState know
     * whether the dialog's views hold live content.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private View trackInfoView;
    /**
     * Passed to AppUtils.getAppName when share text would otherwise be empty.
     */
    int selectedIndex = -1;
    /**
     * Ringtone request in flight, as a REQUEST_ code and a playlist index. -1 in either means
     * nothing is pending. They are set before any permission prompt and read back in the dialog
     * listeners, onActivityResult and onRequestPermissionsResult, then reset to -1.
     */
    private int pendingRingtoneType = -1;
    private int trackIndexToSet = -1;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    private CacheStatusTask cacheTask;
    private int pendingFlagsA = -536870913;
    private int pendingFlagsB = -536870913;
    /**
     * Last reported playback position; onPositionChanged ignores the -1 "unknown" value so a real
     * position is not overwritten.
     */
    private int seekPosition;
    /**
     * Contents of the track-info dialog, written by scheduleTrackInfoTask7 and read by
     * onPrepareDialog. They are saved in onSaveInstanceState and restored in readInstanceState, so
     * a recreated activity can refill the dialog. trackInfoScrollY keeps the dialog's scroll
     * offset the same way.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null only from the context-menu request
     * until the fetch finishes, fails or is cancelled. A non-null value restored from the bundle
     * makes readInstanceState ask for a fresh playlist.
     */
    AudioItem getTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri by checkBad7Url to choose between a live-stream fetch and an empty
     * result. It is saved under "LastBad7Html" and read back from that key. It is volatile because
     * it may be read outside the main thread.
     */
    volatile String last6BadHtml;
    /**
     * Created with no Looper argument during field initialisation, so it posts to the main thread.
     * Fetch callbacks use it to remove and show dialogs there.
     */
    private final Handler handler = new Handler();
    private String statusText;
    private int displayRotation = -1;
    /**
     * The refresh action in the options menu; it is non-null only when needRefreshAction kept the
     * item. Expanding and collapsing its action view is how updateRefreshAnimation and
     * stopRefreshAnimation show playlist work in progress.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a refresh-animation request made before the menu existed;
     * onCreateOptionsMenu replays it. playlistExpandable chooses between the manager-driven
     * playlist and the resource-built one and is saved across recreation.
     */
    private boolean needRefreshAction, startProgressWhenReady, playlistExpandable, changingConfig, autoPlayPending;
    private boolean titleVisible = false;
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;
    private boolean shareEnabled = true, showShareAction = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. Whichever of
     * the audio connection or refreshList first finds both a playlist and the service plays it and
     * resets it, so it takes effect once.
     */
    private int autoPlayTrack = -1;

    /**
     * When the service is already holding a non-empty playlist that matches this one, the
     * service's copy is adopted so the list shows the live current index and state. When the
     * service holds a non-empty non-matching list, both are left alone. When the service holds
     * nothing, this screen's playlist is handed to it. Cache reconciliation and any pending
     * auto-play follow, because both need the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the binder from AudioService being a ServiceBinder whose referent
            // is the AudioService itself.
            ServiceBinder binder = (ServiceBinder)service;
            Podcast24706.this.audioService = (AudioService)binder.serviceRef.get();
            Podcast24706.this.audioServiceBound = true;

            if (Podcast24706.this.playlist != null && Podcast24706.this.audioService != null) {
                Playlist theirPlaylist = Podcast24706.this.audioService.getPlaylist();

                if (theirPlaylist != null && theirPlaylist.size() != 0) {
                    if (Podcast24706.this.playlist.matches(theirPlaylist)) {
                        // The local reference is replaced rather than copied into, so index
                        // changes made by the service are visible here and to the adapter without
                        // further syncing.
                        Podcast24706.this.playlist = theirPlaylist;
                        Podcast24706.this.audioService.playerType = 2;
                        Podcast24706.this.audioService.setActive(true);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast24706.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(theirPlaylist);
                    }
                } else {
                    Podcast24706.this.audioService.setPlaylist(Podcast24706.this.playlist);
                    Podcast24706.this.audioService.playerType = 2;
                    Podcast24706.this.audioService.setActive(true);
                }

                // Rerun now that the service is known, so the task can stamp PLAYING, STREAMING or
                // PAUSED on the track the service is on.
                Podcast24706.this.cacheTask = Podcast24706.this.new CacheStatusTask();
                if (Podcast24706.this.cacheTask != null) Podcast24706.this.cacheTask.execute();

                // An explicit track from the intent takes precedence over autoPlayPending, which
                // falls back to track 0. For example, a launch carrying AutoPlayTrack=3 calls
                // playTrack(3) and then resets both fields, so a later reconnect does not restart
                // playback.
                if (Podcast24706.this.autoPlayTrack >= 0) {
                    Podcast24706.this.playTrack(Podcast24706.this.autoPlayTrack);
                    Podcast24706.this.autoPlayTrack = -1;
                    Podcast24706.this.autoPlayPending = false;
                } else if (Podcast24706.this.autoPlayPending) {
                    Podcast24706.this.playTrack(0);
                    Podcast24706.this.autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate "go to current
            // track" now that a service is available.
            Podcast24706.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so code
            // that checks audioService for null does not notice the disconnection.
            Podcast24706.this.audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Podcast24706.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
            Podcast24706.this.audioCacheServiceBound = true;

            // The global cache file is selected first and the per-podcast file is then merged into
            // it. The same two calls are repeated in onStart when the service is already bound,
            // and the LOADED receiver accepts broadcasts for exactly these two names.
            Podcast24706.this.audioCacheService.selectCache("audio_cache.dat");
            Podcast24706.this.audioCacheService.loadAndMerge("Podcast24706_cache.dat");

            // Reactivates the player only when the service is playing this screen's list, which
            // avoids taking over playback started from another screen.
            if (Podcast24706.this.audioService != null && Podcast24706.this.playlist != null &&
                Podcast24706.this.playlist.matches(Podcast24706.this.audioService.getPlaylist()))
                Podcast24706.this.audioService.setActive(true);

            PlaylistAdapter adapter = (PlaylistAdapter)Podcast24706.this.recyclerView.getAdapter();
            // Gives rows access to download and progress status.
            if (adapter != null) adapter.setCache(Podcast24706.this.audioCacheService);

            Podcast24706.this.cacheTask = Podcast24706.this.new CacheStatusTask();
            if (Podcast24706.this.cacheTask != null) Podcast24706.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Podcast24706.this.audioCacheServiceBound = false;
            Podcast24706.this.cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast24706.this.recyclerView.getAdapter();

            // Detaches the service from the adapter so rows stop querying a disconnected cache.
            // The same detach happens in onStop before unbinding.
            if (adapter != null) adapter.setCache((CacheSnapshot)null);
        }
    };

    // Toggles the visibility of the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has found the view. titleVisible is flipped
            // after each tick, so consecutive ticks alternate between shown and hidden.
            if (Podcast24706.this.currentTimeView != null) {
                if (Podcast24706.this.titleVisible) {
                    Podcast24706.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast24706.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Podcast24706.this.titleVisible = !Podcast24706.this.titleVisible;
            }
        }
    });

    /**
     * Polls the service position once and, while the service reports playing, schedules itself
     * again on the seek bar 1000 ms later. The loop ends by itself when playback stops or when
     * onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast24706.this.audioService != null) {
                if (Podcast24706.this.seekBar != null) {
                    // Fetch and apply progress value
                    int progress = Podcast24706.this.audioService.getPosition();

                    // -1 means the service has no position; the bar still receives -1 while the
                    // text is reset to 0:00 rather than formatted.
                    if (progress != -1) {
                        Podcast24706.this.seekBar.setProgress(progress);
                        Podcast24706.this.setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        Podcast24706.this.seekBar.setProgress(progress);
                        Podcast24706.this.setCurrentTimeText("0:00");
                    }

                    // Start next update loop if relevant
                    if (Podcast24706.this.audioService.isPlaying()) {
                        Podcast24706.this.seekBar.postDelayed(Podcast24706.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called from onCreate after the list views exist. It restores dialog, status and menu state
     * from the bundle and reads the auto-play extra. It then either builds a resource playlist
     * synchronously or asks the playlist manager for one, unless the manager is already loading or
     * expanding.
     */
    private void readInstanceState(Bundle savedInstanceState) {
        boolean isAutoPlaying = false;

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.last6BadHtml = savedInstanceState.getString("LastBad7Html");
            this.getTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch in progress at save time makes the playlist reload below use a
            // zero maximum age, just as a showing dialog does.
            if (this.getTrackInfoItem != null) isAutoPlaying = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplied through setStatusText so the restored message appears in the track-title
            // view and is kept for the next save.
            if (this.statusText != null) { this.setStatusText(this.statusText); }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; only an explicit AutoPlayTrack extra can trigger auto-play
        // from here.
        this.autoPlayPending = false;

        // While the manager is busy, its coming broadcast will deliver the playlist, so starting
        // another load or expansion is skipped.
        if (!Podcast24706_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24706_track_types, R.array.Podcast24706_track_files);

            if (this.playlistExpandable) {
                // Prepare playlist expander for later use.
                this.needRefreshAction = true;
                // Loading is asynchronous; the playlist arrives in PlaylistManagerReceiver as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
                // Example: recreated with the track-info dialog open, the call is loadPlaylist(0);
                // on a plain launch it is loadPlaylist(86400000).
                this.loadPlaylist(this.showingTrackInfo || isAutoPlaying ? 0L : MILLISECS_PER_DAY);
            } else {
                // This is a static playlist - expand it now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24706/podcast_playlist_407387_214224_24706";// Name of this folder under /assets/
                expander = expander.fromResources(this,
                        R.array.Podcast24706_track_files, R.array.Podcast24706_track_titles,
                        R.array.Podcast24706_track_descriptions, R.array.Podcast24706_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706_Episode";
                // The static playlist is complete here, so the list is filled immediately and no
                // manager broadcast is waited for.
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // After recreation both flags already came from the bundle; on a first creation while
            // the manager is busy they are recomputed so the refresh action appears.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast24706_track_types, R.array.Podcast24706_track_files);
            }
            // Resumes the spinner for an expansion started by a previous instance.
            if (Podcast24706_PlaylistManager.isExpanding(this)) this.updateRefreshAnimation();
        }
    }

    /**
     * Builds share text of the form "title (album, artist, date) uri" and passes it through the
     * listening_to format string. Each part in brackets appears only when non-empty, and the date
     * is parsed by DateParser and shown abbreviated. Example: title "Ep 1", artist "Artist A", no
     * album, no date gives "Ep 1 (Artist A) <uri>". With no title only the uri is used, and a null
     * item formats an empty string.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album, artist = item.artist, date = item.date;
                boolean addAlbum = album != null && album.length() > 0,
                        addArtist = artist != null && artist.length() > 0,
                        addDate = date != null && date.length() > 0;

                title = item.title;
                if (addAlbum || addArtist || addDate) {
                    title = title.concat(" (");
                    if (addAlbum) {
                        title = title.concat(album);
                        if (addArtist) title = title.concat(", " + artist);
                        if (addDate) title = title.concat(", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    } else if (addArtist) {
                        title = title.concat(artist);
                        if (addDate) title = title.concat(", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    } else if (addDate) title = title.concat(DateUtils.formatDateTime(this,
                            DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    title = title.concat(")");
                }

                // title always has text at this point, so a space separates it from the uri.
                if (title.length() > 0) title = title.concat(" ");
                title = title + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        return this.getString(R.string.listening_to, title);
    }

    /**
     * Asks the manager service to load the saved playlist file when it is no older than
     * maxAgeMillis. The outcome is reported by broadcast, not returned.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.LOAD", null,
                this, Podcast24706_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24706_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once; later calls swap in the current playlist and cache without
     * replacing the adapter. It restores the saved scroll position and then runs any pending
     * auto-play, which needs both a playlist and a bound service; without them the request stays
     * pending.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast24706));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCache(this.audioCacheService);
                }
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                // Auto-play only starts when it would not interrupt something. A stopped service,
                // or one paused on a different list, gets the new track; a playing service, or one
                // paused on this same list, is left alone. autoPlayTrack is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) this.playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean playingPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // Neither kind of auto-play is pending, so there is nothing to clear.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * playOrder starts as SEQUENTIAL, so the null check fails and the method returns SEQUENTIAL;
     * the playlist manager broadcasts and expansions apply this value.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    playOrder = this.audioService.getShuffleMode();
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playOrder;
    }

    /**
     * Scrolls to the row saved by saveListPosition, defaulting to row 0. getPreferences stores the
     * value in a preferences file private to this activity class.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIdx = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIdx);
        }
    }

    /**
     * Records the first fully visible row, turning NO_POSITION (-1, as in an empty or unlaid list)
     * into 0. It also stores the playlist's playback state and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIdx = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIdx == RecyclerView.NO_POSITION) listIdx = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIdx);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Guards transport and receiver code that should act only when the service is playing the same
     * list this screen shows.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 (M) changing system sounds needs the special write-settings grant, checked with
     * Settings.System.canWrite. Earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Assumes phone service unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a
     * missing manager still counts as having service. setTrackAsSound uses this to refuse
     * ringtones on devices without telephony.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) hasService = false;

        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists, its action view is expanded at once. Otherwise the request is
     * remembered and onCreateOptionsMenu replays it, so a refresh started before the menu is built
     * still shows progress.
     */
    private void updateRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the view up lazily, since the layout may not contain it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(text);
    }

    // True if the cached file for this item exists on storage
    private boolean isCachedFileAvailable(String fileName) {
        // Null or empty names give false without touching storage; otherwise the cache service
        // resolves the name to a path, and the file's existence decides.
        AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track where it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist theirPlaylist = this.audioService.getPlaylist();

            if (theirPlaylist != null) {
                // In the shown callers this.playlist was just set to newPlaylist, so the match
                // test asks whether the service already holds this screen's list. If it holds
                // another list that is not the same playlist, nothing is handed over.
                Playlist.prepare();
                if (!theirPlaylist.matches(this.playlist)) {
                    if (!theirPlaylist.isSamePlaylist(newPlaylist)) return;

                    // Carries the service's current track across a reload. Example: the service is
                    // on index 4 and the new list has one extra episode at the top. Index 4 now
                    // holds a different item, so the search by item and then by uri finds 5, which
                    // becomes the current index.
                    int playingIndex = theirPlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playingIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1)
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                        } else playingIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) newPlaylist.setCurrentIndex(playingIndex);
                }
                // The new list takes the service's playback state so rows and menus show the real
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    @Override
    public final void onItemClick(int idx) {
        // Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
        if (idx < 0) return;

        Intent detailIntent = new Intent(this, Podcast24706_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", idx);
        // Publishes the playlist through the manager's static holder before launching the episode
        // screen. The intent carries only the index, not the list. The launch is wrapped in an
        // IntentLauncher and handed to AdLoader.showInterstitial.
        Podcast24706_PlaylistManager.setCurrentPlaylist(this.playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, detailIntent));
    }

    @Override
    protected final void onPositionChanged(int position, int duration) {
        if (position != -1) this.seekPosition = position;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries use the row position as item id. Remote rows with no local copy get download,
        // cancel, stream and transport entries from cache status. Other rows get play, pause,
        // stop, rewind and delete from the playlist's own playback state. Without a cache service,
        // only the header and Share are added.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // A row counts as linked when it is remote, is not a local file and has no
                // downloaded copy in the cache.
                boolean isLinked =
                        item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.hasLocalFile(item.uri);

                if (isLinked) {
                    if (Podcast24706.downloadMenuEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the track is already queued, downloading,
                        // downloaded or playing. "Download and play" is also hidden while
                        // streaming. Example: status NONE adds both entries; STREAMING adds only
                        // Download.
                        boolean canDownload = this.audioCacheService != null &&
                                (status = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;

                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(DOWNLOAD_AND_PLAY_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            menu.add(DOWNLOAD_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                        menu.add(CANCEL_DOWNLOAD_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null &&
                            (streamStatus = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream)
                        menu.add(STREAM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_stream);

                    // Pause, stop and rewind from the service apply only to the row the service is
                    // on in this same list.
                    boolean isActiveItem = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) &&
                                           this.playlist.isCurrentIndex(position);
                    if (isActiveItem && this.audioService.isPlaying())
                        menu.add(PAUSE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_pause);
                    if (isActiveItem && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(STOP_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0)
                            menu.add(REWIND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    } else {
                        // For other rows, Rewind appears when the cache has recorded a resume
                        // position above 0, so the saved progress can be cleared.
                        if (this.audioCacheService.getProgress(item.uri) > 0) menu.add(REWIND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or cached rows read the playlist's playbackState rather than asking
                    // the service.
                    boolean isActiveItem = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist());
                    AudioService.PlaybackState state = this.playlist.playbackState;

                    // Play appears unless this row is the current one and already playing, so a
                    // paused current row can resume.
                    if (!isActiveItem || !this.playlist.isCurrentIndex(position) || state != AudioService.PlaybackState.Playing) menu.add(PLAY_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_play);
                    if (isActiveItem && this.playlist.isCurrentIndex(position)) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(PAUSE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(STOP_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0)
                            menu.add(REWIND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    } else {
                        if (this.audioCacheService.getProgress(item.uri) > 0) menu.add(REWIND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a local copy of the track.
                    if (item != null && this.audioCacheService.hasLocalFile(item.uri))
                        menu.add(DELETE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }

            // Share is added for any valid row, even without a cache service.
            if (this.shareEnabled) menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner is placed in the same layout container used by onCreate.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs off the main thread, comparing each cache entry against storage and, when the service
     * is known, against the track it is on. It returns a Boolean saying whether any entry was
     * changed, and onPostExecute redraws the list only then. It reads activity fields directly, so
     * it relies on onStop cancelling it before those references are cleared.
     */
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            AudioCacheService cacheService = Podcast24706.this.audioCacheService;

            if (Podcast24706.this.playlist != null && cacheService != null) {
                // Storage availability and download permission are read once per run, not per
                // track.
                boolean sdcardAvailable = StorageUtils.isExternalStorageAvailable();
                boolean pendingDownloads = StorageUtils.isDownloadAllowed();

                if (Podcast24706.this.audioService != null) {
                    boolean isActiveItem = Podcast24706.this.playlist.matches(Podcast24706.this.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another list, so every
                    // isSameAs check in the loop is false.
                    AudioItem playingTrack = isActiveItem ? Podcast24706.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast24706.this.playlist.size();

                    // Checking isCancelled each step lets the cancel in onStop end the loop early.
                    for (int trackIdx = 0; trackIdx < size && !this.isCancelled(); trackIdx++) {
                        AudioItem item = Podcast24706.this.playlist.getItem(trackIdx);

                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);

                            // Check cached status
                            if (cacheService.isCached(trackUri)) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);

                                if (cacheItem.available) { // Marked available?
                                    // An entry marked available is cleared only once its file
                                    // is gone or storage is unavailable; while the file is still
                                    // present it is left as it is.
                                    if (!(sdcardAvailable && Podcast24706.this.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setAvailable(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) { // Check this item's downloaded file is still there
                                    if (sdcardAvailable && Podcast24706.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setAvailable(trackUri, true);
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The decisions below use the status held in cacheItem as fetched
                                // at the top of this step.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads are started only when downloads are allowed,
                                // and only for remote tracks that are not live streams.
                                if (pendingDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isActiveItem || !isPlayingTrack)) {
                                    cacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track receives its live state. A stopped
                            // service makes continue skip the stamp and leave the entry as it was.
                            if (isActiveItem && isPlayingTrack) {
                                CacheItem.CacheStatus status;
                                if (Podcast24706.this.audioService.isPlaying()) {
                                    status = Podcast24706.this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (Podcast24706.this.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(trackUri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback statuses are left
                    // untouched.
                    int size = Podcast24706.this.playlist.size();

                    for (int trackIdx = 0; trackIdx < size && !this.isCancelled(); trackIdx++) {
                        AudioItem item = Podcast24706.this.playlist.getItem(trackIdx);

                        if (item != null) {
                            String trackUri = item.uri;
                            if (cacheService.isCached(trackUri)) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);

                                if (cacheItem.available) { // Marked available?
                                    if (sdcardAvailable && Podcast24706.this.isCachedFileAvailable(cacheItem.fileName)) continue;

                                    cacheService.setAvailable(trackUri, false);
                                } else {
                                    // Entries that are neither available nor DOWNLOADED need no
                                    // storage check.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;

                                    // Check this item's downloaded file is still there
                                    if (sdcardAvailable && Podcast24706.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setAvailable(trackUri, true);
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean that is boxed to Boolean, so this cast holds.
            // Results from a cancelled run are dropped.
            Boolean changed = (Boolean)result;

            if (!this.isCancelled() && changed && Podcast24706.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast24706.this.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Transport controls. Play, pause and stop always go to the service by intent. Previous and
     * next go to the service only while it plays this list, and otherwise just move the local
     * cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {
            if (this.audioService != null) {
                // The playlist is handed over before starting so the TRACK_INDEX extra refers to
                // it; with no playlist the index sent is 0.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.playlist != null ?
                                                                 this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                Analytics.logEvent("Podcast", "Play", "Podcast24706");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(prevIntent);
            } else {
                if (this.playlist != null) {
                    // Only the local selection moves, so nothing starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = Podcast24706.this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(nextIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = Podcast24706.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String text = null;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    text = this.getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    text = this.getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    text = this.getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            this.setRepeatMode(repeatMode, text);
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * shared-preferences file named after SoundBoardActivity. One Toast is kept and its text
     * replaced, so quick taps update a single message instead of queueing several. Null or empty
     * toast text, as from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs =
                this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Parcelable only when a fetch is in progress. readInstanceState treats its presence as a
        // sign that a fetch was under way.
        if (this.getTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", this.getTrackInfoItem);
        outState.putString("LastBad7Html", this.last6BadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is not saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button value. Back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onDismissListener).create().show();
    }

    /**
     * Launches the new playlist item player.
     * @param index
     */
    private void playTrack(int index) {
        // The current index is set first, so the playlist handed to the service already points at
        // the chosen track.
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        AudioItem item = null;

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter, so nothing happens before the adapter exists.
        if (playlistAdapter != null) item = (AudioItem)playlistAdapter.getItem(index);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (this.audioCacheService != null) {
                // Resumes from the stored cache position. Example: progress 120000 adds SEEK_TO
                // 120000; a negative value adds no seek.
                int pos = this.audioCacheService.getProgress(item.uri);

                if (pos >= 0) {
                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", pos);
                }
            }
            this.startService(startIntent);

            // Cleared so setStatusText looks the view up again.
            Podcast24706.this.trackTitleView = null;
            // The start intent doubles as the bind intent when the service is not yet bound, so
            // the connection callback runs once it binds.
            if (!Podcast24706.this.audioServiceBound) {
                Podcast24706.this.audioServiceStarted = true;
                Podcast24706.this.bindService(startIntent, Podcast24706.this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row positions, as set when the menu was built; -1 is left to the
        // superclass.
        int position = item.getItemId();

        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        Intent intent = null;
        boolean logPlay = false;

        switch (groupId) {
            case CLIPBOARD_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);

                    if (selectedItem != null) {
                        this.getTrackInfoItem = selectedItem;
                        this.showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case RINGTONE_GROUP_ID:
                if (this.ringtoneEnabled) {
                    // Without the write-settings grant, the user is first sent to the system
                    // settings screen; onActivityResult later resumes with
                    // setTrackAsSoundWithCheck, which then checks storage permission.
                    if (this.canWriteSettings()) this.setTrackAsSoundWithCheck(REQUEST_RINGTONE, position);
                    else this.requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) this.setTrackAsSoundWithCheck(REQUEST_NOTIFICATION_SOUND, position);
                    else this.requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) this.setTrackAsSoundWithCheck(REQUEST_ALARM_SOUND, position);
                    else this.requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                }
                break;
            case SHARE_GROUP_ID: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(position);

                        if (currentItem != null) {
                            String title = this.describeItem(currentItem);

                            // Fallback share text naming the app, used if the description comes
                            // back empty.
                            if (title.length() == 0) {
                                title = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.selectedIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) this.startActivity(shareIntent);
                }
            }
            break;
            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);

                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps each auto-play PendingIntent distinct.
                        // Otherwise the system would return an existing PendingIntent with an
                        // equal intent and the same code, since extras do not count in that
                        // comparison.
                        int requestCode = RequestCodes.next();

                        PendingIntent autoPlayIntent =
                                Podcast24706.buildPlayPendingIntent(this, this.playlist, position,
                                                                    selectedItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                // A bound cache service is called directly; otherwise an
                                // equivalent DOWNLOAD intent with the auto-play extras starts the
                                // service.
                                this.audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                                                this.getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(startIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);

                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(selectedItem.uri, false);
                        } else {
                            // The intent is started after the switch, together with the pause,
                            // stop and delete intents.
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP_ID: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);

                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;
            case STREAM_GROUP_ID:
            case PLAY_GROUP_ID: {
                this.playTrack(position);
                logPlay = true;
            }
            break;
            case PAUSE_GROUP_ID: {
                if (this.audioService != null && this.playlist != null &&
                    this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                }
            }
            break;
            case STOP_GROUP_ID: {
                if (this.audioService != null && this.playlist != null &&
                    this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                }
            }
            break;
            case REWIND_GROUP_ID: {
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;

                    // On the service's current row, playback jumps to 0 and the stored progress is
                    // cleared. Elsewhere only the stored progress is cleared. Either way the list
                    // is redrawn to show it.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case DELETE_GROUP_ID: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);

                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // The intent is started here, once, for whichever branch built one.
        if (intent != null) this.startService(intent);
        if (logPlay) Analytics.logEvent("Podcast", "Play", "Podcast24706");
        return true;
    }

    /**
     * Records the request, then checks storage write permission. When missing, it shows a
     * rationale dialog if the system asks for one, or requests the permission directly, using the
     * REQUEST_ code so onRequestPermissionsResult knows the sound type. When granted, it maps the
     * code to a TYPE_ value, sets the sound and clears the pending fields.
     */
    private void setTrackAsSoundWithCheck(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.trackIndexToSet = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType equals ringtoneType here, as it was
                                        // set at the top of the method.
                                        ActivityCompat.requestPermissions(Podcast24706.this,
                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                          Podcast24706.this.pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Make sure we don't save this track in the ringtone settings
                                        pendingRingtoneType = -1;
                                        trackIndexToSet = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Make sure we don't save this track in the ringtone settings
                                pendingRingtoneType = -1;
                                trackIndexToSet = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              ringtoneType);
            return;
        }

        // Permission already granted
        switch (ringtoneType) {
            case REQUEST_RINGTONE:
                this.setTrackAsSound(trackIndex, TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                this.setTrackAsSound(trackIndex, TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                this.setTrackAsSound(trackIndex, TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        trackIndexToSet = -1;
    }

    /**
     * Keeps the request pending and, on OK, opens the system write-settings page for this package.
     * The result comes back to onActivityResult under WRITE_SETTINGS_REQUEST. Cancel, Back or a
     * tap outside clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.trackIndexToSet = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                                new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int button) {
                                            switch (button) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    Intent intent =
                                                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                    intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                                    Podcast24706.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:
                                                    // Make sure we don't save this track in the ringtone settings
                                                    pendingRingtoneType = -1;
                                                    trackIndexToSet = -1;
                                            }
                                        }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Make sure we don't save this track in the ringtone settings
                                        pendingRingtoneType = -1;
                                        trackIndexToSet = -1;
                                    }
                                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, the device has phone service. Any
     * failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type. Example: a device without telephony may set a notification sound but is
     * refused a ringtone.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = this.soundTypeName(type);

                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                                                typeName), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.soundTypeName(type);

            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                                                typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a TYPE_ value to its display string for the refusal toasts.
     */
    private String soundTypeName(int type) {
        int typeNameId;

        switch (type) {
            case TYPE_ALARM:
                typeNameId = R.string.alarm_sound; break;
            case TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound; break;
            case TYPE_RINGTONE:
                typeNameId = R.string.ringtone; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(typeNameId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the grant was given, the pending request re-enters setTrackAsSoundWithCheck, which
        // then checks storage permission; if not, the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.trackIndexToSet != -1) {
                    this.setTrackAsSoundWithCheck(this.pendingRingtoneType, this.trackIndexToSet);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.trackIndexToSet = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.trackIndexToSet, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.trackIndexToSet, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.trackIndexToSet, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.trackIndexToSet = -1;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast24706_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The adGate decides with the key "none".
        return Podcast24706.adGate.isAllowed(this, "none");
    }

    /**
     * Registered for RINGTONE_SET and ERROR; the empty body means these broadcasts change nothing
     * on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's list, so
            // playback of another list does not disturb this one.
            String action = intent.getAction();

            if (!Podcast24706.this.isPlayingThisPlaylist()) return;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Podcast24706.this.recyclerView.getAdapter();
                // A full redraw lets the rows pick up the new current item and state.
                if (adapter != null) adapter.notifyDataSetChanged(); // Force change to currently playing item
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop, and position updates are then dropped.
                if (Podcast24706.this.seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    Podcast24706.this.seekBar.setProgress(position);
                    Podcast24706.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast24706.this.setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache status changes redraw the list. Delete and error broadcasts produce toasts,
            // and LOADED reruns reconciliation, but only for the two cache files this screen uses.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh display
                RecyclerView.Adapter adapter = Podcast24706.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String downloadUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (Podcast24706.this.playlist != null) Podcast24706.this.playlist.indexOfUri(downloadUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0) {
                    if (Podcast24706.this.playlist != null && Podcast24706.this.playlist.indexOfUri(deletedUri) != -1) {
                        Toast.makeText(Podcast24706.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Check filename matches this service or global download cache
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // These names match the files passed to selectCache and loadAndMerge, so loads of
                // other podcasts' caches are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast24706_cache.dat"))) {

                    // Schedule list refresh of loaded data
                    Podcast24706.this.cacheTask = Podcast24706.this.new CacheStatusTask();
                    if (Podcast24706.this.cacheTask != null) Podcast24706.this.cacheTask.execute();

                    RecyclerView.Adapter adapter = Podcast24706.this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24706.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's playlist, reset repeat and shuffle to this
            // screen's defaults, sync the service and refresh the list. Only LOADED saves it
            // again, since expansion requests SAVE_AFTER_EXPANDING itself. NOT_LOADED starts an
            // expansion, and only expansion outcomes stop the refresh spinner.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced, so it asks whether the service held
                // nothing or the previous version of this list.
                boolean loadPlaylist = Podcast24706.this.audioService != null &&
                                       (Podcast24706.this.audioService.getPlaylist() == null ||
                                        Podcast24706.this.audioService.getPlaylist().matches(Podcast24706.this.playlist));
                Playlist.RepeatMode repeatMode = Podcast24706.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast24706.this.getPlayOrder();
                Playlist unpickled = Podcast24706_PlaylistManager.getCurrentPlaylist();

                if (unpickled != null) {
                    Podcast24706.this.playlist = unpickled;
                    Podcast24706.this.playlist.repeatMode = repeatMode;
                    Podcast24706.this.playlist.shuffleMode = shuffleMode;
                    Podcast24706.this.syncServicePlaylist(Podcast24706.this.playlist);
                    Podcast24706.this.refreshList();
                    Podcast24706.this.savePlaylist();
                    if (loadPlaylist) {
                        Podcast24706.this.audioService.setPlaylist(Podcast24706.this.playlist);
                        Podcast24706.this.audioService.playerType = 2;
                    }
                    Podcast24706.this.supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast24706.this.expandPlaylist(); // Not an error condition if just no stored playlist found
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadPlaylist = Podcast24706.this.audioService != null &&
                                       (Podcast24706.this.audioService.getPlaylist() == null ||
                                        Podcast24706.this.audioService.getPlaylist().matches(Podcast24706.this.playlist));
                Playlist.RepeatMode repeatMode = Podcast24706.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast24706.this.getPlayOrder();
                Playlist unpickled = Podcast24706_PlaylistManager.getCurrentPlaylist();

                if (unpickled != null) {
                    Podcast24706.this.playlist = unpickled;
                    Podcast24706.this.playlist.repeatMode = repeatMode;
                    Podcast24706.this.playlist.shuffleMode = shuffleMode;
                    Podcast24706.this.syncServicePlaylist(Podcast24706.this.playlist);
                    Podcast24706.this.refreshList();
                    if (loadPlaylist) {
                        Podcast24706.this.audioService.setPlaylist(Podcast24706.this.playlist);
                        Podcast24706.this.audioService.playerType = 2;
                    }
                    Podcast24706.this.supportInvalidateOptionsMenu();
                }

                Podcast24706.this.stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (stringStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast24706.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The audio service is only bound here, not started. The cache service is started and then
        // bound with BIND_IMPORTANT, so it keeps running after onStop unbinds it. Each receiver is
        // registered only when its field is null, and onStop unregisters and nulls it, keeping
        // registrations balanced.
        this.playerMode = PodcastPreferences.getPlayMode(this);

        if (!this.audioServiceBound && !this.audioServiceStarted) {
            this.audioServiceStarted = true;
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.audioCacheServiceBound && !this.audioCacheServiceStarted) {
            this.audioCacheServiceStarted = true;
            Intent audioCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                                                                    null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(audioCacheIntent);
            this.bindService(audioCacheIntent, this.cacheConnection,
                             Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache service is already bound, its cache files are reselected as in the
            // connection callback.
            if (this.audioCacheServiceBound && this.audioCacheService != null) {
                this.audioCacheService.selectCache("audio_cache.dat");
                this.audioCacheService.loadAndMerge("Podcast24706_cache.dat");
            }
        }

        // Register receiver for cache downloads
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();

            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        // Also for audio status info
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so a return or a refresh reopens at the same row.
        this.saveListPosition();
        this.changingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-driven playlists, the manager's stored status decides whether to expand
        // again (EXPANDED) or reload the saved copy with a one-day age limit (SAVED).
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24706_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED) this.loadPlaylist(MILLISECS_PER_DAY);
        }
    }

    /**
     * The playlist is put in the manager's static holder before the service is started, so the
     * SAVE request finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.SAVE", null,
                this, Podcast24706_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24706_playlist.json");
        Podcast24706_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Podcast24706_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            // Cancelled before the service references it reads are unbound and cleared.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);

            this.audioServiceBound = false;
            this.audioServiceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }
        // Runs while audioCacheService is still set; it is nulled a few lines below.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        if (this.audioCacheServiceBound) {
            this.unbindService(this.cacheConnection);

            this.audioCacheServiceBound = false;
            this.audioCacheServiceStarted = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Now clear references we only use when we have a receiver
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills each section of the dialog, hiding its heading, line and text together when empty.
        // Example: an empty trackInfoArtist sets all three artist views GONE. The title falls back
        // to a "no title" string, and the description scroll offset is applied in a post so it
        // runs after layout.
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && Podcast24706.this.trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (Podcast24706.this.trackInfoTitle != null && Podcast24706.this.trackInfoTitle.length() > 0) {
                        titleView.setText(Podcast24706.this.trackInfoTitle);
                    } else {
                        titleView.setText(Podcast24706.this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (Podcast24706.this.trackInfoArtist != null && Podcast24706.this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(Podcast24706.this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (Podcast24706.this.trackInfoAlbum != null && Podcast24706.this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(Podcast24706.this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (Podcast24706.this.trackInfoYear != null && Podcast24706.this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(Podcast24706.this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (Podcast24706.this.trackInfoShoutcast != null && Podcast24706.this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(Podcast24706.this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (Podcast24706.this.trackInfoDescription != null &&
                    Podcast24706.this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(Podcast24706.this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast24706.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Each time the progress dialog is prepared, a fetch starts for getTrackInfoItem. Live
            // streams use a Downloader, assets an AssetInfoTask on a file descriptor, and other
            // items a RemoteInfoTask. Every route ends in scheduleTrackInfoTask7 or in removal of
            // the dialog.
            final AudioItem item = Podcast24706.this.getTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // checkBad7Url is true when the uri differs from last6BadHtml; otherwise no
                    // fetch is made and the dialog is built with TrackInfo2.empty().
                    if (this.checkBad7Url(item.uri)) {
                        Podcast24706.this.getTrackInfoItem = item;

                        Downloader downloader = new Downloader(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                Podcast24706.this.scheduleTrackInfoTask7(item, info);
                            }
                        });
                        this.trackInfoTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }
                    this.scheduleTrackInfoTask7(item, TrackInfo2.empty());
                    return;
                }

                Podcast24706.this.getTrackInfoItem = item;
                TrackInfoTask.Listener client = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        Podcast24706.this.scheduleTrackInfoTask7(item, info);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(client);
                    this.trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = Podcast24706.this.playlist != null ? Podcast24706.this.playlist.folder : null;
                        // The playlist folder is prefixed when non-empty. Example: folder "a/b"
                        // and uri "ep1.mp3" open "a/b/ep1.mp3"; an empty folder opens "ep1.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(Podcast24706.this.getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Podcast24706.this.trackInfoTask = null;
                        Podcast24706.this.getTrackInfoItem = null;
                        // The removal is posted, so it runs after the current showDialog call has
                        // returned.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Podcast24706.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(client);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }

            // With no item to fetch, the dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Podcast24706.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder confirm = new AlertDialog.Builder(this);

                dialog = confirm.
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            Podcast24706.this.showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Podcast24706.this.showingTrackInfo = false;
                        }
                    }).create();
            }
            break;
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(Podcast24706.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the fetch and discards the dialog, so the next request
                        // builds and prepares a fresh one.
                        if (Podcast24706.this.trackInfoTask != null) {
                            Podcast24706.this.trackInfoTask.cancel(true);
                            Podcast24706.this.trackInfoTask = null;
                            Podcast24706.this.getTrackInfoItem = null;

                            Podcast24706.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;
            default: dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * True only for a non-null uri that differs from last6BadHtml; a null uri gives false.
     */
    private boolean checkBad7Url(String newUrl) {
        boolean newTrack = false;

        if (newUrl != null && !newUrl.equals(this.last6BadHtml)) {
            newTrack = true;
        }

        return newTrack;
    }

    /**
     * Produces five lines: online or offline (online != 0), current and unique listeners, peak,
     * maximum and bitrate, each through a formatted string resource.
     */
    private String getShoutcastMetadataText7(TrackInfo2 info, String newline) {
        String shoutcast =
                (this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                        newline +
                        this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                        newline +
                        this.getString(R.string.metadata_peak_listeners, info.peakListeners) +
                        newline +
                        this.getString(R.string.metadata_max_listeners, info.maxListeners) +
                        newline +
                        this.getString(R.string.metadata_bitrate, info.bitrate));
        return shoutcast;
    }

    /**
     * Clears the task fields at once, in the callback. The rest is posted to the main thread,
     * where it removes the progress dialog, fills the track-info fields and shows
     * TRACK_INFO_DIALOG.
     */
    private void scheduleTrackInfoTask7(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.getTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast24706.this.removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcast = "";

                    // Info is used only when non-null and not the same reference as
                    // TrackInfo2.empty(). Example: song title "Song" makes the title "<item
                    // title>", two line breaks, then "Song"; an empty song title leaves the item
                    // title alone.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        Podcast24706.this.trackInfoTitle =
                                info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        shoutcast = Podcast24706.this.getShoutcastMetadataText7(info, newline);
                    } else {
                        Podcast24706.this.trackInfoTitle = item.title;
                    }

                    Podcast24706.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    Podcast24706.this.trackInfoArtist = "";
                    Podcast24706.this.trackInfoAlbum = "";
                    Podcast24706.this.trackInfoYear = "";
                    Podcast24706.this.trackInfoDescription = item.description;
                    Podcast24706.this.trackInfoScrollY = 0;
                    Podcast24706.this.showingTrackInfo = true;
                    Podcast24706.this.showDialog(TRACK_INFO_DIALOG);

                    checkBad7Url(item.uri);
                }
            });
        }
    }

    /**
     * Stores the text, so onSaveInstanceState can keep it, and finds the title view lazily, since
     * playTrack and onStop clear the cached reference.
     */
    private void setStatusText(String message) {
        this.statusText = message;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (this.trackTitleView != null) this.trackTitleView.setText(message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is forced into the action bar with its icon, or removed entirely.
        if (this.showShareAction) {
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

        // The refresh item is kept only for manager-driven playlists. A spinner requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) this.updateRefreshAnimation();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // matched stays false for the shuffle items and for repeat items without a playlist, which
        // then go to the superclass.
        boolean matched = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                matched = true;
                boolean playingCurrentPlaylist =
                        this.playlist != null && this.audioService != null &&
                        this.playlist.matches(this.audioService.getPlaylist());

                // Launch episode detail window with current playlist and position in it...
                int currentTrack = playingCurrentPlaylist ? this.playlist.getCurrentIndex() : -1;

                // An episode screen opens only when the service is on this list with a valid
                // current index; otherwise a toast explains there is no current track.
                if (!playingCurrentPlaylist || currentTrack == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent detailIntent = new Intent(this, Podcast24706_Episode.class);

                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast24706_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(detailIntent);
                }
            }
            break;
            case R.id.preferences:
                matched = true;
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh: {
                matched = true;
                // The list position is saved first, so refreshList's scroll restore returns to
                // this row when the expanded playlist arrives.
                this.saveListPosition();

                this.expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24706");
            }
            break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    matched = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    matched = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    matched = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share: {
                matched = true;
                String title = "";

                // While the service is active, the now-playing text is used unless it is the "no
                // track" placeholder, followed by the uri. Otherwise the playlist's current item
                // is described. An empty result falls back to naming the app.
                if (this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(this.getString(R.string.no_track)))
                        title = this.getString(R.string.listening_to, trackTitle);
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null) title = title + (title.length() > 0 ? " " : "") + playingItem.uri;
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.describeItem(this.playlist.getCurrentItem());
                }

                if (title.length() == 0)
                    title = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, this.selectedIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                this.startActivity(shareIntent);
            }
            break;
            case R.id.shuffle_mode_off: {
            }
            break;
            case R.id.shuffle_mode_on: {
            }
            break;
            case R.id.stop: {
                matched = true;
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            default:
                break;
        }

        return matched || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is hidden unless the service is on this list with a current index, the same
        // rule that onOptionsItemSelected enforces.
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean playingCurrentPlaylist =
                    this.playlist != null && this.audioService != null &&
                    this.playlist.matches(this.audioService.getPlaylist());
            int currentTrack = playingCurrentPlaylist ? this.playlist.getCurrentIndex() : -1;

            gotoCurrentItem.setVisible(playingCurrentPlaylist && currentTrack != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Publishes a template playlist carrying folder, source, modes and item class through the
     * manager's static holder. It then passes the resource ids of the track arrays and the save
     * filename, asking the manager to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24706_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24706/podcast_playlist_407387_214224_24706";// Name of this folder under /assets/
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24706_Episode";
        Podcast24706_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24706_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24706_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24706_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24706_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24706_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.updateRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change; onPause resets it to
        // false.
        this.changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    static PendingIntent buildPlayPendingIntent(Context ctx, Playlist playlist,
                                                int trackIdx, String title,
                                                int actionReq)
    {
        // Flags 0 mean an existing PendingIntent with the same request code and an equal intent is
        // returned rather than a new one; distinct actionReq values keep each track's intent
        // separate.
        PendingIntent intent = PendingIntent.getService(ctx,
                                                        actionReq,
                                                        Podcast24706.buildPlayIntent(ctx, playlist,
                                                                                     trackIdx,
                                                                                     title),
                                                        0);
        return intent;
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, and the manager's action prefix. It also carries a nested
     * PendingIntent wrapping the manager's load intent for Podcast24706_playlist.json. Each call
     * uses up a new RequestCodes value for that nested intent.
     */
    private static Intent buildPlayIntent(Context ctx, Playlist playlist, int idx, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, ctx,
                                    AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", idx);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24706_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24706_PlaylistManager.createLoadIntent(ctx, "Podcast24706_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(ctx,
                        RequestCodes.next(),
                        loadIntent, 0));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24706_activity_title);

        // The RecyclerView and layout manager must exist before readInstanceState, which may call
        // refreshList and restoreScrollPosition.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.readInstanceState(savedInstanceState);

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback no longer acts on this instance. The
        // service reference is dropped here, although its connection was unbound in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.getTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }
}
