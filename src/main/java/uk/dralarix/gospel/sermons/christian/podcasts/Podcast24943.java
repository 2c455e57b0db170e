/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, share and
 * inspect episodes by driving a bound audio playback service and a bound download cache service.
 * The playlist is built straight from resource arrays, or, when it is expandable, comes from a
 * playlist manager service that loads a saved JSON file or re-expands the list and reports back
 * through local broadcasts. onStart binds both services and registers four broadcast receivers;
 * onStop undoes all of it and saves the playlist. Service callbacks, receivers and a background
 * cache sync task all read and write the shared playlist, service and adapter fields. Context menu
 * group ids link the menu builder to the item handler, and numeric dialog ids link onCreateDialog
 * to onPrepareDialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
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
import java.util.Date;

/**
 * The adapter calls back into this activity through the implemented listener interfaces for row
 * clicks, row context menus and cache lookups, so this activity is passed to the adapter three
 * times when the adapter is created.
 */
public class Podcast24943 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Checked before the two download entries are added to a row's context menu. Because it is
     * static, every instance of this screen sees the same value.
     */
    private static boolean downloadAllowed = true;
    /**
     * Static gate consulted by shouldShowAds with the key "none"; a single instance is shared by
     * every instance of this screen.
     */
    private static AndromoActivity.AdGate bannerConfig = new AndromoActivity.AdGate();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * True while track info dialog 2 should be on screen. It is saved across recreation, cleared
     * by the dialog's OK button or by cancelling it, and onCreate uses it to ask for a fresh
     * playlist load (max age 0).
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. showTrackInfo or the tag listener fills
     * them, onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated dialog
     * shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), parcelled under
     * "GettingTrackInfo" across recreation, and cleared once the result arrives or the progress
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose remote info fetch came back null. A later request for the
     * same uri skips the network fetch and shows only the default info.
     */
    volatile String lastBadHtml;

    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;

    /**
     * Passed to AppUtils.getAppName when sharing has no track text to offer.
     */
    int fallbackIndex = -1;
    /**
     * pendingGroup and pendingType hold the sound group (1 ringtone, 2 notification, 3 alarm) and
     * the playlist index that are waiting for a permission answer; -1 means nothing is pending.
     * pendingGroup also serves as the permission request code.
     */
    private int pendingGroup = -1;
    private int pendingType = -1;
    /**
     * Re-read from preferences in each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private Playlist playlist;
    /**
     * One toast reused for repeat mode messages, so a fast series of taps replaces its text
     * instead of stacking several toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the playlist must come from the playlist manager (load or expand) rather than
     * straight from resource arrays. It is saved across recreation because it is only recomputed
     * when the manager is idle or on a fresh start.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index to start once both the playlist and the audio service are available; -1 means
     * none. It comes from the "AutoPlayTrack" start extra and is consumed by onServiceConnected or
     * refreshAdapter, whichever runs first with both in place.
     */
    private int autoPlayTrack = -1;
    /**
     * refreshing records that the spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later. needsRefresh decides whether the refresh item stays
     * in the menu at all.
     */
    private boolean refreshing;
    private MenuItem refreshItem;
    private boolean needsRefresh;
    /**
     * These flags start false, so the ringtone, notification and alarm context groups (1, 2, 3) do
     * nothing unless the flags are set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the share entry to row menus; shareInActionBar pins the share action to
     * the action bar instead of removing it from the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * The visibility that the next blink tick applies; the tick flips it afterwards.
     */
    private boolean blinkVisible = false;

    private AudioService audioService;
    /**
     * The connection is created once at field initialisation, so the same object is passed to
     * bindService and to unbindService, as the platform requires.
     */
    private ServiceConnection audioConnection = createAudioConnections();

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = createCacheConnections();

    /**
     * Each receiver is null while unregistered. onStart registers only the null ones and onStop
     * unregisters and nulls them, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created while the activity is constructed, so it posts to the main thread; dialog work from
     * task callbacks goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Latest cache sync task. Each new service connection or cache load replaces it, and onStop
     * cancels whichever is current.
     */
    private CacheSyncTask cacheUpdateTask;
    private boolean retainingInstance;
    /**
     * Screen rotation read in onCreate, or -1 if no display was available.
     */
    private int displayRotation = -1;
    private int selectedIndex;

    /**
     * Dropped when the cache service disconnects, so nothing keeps a snapshot from a service that
     * is gone.
     */
    private CacheSnapshot selectedCacheItem;

    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;
    /**
     * The *BindRequested and *Connecting flags are set when a bind is issued; the *Bound flags are
     * set in the connection callback. Checking both stops a second bind from being issued while
     * the first connection is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBound = false;
    private boolean cacheConnecting = false;

    // toggles the current time label on and off
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Guards against running before the time label has been looked up. The stored flag is
            // applied first and then flipped, so successive ticks alternate between visible and
            // invisible.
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

    // refreshes the seek bar every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the audio service is connected and the seek bar is bound; onStop
            // nulls the seek bar.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service means there is no position yet. The bar
                    // still gets the raw value, but the label shows "0:00" instead of formatting a
                    // negative time.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself on the seek bar every 1000 ms only while the
                    // service reports playing. Once playback pauses or stops the loop ends, and
                    // something else must post it again to restart the updates.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Podcast24943.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view to hide the spinner and clears the pending flag, so
     * a later options menu rebuild does not restart it.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * If the menu item exists, the spinner starts now and the pending flag is cleared. Otherwise
     * the flag is set, and onCreateOptionsMenu calls this again once the item exists; the flag is
     * also saved across recreation.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Audio broadcasts are ignored unless the service holds this activity's playlist, because the
     * service may be playing a different list. A state change repaints every row, a position
     * change moves the seek bar, and an error message, when present, replaces the title text.
     */
    private void audioListener(Intent intent) {
        String action = intent.getAction();
        if (!isCurrentPlaylistPlaying()) {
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
            int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
            onAudioPositionChanged(seekPosition);
        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
            if (message != null) {
                setStatusText(message);
            }
        }
    }

    /**
     * Skips the update while the seek bar is unbound, as it is after onStop.
     */
    private void onAudioPositionChanged(int position) {
        if (progressBar != null) {
            progressBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
        }
    }

    /**
     * Looks the label up lazily and caches it on first success; a missing view leaves the text
     * unset without an error.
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
     * Returns true only when a new bind was issued. The intent carries the START action and player
     * type 2, the same type this screen stamps on every request to the service, and
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    private boolean tryBindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return true;
        }
        return false;
    }

    /**
     * Handles three cases once the audio service is reachable. If the service has no playlist, it
     * is given ours. If it holds the same playlist, we adopt the service's instance so the current
     * index and playback state are shared. If it holds a different playlist, the service is left
     * alone. Cache sync and any pending autoplay follow.
     */
    private void onServiceConnected(ComponentName className, IBinder service) {
        // get service
        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        audioBound = true;

        if (playlist != null && audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                // load playlist into service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            } else if (playlist.isSamePlaylist(svcPlaylist)) {
                playlist = svcPlaylist;
                audioService.playerType = 2;
                audioService.setActive(true);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // A sync is started on every connection so that the cached PLAYING, STREAMING and
            // PAUSED statuses match what the newly connected service is actually doing.
            cacheUpdateTask = new CacheSyncTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }
            // An explicit track from the start intent wins over autoPlayFirst. Both are cleared
            // afterwards, so a later reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }
        // Rebuilds the options menu so that the go-to-current-track item can become visible now
        // that the service is known.
        supportInvalidateOptionsMenu();
    }

    /**
     * Only the bound flag is cleared; audioService keeps its last reference until onDestroy nulls
     * it.
     */
    private void onServiceDisconnected(ComponentName className) {
        audioBound = false;
    }

    /**
     * Wraps the connection callbacks so they run the outer activity's methods, which keeps the
     * connection logic in one place with the fields it updates.
     */
    private ServiceConnection createAudioConnections() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Podcast24943.this.onServiceConnected(className, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Podcast24943.this.onServiceDisconnected(className);
            }
        };
    }

    /**
     * On first use the cache service is both started and bound. startService keeps it alive after
     * onStop unbinds, so downloads can carry on with this screen closed.
     */
    private boolean tryBindCacheService() {
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            // start service
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // bind to service
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
            return true;
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24943_cache.dat");
        }
        return false;
    }

    /**
     * Selects audio_cache.dat as the active cache and then calls loadAndMerge with this podcast's
     * own cache file. A LOADED broadcast naming either file later triggers handleLoadedCache.
     */
    private void onCacheServiceConnected(ComponentName className, IBinder service) {
        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheBound = true;

        cacheService.selectCache("audio_cache.dat");
        cacheService.loadAndMerge("Podcast24943_cache.dat");

        // If the audio service already holds this playlist, it is marked active again.
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
        }
        // Gives the adapter the cache so each row can show its download status.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(cacheService);
        }

        // A sync runs here as well, because cache entries may be stale relative to the files on
        // storage until checked.
        cacheUpdateTask = new CacheSyncTask();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute();
        }
    }

    /**
     * The adapter's cache is cleared so rows stop querying a service that is gone.
     */
    private void onCacheServiceDisconnected(ComponentName className) {
        cacheBound = false;
        selectedCacheItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
    }

    /**
     * Same wrapping as the audio connection, forwarding to the cache handlers.
     */
    private ServiceConnection createCacheConnections() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Podcast24943.this.onCacheServiceConnected(className, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Podcast24943.this.onCacheServiceDisconnected(className);
            }
        };
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. Context group 11 hands it to
     * the cache service as the callback that starts playback once a download finishes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service that carries the track index, player type 2, the
     * playlist id when known, this podcast's manager action prefix and an optional non-empty
     * title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        // specify which PlaylistManager is in use
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24943_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // add a load playlist intent
        Intent loadPlaylist = Podcast24943_PlaylistManager.createLoadIntent(context, "Podcast24943_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylist, 0));
        return intent;
    }

    /**
     * True whenever the service is bound and holds the same playlist, whether or not audio is
     * actually playing at that moment.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE request is
     * started, because the request itself carries only the file name.
     */
    private void savePlaylist() {
        // start service
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.action.SAVE",
                null, this, Podcast24943_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24943_playlist.json");
        Podcast24943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager loads the saved JSON if it is no older than maxAgeMillis and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. For example, 24 * 60 * 60 * 1000 = 86,400,000 ms
     * accepts a file up to one day old, while 0 asks for a fresh one.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // start service
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.action.LOAD",
                null, this, Podcast24943_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24943_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes an empty playlist template with the path, manual source, shuffle mode, repeat OFF
     * and episode class, then asks the manager to fill it from the four resource arrays and save
     * it afterwards. The spinner stops on PLAYLIST_EXPANDED or on ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24943_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24943/" + "podcast_playlist_407387_214224_24943";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943_Episode";
        Podcast24943_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24943_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24943_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24943_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24943_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24943_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Marks the index current, pushes the playlist into the service and starts playback through a
     * PLAY intent, resuming from the cached position when there is one.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the playlist is handed to the service, so the service
            // receives it already pointing at the chosen track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        // Returns quietly when the row has no item or the service is not connected; the index
        // change made above stays in place.
        if (audioItem == null || audioService == null) {
            return;
        }
        // load playlist into service
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        // check cache progress
        if (cacheService != null) {
            // A stored progress of 0 or more becomes SEEK_TO; for example, a stored 120000 resumes
            // at that position. A negative value adds no extra, so playback starts at the
            // beginning.
            int position = cacheService.getProgress(audioItem.uri);
            if (position >= 0) {
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            }
        }
        startService(intent);

        // Forces setStatusText to look up the title view again.
        titleView = null;
        // If not yet bound, binds with the play intent itself, so the connection callback arrives
        // after playback has been requested.
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Starts from SEQUENTIAL. The result seeds playlists built in onCreate and expandPlaylist and
     * is applied to playlists adopted from the manager.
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
     * Returns OFF, so every playlist adopted from the manager starts with repeat off, and the
     * repeat button starts from OFF when there is no playlist.
     */
    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Takes this branch for remote items that are neither local files nor already
                // stored by the cache service.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadAllowed) {
                        String url = item.uri;
                        CacheItem.CacheStatus status = cacheService.getStatus(url);
                        // Download actions are offered only when the item is not queued,
                        // downloading, downloaded or playing. For example, status NONE on a
                        // non-current item with no saved progress yields groups 11, 12, 14 and 4.
                        boolean notActive = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (notActive) {
                            // STREAMING is not part of the check above, so this test hides
                            // download-and-play while the item streams but still offers a plain
                            // download.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String url = item.uri;
                    // Cancel appears only while the download is in progress.
                    boolean downloading = cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    url = item.uri;
                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(url);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean notActive = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (notActive) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // True only when the service holds this playlist and this row is its current
                    // track.
                    boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop, and rewind when past position 0, apply to the current track while
                    // playing or paused. Any other row gets rewind only if the cache holds
                    // progress above 0 for it.
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached items the state comes from the playlist's playbackState
                    // rather than from the service.
                    boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is current and already Playing, so a paused
                    // current track can be resumed from here.
                    if (!isPlaying || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        // Pause is offered while Playing or Preparing, and stop in every state but
                        // Stopped.
                        if ((playbackState == AudioService.PlaybackState.Playing)
                                || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service holds a local file for the item.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row when enabled, whether or not the cache service is
            // bound.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPositionChanged(int index, int position) {
        if (index != -1) {
            selectedIndex = index;
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24943_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // The decision is made by the shared gate for the key "none".
        return bannerConfig.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isHomeActivity() {
        return false;
    }

    @Override
    public void loadAds() {
        // Loads the base class ads, then the banner into this layout's ad container.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Posts to the main thread, so the info tasks can call this from their completion callbacks.
     * It drops the progress dialog, fills the dialog fields from the item and any remote stream
     * statistics, and shows dialog 2.
     */
    private void showTrackInfo(AudioItem info, TrackInfo2 remoteInfo) {
        final AudioItem item = info;
        final TrackInfo2 remote = remoteInfo;
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result and TrackInfo2.empty() are treated alike and show only the
                    // item's own title.
                    if (remote == null || remote == TrackInfo2.empty()) {
                        // show default info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // show remote info
                        if (remote.getSongTitle().length() > 0) {
                            // A non-empty remote song title is appended after a blank line; for
                            // example, item "Ep 1" with song "Live" gives "Ep 1", an empty line,
                            // then "Live".
                            trackInfoTitle = item.title + nl + nl + remote.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online flag selects the online label. The five statistics
                        // lines are joined with the platform line separator into
                        // trackInfoShoutcast.
                        String status = remote.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, remote.currentListeners, remote.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, remote.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, remote.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, remote.bitrate);

                        trackInfoShoutcast = status + nl + listeners + nl + peak + nl + max + nl + bitrate;
                    }

                    // Artist, album and year are cleared because only the non-live tag task
                    // supplies them. Resetting the scroll to 0 makes a newly opened dialog start
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from the last url whose fetch failed. For example,
     * with lastBadHtml "a" the url "a" gives false and "b" gives true.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String filename) {
        // The field is read once, so the check and the path lookup use the same service even if
        // another thread nulls the field in between. The method returns true only when the service
        // is bound, the name is non-empty and that file exists.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE".
     * commit writes synchronously, so the stored value is in place when this returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // store new mode in prefs
        SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // show toast
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    // brings the service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not already match ours but is the same playlist,
                // its current track has to be found again in the new list before the swap. A
                // different playlist returns here, leaving the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // compare current track
                    int activeTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if the new list has the same item at that
                    // position. Otherwise the current item is searched by item and then by uri.
                    // For example, if a new episode is inserted at the top, a track at index 3 is
                    // found at 4.
                    if (activeTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
                        AudioItem trackInfo = audioService.getCurrentItem();
                        if (trackInfo != null) {
                            activeTrack = newPlaylist.indexOf(trackInfo);
                            if (activeTrack == -1) {
                                activeTrack = newPlaylist.indexOfUri(trackInfo.uri);
                            }
                        } else {
                            activeTrack = -1;
                        }
                    }
                    // An index not found in the new list (-1) is not applied, and the new list
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(activeTrack)) {
                        newPlaylist.setCurrentIndex(activeTrack);
                    }
                }
                // The service's live state is copied onto the new list so that row state matches
                // playback. The new list is then handed to the service, including when the service
                // had no list before.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list uses a fixed-size, vertical linear layout. Saved state is restored before the
        // playlist is chosen, because whether track info was showing affects how fresh the loaded
        // playlist must be.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24943_activity_title);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean justShowingTrackInfo = false;
        // get state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState, or failed
            // live urls are retried after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item means the info fetch was interrupted by recreation; onPrepareDialog
            // for dialog 3 starts it again from this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                justShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is reapplied to the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get autoplay flag from intent
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // "AutoPlayTrack" defaults to -1, which means nothing starts automatically.
            // autoPlayFirst is always false here, so only an explicit track can autoplay from a
            // fresh start.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Only when the manager is idle does this screen start work itself. Otherwise an earlier
        // request is still running and its broadcast will deliver the playlist.
        if (!Podcast24943_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24943_track_types,
                    R.array.Podcast24943_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // load saved playlist if possible
                // otherwise expand playlist
                loadPlaylist(justShowingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24943/" + "podcast_playlist_407387_214224_24943";
                expander = expander.fromResources(this,
                        R.array.Podcast24943_track_files,
                        R.array.Podcast24943_track_titles,
                        R.array.Podcast24943_track_descriptions,
                        R.array.Podcast24943_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved value
            // is kept. If the manager is expanding, the spinner shows until its broadcast arrives.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24943_track_types,
                        R.array.Podcast24943_track_files);
            }
            if (Podcast24943_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Stored for comparison; -1 remains if no display was returned.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callback does not post dialogs for a destroyed activity,
        // and drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog trackDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops the dialog from being
                                // rebuilt after the next recreation.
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
                dialog = trackDialog;
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the pending
                // item, so its late result cannot open dialog 2.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, statistics, description) shows its
                    // heading, divider and text only when its string is non-empty, and is
                    // otherwise set to GONE so it takes no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutHeading != null) {
                            shoutHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutText != null) {
                            shoutText.setText(trackInfoShoutcast);
                            shoutText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutHeading != null) {
                            shoutHeading.setVisibility(View.GONE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if (shoutText != null) {
                            shoutText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has its height; scrolling straight away would have nothing to scroll
                            // yet.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3: {
                // Without a pending item there is nothing to look up, and an error dialog is
                // posted instead.
                AudioItem toGet = pendingItem;
                if (toGet != null) {
                    if (toGet.type.isLiveStream()) {
                        // Live streams are fetched over the network unless this uri failed last
                        // time, in which case the empty info is shown at once.
                        if (hasNewHtml(toGet.uri)) {
                            // start url info task
                            pendingItem = toGet;
                            final AudioItem finalCopy = toGet;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                public void onTrackInfo(TrackInfo2 remote) {
                                    if (remote != null) {
                                        // found remote info, show it
                                        lastBadHtml = null;
                                        showTrackInfo(finalCopy, remote);
                                    } else {
                                        // show track info - no remote info available
                                        lastBadHtml = finalCopy.uri;
                                        showTrackInfo(finalCopy, null);
                                    }
                                }
                            };
                            Downloader task = new Downloader(listener);
                            infoTask = task;
                            task.execute(toGet.uri);
                        } else {
                            // already checked url, don't call again but show default
                            showTrackInfo(toGet, TrackInfo2.empty());
                        }
                    } else {
                        // not a live stream
                        pendingItem = toGet;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            // For files, the task's tags supply title, artist, album and year, and
                            // the description comes from the item. A missing tag title leaves the
                            // dialog showing the no-title text.
                            public void onTrackInfo(TrackInfo2 tags) {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                                String description = toGet.description;
                                // show track info
                                trackInfoTitle = title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (toGet.isAsset()) {
                            AssetInfoTask aTask = new AssetInfoTask(listener);
                            infoTask = aTask;

                            try {
                                String url = toGet.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example, folder "audio" and uri "ep1.mp3" open
                                // "audio/ep1.mp3". An empty or null folder leaves the uri as it
                                // is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                aTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Podcast24943.this);
                                            builder.setNegativeButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                            removeDialog(3);
                                                        }
                                                    });
                                            builder.setMessage(getString(R.string.error_getting_track_info,
                                                    getString(R.string.track_name)));
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // remote info
                            RemoteInfoTask mp3Task = new RemoteInfoTask(listener);
                            infoTask = mp3Task;
                            mp3Task.execute(toGet.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        Podcast24943.this);
                                builder.setNegativeButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dlg, int which) {
                                                dlg.cancel();
                                                removeDialog(3);
                                            }
                                        });
                                builder.setMessage(getString(R.string.error_getting_track_info,
                                        getString(R.string.the_track)));
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                }
            }
            break;
            default: {
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24943_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    private static boolean isStorageMounted() {
        // External storage counts as usable only when it is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate system-settings permission, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A device that reports no phone type cannot take a ringtone. If no TelephonyManager is
        // returned, the answer defaults to true.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // Default to true
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Share is pinned to the action bar with its icon, or removed altogether. The refresh item
        // is kept only when needsRefresh is set, and a spinner requested earlier starts now that
        // the item exists.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishing through the base class's createOptionsMenu lets it add its own items after
        // this menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist and the
        // playlist has a current index.
        MenuItem currentTrack = menu.findItem(R.id.goto_current_track);
        if (currentTrack != null) {
            boolean currentInPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            currentTrack.setVisible(currentInPlaylist);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String toShare = "";

            // While the service is active, the share text combines the service's now-playing text,
            // unless it is empty or the no-track string, with the current item's uri, for example
            // "listening to Ep 1" followed by a space and the uri. Otherwise the playlist's
            // current item is described.
            if (audioService != null && audioService.isActive()) {
                String current = audioService.getNowPlayingText();
                if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
                    toShare = getString(R.string.listening_to, current);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (toShare.length() > 0) {
                        toShare = toShare + " ";
                    }
                    toShare = toShare + currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    toShare = describeTrack(current);
                }
            }

            // With nothing to describe, the share text falls back to the app name.
            if (toShare.length() == 0) {
                toShare = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, toShare);
            startActivity(intent);

            handled = true;
        } else if (itemId == R.id.preferences) {
            // launch preferences
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);

            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshAdapter can restore it once
            // the expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24943");

            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
        } else if (itemId == R.id.shuffle_mode_on) {
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat menu items act only when a playlist exists and pass no toast text.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // Opens the episode screen for the service's current track only when it belongs to
            // this playlist; otherwise a toast explains there is no current track.
            boolean currentInPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = -1;
            if (playlist != null) {
                currentTrack = playlist.getCurrentIndex();
            }
            if (currentInPlaylist && currentTrack != -1) {
                Intent detailIntent = new Intent(this, Podcast24943_Episode.class);
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                detailIntent.putExtra("TRACK_INDEX", currentTrack);
                Podcast24943_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(detailIntent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean okay = canWriteSettings();
            if (okay) {
                if (pendingGroup != -1 && pendingType != -1) {
                    checkWritePermission(pendingGroup, pendingType);
                }
            } else {
                pendingGroup = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playlist state are saved every time the activity pauses.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index, in this activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private void restoreScrollPosition() {
        // Reads "listIndex", defaulting to 0, and jumps the list there; refreshAdapter calls this
        // after each playlist change.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner and refresh flags are saved so the menu can be rebuilt in the same state
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        tryBindAudioService();
        tryBindCacheService();

        if (cacheServiceReceiver == null) {
            // Create an IntentFilter to for assorted cache events
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up the receiver
            cacheServiceReceiver = new AudioCacheServiceReceiver();

            // Register the broadcast receiver using the localBroadcastManager
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Create an IntentFilter to for assorted audio events
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up the receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the broadcast receivers using the localBroadcastManager
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create an IntentFilter to for ringtone events
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up the receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the broadcast receivers using the localBroadcastManager
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Create an IntentFilter to for assorted playlist manager events
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up the receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the broadcast receivers using the localBroadcastManager
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Podcast24943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the services are released, so its loop stops early
        // instead of using a service that is being unbound.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter's cache is cleared before unbinding so rows stop reading from the cache
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The save request is made while cacheService still holds the bound service, because the
        // unbind step below nulls it.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so they are looked up again; a null seek bar also stops the
        // position updates.
        titleView = null;
        progressBar = null;

        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingType = -1;
    }

    /**
     * Checks external storage first, then rejects live streams, and rejects ringtones (type 1) on
     * devices without telephony. It then hands the item, the playlist folder and the sound type to
     * SetRingtoneService. soundType must be 1, 2 or 4 for the labels.
     */
    private void setAsSound(int itemId, int soundType) {
        boolean writeAllowed = false;
        if (isStorageMounted()) {
            writeAllowed = true;
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        if (writeAllowed && playlist != null) {
            AudioItem current = null;
            if (playlist.isValidIndex(itemId)) {
                current = playlist.getItem(itemId);
            }
            if (current != null) {
                if (current.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony()) {
                    if (soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", current);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // The missing-playlist toast shows only when storage was usable; an unmounted storage
            // has already produced its own toast.
            if (writeAllowed) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Share builds the same text as the options menu share from this row's item, with the
            // app-name fallback, and shows a toast when the row or the playlist is missing.
            case 4: {
                if (shareEnabled) {
                    String toShare = "";
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(itemId);
                        if (current != null) {
                            toShare = describeTrack(current);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkWritePermission(1, itemId);
                    } else {
                        checkWriteSettingsPermission(1, itemId);
                    }
                }
            }
            break;
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkWritePermission(2, itemId);
                    } else {
                        checkWriteSettingsPermission(2, itemId);
                    }
                }
            }
            break;
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkWritePermission(3, itemId);
                    } else {
                        checkWriteSettingsPermission(3, itemId);
                    }
                }
            }
            break;
            // Track info saves the row as the pending item and shows the progress dialog, whose
            // preparation starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem current = playlist.getItem(itemId);
                    if (current != null) {
                        // save item with pending dialogue
                        pendingItem = current;
                        // launch info dialogue
                        showDialog(3);
                    }
                }
            }
            break;
            case 14:
            case 15: {
                playTrack(itemId);
                Analytics.logEvent("Podcast", "Play", "Podcast24943");
            }
            break;
            // Download-and-play applies only to remote non-live items. The playback PendingIntent
            // goes straight to the bound cache service, or travels in a DOWNLOAD start intent when
            // the service is not bound. The play event is logged only when the request was made.
            case 11: {
                boolean started = false;
                if (playlist != null) {
                    AudioItem current = playlist.getItem(itemId);
                    if (current != null && current.isRemote()) {
                        if (!current.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, itemId, current.title, requestCode);
                            if (playPendingIntent != null) {
                                started = true;
                                if (cacheService != null) {
                                    // do it immediately
                                    cacheService.startDownloadWithAutoplay(current.uri, false, true, playPendingIntent);
                                } else {
                                    // start service
                                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", current.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                if (!started) {
                    break;
                }
                Analytics.logEvent("Podcast", "Play", "Podcast24943");
            }
            break;
            // A plain download uses the bound service directly, or otherwise sends a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem current = playlist.getItem(itemId);
                    if (current != null && current.isRemote()) {
                        if (!current.type.isLiveStream()) {
                            if (cacheService != null) {
                                // do it immediately
                                String uri = current.uri;
                                boolean progress = false;
                                cacheService.startDownload(uri, progress);
                            } else {
                                // start service
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", current.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem current = playlist.getItem(itemId);
                    if (current != null) {
                        cacheService.cancelDownload(current.uri);
                    }
                }
            }
            break;
            // Delete goes through the bound service, or a DELETE start intent when unbound; the
            // cache's DELETED broadcast then triggers the toast in the cache receiver.
            case 19: {
                if (playlist != null) {
                    AudioItem current = playlist.getItem(itemId);
                    if (current != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(current.uri);
                        } else {
                            // start service
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", current.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // Pause and stop act only when this row is the service's current track in this
            // playlist, and they mark the service active with player type 2 before sending the
            // action.
            case 16: {
                boolean isPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                if (isPlaying) {
                    // pause playback
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                boolean isPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                if (isPlaying) {
                    // stop playback
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Rewind seeks the playing track to 0 and resets its stored progress. For any other
            // row only the stored progress is reset to 0. The rows are repainted when anything
            // changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean changedProgress = false;
                    if (isPlaying) {
                        // rewind current track
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // rewind to beginning
                        int position = 0;
                        audioService.seekTo(position);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), position);
                        }
                        changedProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changedProgress = true;
                    }
                    if (changedProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            default: {
                handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Stores the request as pending, then asks for the external storage write permission if it is
     * missing, through an explanation dialog when the platform asks for one. If the permission is
     * already held, the sound is set at once: group 3 maps to alarm type 4, and the pending values
     * are cleared.
     */
    private void checkWritePermission(int soundType, final int itemId) {
        boolean granted = false;
        pendingGroup = soundType;
        pendingType = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK requests the permission with pendingGroup as the request code;
                            // onRequestPermissionsResult maps it back. Negative falls through to
                            // the default and clears the pending request.
                            case Dialog.BUTTON_POSITIVE:
                                // OK button
                                ActivityCompat.requestPermissions(Podcast24943.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Cancel button
                            default:
                                // Canceled
                                pendingGroup = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled
                        pendingGroup = -1;
                        pendingType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingGroup);
            }
        } else {
            granted = true;
        }
        if (granted) {
            switch (soundType) {
                case 1:
                    setAsSound(itemId, 1);
                    break;
                case 2:
                    setAsSound(itemId, 2);
                    break;
                case 3:
                    setAsSound(itemId, 4);
                    break;
                default:
                    break;
            }
            pendingGroup = -1;
            pendingType = -1;
        }
    }

    /**
     * Stores the request as pending and, on OK, opens the system screen for this package's
     * write-settings permission with request code 50; onActivityResult resumes from there.
     * Cancelling clears the pending request.
     */
    private void checkWriteSettingsPermission(int soundType, final int itemId) {
        pendingGroup = soundType;
        pendingType = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // OK button
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        // Cancel button
                    default:
                        // Canceled
                        pendingGroup = -1;
                        pendingType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Canceled
                pendingGroup = -1;
                pendingType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancel);
    }

    /**
     * Builds share text: the title with artist, album and formatted date in parentheses where
     * present, then a space and the uri. For example, title "Ep 1", artist "A", album "B" and no
     * date give "Ep 1 (A, B) " plus the uri. With no title the uri alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String been = "";
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    been = ", ";
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The item's date text is parsed and shown as an abbreviated date.
                            Date date = DateParser.parse(year);
                            title += been + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += been + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(
                                this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                been = " ";
                result = title + been + item.uri;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    result = filename;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Remembers the text so it survives recreation, and looks up the title view lazily.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // load playlist into service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24943");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each new mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : currentRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            audioListener(intent);
        }
    }

    /**
     * Repaints the rows on status changes, toasts when a deleted file belongs to this playlist,
     * and reloads state when a cache file finishes loading. Error broadcasts show their message
     * when it is non-empty.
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
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // toast if playlist has file that has just been
                        // deleted
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast24943.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                handleLoadedCache(intent);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24943.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts only to the two cache files this screen selects and merges, starting a sync and
     * repainting the rows.
     */
    private void handleLoadedCache(Intent intent) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        if (filename != null && (
                filename.equals("audio_cache.dat")
                        || filename.equals("Podcast24943_cache.dat")
        )) {
            cacheUpdateTask = new CacheSyncTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adopts the manager's shared playlist after a load or an expansion, applying the current
     * repeat and shuffle modes, syncing the service and rebuilding the adapter. A failed load
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it is true when the service
                // had no list or the same list as the old one.
                boolean currentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist sharedPlaylist = Podcast24943_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again right away; the expanded branch does not,
                    // because expansion was requested with saving afterwards.
                    savePlaylist();
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist sharedPlaylist = Podcast24943_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshing();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant.
                    PlaylistStatus statusC = PlaylistStatus.valueOf(status);
                    switch (statusC) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24943_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24943_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the playlist and cache, then
     * restores the scroll. Pending autoplay runs only when the service is stopped, or paused on
     * another playlist, so it does not interrupt playback of this list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast24943);
            recyclerView.setAdapter(adapter);
        } else {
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
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is cleared even when it did not start, while autoPlayFirst is
                // cleared only when one of the two autoplay branches ran.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by the button code; dismissing
     * the dialog calls the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
                message).setPositiveButton(android.R.string.ok,
                listener).setNegativeButton(android.R.string.cancel,
                listener).setOnCancelListener(cancel).create();
        dialog.show();
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of those three values.
     */
    private String soundTypeLabel(int soundType) {
        int key = -1;
        switch (soundType) {
            case 1:
                key = R.string.ringtone;
                break;
            case 2:
                key = R.string.notification_sound;
                break;
            case 4:
                key = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(key);
    }

    /**
     * Runs off the main thread and brings cache entries in line with the files on storage and with
     * the service's playback. It returns whether any entry changed, so the main thread repaints
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The field is read once, because onStop can null it on the main thread while this
            // loop runs.
            AudioCacheService cacheService = Podcast24943.this.cacheService;
            boolean updated = false;
            if (playlist != null && cacheService != null) {
                // Check storage
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean syncCache = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for the
                    // current track, so no row counts as current.
                    AudioItem currentTrack = currentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean itemCurrent = item.isSameAs(currentTrack);
                        if (cacheService.isCached(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // An entry marked available whose file is gone, or whose storage is
                            // unmounted, is marked unavailable. A DOWNLOADED entry not yet marked
                            // available becomes available if its file exists, and otherwise is
                            // reset to NONE.
                            if (cacheItem.available) {
                                boolean good = storageAvailable && cacheFileExists(cacheItem.fileName);
                                if (!good) {
                                    // storage unmounted, or cache filename invalid/unset, or cached file no longer exists, so update
                                    cacheService.setAvailable(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean good = storageAvailable && cacheFileExists(cacheItem.fileName);
                                if (good) {
                                    // mark as done
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued remote non-live items start downloading when downloads are
                            // allowed. PLAYING or STREAMING entries for rows that are not current
                            // become STOPPED.
                            if (syncCache && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            } else if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                    || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                if (!currentPlaylistPlaying || !itemCurrent) {
                                    // found stopped file
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // actual playing status
                        if (currentPlaylistPlaying && itemCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the storage checks run; queued downloads and
                    // playing statuses are left alone.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isCached(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.available) {
                                boolean good = storageAvailable && cacheFileExists(cacheItem.fileName);
                                if (!good) {
                                    // storage unmounted, or cache filename invalid/unset, or cached file no longer exists, so update
                                    cacheService.setAvailable(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean good = storageAvailable && cacheFileExists(cacheItem.fileName);
                                if (good) {
                                    // mark as done
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
