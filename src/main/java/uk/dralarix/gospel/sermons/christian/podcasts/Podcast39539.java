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
 * The activity passes itself to the PlaylistAdapter as the item-click, context-menu and cache
 * listener (see refreshEpisodeList), so row taps arrive in onItemClick and row menus arrive in
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Podcast39539 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
   
    /**
     * Static, so it is shared by every instance of this screen; while true,
     * onCreateItemContextMenu may offer the download and download-and-play entries for remote
     * items that are not yet local.
     */
    private static boolean downloadEnabled = true;

    
    /**
     * The three flags below gate context groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false, selecting that group does nothing and the permission flow never starts.
     */
    private boolean ringtoneEnabled = false;

    
    private boolean notificationEnabled = false;

    
    private boolean alarmEnabled = false;

    
    /**
     * Controls both adding the per-row share entry (group 4) in the context menu and acting on it
     * when it is selected.
     */
    private boolean shareEnabled  = true;

    
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible action with its
     * icon; when false, the item is removed from the menu.
     */
    private boolean shareMenuVisible = true;

    
    /**
     * Read and then inverted by each blinkTask run, so it decides whether the current-time label
     * is shown or hidden on the next tick.
     */
    private boolean titleVisible = false;

    

    /**
     * Static gate that shouldShowAds asks, passing the literal "none" together with this activity.
     */
    private static AndromoActivity.AdGate adConfig = new AndromoActivity.AdGate();

    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so they only hear in-process local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    /**
     * Last position reported through onPositionChanged; the -1 value is filtered out there, so
     * this keeps the most recent real position.
     */
    private int lastPosition;
    /**
     * serviceBinding is set before bindService so that onStart and openEpisode do not issue a
     * second bind while a connection is still pending; serviceBound becomes true only in
     * onServiceConnected, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pair for the cache service: cacheConnecting blocks a repeated bind in onStart,
     * cacheBound is set on connection and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configurationRetained;
    /**
     * Stays at -1 unless assigned elsewhere; it is passed to AppUtils.getAppName when a share
     * message would otherwise be empty.
     */
    int currentTrackIndex = -1;

    /**
     * The running track-info task and the item it is for; pendingAudioItem is written to the saved
     * bundle so a fetch in progress counts as restoring track info in onCreate, and both are
     * cleared when results arrive, on cancel and in onDestroy.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingAudioItem;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set, and the value is carried across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to start the refresh animation that arrived before the refresh menu item
     * existed; onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    private TextView trackTitleView;
    /**
     * Last status text shown in the title view, kept so onSaveInstanceState can store it and
     * onCreate can show it again.
     */
    private String statusText;

    /**
     * Computed from the track type and file arrays; it selects the manager-driven load in
     * onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none;
     * both are consumed once, either when the audio service connects or in refreshEpisodeList, and
     * then reset.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private Playlist playlist;
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSource;
    private CacheSyncTask cacheSyncTask;

    /**
     * Volatile because it is compared from the track-info flow and saved to the bundle;
     * isNewBadHtml treats a URI equal to this value as already known.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo shows the details dialog until its OK button or cancel
     * clears it; onSaveInstanceState saves it so the dialog contents can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The details strings are filled by showTrackInfo, saved and restored through the bundle, and
     * rendered by onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Permission flow state: the requested code (1 ringtone, 2 notification, 3 alarm) and the row
     * index, kept across asynchronous dialogs and system screens; -1 in either field means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Ids for the legacy managed-dialog API: showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog all switch on these two values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * This activity's own cache file; it is merged into the shared audio_cache.dat cache, and a
     * LOADED broadcast naming either file triggers a cache sync.
     */
    private static final String PERSIST_FILENAME = "Podcast39539_cache.dat";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; changing one of these
     * strings loses the saved value on the next restore.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created on the main thread together with the activity, so the runnables posted by
     * showTrackInfo and onPrepareDialog, including removeDialog and showDialog, run on the UI
     * thread even when a background task triggered them.
     */
    private final Handler handler = new Handler();

    private int initialFlagsX = 0xDFFFFFFF;
    private int initialFlagsY = 0xDFFFFFFF;

    /**
     * Display rotation captured at the end of onCreate; -1 means it has not been read.
     */
    private int rotation = -1;

    /**
     * Layout applied in setContentLayout.
     */
    private static final int INT_AUDIO_MAIN = R.layout.audio_main;

    /**
     * When the audio service connects, the activity either hands over its own playlist or adopts
     * the service's, then starts a cache sync and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the null check below skips the
            // playlist work if that reference yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's playlist
                // and is marked active.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A fresh sync is started on every connection so cache statuses reflect the player
                // state that just became available.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track from the launching intent takes priority over the generic
                // pending autoplay of track 0; both flags are cleared so the autoplay fires only
                // once.
                if (autoPlayTrack >= 0) {
                    openEpisode(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    openEpisode(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilding the menu makes onPrepareOptionsMenu recompute whether the
            // go-to-current-track item should be visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it selects the shared cache, merges this screen's file,
     * gives the adapter the cache and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService newService = (AudioCacheService) binder.serviceRef.get();
            cacheService = newService;
            cacheBound = true;
            // Order matters: the shared cache must be selected before this activity's persisted
            // file is merged into it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(PERSIST_FILENAME);
            // If the audio service is already playing this playlist, it is marked active again now
            // that cache data is available.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }

            // The adapter reads download state per row from the cache, so it must be given the
            // service before the list can show cached status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Each connection starts a new sync; onStop cancels whichever task is stored in
            // cacheSyncTask at that time.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache so rows stop reading from a disconnected service; the
            // cacheService field itself is only cleared in onStop.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // toggles the current time label on and off
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies the current flag and then inverts it, so consecutive ticks
            // alternate between visible and invisible; nothing happens until the time label has
            // been looked up.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    // refreshes the seek bar once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    // getPosition returns -1 when there is no position; that branch writes -1 to
                    // the bar, which SeekBar clamps to its minimum, and shows "0:00" instead of
                    // formatting the value.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while playing, so the loop
                    // ends by itself on pause or stop and must be posted again to restart.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(Podcast39539.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles broadcasts from the audio service, ignoring every one of them unless the service is
     * currently playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Without this check, another podcast's playback would move this screen's seek bar and
            // overwrite its status text.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the play and pause indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position extra defaults to 0 when missing; the same value feeds both
                // the bar and the formatted time label.
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    // setStatusText also stores the message in statusText, so an error survives
                    // recreation through the saved bundle.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: status changes redraw the list, deletions of this
     * playlist's files show a toast, cache loads trigger a sync, and errors are shown as toasts.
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
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI belongs to this playlist, so
                // deletions made from another podcast's screen stay silent here.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast39539.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the shared cache file or this activity's persisted file are
                // relevant; other filenames are ignored.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals(PERSIST_FILENAME)) {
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
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Both null and empty messages are skipped, so the toast always has text.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast39539.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * branch changes activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists produced by the manager service and drives the refresh animation from its
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the field is replaced, so it compares the
                // service's playlist with the one this screen was showing: it stays true when the
                // service exists and either has no playlist or holds that same playlist.
                samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }

                // Every installed playlist gets repeat OFF and the shuffle mode from
                // getShuffleMode, overriding whatever the loaded file held.
                repeatMode = getRepeatModeDefault();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39539_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synchronised first so the new playlist
                    // inherits the current index and playback state before the adapter redraws
                    // from it.
                    syncServicePlaylist(playlist);

                    refreshEpisodeList();
                    // A playlist that was read from file is written back through the manager; the
                    // expansion path skips this because expandPlaylist already asked the manager
                    // to save after expanding.
                    savePlaylistToFile();

                    if (samePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is available, the playlist is built by expansion instead,
                // which also starts the refresh animation.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save, followed by stopping the
                // refresh animation that expandPlaylist started.
                samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }

                repeatMode = getRepeatModeDefault();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39539_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshEpisodeList();

                    if (samePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string, and only ERROR_EXPANDING has an
                // effect here (ending the animation).
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                        default:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                    }
                }
            }
        }
    }

    // hands a freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; if the service has no playlist yet,
        // the new one is handed over directly with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service holds a different podcast altogether, the method returns before
                // setPlaylist, so playback of that other list is untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the new playlist has the same item at
                    // that position; otherwise the current item is looked up by identity and then
                    // by URI. Example: the service plays item X at index 3, and the refreshed list
                    // has a new episode at the top, so X is now at 4; getItem(3) differs from X,
                    // indexOf(X) returns 4, and the new playlist's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // If the playing item is no longer in the list, the index stays -1 and the new
                    // playlist's current index is left unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state so the row indicators
                // stay correct after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON; the outcome arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes one day as the maximum age, or 0
     * while track info is shown or being restored; onRestart passes one day.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.action.LOAD", null,
                this, Podcast39539_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39539_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent is
     * sent, so the service has the current playlist to write.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.action.SAVE", null,
                this, Podcast39539_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39539_playlist.json");
        Podcast39539_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Every playlist installed from the manager receives this value, so loading or expanding
     * resets repeat to OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the local playlist, persists its name, and optionally
     * shows a toast; the menu path passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored under REPEAT_MODE in a private preferences file named after SoundBoardActivity;
        // commit writes synchronously on the calling thread.
        SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so quickly repeated taps replace its
                // text instead of queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {

                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The title view is looked up lazily because openEpisode and onStop reset trackTitleView to
     * null; the text is stored first so it is kept even when the view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current-time label; if the view is absent the text is dropped.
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
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * returns false, which blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * First step of the ringtone flow after any write-settings check: it stores the pending code
     * and index, then runs immediately if storage permission is held, shows a rationale dialog if
     * the platform suggests one, or asks the system directly.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Request codes map 1 to ringtone, 2 to notification sound and 3 to alarm sound; any
            // other code does nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request uses the stored pendingRequestCode, so
                                    // onRequestPermissionsResult can map the answer back to a
                                    // ringtone type and read pendingItemIndex.
                                    ActivityCompat.requestPermissions(Podcast39539.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
        }
        else {
            // The result arrives in onRequestPermissionsResult, which starts the ringtone service
            // on a grant and clears the pending state either way.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Collapses the refresh item's action view and cancels any deferred start, so a later
     * onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the menu has not been inflated yet, the request is remembered in startProgressWhenReady
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * True when the service's playlist is the same as this screen's, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Creates or updates the adapter, restores the saved scroll position, and runs any pending
     * autoplay once both the playlist and the service exist.
     */
    private void refreshEpisodeList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners and the
        // current cache, which may still be null; later calls only swap the playlist and, if
        // available, the cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39539));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;
            // Autoplay only starts when the service is stopped, or paused on a different playlist,
            // so an ongoing or paused session of this podcast is not interrupted; autoPlayTrack is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    openEpisode(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    openEpisode(0);
                }
            }
            else {
                // With neither an autoplay track nor a pending autoplay, nothing else is done.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to build the playlist from the track resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
     * both stop the animation started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39539_PlaylistManager.class);
        // The expander's settings are published through setCurrentPlaylist before the intent is
        // sent; the resource array ids travel as extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast39539/podcast_playlist_407387_214224_39539";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539_Episode";
        Playlist newPlaylist = builder.build();
        Podcast39539_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", (R.array.Podcast39539_track_files));
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", (R.array.Podcast39539_track_titles));
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", (R.array.Podcast39539_track_descriptions));
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", (R.array.Podcast39539_track_types));
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39539_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after the service request so the animation appears for the whole expansion.
        startRefreshAnimation();
    }

    
    /**
     * Selects a row and starts playing it; without a bound service or an adapter item, only the
     * playlist's current index changes.
     */
    private void openEpisode(int itemIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent is sent, so the TRACK_INDEX
            // extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemIndex);
            // A saved resume point from the cache is sent as SEEK_TO when it is zero or more; a
            // negative value means none is stored and the extra is omitted.
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            // Dropping the cached title view forces setStatusText to look it up again after
            // playback starts.
            trackTitleView = null;

            // Binding with the same intent covers the case where playback is requested before the
            // onStart bind has connected.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a URI to its cache file path and checks that the file exists; called from CacheSyncTask
     * on a background thread with a cache entry's file name, and returns false when no cache
     * service is bound or the URI is null or empty.
     */
    private boolean isFileAvailable(String uri) {
        AudioCacheService cacheService = this.cacheService;
        boolean result = false;
        if (cacheService != null) {
            if (uri != null && uri.length() > 0) {
                String path = cacheService.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The same click listener serves both buttons, which tell themselves apart by the which
     * argument; back or outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Called by the track-info task callbacks; it clears the pending task first, so saved state
     * will not restart the fetch, then builds the details on the UI thread through the handler and
     * shows the dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no information, or the shared empty instance, only the item title is
                    // shown and the status section is blanked so onPrepareDialog hides it.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The song title is appended after a blank line; for example item title
                        // "Sermon" and song title "Part 1" become "Sermon", an empty line, then
                        // "Part 1".
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block one line per string resource: online state,
                        // current and unique listeners, peak, maximum, and bitrate without a
                        // trailing separator.
                        String shoutcast = getString(trackInfo.online != 0?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Podcast39539.DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml, and false for null;
     * onPrepareDialog uses it to decide whether a live-stream URI is fetched or answered with
     * empty info.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            if (uri.equals(lastBadHtml) == false) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, that the item is not a live
     * stream, and phone support for ringtones only, showing a toast for the first check that
     * fails; otherwise it hands the item, folder and type to SetRingtoneService.
     */
    private void startRingtoneService(int itemIndex, int alarmType) {
        if (isExternalStorageMounted()) {
            Intent intent;
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream() == true) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(alarmType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() != true && alarmType == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are still allowed on devices without phone
                        // service; only TYPE_RINGTONE is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", alarmType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(alarmType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending code and index, then, on OK, opens the system write-settings screen for
     * this package; onActivityResult continues with the storage permission step when the user
     * returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                // Request code 50 is the value onActivityResult checks to resume
                                // the ringtone flow.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Callers pass only the three RingtoneManager types handled here; any other value throws
     * IllegalArgumentException before a string is looked up.
     */
    private String getRingtoneTypeName(int alarmType) {
        int resId = 0;
        switch (alarmType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + alarmType);
        }
        return getString(resId);
    }

    
    /**
     * Builds the play intent and wraps it as a service PendingIntent; the caller supplies a fresh
     * request code so intents that differ only in extras are not merged into one PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The intent carries the track index, this playlist's id, the manager's action prefix and an
     * optional title; a null or empty title adds no extra.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast39539_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }
        // A PendingIntent for the manager's load of Podcast39539_playlist.json travels with the
        // play request, with its own request code from RequestCodes.next so it stays distinct from
        // other pending intents.
        Intent loadIntent = Podcast39539_PlaylistManager.createLoadIntent(context, "Podcast39539_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text for an item: the title, optional details in parentheses, then the URI,
     * all wrapped in the listening_to string; a title-less item uses just its URI, and a null item
     * yields the wrapper around an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Details are joined with commas in the order artist, album, date; for example
                // title "T", artist "A" and album "B" give "T (A, B)", and a date alone gives "T
                // (" plus the formatted date plus ")".
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty here, so a space always separates it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                result = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Every path, including an empty result, goes through listening_to, so the returned text
        // is never an empty string; callers checking for length 0 rely on the resource being
        // non-empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    
    /**
     * Sets up the list, restores dialog and status state, reads the autoplay request, and chooses
     * how the playlist is obtained: wait for a manager job already running, ask the manager to
     * load a saved file, or build the list at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39539_activity_title);

        // The list views are looked up right after super.onCreate, which must already have set the
        // content layout for these lookups to succeed.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // A saved pending track-info item means a fetch was running, so it counts as restoring
        // track info even if the details dialog itself was not open.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_BAD_HTML);
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(Podcast39539.BUNDLE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // A restored status message is shown again straight away, not only stored.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack defaults to -1, meaning no track; autoPlayPending is reset below, so only
        // an explicit track index from the intent can autoplay on creation.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        

        // If the manager is already loading or expanding, no new request is started; the
        // expandable flag is computed only on a fresh start since a restored bundle already holds
        // it, and the animation is resumed only for an expansion.
        if (Podcast39539_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39539_track_types,
                        R.array.Podcast39539_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast39539_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }
        else {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39539_track_types, R.array.Podcast39539_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // A one-day maximum age is passed normally, and 0 while track info is shown or
                // being restored.
                loadPlaylistFromFile( (!showingTrackInfo && !restoringTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown immediately, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast39539/podcast_playlist_407387_214224_39539";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Podcast39539_track_files, R.array.Podcast39539_track_titles,
                        R.array.Podcast39539_track_descriptions, R.array.Podcast39539_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539_Episode";
                playlist = tracksBuilder.build();
                refreshEpisodeList();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    /*
     * Load adverts
     */
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        
        // A missing display leaves rotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dispatches the transport and mode buttons; play, pause and stop do nothing while no audio
     * service is bound, and prev and next fall back to moving the local cursor when the service is
     * not playing this playlist.
     */
    @Override
    public void onClick(View target)
    {
        if (target == null) { return; }

        int viewId = target.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the play request falls back to track index 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex(): 0;
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);

                // track events
                Analytics.logEvent("Podcast", "Play", "Podcast39539");

                return;
            }
        }

        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
                return;
            }
        }

        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }

        else if (viewId == R.id.prev) {

            // When the service is playing this playlist, it performs the step; otherwise only the
            // playlist cursor moves and the list is redrawn, with no playback started.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
                return;
            }

            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }

        else if (viewId == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
                return;
            }

            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }

        else if (viewId == R.id.indicator_shuffle) {

            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            return;
        }

        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each;
            // without a playlist the mode is treated as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
        else {
            return;
        }
    }

    
    /**
     * Binds both services unless a bind is already done or pending, and registers each receiver
     * only if it is not registered yet, since onStop unregisters them and sets them to null.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The play mode preference is read on every start so changes made in PodcastPreferences
        // take effect when returning.
        playerType = PodcastPreferences.getPlayMode(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false && cacheConnecting == false) {
            cacheConnecting = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises the binding's priority.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound == true && cacheService != null) {
            // On a start while the cache is still bound, the shared cache is reselected and this
            // activity's file merged again, as in the connection callback.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(PERSIST_FILENAME);
        }

    /*
     * Register receivers
     */

        if (cacheServiceReceiver == null) {
            // Each filter lists exactly the actions its receiver's onReceive handles; an action
            // missing from the filter is never delivered there.
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls the
     * list there; refreshEpisodeList calls it after each adapter update.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (or 0 when none is fully visible, for example with an
     * empty list) together with the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Tears down in a fixed order: save the playlist, cancel the sync, unbind the audio service,
     * detach the cache from the adapter before asking the cache service to save and unbinding it,
     * unregister all receivers, drop cached views and stop the animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is not saved while the manager is already saving or expanding, so the two
        // writes do not overlap.
        if (playlistExpandable == true && Podcast39539_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylistToFile();
        }

        // cancel(true) interrupts the task, and its loops check isCancelled on every item, so it
        // stops before touching a cache service that is about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound == true) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are re-looked-up lazily after the next start.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshAnimation();
    }

    
    /**
     * The scroll position is saved on every pause, so leaving the screen in any way keeps the list
     * place.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        configurationRetained = false;
    }

    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * A running track-info fetch is cancelled so its callback cannot show a dialog on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves track-info and status state; onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(BUNDLE_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * When returning to a stopped activity with an expandable playlist, it reloads according to
     * the manager's last stored status: EXPANDED expands again, SAVED loads the file with a
     * one-day maximum age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {

            AdLoader.reset();

            PlaylistStatus status = Podcast39539_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    
    @Override
    protected void onUserLeaveHint()
    {
    }

    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast39539_activity_title);
    }

    
    @Override
    protected final boolean isHomeActivity()
    {
        return false;
    }

    
    @Override
    protected final boolean shouldShowAds()
    {
        // Ad display is decided by the shared adConfig gate.
        return adConfig.isAllowed(this, "none");
    }

    
    @Override
    protected final String getActivityType()
    {
        return "Podcast";
    }

    
    @Override
    protected final void setContentLayout()
    {
        setContentView(INT_AUDIO_MAIN);
    }

    
    /**
     * Reloads the banner into the same layout that onCreate uses.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, bannerLayout);
    }

    
    /**
     * Managed dialogs are created once per id and reused until removeDialog; the content is filled
     * in onPrepareDialog each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
       Dialog dialog = null;
        switch (id) {
            // The details view is kept in trackInfoView so it can be filled on each show and its
            // scroll offset saved; both OK and cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds a fresh one and restarts the fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    
    /**
     * For the details dialog it fills each section and hides empty ones; for the progress dialog
     * it starts the background fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo == true && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = getString(R.string.track_has_no_title);
                // A null or empty title falls back to the track_has_no_title string; the other
                // sections are hidden instead of given a fallback.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                titleTextView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // description text has been laid out; scrolling earlier would be limited by
                    // the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so pendingAudioItem must be
            // set before showDialog(DIALOG_GETTING_TRACK_INFO), as case 6 of onContextItemSelected
            // does.
            AudioItem item = pendingAudioItem;
            if (item != null) {
                // Live streams are fetched with a Downloader unless the URI equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.type.isLiveStream() == true) {
                    String uri = item.uri;
                    if (isNewBadHtml(uri) == true) {
                        pendingAudioItem = item;
                        StreamInfoCallbacks callbacks = new StreamInfoCallbacks(item);
                        Downloader task = new Downloader(callbacks);
                        pendingTask = task;
                        task.execute(uri);
                    }
                    else {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(item, trackInfo);
                    }
                }
                else {
                    pendingAudioItem = item;
                    FileInfoCallbacks callbacks = new FileInfoCallbacks(item);
                    // Asset items are opened through the asset manager, with the playlist folder
                    // prefixed when set; for example folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset() == true) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        pendingTask = task;

                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(fd);
                        }
                        catch (IOException e) {
                            // On failure the pending state is cleared and the progress dialog is
                            // removed through the handler, so no details dialog appears.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read by
                        // RemoteInfoTask from their URI.
                        RemoteInfoTask task = new RemoteInfoTask(callbacks);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item, for example after a cancel, the progress dialog removes
                // itself.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    
    /**
     * Code 50 returns from the system write-settings screen; if writing is now allowed, the flow
     * continues to the storage permission step with the stored code and index, otherwise the
     * pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 start the matching ringtone type on a grant; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending state is cleared after every result, including denials and codes this class
        // did not request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is pinned as an always-shown action with its icon, or removed entirely
        // when the share menu is turned off.
        if (shareMenuVisible == true) {
            MenuItem items = menu.findItem(R.id.share);
            if (items != null) {
                items.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (items != null) {
                    items.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    items.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in refreshMenuItem for the animation helpers, and a start
        // requested before inflation is replayed here; without the refresh action the item is
        // removed and the reference cleared.
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the result of the superclass's createOptionsMenu helper, not of
        // onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Runs each time the menu is prepared, so the item follows the service state after
            // supportInvalidateOptionsMenu.
            item.setVisible(isCurrentTrackShowing());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when the service holds this playlist and the playlist has a current index.
     */
    private boolean isCurrentTrackShowing() {
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                // The scroll position is saved first so the list can return to it when the
                // expanded playlist is installed and restoreScrollPosition runs.
                saveScrollPosition();
                expandPlaylist();
                // track events
                Analytics.logEvent("Podcast", "Refresh", "Podcast39539");
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // The repeat items only act when a playlist exists; they change the mode silently by
            // passing a null message.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            // Opens the episode screen on the current track only when the service plays this
            // playlist; the playlist is published through the manager's static holder for that
            // screen, and otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                boolean started = false;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    int currentIndex = playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast39539_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39539_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        started = true;
                    }
                }
                if (started == false) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }
            // Returns true right away, even when no service is bound and nothing is sent.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case R.id.share: {
                String shareMessage = "";
                // While the service is active, the text combines its now-playing title, skipped
                // when it equals the no_track string, with the current item's URI; otherwise the
                // selected track is described with describeTrack.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }
                // If neither source produced text, the message falls back to listening_to with the
                // name from AppUtils.getAppName.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, currentTrackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                result = true;
                break;
            }
        }
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    
    /**
     * Builds the row's context menu; each entry's group id selects the action in
     * onContextItemSelected, and its item id is the row position so the handler knows which track
     * was chosen.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, only the share entry can be added.
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // Remote, downloadable items not yet stored locally get download, cancel, stream
                // and transport entries based on the cache status and the live service; every
                // other item falls to the else branch below, which uses the playlist's playback
                // state.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing; download-and-play is additionally hidden while it
                        // is streaming.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheStatus streamStatus;
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack starts true and is cleared unless the service holds this
                    // playlist and this row is the current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        // A track that is not the current one still gets rewind if the cache
                        // stores a resume point greater than 0.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch uses the playlist's own playback state, copied from the service
                    // in syncServicePlaylist, instead of asking the service directly.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered for any other track, or for the current track while it is
                    // not playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache reports a local file for the item.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, even when no cache service is bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    
    /**
     * Runs the context action named by the group id for the row in the item id; recognised groups
     * return true, and unknown groups or an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int categoryId = item.getGroupId();
        int activeId = item.getItemId();
        if (activeId == -1)
        {
            return super.onContextItemSelected(item);
        }
        else
        {
            Intent intent = null;
            switch (categoryId)
            {
                case 1: // add as ringtone
                {
                    if (ringtoneEnabled == true)
                    {
                        // If system settings cannot be written yet, the write-settings step runs
                        // first and its result continues into the storage permission step.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, activeId);
                        }
                        else {
                            requestWriteSettingsPermission(1, activeId);
                        }
                    }
                    break;
                }
                case 2: // add as notification sound
                {
                    if (notificationEnabled == true)
                    {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, activeId);
                        }
                        else {
                            requestWriteSettingsPermission(2, activeId);
                        }
                    }
                    break;
                }
                case 3: // add as alarm sound
                {
                    if (alarmEnabled == true)
                    {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, activeId);
                        }
                        else {
                            requestWriteSettingsPermission(3, activeId);
                        }
                    }
                    break;
                }
                // Shares describeTrack's text for the chosen row; a missing item or playlist shows
                // an error toast and no share sheet.
                case 4: // share
                {
                    if (shareEnabled == true)
                    {
                        String shareMessage = "";
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(activeId);
                            if (trackItem != null) {
                                shareMessage = describeTrack(trackItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, currentTrackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Sets the pending item and shows the progress dialog, whose onPrepareDialog
                // starts the fetch.
                case 6: // track info
                {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(activeId);
                        if (trackItem != null) {
                            pendingAudioItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Queues a download that plays the track when done: a fresh request code keeps
                // this play PendingIntent distinct, and without a bound cache service the request
                // is sent as a DOWNLOAD intent carrying the same autoplay details.
                case 11: // download and autoplay
                {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(activeId);
                        if (trackItem != null && trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, activeId, trackItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(trackItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                // track events
                                Analytics.logEvent("Podcast", "Play", "Podcast39539");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same as case 11 without autoplay; live streams and non-downloadable items are
                // ignored.
                case 12: // download
                {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(activeId);
                        if (trackItem != null && trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false);
                            }
                            else {
                                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Needs a bound cache service; without one the selection has no effect.
                case 13: // cancel download
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(activeId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // Both streaming and playing go through openEpisode, which hands this playlist to
                // the service and starts the chosen row.
                case 14: // stream music
                case 15: // play new track now
                {
                    openEpisode(activeId);
                    // track events
                    Analytics.logEvent("Podcast", "Play", "Podcast39539");
                    break;
                }
                case 16: // pause playing track
                {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track, so an entry from a stale menu cannot pause another
                        // podcast.
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(activeId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: // stop playing track
                {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(activeId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track, the service seeks to 0 and the stored resume point is
                // reset; for any other track, only the resume point is reset; the list is redrawn
                // when either happened.
                case 18: // rewind to start of track
                {
                    boolean found = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(activeId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(activeId), 0);
                            }
                            found = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(activeId), 0);
                            found = true;
                        }
                        if (found == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, through the bound service if there is one or otherwise
                // through a DELETE intent; the DELETED broadcast then shows the toast.
                case 19: // delete downloaded track
                {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(activeId);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
    }

    
    /**
     * Opens the episode screen for the tapped row, possibly after an interstitial; negative
     * positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39539_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen receives the playlist through the manager's static holder, not
        // through the intent, so it must be set before launching.
        Podcast39539_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Called with the player position; -1 is ignored so lastPosition keeps the last real value.
     */
    @Override
    protected final void onPositionChanged(int position, int buffer) {

        if (position != -1) {
            lastPosition = position;
        }
    }

    /**
     * Carries the item the fetch was started for, so the result is shown with that item even if
     * pendingAudioItem changes in the meantime.
     */
    final class StreamInfoCallbacks implements TrackInfoTask.Listener {

        private AudioItem item;

        StreamInfoCallbacks(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Same as StreamInfoCallbacks, used for asset and remote file fetches.
     */
    final class FileInfoCallbacks implements TrackInfoTask.Listener {

        private AudioItem item;

        FileInfoCallbacks(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            showTrackInfo(item, trackInfo);
        }
    }

    // brings the cached status of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * No state is passed in; each run reads the activity's playlist, audioService and
         * cacheService fields when it starts working.
         */
        public CacheSyncTask()
        {
        }

        
        /**
         * Runs on a background thread and returns Boolean true when any cache entry changed; the
         * item loops check isCancelled before each item, so onStop's cancel stops them early.
         */
        @Override
        protected Object doInBackground(Object[] parameters)
        {
            AudioCacheService cacheService = Podcast39539.this.cacheService;
            boolean result = false;
            if (playlist != null && cacheService != null) {

                // With external storage unavailable, every file check reads as missing, so
                // available entries are marked unavailable and DOWNLOADED entries are reset to
                // NONE.
                boolean enabled = StorageUtils.isExternalStorageAvailable();
                boolean cleanup = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    AudioItem currentItem = null;
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    if (isCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int index = 0; index < count && isCancelled() == false; index++) {
                        boolean currentTrack = false;
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // Entries flagged available whose file has gone are marked
                            // unavailable; DOWNLOADED entries not flagged available become
                            // available if the file exists, or drop back to NONE if it does not.
                            currentTrack = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available == true) {
                                    boolean fileExists = false;
                                    if (enabled == true) {
                                        fileExists = isFileAvailable(cacheItem.fileName);
                                    }
                                    if (fileExists == false) {
                                        cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (enabled == true) {
                                        fileExists = isFileAvailable(cacheItem.fileName);
                                    }
                                    if (fileExists == true) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // When downloads are allowed, QUEUED downloadable non-stream items
                                // are started here, which resumes a queue left over from an
                                // earlier session.
                                if (cleanup == true && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on an item that is no
                                    // longer the service's current track is set to STOPPED.
                                    if (isCurrentPlaylist == false || currentTrack == false) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isCurrentPlaylist == true && currentTrack == true) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                                    if (audioService.isStreaming() == true) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    }
                                    cacheService.setStatus(uri, status);
                                    result = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; the continue statements skip
                    // entries whose file state already matches, so result becomes true only when
                    // something was rewritten.
                    int count = playlist.size();
                    for (int index = 0; index < count && isCancelled() == false; index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available == true) {
                                    boolean fileExists = false;
                                    if (enabled == true) {
                                        fileExists = isFileAvailable(cacheItem.fileName);
                                    }
                                    if (fileExists == false) {
                                        cacheService.setAvailable(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (enabled == true) {
                                        fileExists = isFileAvailable(cacheItem.fileName);
                                    }
                                    if (fileExists == true) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {

                if (cacheService != null) {
                }
            }
            return result;
        }

        
        @Override
        protected void onCancelled()
        {
        }

        
        /**
         * The list is redrawn only for an uncancelled run that changed something; the Boolean
         * returned by doInBackground is unboxed here.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean anyChanged = (Boolean)result;
            if (isCancelled() == false && anyChanged == true && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
