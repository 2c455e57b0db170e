/*
 * Shows the podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService keeps download status, progress
 * marks and cached files. onStart binds both services and registers four local broadcast
 * receivers. onStop saves the playlist, cancels cache syncing, unbinds the services and
 * unregisters the receivers. The playlist is built straight from resource arrays unless it is
 * expandable. In that case Podcast39671_PlaylistManager loads or expands it, announces the result
 * by broadcast, and hands the new list over through its static current-playlist slot. User actions
 * become service intents, and CacheSyncTask reconciles cache records with files on disk and with
 * the item the player is on.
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
import android.content.res.Resources;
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
 * Acts as its own click, item-click, context-menu and adapter listener, so PlaylistAdapter rows
 * call straight back into onItemClick and onCreateItemContextMenu with a row position, and that
 * position is used as the playlist index everywhere below.
 */
public class Podcast39671 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name; no code in this
     * class assigns it after construction, so that call always receives -1.
     */
    private int sourceId = -1;

    /**
     * Static, so one ad gate is shared by every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Static switch checked before the download entries (groups 11 and 12) are added to an item's
     * context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) and which track index are
     * waiting on the write-settings screen or the storage permission dialog; -1 in both means
     * nothing is pending, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private Toast toast = null;

    private int flags = -536870913;
    private int mask = -536870913;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist, whether onRestart reloads it, and it is carried through instance
     * state so a recreated activity keeps the same mode.
     */
    private boolean playlistExpandable;

    /**
     * Preference key under which saveScrollPosition stores the first fully visible row and
     * restoreScrollPosition reads it back.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Each tick applies the current blinkVisible value to the elapsed-time view and then inverts
     * it, so successive ticks alternate hidden and shown; nothing happens while the time view has
     * not been looked up yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends on its own at pause or stop and must be posted again to resume. It
     * also stops silently once onStop clears seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the bar still receives -1
                    // but the label shows "0:00" instead of formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * These three flags gate context-menu groups 1 to 3; while false, selecting those groups does
     * nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the per-item share entry (group 4); shareOptionVisible controls the
     * options-menu share action.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity and used to post dialogs and track-info results back to its
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then or when there is no default
     * display.
     */
    private int orientation = -1;

    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It is consumed once, by whichever comes first of the audio service connecting or
     * refreshAdapter running with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text put in the track title view, kept even when the view is absent so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;

    /**
     * Released when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * in instance state.
     */
    private boolean refreshNeeded;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once the menu is inflated.
     */
    private boolean refreshSpinning;
    private LocalBroadcastManager localBroadcastManager;

    private MenuItem refreshItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    /**
     * The list shown by the adapter. It is replaced when the manager broadcasts a loaded or
     * expanded playlist and when the connected service already holds the same logical playlist.
     */
    private Playlist playlist;
    /**
     * When true, the first track (index 0) is played once the service and playlist are both ready;
     * onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    /**
     * Last position value other than -1 received through onPositionChanged.
     */
    private int storedValue;

    /* track info */
    private View trackInfoView;
    /**
     * Text for the track-info dialog (id 2). applyTrackInfo fills these fields, onPrepareDialog
     * shows them, and they are saved in instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * The item whose track info is being fetched behind progress dialog 3; non-null means a fetch
     * is in flight. It is parcelled into instance state, and onCreate treats a restored value as
     * an open track-info flow.
     */
    AudioItem pendingItem;
    /**
     * Compared against an item URI by isNewHtml to decide whether a live stream's info needs
     * downloading again; volatile because it may be read off the main thread.
     */
    volatile String lastHtml;
    /**
     * Vertical scroll of the track-info dialog's scroll view; captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int scrollY;

    /**
     * The running info fetch (Downloader, AssetInfoTask or RemoteInfoTask); cancelled in onDestroy
     * and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Latest cache reconciliation task. Each service connection and cache LOADED broadcast starts
     * a new one, and only this latest one is cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Created and registered in onStart and set back to null in onStop; the null checks in onStart
     * keep each receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack before
     * onServiceConnected arrives does not issue another bind; onStop clears it together with
     * audioBound.
     */
    private boolean audioBindPending = false;

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code from
     * RequestCodes.next because PendingIntents that differ only in extras would otherwise resolve
     * to one shared instance, and an older download's autoplay target would be reused.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix, and the title when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the value this activity uses in every service intent and sets on
        // audioService.playerType throughout.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast39671_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // A second PendingIntent asks the playlist manager to load Podcast39671_playlist.json and
        // travels inside the play intent, so whoever fires the play intent also carries a way to
        // reload this saved playlist.
        Intent loadIntent = Podcast39671_PlaylistManager.createLoadIntent(context, "Podcast39671_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Receives the AudioService instance and reconciles playlists with it before any queued
     * auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service; the
            // result may still be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no playlist, or an empty one, this activity's list is
                // handed over. If the service holds the same logical playlist, its instance is
                // adopted instead, so current index and playback state come from the player. If
                // the service holds some other playlist, it is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(usesAudioCache());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // if the service is playing a playlist, then we should be showing the playlist
                    audioService.playerType = 2;
                    audioService.setActive(usesAudioCache());
                    // The adapter is pointed at the adopted instance so row highlighting follows
                    // the service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Cache status is reconciled again now that the playing item is known.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }
                // if there's a pending request to play a track, execute it now
                if (autoPlayTrack >= 0) {
                    // A specific track from the launching intent wins over autoPlayFirst, and both
                    // flags are cleared so the request runs only once. For example,
                    // AutoPlayTrack=3 plays index 3 here and leaves autoPlayTrack at -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Falls back to the first track only when no explicit index was requested.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The menu is rebuilt so onPrepareOptionsMenu can show or hide "go to current track"
            // now that a service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; audioService and audioBindPending keep their
            // values until onStop or onDestroy.
            audioBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Receives the AudioCacheService instance, loads the cache files, and shares the service with
     * the adapter so rows can show download status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file must be selected before the activity's own file is merged into
            // it; selectCache and loadAndMerge are called in that order here and again in onStart.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39671_cache.dat");
            // When the player is already on this playlist, the service is marked active now that
            // cache state is available.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Rows start reading download status and progress from the live service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        // Drops every reference to the cache so adapter rows stop reading from a disconnected
        // service; they show no cache status until the next connection.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Sets up the list, restores saved dialog and menu state, reads the auto-play request, and
     * then either asks the manager for the playlist or builds it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all four receivers, so they only see broadcasts sent
        // inside this app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39671_activity_title);

        // Fixed size lets the RecyclerView skip relayout of itself when rows change, which suits
        // the frequent notifyDataSetChanged calls from status broadcasts.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local shadows the field. It ends up true when the dialog was showing or an info
        // fetch was still pending, and it is used only to choose the playlist max age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pendingItem means dialog 3 was open when the activity was destroyed.
            if (pendingItem != null) {
                showingTrackInfo = true;  // track info was still being fetched
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top of the dialog when no scroll value was saved, which is the case
            // whenever the dialog was not showing.
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status or error text into the title view.
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so normal launches request no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit track index can trigger auto-play from a launch; playing the first
        // track is never requested here.
        autoPlayFirst = false;

        // A new LOAD is issued only when the manager is not already loading or expanding, so a
        // recreated activity does not queue duplicate work while an earlier request is still
        // running.
        if (!Podcast39671_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39671_track_types, R.array.Podcast39671_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The manager receives one day as the max age of the saved playlist, or 0 when
                // track info was showing or being fetched, as MAX_AGE_MILLISECS.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist comes straight from four parallel resource
                // arrays (files, titles, descriptions, types) and is shown immediately without any
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast39671/podcast_playlist_407387_214224_39671";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast39671_track_files, R.array.Podcast39671_track_titles, R.array.Podcast39671_track_descriptions, R.array.Podcast39671_track_types);
                // Items open Podcast39671_Episode; repeat is OFF, and shuffle comes from
                // currentShuffleMode, which returns SEQUENTIAL.
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671_Episode";
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags from resources,
            // whereas a recreated activity keeps the values restored from instance state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39671_track_types, R.array.Podcast39671_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The spinner request is deferred through refreshSpinning because the options menu is
            // not inflated yet at this point.
            if (Podcast39671_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

        // The banner goes into contentAdLayout; loadAds repeats this when the base class reloads
        // ads.
        AdLoader.loadBanner(this, adLayout);

        // The window manager's default display supplies the rotation recorded in orientation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            orientation = display.getRotation();
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache. It then
     * restores the saved scroll row and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its click, context-menu and cache listener;
        // audioCacheService may still be null here and is supplied later by the cache connection.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, Podcast39671.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39671));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Scrolling happens after the adapter has the new list, so the saved row index refers to
        // the rows now shown.
        restoreScrollPosition();
        // Auto-play needs both a playlist and a connected service; otherwise the request stays
        // queued for onServiceConnected.
        if (playlist != null && audioService != null) {
            // if there's a pending request to play a track, execute it now
            if (autoPlayTrack >= 0) {
                // Playback is pushed only when the service is stopped, or paused on a different
                // playlist, so a session already running on this playlist is not restarted.
                // Example: AutoPlayTrack=2 while the service is paused on this same list, and
                // nothing is played.
                boolean bIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // if the service is preparing or was paused but not for this track/list, push playback
                if (audioService.isStopped() || (audioService.isPaused() && !bIsSame)) {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when playback was not pushed, so it never fires
                // later.
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or autoPlayFirst there is nothing to start.
                if (!autoPlayFirst) {
                    return;
                }
                boolean bIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // if the service is preparing or was paused but not for this track/list, push playback
                if (audioService.isStopped() || (audioService.isPaused() && !bIsSame)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a first-track request is also used up once.
            autoPlayFirst = false;
        }
    }

    /**
     * Returns the shuffle mode for the playlist; currently always SEQUENTIAL.
     *
     * @return  the shuffle mode for the playlist
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * getPreferences is private to this activity class, so the saved row cannot collide with other
     * screens' values; row 0 is used when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Uses the same key that saveScrollPosition writes.
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Persists the first fully visible row plus the playlist's playback state name and current
     * index, so the list position survives leaving the screen.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example an empty list, and is stored as 0
            // so restoring scrolls to the top.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, first);
                    if (playlist != null) {
                        // The state is stored by enum name, so renaming a PlaybackState constant
                        // changes what is written under "playerState".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously; it runs in onPause and before a refresh, where
                    // the value has to be on disk before anything else happens.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same logical playlist as the one shown; prev
     * and next, the audio receiver and several menu checks depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Keeps the latest real value; -1 is ignored so an unknown position never overwrites the last
     * known one.
     */
    @Override
    protected final void onPositionChanged(int value, int secondValue) {
        if (value != -1) {
            this.storedValue = value;
        }
    }

    /**
     * Activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getActivityClasses() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast39671_activity_title);
    }

    @Override
    protected boolean isHomeActivity() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        // The gate decides per call; shouldShowAds passes the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class reloads ads, the banner is placed again in contentAdLayout.
     */
    @Override
    public void loadAds() {
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; whether the setting was granted is read again from the
        // system.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the setting now granted, the flow continues to the storage permission step
                // for the same sound action and track.
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    checkWritePermission(pendingRequestCode, pendingTrack);
                }
            } else {
                // Declining the setting abandons the pending sound action.
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service first, then starts
                    // it at the playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast39671.this, audioService.getClass());
                    // The play intent carries index and player type only, so unlike playTrack it
                    // does not add a SEEK_TO progress mark.
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast39671");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast39671.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast39671.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it is playing this playlist.
                // Otherwise only the local current index moves and rows are redrawn, so nothing
                // starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast39671.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast39671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast39671.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast39671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    /**
     * Builds the per-item menu. Group ids are action codes handled in onContextItemSelected (11
     * download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete, 4 share), and item ids carry the row position as the track index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu at all, not even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // All playback and download entries need the cache service; without it only the share
            // entry can appear.
            if (audioCacheService != null) {
                // Remote items that are neither local files nor cached locally get download and
                // stream options; everything else gets play and delete options.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
                    if (Podcast39671.downloadEnabled) {
                        // only offer downloading if the item isn't queued, downloading, downloaded or playing
                        CacheItem.CacheStatus status;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing. Example: status NONE adds groups 11, 12 and 14;
                        // status DOWNLOADING adds only 13, plus 16 to 18 for the current item.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // only give the option to download and play if the user is not already streaming
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the download is in progress.
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the item to be the service's current item in this playlist and
                    // actually playing.
                    boolean bIsPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bIsCurrentItem = bIsPlayingPlaylist && playlist.isCurrentIndex(position);
                    if (bIsCurrentItem && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    if (bIsCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // we can only rewind if we can store the progress mark
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or cached items use the playlist's own playback state: play unless
                    // this is the current item and playing; pause while playing or preparing; stop
                    // unless stopped; rewind when there is a position or a stored progress mark.
                    boolean bIsPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bIsCurrentItem = bIsPlayingPlaylist && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // A non-current item always gets play, whatever the state of the current one.
                    if (!bIsCurrentItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (bIsCurrentItem) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // we can only rewind if we can store the progress mark
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached local file exists for the item's URI.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid position, independent of the cache service.
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action encoded in the menu item's group id on the track whose index is the item id.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        // Items with id -1 are not row entries, so they go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id chosen in onCreateItemContextMenu decides the action.
        int action = item.getGroupId();
        switch (action) {
            // Sound actions first need the system write-settings grant; without it the user is
            // sent through requestWriteSettings, and onActivityResult resumes the flow.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Opens progress dialog 3; onPrepareDialog starts the info fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Live streams and local items are not downloadable. Without a bound cache service the
            // request is sent as a DOWNLOAD intent with AUTOPLAY false instead.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download needs the item to be remote and not a live stream.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            // Uses the application context so the service start is not tied to
                            // this activity.
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancel only works through a bound cache service; there is no intent fallback here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Delete uses the bound service when available, otherwise a DELETE intent keyed by the
            // item URI.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Download-and-play attaches a play PendingIntent as the autoplay target, so the cache
            // service receives the exact playlist, index and title to start once the file is
            // ready.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier ones
                        // for other tracks.
                        int requestCode = RequestCodes.next();
                        // Passes the item title so the play intent carries it as TITLE when it is
                        // non-empty.
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // In the direct call the boolean arguments mirror the intent
                                // fallback's AUTOPLAY true.
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast39671");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Rewind on the current track seeks the player to 0 and also zeroes the stored
            // progress mark. On any other track only the mark is zeroed, so its next playTrack
            // starts at 0.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean bIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bHandled = false;
                    boolean bIsCurrentItem = bIsPlayingPlaylist && playlist.isCurrentIndex(index);
                    // The service is made active with player type 2 before seeking, as in the
                    // pause and stop cases.
                    if (bIsCurrentItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        bHandled = true;
                    } else if (audioCacheService != null) {
                        // Progress is keyed by the item's URI, the same key playTrack reads as
                        // SEEK_TO.
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        bHandled = true;
                    }
                    if (bHandled) {
                        RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Pause and stop only act when the chosen row is the service's current track in this
            // playlist; for any other row they do nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean bIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bIsCurrentItem = bIsPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (bIsCurrentItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast39671.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stop goes through the service's stop action intent, not a direct call.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean bIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bIsCurrentItem = bIsPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (bIsCurrentItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast39671.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Sends the item's share text via a plain-text ACTION_SEND chooser; a missing item or
            // playlist shows a toast and starts nothing.
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // buildTrackTitle wraps everything in the listening_to string, so the
                        // app-name fallback below applies only if that formatted string is empty.
                        String title = buildTrackTitle(audioItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Stream and play share one path; whether bytes are streamed or read from cache is
            // left to the services.
            case 14:
            case 15:
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast39671");
                break;
            // Unknown groups reach the base class; every handled group returns true below.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the options menu and adjusts the share and refresh items to the current flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // SHOW_AS_ACTION_ALWAYS keeps share in the action bar with its icon; when
        // shareOptionVisible is false the item is removed.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
                if (shareItem != null) {
                    shareItem.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference lets
        // startRefreshProgress expand its action view; a spinner requested before inflation is
        // started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu helper with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info fetch so its callback does not post dialogs to a destroyed activity, then
     * drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options; any case that leaves an intent set launches it and counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track, sharing this playlist
            // through the manager's static slot so that screen sees the same instance.
            case R.id.goto_current_track: {
                boolean bGotoTrack = false;
                if (playlist != null && audioService != null) {
                    boolean bIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // Requires the service to be on this playlist with a current index other than
                    // -1; otherwise a toast says there is no current track.
                    if (bIsPlayingPlaylist && index != -1) {
                        bGotoTrack = true;
                        intent = new Intent(Podcast39671.this, Podcast39671_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The shared slot is set before the activity starts so the episode screen
                        // finds this playlist.
                        Podcast39671_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (!bGotoTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // The menu's repeat choices change mode silently, with null toast text, unlike the
            // repeat indicator button.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Saves the scroll row first so the list returns to the same place once the expanded
            // playlist is shown.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39671");
                handled = true;
                break;
            // Builds share text from the live player when it is active, otherwise from the
            // playlist's current item, and falls back to "listening to" the app name.
            case R.id.share: {
                String  title = "";
                // The now-playing text is used only when it is non-empty and not the "no track"
                // placeholder string; the current item's URI is then appended after a space.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if (playlist != null) {
                    // Without an active service, the playlist's current item is described through
                    // buildTrackTitle, provided there is a current index.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = buildTrackTitle(currentItem);
                    }
                }
                // An empty result means nothing was playing or selected, so the app name is shared
                // instead.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                break;
            }
            default:
                break;
        }

        // Preferences, goto-track and share all end up here; items that set no intent and were not
        // handled fall through to the base class.
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        // Handled cases short-circuit, so the base class sees only unhandled items.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the visible row and playback state so restoreScrollPosition can return to it after the
     * next load.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retained = false;
    }

    /**
     * Creates the track-info dialog (id 2) and the progress dialog (id 3); other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo so the dialog is not
                                // treated as open on the next save.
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
            // Indeterminate spinner shown while track info is fetched.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Podcast39671.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling kills the running fetch and removes the dialog, so the next
                        // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider line and text are shown together when the value is
            // non-empty and hidden together otherwise, so empty fields leave no gaps.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the "track has no title" text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                //
                // special for SHOUTcast
                //
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the stream status and listener lines built by applyTrackInfo;
                // it stays hidden for tracks without them.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                //
                // all tracks
                //
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable because the
                        // scroll view has no measured content until after layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Captured as a final local so the callbacks and error runnable keep this item even if
            // pendingItem changes meanwhile.
            final AudioItem finalPendingItem = pendingItem;
            if (finalPendingItem != null) {
                // Live streams are fetched with Downloader, and only when their URI differs from
                // lastHtml; otherwise empty info is shown at once.
                if (finalPendingItem.type.isLiveStream()) {
                    if (isNewHtml(finalPendingItem.uri)) {
                        pendingItem = finalPendingItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                showTrackInfo(finalPendingItem, result);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(finalPendingItem.uri);
                    } else {
                        // TrackInfo2.empty() makes applyTrackInfo show only the item's own title
                        // and description.
                        showTrackInfo(finalPendingItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = finalPendingItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 result) {
                            showTrackInfo(finalPendingItem, result);
                        }
                    };
                    // Asset items are read from the APK through a file descriptor. Any other item
                    // is fetched by URI with RemoteInfoTask.
                    if (finalPendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = finalPendingItem.uri;
                            // A non-empty playlist folder is prefixed to the asset path; example:
                            // folder "Podcast39671" and uri "a.mp3" open "Podcast39671/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing or compressed asset, which
                            // clears the fetch state and reports an error.
                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // The alert is posted so it is shown after this dialog callback
                            // returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                            showAlertDialog(R.string.dialog_title_io_error, R.string.io_error_asset, finalPendingItem.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // The task is stored before execute so cancelling the progress dialog can
                        // reach it.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(finalPendingItem.uri);
                    }
                }
            } else {
                // Dialog 3 opened without an item (for example after state loss) reports an
                // unexpected error instead of fetching.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showAlertDialog(R.string.dialog_title_unexpected_error, R.string.unexpected_error_no_track_selected);
                        }
                    });
                }
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service plays this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean bIsPlayingPlaylist = false;
            boolean bIsCurrentTrack = false;
            if (playlist != null && audioService != null) {
                bIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (bIsPlayingPlaylist && index != -1) {
                    bIsCurrentTrack = true;
                }
            }
            gotoCurrentItem.setVisible(bIsCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to an expandable playlist, picks up work the manager finished while the activity
     * was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad loader is reset on every restart of an expandable playlist.
            AdLoader.reset();
            // EXPANDED triggers another expansion and SAVED reloads with a one-day max age; any
            // other status leaves the current list in place.
            PlaylistStatus status = Podcast39671_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1 to 3 match pendingRequestCode from checkWritePermission, so the grant
     * continues the same sound action for pendingTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted and is treated as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared on every outcome, including unrelated request codes.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back under the same keys; changing a key here requires the same
     * change there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Absent when no fetch is running, so onCreate gets null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Menu-related flags are saved so a recreated activity can rebuild the refresh item and
        // its spinner.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {}


    /**
     * Binds both services and registers the four receivers; each step is guarded so repeated
     * starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is re-read on each start so changes made in PodcastPreferences
        // apply on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // bind AudioService
        if (!audioBound && !audioBindPending) {
            // The pending flag is set before bindService so playTrack or another onStart cannot
            // bind again before the connection arrives.
            audioBindPending = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind AudioCacheService
        if (!cacheBound && !cacheBindPending) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheBindPending = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // Binds with the same START intent that was passed to startService.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // force load of the cache file
            audioCacheService.selectCache("audio_cache.dat");
            // When already bound, the cache files are reloaded so changes made while stopped
            // become visible; the LOADED broadcast then triggers a sync.
            audioCacheService.loadAndMerge("Podcast39671_cache.dat");
        }

        // The cache receiver listens for download, status, delete, load, cancel and error
        // broadcasts.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter here, so the matching broadcasts have to
            // carry that category to be delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // The audio receiver gets state, now-playing text, position, track change and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone results arrive as RINGTONE_SET or ERROR from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results drive the loaded, not-loaded, saved, expanded and error
        // handling in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in order: save the playlist, cancel sync, unbind audio, release the adapter's
     * cache, save and unbind the cache, then unregister receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // update playlist
        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding, to avoid racing
            // it with an older list.
            if (!Podcast39671_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel cache synchronization task
        if (syncTask != null) {
            // Cancelling first lets the background loop stop between items before the cache
            // service reference is cleared below.
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbind from AudioService
        if (audioBound) {
            // The audio service keeps running if it was started; only this activity's binding
            // ends.
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        // release cache snapshot
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter drops its cache reference before the service is unbound.
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // flush and unbind AudioCacheService
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // The save request was issued just before this, while audioCacheService was still set; the
        // field is nulled only afterwards.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioCacheReceiver != null) {
            // Unregistering stops broadcasts from reaching an activity that is no longer visible.
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // View references are dropped so positionUpdater stops and the next lookup finds fresh
        // views.
        trackTitleText = null;
        seekBar = null;

        // Collapses any running refresh spinner and clears the deferred request.
        stopRefreshProgress();
    }

    /**
     * Opens the episode screen for the tapped row; negative indices, meaning no row, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(Podcast39671.this, Podcast39671_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The episode screen reads the playlist from the manager's static slot, so it must be set
        // before launching.
        Podcast39671_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch goes through showInterstitial, which receives an IntentLauncher wrapping the
        // episode intent.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets refreshSpinning so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the deferred flag, even if no menu item exists yet.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Sends SAVE to the manager for Podcast39671_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.action.SAVE", null, this, Podcast39671_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39671_playlist.json");
        // The playlist reaches the manager through its static slot, not as an intent extra, so the
        // slot must be set before the service starts.
        Podcast39671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds share text as "title (album, artist, date) uri" with missing parts left out, all
     * wrapped in the listening_to string. Example: title "Grace", album "Sermons", no artist, a
     * date, gives "Grace (Sermons, <short date>) <uri>".
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            // Without a title the text is just the item's URI; a null item yields listening_to
            // formatted with an empty string.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of album, artist or date is
                // present.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted with
                            // FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL for the current locale.
                            Date trackDate = DateParser.parse(date);
                            String dateStr = DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + dateStr;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date trackDate = DateParser.parse(date);
                            String dateStr = DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + dateStr;
                        }
                    } else if (hasDate) {
                        Date trackDate = DateParser.parse(date);
                        String dateStr = DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += dateStr;
                    }
                    title += ")";
                }
                // Always true at this point because the title is non-empty, so a space always
                // separates it from the URI.
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            } else {
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the given max age in milliseconds;
     * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.action.LOAD", null, this, Podcast39671_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39671_playlist.json");
        // The max age is sent as a long under MAX_AGE_MILLISECS.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sends EXPAND to the manager with the track resources and the settings the expanded playlist
     * should carry, then starts the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39671_PlaylistManager.class);

        // The expander carries the same path, source, modes and item class as the non-expandable
        // build in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast39671/podcast_playlist_407387_214224_39671";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671_Episode";
        // The built playlist goes into the manager's static slot before EXPAND is sent.
        Podcast39671_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids rather than contents are sent, so the manager reads the four arrays itself.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39671_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39671_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39671_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39671_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39671_playlist.json");
        // The manager is asked to save after expanding, which is why the expanded handler below
        // does not call savePlaylist.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
        startRefreshProgress();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws; setAsSound is only called with the three types above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is treated as capable, and only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean isCellularCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so setAsSound refuses
        // TYPE_RINGTONE but still allows notification and alarm sounds.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so this returns true
     * without asking the system.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending action, then asks the user before sending them to the system
     * write-settings screen.
     */
    private void requestWriteSettings(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request write permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package so the settings screen opens on
                                // its entry.
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                // Request code 50 brings the outcome back to onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Cancel or back abandons the sound action.
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Asks for storage permission when needed, otherwise runs the sound action right away; pending
     * values are stored first so the permission result can continue it.
     */
    private void checkWritePermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        // check for write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // After the rationale, the request uses the stored
                                        // pendingRequestCode so onRequestPermissionsResult maps it
                                        // back to ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Podcast39671.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the request code maps straight to a RingtoneManager
            // type.
            switch (requestCode) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission result will arrive on this path.
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, that the item is not a live
     * stream, and phone capability for ringtones, then hands the item to SetRingtoneService.
     */
    private void setAsSound(int track, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves the item null, which leads to the "could not get item"
                // toast.
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    // Live streams have no file to use as a sound, so they are refused with a
                    // type-specific message.
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds work on any device; ringtones need a
                        // phone.
                        if (isCellularCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by which; a cancel via back goes
     * to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks up the title view on first use and after it is cleared, and records the text even when
     * the view cannot be found.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void showCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Plays the row at index through the service, resuming from the cache's stored progress mark.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            // The item is taken from the adapter, so it must already show the same list for the
            // index to match the playlist.
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        // Nothing is sent without a connected service or a valid item; the playlist index has
        // already moved regardless.
        if (selectedItem != null && audioService != null) {
            Intent playIntent;
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            // A progress of 0 or more is sent as SEEK_TO, so even a mark of 0 is explicit;
            // negative values mean no mark and are left out.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(selectedItem.uri);
                // Example: a mark of 125000 resumes at that position, while -1 starts wherever the
                // service chooses.
                if (progress >= 0) {
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // force title refresh
            trackTitleText = null;
            // If the binding was lost, the activity binds again using the play intent.
            if (!audioBound) {
                audioBindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Before a freshly loaded or expanded list replaces the one the player uses, carries over
     * which item is playing so playback is not moved to another track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Nothing is remapped when the service already holds the current instance, or when
                // it holds some other playlist, in which case the method returns without handing
                // over the new list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A different logical playlist is left untouched and the service keeps its
                    // own.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the new list holds the same item there;
                    // otherwise the item is searched by identity and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service plays item X at index 4; the refreshed feed
                            // adds an episode at the top, X moves to 5, indexOf returns 5 and the
                            // new list's current index becomes 5.
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // If the item is not found (-1), the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the new list becomes the player's
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean usesAudioCache() {
        return true;
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Refreshes rows and shows toasts for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row, since the broadcast is not narrowed down to one
            // row here.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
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
                // The deletion toast appears only when the URI belongs to this playlist.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast39671.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the shared audio_cache.dat or this activity's own cache file
                // trigger a new sync and a redraw.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39671_cache.dat"))) {
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // An error message is shown only when it is non-empty.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39671.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the list, seek bar and title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so another screen's playback never
            // changes this list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar to have been set; the default position is 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text, and statusText keeps them across
                // recreation.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results by adopting the manager's shared playlist and syncing it
     * with the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old instance;
                // true when the service has no playlist or the same logical one.
                boolean bIsSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager's static slot holds the result; a null slot leaves the current list
                // untouched.
                Playlist sharedPlaylist = Podcast39671_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing must run before the handoff below so the new list already has the
                    // playing index and state when the service receives it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded list is saved straight back, which stores the repeat and shuffle
                    // modes just applied.
                    savePlaylist();

                    // Only a player that was idle or on this same playlist is given the new
                    // instance.
                    if (bIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file falls through to a full expansion.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without the save (the manager saves after
                // expanding) and with the spinner stopped at the end.
                boolean bIsSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist sharedPlaylist = Podcast39671_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (bIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when the slot was empty, so the spinner never keeps running after
                // the expansion ends.
                stopRefreshProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39671.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING has a visible
                    // effect here, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler so it runs on
     * the handler's thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        // Cleared before posting, so a save in the meantime stores no pending item.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is rebuilt the
                    // next time.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    // New info always opens at the top of the dialog.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Copies an info result into the dialog fields; artist, album and year are always blanked, so
     * those dialog sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference, so only that exact instance counts as no
        // info.
        if (info != null && info != TrackInfo2.empty()) {
            String lineEnd = System.getProperty("line.separator");
            // A song title from the stream is added below the item title after a blank line.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + lineEnd + lineEnd + info.getSongTitle()) : item.title;
            // Builds the stream status block: online or offline, current and unique listeners,
            // peak, maximum and bitrate, one per line using the platform line separator.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Description always comes from the playlist item, not from the fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode to the service and playlist, persists it, and shows optional feedback.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored by enum name under REPEAT_MODE in a separate named preferences file, so renaming
        // an enum constant changes the stored value.
        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String stringValue = mode.name();
                editor.putString("REPEAT_MODE", stringValue);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            // One Toast is created lazily and reused, so repeated taps replace its text instead of
            // queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Reconciles cache records for the playlist's items with files on disk and with the player's
     * current item, returning whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the field once so the loop keeps using the same service even if onStop clears
            // the field meanwhile.
            AudioCacheService audioCacheService = Podcast39671.this.audioCacheService;
            boolean bIsModified = false;
            // With no playlist or no cache service the task changes nothing and returns false.
            if (playlist != null && audioCacheService != null) {
                boolean bIsStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean bIsOnline = StorageUtils.isDownloadAllowed();

                // if the audio player is active, don't touch the last item loaded
                if (audioService != null) {
                    // Items not in the playing playlist are compared against AudioItem.empty()
                    // instead of a real current item.
                    boolean bIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: the service plays item X of this playlist; X keeps its PLAYING mark
                    // while any other item still marked PLAYING or STREAMING becomes STOPPED.
                    AudioItem item = bIsPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean bIsSameItem = audioItem.isSameAs(item);
                            // Only items that have a cache record are checked; uncached items skip
                            // to the playing-item update below.
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An available record whose file is gone, or whose storage is
                                // missing, is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(bIsStorageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        bIsModified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // An unavailable DOWNLOADED record becomes available again
                                    // when its file exists; otherwise it is reset to NONE, so the
                                    // item can be downloaded again.
                                    if (bIsStorageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    bIsModified = true;
                                }
                                // The status is read from the record fetched before the
                                // availability updates above.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads are restarted only while downloading is allowed
                                // and the item is a remote non-live file.
                                if (bIsOnline && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // restart task if it was interrupted
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // Playing or streaming marks on anything other than the
                                    // service's current item are leftovers and become STOPPED.
                                    if (!bIsPlayingPlaylist || !bIsSameItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        bIsModified = true;
                                    }
                                }
                            }

                            // The current item's mark follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as is when
                            // stopped.
                            if (bIsPlayingPlaylist && bIsSameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    bIsModified = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    bIsModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the availability pass runs; playing marks are left
                    // as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (!(bIsStorageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        bIsModified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (bIsStorageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    bIsModified = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed as a Boolean, which onPostExecute unboxes.
            return bIsModified;
        }

        @Override
        protected void onCancelled() {}

        /**
         * The adapter is redrawn only when the task finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object modified) {
            // The cast unboxes the Boolean returned by doInBackground.
            if (!isCancelled() && ((Boolean) modified) && recyclerView != null) {
                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resolves a cached file name to its path through the cache service and checks it exists; a
     * null or empty name or no service counts as missing.
     */
    boolean isCachedFileAvailable(String filename) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastHtml, which decides whether a live
     * stream's info is downloaded again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }
}
