/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and sharing
 * for it, working through two bound services: AudioService plays tracks and AudioCacheService
 * keeps the download cache. The playlist is either built at once from resource arrays or loaded
 * and expanded by the Podcast24920_PlaylistManager service, which hands it back through a static
 * current-playlist slot and a local broadcast. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, unbinds and unregisters them in turn. Each service
 * connection, and each cache LOADED broadcast, runs CacheSyncTask to bring the cache entries in
 * line with the files on disk and the track now playing. Context-menu entries carry an action in
 * their group id and the list position in their item id, which onContextItemSelected decodes into
 * download, stream, play, pause, stop, rewind, delete, share or set-as-sound requests.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.EpisodeListeners.ContextMenuListener;
import uk.dralarix.gospel.sermons.christian.podcasts.EpisodeListeners.ItemClickListener;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;
import uk.dralarix.gospel.sermons.christian.podcasts.PlaylistAdapter.AdapterCacheListener;
import uk.dralarix.gospel.sermons.christian.podcasts.PlaylistAdapter.AdapterClickListener;

/**
 * The activity passes itself to PlaylistAdapter as its click, context-menu and cache listener, so
 * row taps come back to onItemClick and onCreateItemContextMenu, and button taps come back to
 * onClick.
 */
public class Podcast24920 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Static switch that gates the "download" and "download and play" entries in
     * onCreateItemContextMenu; the cancel, stream and other entries do not depend on it.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Shared by every instance; shouldShowAds asks it whether ads may be shown.
     */
    private static AdGate helper = new AdGate();

    private AudioCacheService cacheService;
    /**
     * cacheServiceBound turns true only in onServiceConnected, while cacheBindRequested turns true
     * as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Replaced by a fresh task on every service connection and cache LOADED broadcast; onStop
     * cancels whichever instance is stored here last.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The same bound/requested pair as for the cache service: playTrack and onStart set the
     * request flag before binding, and onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Context-menu groups 1, 2 and 3 take effect only when the matching flag is true; otherwise
     * onContextItemSelected ignores the selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * shareEnabled gates the share entry (group 4) of the context menu; showShareAction decides in
     * onCreateOptionsMenu whether the toolbar share item stays or is removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Inflated once when dialog 2 is first created and searched again by onPrepareDialog and
     * onSaveInstanceState for its text and scroll views.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the text that dialog 2 shows; they are written by
     * applyTrackInfoFields, saved in onSaveInstanceState and read back in onCreate, so a recreated
     * activity can rebuild the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; a non-null value in saved
     * state tells onCreate that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI in isNewBadHtml and written to and read from saved state; it is
     * volatile because background task callbacks may touch it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; this decides
     * whether onCreate loads or builds the list, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the audio service exist;
     * onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Updated by onPositionChanged; the scroll position that actually survives is the "listIndex"
     * preference written by saveScrollState.
     */
    private int scrollPosition;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Toolbar refresh item whose action view is expanded to show progress; it stays null until
     * onCreateOptionsMenu runs or when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; cleared by the dialog's OK and
     * cancel handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Last status message shown in the track title view, kept so onCreate can show it again after
     * recreation.
     */
    private String statusText;

    /**
     * Flipped on every blinkTask run to alternate the time view between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * A set-as-sound request waits here across the permission dialogs and the settings screen; -1
     * in either field means nothing is pending. pendingSoundType actually holds the list position
     * of the track, which setAsSound takes as its track index.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * The list shown by the adapter; it is also handed to the audio service and published through
     * Podcast24920_PlaylistManager.setCurrentPlaylist before the episode screen or the manager
     * service is started.
     */
    private Playlist playlist;
    /**
     * Passed to AppUtils.getAppName when building fallback share text.
     */
    int lastPlayedIndex = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot activeSelection;

    /**
     * The seek bar and the two text views are looked up lazily and nulled in onStop, so every use
     * checks for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is played
     * once the playlist and the audio service are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * A single reused toast, so quick repeat-mode taps replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private int playbackFlagsA = -536870913;
    private int playbackFlagsB = -536870913;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; background track info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Once the audio service is bound, settles which Playlist instance both sides use, resyncs
     * cache states and starts any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service instance, and get() on it can yield
            // null, which the check below guards against.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no list yet, so it takes this one and becomes active with player
                // type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service already plays this same playlist, so the activity adopts the
                    // service's instance; its current index and playback state then match what is
                    // playing, and the adapter is switched to it.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // After the service's list is settled, the sync task marks the now-playing row as
                // playing, paused or streaming.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }
                // An explicit track from the intent wins over autoPlayFirst, and both are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, which shows "go to current track" now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Once the cache service is bound, points it at the cache files, gives it to the adapter and
     * resyncs cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file first and then merges entries from this list's own
            // cache file into it; onStart repeats the same pair when it finds the service already
            // bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24920_cache.dat");
            // If the service is already playing this playlist, it is marked active again.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // Rows read download status and progress through this reference, so it must be set
                // before the sync task's redraw.
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // On disconnect the adapter loses its cache reference, so rows stop asking a service
            // that has gone away.
            activeSelection = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Reacts to AudioCacheService broadcasts by redrawing rows, resyncing after a cache file
     * loads, or showing deletion and error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            RecyclerView.Adapter adapter;
            String fromUri;
            // Any status change may affect any row, so the whole list is redrawn.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction))
            {
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction))
            {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(intentAction))
            {
                // The deletion toast appears only when the deleted URI belongs to this playlist;
                // indexOfUri returns -1 for URIs it does not hold.
                String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && playlist != null)
                {
                    if (playlist.indexOfUri(deletedUri) != -1)
                    {
                        Toast.makeText(Podcast24920.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(intentAction))
            {
                String loadedFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only reloads of the two cache files this activity selects and merges trigger a
                // resync and a redraw; loads of other cache files are ignored.
                if (loadedFilename != null && (loadedFilename.equals("audio_cache.dat") || loadedFilename.equals("Podcast24920_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }

                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(intentAction))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(intentAction))
            {
                // The ERROR_MESSAGE extra is shown as a long toast when it is present and not
                // empty.
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (fromUri != null && fromUri.length() > 0)
                {
                    Toast.makeText(Podcast24920.this, fromUri, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors audio service state into the list, seek bar and status line, but only while the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Broadcasts about some other playlist are dropped here, so another screen's playback
            // never moves this seek bar.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(intentAction))
            {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // The position extra defaults to 0 when missing, and the same value is passed
                // through TimeFormatter for the time label.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(intentAction))
                {
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(intentAction))
                {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Applies the results of load and expand requests made to Podcast24920_PlaylistManager and
     * stops the refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Worked out before the playlist field is replaced, because the comparison has to
                // be made against the old list: true when the service exists and has no list or
                // has the same one.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The incoming list always gets repeat mode OFF and the shuffle mode from
                // getShuffleMode, whatever it carried before.
                RepeatMode repeatMode = repeatModeOff();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static current-playlist slot, not
                // through the broadcast intent.
                Playlist newPlaylist = Podcast24920_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and playback state
                    // over to the new instance before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the LOADED path saves the list back; the expand request already asked
                    // the manager to save after expanding through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No stored list could be loaded, so the playlist is expanded again from the
                // resource arrays.
                refreshPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = repeatModeOff();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast24920_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist came back, so the refresh progress never keeps
                // spinning after an expansion finishes.
                stopRefreshing();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException unless the STATUS extra is the exact
                    // name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion failure stops the refresh progress; other error
                        // statuses leave it as it is.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshing();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each run shows or hides the time view according to timeVisible and then flips the flag, so
     * successive runs alternate between visible and invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label once a second; it re-posts
     * itself only while the service is playing, so after a pause or stop something must post it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk
     * and with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        /**
         * Walks every track of the playlist on a background thread and reads the activity's
         * playlist and service fields directly; it returns true when any cache entry was changed,
         * so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            AudioCacheService cacheService = Podcast24920.this.cacheService;
            boolean cacheChanged = false;

            if (playlist != null && cacheService != null)
            {
                // Both checks are made once per run, not once per track.
                boolean diskAvailable = StorageUtils.isExternalStorageAvailable();
                boolean networkAvailable = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays some other list, the current track is compared with
                    // an empty item, so no row counts as now playing.
                    AudioItem nowPlaying = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        AudioItem currentTrack = playlist.getItem(i);
                        if (currentTrack != null)
                        {
                            String downloadUri = currentTrack.uri;
                            boolean isNowPlayingTrack = currentTrack.isSameAs(nowPlaying);

                            if (cacheService.isCached(downloadUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(downloadUri);
                                if (cacheItem.available)
                                {
                                    // An entry marked available loses that mark when storage is
                                    // unmounted or its file is gone.
                                    if (!(diskAvailable && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        cacheService.setAvailable(downloadUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheStatus.DOWNLOADED)
                                {
                                    if (diskAvailable && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        cacheService.setAvailable(downloadUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(downloadUri, CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheStatus downloadStatus = cacheItem.status;

                                // Queued downloads start only when downloads are allowed and the
                                // track is downloadable and not a live stream.
                                if (networkAvailable && downloadStatus == CacheStatus.QUEUED)
                                {
                                    if (currentTrack.isDownloadable() && !currentTrack.type.isLiveStream())
                                    {
                                        cacheService.startDownload(currentTrack.uri, false);
                                    }
                                }
                                else if ((downloadStatus == CacheStatus.PLAYING
                                        || downloadStatus == CacheStatus.STREAMING)
                                        && (!playingPlaylist || !isNowPlayingTrack))
                                {
                                    cacheService.setStatus(downloadUri, CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The now-playing row's status follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. Other states leave the entry alone, and this runs whether or
                            // not the URI was already cached.
                            if (playingPlaylist && isNowPlayingTrack)
                            {
                                boolean actuallyPlaying = audioService.isPlaying();
                                if (actuallyPlaying || audioService.isPaused())
                                {
                                    CacheStatus cacheStatus;
                                    if (actuallyPlaying)
                                    {
                                        cacheStatus = audioService.isStreaming()
                                                ? CacheStatus.STREAMING
                                                : CacheStatus.PLAYING;
                                    }
                                    else
                                    {
                                        cacheStatus = CacheStatus.PAUSED;
                                    }

                                    cacheService.setStatus(downloadUri, cacheStatus);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the availability fix-ups run; no play states
                    // are set and no queued downloads start.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        AudioItem currentTrack = playlist.getItem(i);
                        if (currentTrack != null)
                        {
                            String downloadUri = currentTrack.uri;
                            if (cacheService.isCached(downloadUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(downloadUri);
                                if (cacheItem.available)
                                {
                                    if (diskAvailable && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // The file is still present, so this entry is left alone
                                        // and does not count as a change.
                                        continue;
                                    }
                                    cacheService.setAvailable(downloadUri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheStatus.DOWNLOADED)
                                    {
                                        // Entries that are neither available nor downloaded need
                                        // no fix-up.
                                        continue;
                                    }
                                    if (diskAvailable && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        cacheService.setAvailable(downloadUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(downloadUri, CacheStatus.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to Boolean and unboxed again in onPostExecute.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; it redraws the list only when the task was not cancelled and at
         * least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshNeeded = (Boolean) result;

            if (!isCancelled() && refreshNeeded)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise true only
     * when a file exists at the path the service builds for that name.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Hands newPlaylist to the audio service while keeping its place: if the service's list equals
     * the activity's current playlist field, which callers have just set to newPlaylist, only the
     * playback state is copied. If it does not match and is a different playlist altogether, the
     * method returns and the service keeps its list. Otherwise the current index is carried over.
     * For example, with the service at index 3 and a new episode added at the top, the item at 3
     * no longer matches, indexOf finds the playing item at 4, and index 4 is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when the new list has the same item at that
                    // position; otherwise the now-playing item is searched for by item first and
                    // then by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem npItem = audioService.getCurrentItem();
                        if (npItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(npItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(npItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index as it is.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The rows show play or pause from the list's playback state, so it is copied from
                // the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list or when the lists correspond, so the service
            // always switches to the new instance in those cases.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Also clears the pending flag, so a menu rebuilt later does not start the progress again.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the menu has not been created yet, refreshItem is null, so the request is remembered and
     * onCreateOptionsMenu starts the progress when the item appears.
     */
    private void startRefreshing()
    {
        boolean needRetry = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needRetry = false;
        }

        startProgressWhenReady = needRetry;
    }

    /**
     * The list is published through the manager's static slot before the service starts, because
     * the SAVE intent names only the target JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.action.SAVE",
                null, this, Podcast24920_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24920_playlist.json");
        Podcast24920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying path, source, modes and item class, publishes it as the
     * manager's current list, and asks the manager to fill it from the four resource arrays and
     * save the result; the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24920_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.path = "Podcast24920/podcast_playlist_407387_214224_24920";

        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920_Episode";

        Playlist newPlaylist = builder.build();

        Podcast24920_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24920_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24920_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24920_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24920_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24920_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Each caller passes its own request code, because PendingIntents that differ only in extras
     * would otherwise match and replace one another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist srcPlaylist, int index, String caption,
            int resultCode)
    {
        return PendingIntent.getService(context, resultCode,
                createPlayIntent(context, srcPlaylist, index, caption), 0);
    }

    /**
     * Builds an AudioService PLAY intent with the track index, player type 2, the playlist id when
     * one is given, the manager's action prefix and an optional title. It also attaches a
     * PendingIntent for the manager's load intent for the saved JSON file, made with a fresh
     * RequestCodes.next() code.
     */
    private static Intent createPlayIntent(Context context, Playlist srcPlaylist, int index, String caption)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (srcPlaylist != null)
        {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", srcPlaylist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24920_PlaylistManager.getActionPrefix());
        if (caption != null && !caption.isEmpty())
        {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", caption);
        }

        Intent lastLoadIntent = Podcast24920_PlaylistManager.createLoadIntent(context, "Podcast24920_playlist.json");
        PendingIntent lastLoadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), lastLoadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", lastLoadPendingIntent);

        return intent;
    }

    /**
     * Builds "title (album, artist, date) uri" from whichever parts are present and wraps it in
     * the listening_to string. For example, title "Grace", no album, artist "Pastor" and a date
     * give "Grace (Pastor, <short date>) <uri>"; with no title only the URI is used, and with
     * neither the wrapped text is empty.
     */
    private String describeNowPlaying(AudioItem selectedItem)
    {
        String text = "";
        if (selectedItem != null)
        {
            String title = selectedItem.title;
            if (title != null && title.length() > 0)
            {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String date = selectedItem.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasAlbum || hasArtist || hasDate)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if (hasDate)
                        {
                            title += ", ";
                            // The date text is parsed with DateParser and then formatted as an
                            // abbreviated date for the device locale.
                            Date parsedDate = DateParser.parse(date);
                            title += DateUtils.formatDateTime(Podcast24920.this,
                                    parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasDate)
                        {
                            title += ", ";
                            Date parsedDate = DateParser.parse(date);
                            title += DateUtils.formatDateTime(Podcast24920.this,
                                    parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(Podcast24920.this, parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                {
                    title += " ";
                }
                // The URI always follows the title, so the shared text points at the audio itself.
                title += selectedItem.uri;
                text = title;
            }
            else
            {
                String fileName = selectedItem.uri;
                if (fileName != null && fileName.length() > 0)
                {
                    text = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and later only
     * swaps in the playlist and cache. It then restores the saved scroll position and runs any
     * pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast24920);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on some other list,
                // so audio already playing is never interrupted; autoPlayTrack is cleared whether
                // or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared whenever the playlist and the service are both present, even if the first
            // track was not started.
            autoPlayFirst = false;
        }
    }

    /**
     * The text is stored for saved state, and the view is looked up again when needed because
     * onStop and playTrack null the cached reference.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Makes index current, fetches the item through the adapter and returns if there is none. It
     * then hands the playlist to the service and starts a play intent that resumes at the cache's
     * stored progress when that is 0 or more, binding with the same intent if the service is not
     * bound yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The current index is set before the adapter lookup, so it changes even when the
            // method then returns with no item.
            playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        else
        {
            selectedItem = null;
        }
        if (selectedItem == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (cacheService != null)
            {
                int downloadProgress = cacheService.getProgress(selectedItem.uri);
                if (downloadProgress >= 0)
                {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", downloadProgress);
                }
            }
            startService(intent);
            // Forces the next setStatusText call to look up the title view again.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Scrolls to the "listIndex" preference written by saveScrollState, or to the top when none is
     * stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (falling back to 0 when none is fully visible) together
     * with the playlist's playback state name and current track. commit writes synchronously, so
     * the values are on disk before onPause returns.
     */
    private void saveScrollState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the request as pending and asks the user to allow system settings changes. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * then resumes the request; cancel or back clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Sets the sound once storage write permission is held; otherwise it asks, showing a rationale
     * dialog first when the platform says one is due. onRequestPermissionsResult then finishes the
     * request. Request codes map to sound types 1→1, 2→2 and 3→4, so an alarm request (code 3) on
     * position 5 calls setAsSound(5, 4).
     */
    private void requestStoragePermissionThenSet(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The listener runs later, so it reads the stored
                                // pendingRequestCode, which holds the same value as requestCode
                                // here.
                                ActivityCompat.requestPermissions(Podcast24920.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsSound(soundType, 1);
                    break;

                case 2:
                    setAsSound(soundType, 2);
                    break;

                case 3:
                    setAsSound(soundType, 4);
                    break;

                default:
                    break;
            }

            // Cleared only on the granted path; the other paths keep the pending values for the
            // dialog or permission callbacks.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Checks, in this order, that storage is mounted, that a playlist exists and that the index is
     * valid. It then refuses live streams, and ringtones (type 1) on a device with no cellular
     * radio; otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                boolean validIndex = playlist.isValidIndex(trackIndex);
                AudioItem selectedItem = null;
                if (validIndex)
                {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && type == 1)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent queueIntent = new Intent(this,
                                SetRingtoneService.class);
                        queueIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        queueIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        queueIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(queueIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE
     * blocks setting a ringtone.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in the
     * shared preference file, and shows the toast message only when one is given, which the menu
     * paths never do.
     */
    private void setRepeatMode(RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view on demand, since the field may still be null before the first update.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Fills the track info fields from the item and, when real fetched info exists, adds the song
     * title and a block of station lines. The check against TrackInfo2.empty() compares
     * references, so only that shared instance counts as empty. For example, title "Sermon 1" with
     * song "Live Hour" gives "Sermon 1", two line breaks, then "Live Hour". Artist, album and year
     * are always cleared.
     */
    private void applyTrackInfoFields(AudioItem currentItem, TrackInfo2 selectedInfo)
    {
        String shoutcastText;
        if (selectedInfo != null && selectedInfo != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = selectedInfo.getSongTitle().length() > 0
                    ? currentItem.title + lineSeparator + lineSeparator + selectedInfo.getSongTitle()
                    : currentItem.title;
            // One line each for online status, current and unique listeners, peak listeners, max
            // listeners and bitrate, joined with the platform line separator.
            shoutcastText = getString(selectedInfo.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            selectedInfo.currentListeners,
                            selectedInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, selectedInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, selectedInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, selectedInfo.bitrate);
        }
        else
        {
            trackInfoTitle = currentItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentItem.description;
    }

    /**
     * Called from a fetch task's listener. The task fields are cleared at once, and the dialog
     * switch is posted to the UI thread, where the progress dialog 3 is removed, the fields are
     * filled, the scroll is reset and the track info dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem selectedItem, final TrackInfo2 trackItem)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    applyTrackInfoFields(selectedItem, trackItem);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Sets up the list and restores saved fields, then gets a playlist: if the manager is idle, an
     * expandable list is loaded through the manager and any other list is built at once from the
     * resource arrays. If the manager is busy, its result arrives later by broadcast, and only the
     * refresh progress is restored.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24920_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        // The keys read here match those written in onSaveInstanceState.
        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at save time counts as restoring track info, which
            // changes the max age used for the load below.
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 means no autoplay; a value of 0 or more is played once the playlist and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Podcast24920_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24920_track_types,
                    R.array.Podcast24920_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload a stored playlist only if it is older than a day, unless track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable lists come straight from the four resource arrays, with repeat
                // OFF and the shared shuffle mode, and are shown at once without the manager.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.path = "Podcast24920/podcast_playlist_407387_214224_24920";

                PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast24920_track_files, R.array.Podcast24920_track_titles,
                        R.array.Podcast24920_track_descriptions, R.array.Podcast24920_track_types);
                resourceBuilder.source = PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920_Episode";
                Playlist currentPlaylist = resourceBuilder.build();
                playlist = currentPlaylist;
                refreshList();
            }
        }
        else
        {
            if (savedState == null)
            {
                // Only a fresh start recomputes expandability; after recreation the saved flags
                // are kept.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast24920_track_types, R.array.Podcast24920_track_files);
            }
            // An expansion still running when the activity is created shows refresh progress until
            // PLAYLIST_EXPANDED or ERROR arrives.
            if (Podcast24920_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean text;

        text = html != null && !html.equals(lastBadHtml);

        return text;
    }

    /**
     * Managed dialogs: id 2 is the track info alert and id 3 the progress dialog shown while info
     * is fetched. Each is created once per id until removeDialog, which is why the progress dialog
     * is removed rather than dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both closing paths clear the flag, so the dialog is not
                                        // shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = alertBuilder.create();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds it afresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each showing: for dialog 2 it fills the sections, and for dialog 3 it starts the
     * fetch task that fits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // For each of title, artist, album, year, station and description, an empty field
            // hides its heading, rule and text together; the title instead falls back to a "no
            // title" string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted because the description's layout is not
                            // measured yet, so scrolling at once would have no height to scroll
                            // through.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3)
        {
            // Live streams are fetched with ShoutcastInfoTask when isNewBadHtml accepts the URI
            // and otherwise shown with empty info. Assets use AssetInfoTask, and anything else
            // uses RemoteInfoTask; each path ends in showTrackInfo.
            final AudioItem selectedItem = trackInfoItem;
            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    if (isNewBadHtml(selectedItem.uri))
                    {
                        trackInfoItem = selectedItem;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(selectedItem, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(selectedItem.uri);
                        return;
                    }
                    showTrackInfo(selectedItem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = selectedItem;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info)
                    {
                        showTrackInfo(selectedItem, info);
                    }
                };
                if (selectedItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = selectedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set: folder "audio" and file
                        // "a.mp3" open "audio/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    applyTrackInfoFields(selectedItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(selectedItem.uri);
                return;
            }
            // With no item to fetch, the progress dialog is removed on the UI thread.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Binds the audio service with a START intent, and starts and then binds the cache service, so
     * the cache service is a started service and keeps running after unbinding. It then registers
     * four local receivers, each only when its field is null, which pairs each registration with
     * the unregister in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24920_cache.dat");
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task and unbinds the audio service. The adapter drops its cache reference before the
     * cache is asked to save and is unbound, and then all four receivers are unregistered.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast24920_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache(null);
        }
        // Runs before the unbind below, while the service reference is still set.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so it survives even when the process is
        // killed later.
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Only expandable lists react: status EXPANDED triggers a new expansion and SAVED a load with
     * one day as the max age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus listStatus = Podcast24920_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (listStatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // An unfinished fetch is cancelled, so its listener does not post dialog work after the
        // activity is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Writes the keys that onCreate reads back; the dialog's scroll offset is captured only while
     * the dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the user granted the permission, the pending request goes on to the storage check; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingSoundType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4, as in requestStoragePermissionThenSet, and
     * the pending position is used as the track index. The pending values are cleared afterwards,
     * even on denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Keeps or removes the share and refresh items. A refresh requested before the menu existed
     * starts here, because refreshItem only now becomes available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, m);
        if (showShareAction)
        {
            MenuItem shareItem = m.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            m.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = m.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            m.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, m);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m)
    {
        // "Go to current track" is visible only when the service is playing this playlist and the
        // list has a current index.
        MenuItem gotoItem = m.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean enabled = false;
            if (playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingPlaylist && trackIndex != -1)
                {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(m);
    }

    /**
     * Each case either acts here and reports the item as handled or defers to the base class;
     * shuffle items always defer, and repeat items defer only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String text = "";
                // Share text comes from the service's now-playing text plus the playing URI while
                // the service is active; otherwise it comes from the list's current item. If
                // neither gives text, the app name is used.
                if (audioService != null && audioService.isActive())
                {
                    String videoTitle = audioService.getNowPlayingText();
                    if (videoTitle != null && videoTitle.length() > 0
                            && !videoTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, videoTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += nowPlaying.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, lastPlayedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // The episode screen reuses the existing instance through CLEAR_TOP and reads
                    // the list from the manager's static slot, which is set just before starting
                    // it.
                    if (playingPlaylist && trackIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast24920_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24920_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before refreshing, so refreshList can restore it
                // once the expanded list arrives.
                saveScrollState();
                refreshPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24920");
                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }
            default:
            {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24920_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return false;
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads are shown only when the shared AdGate allows them for the "none" key.
        return helper.isAllowed(this, "none");
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Reloads the banner into the content ad area after the base class has loaded its ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * -1 means no visible item, and the last known position is then kept.
     */
    @Override
    protected final void onPositionChanged(int firstVisiblePostion, int totalItemCount)
    {
        if (firstVisiblePostion != -1)
        {
            scrollPosition = firstVisiblePostion;
        }
    }

    /**
     * Play, pause and stop go to the audio service as intents. Previous and next go to the service
     * only while it plays this list; otherwise they just move the list's current index and redraw
     * the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24920");
            }
        }
        else
        {
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    AdvanceReason advanceReason = AdvanceReason.MANUAL;
                    playlist.next(advanceReason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
            }
            else if (id == R.id.indicator_repeat)
            {
                // Tapping the indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                // naming the new mode.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the list position. Remote
     * downloadable tracks with no local file get download, cancel, stream, pause, stop and rewind
     * entries; all other tracks get play, pause, stop, rewind and delete. Share is added last.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu m, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                m.setHeaderTitle(selectedItem.title);
            }
            else
            {
                m.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null)
            {
                boolean isCurrentTrack = true;

                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.isLocalFile()
                        && !cacheService.hasLocalFile(selectedItem.uri))
                {
                    if (downloadMenuEnabled)
                    {
                        String downloadUri = selectedItem.uri;
                        boolean enableDownload = false;
                        if (cacheService != null)
                        {
                            CacheStatus downloadStatus = cacheService.getStatus(downloadUri);
                            // Download entries appear only when the track is not queued,
                            // downloading, downloaded or playing; "download and play" is also left
                            // out while it is streaming.
                            enableDownload = downloadStatus != CacheStatus.QUEUED
                                    && downloadStatus != CacheStatus.DOWNLOADING
                                    && downloadStatus != CacheStatus.DOWNLOADED
                                    && downloadStatus != CacheStatus.PLAYING;
                        }
                        if (enableDownload)
                        {
                            CacheStatus downloadStatus = cacheService.getStatus(selectedItem.uri);
                            if (downloadStatus != CacheStatus.STREAMING)
                            {
                                m.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            m.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String downloadUri = selectedItem.uri;
                    boolean itemIsDownloading = cacheService != null
                            && cacheService.getStatus(downloadUri) == CacheStatus.DOWNLOADING;
                    if (itemIsDownloading)
                    {
                        m.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String itemUri = selectedItem.uri;
                    boolean enableStream = false;
                    if (cacheService != null)
                    {
                        CacheStatus downloadStatus = cacheService.getStatus(itemUri);
                        enableStream = downloadStatus != CacheStatus.STREAMING
                                && downloadStatus != CacheStatus.DOWNLOADING
                                && downloadStatus != CacheStatus.DOWNLOADED
                                && downloadStatus != CacheStatus.PLAYING;
                    }
                    if (enableStream)
                    {
                        m.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A track counts as current only when the service plays this list and the
                    // row's position is the list's current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position))
                    {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        m.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        m.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            m.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(selectedItem.uri) > 0)
                    {
                        m.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position))
                    {
                        isCurrentTrack = false;
                    }
                    // For local or already downloaded tracks, the buttons follow the list's own
                    // playback state: play unless it is current and playing, pause while playing
                    // or preparing, and stop unless stopped.
                    PlaybackState state = playlist.playbackState;
                    if (!isCurrentTrack || state != PlaybackState.Playing)
                    {
                        m.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack)
                    {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
                        {
                            m.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped)
                        {
                            m.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            m.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(selectedItem.uri) > 0)
                    {
                        m.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache holds a local file for the URI.
                    if (selectedItem != null && cacheService.hasLocalFile(selectedItem.uri))
                    {
                        m.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
            {
                m.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id into an action on the track at the position stored in the item id.
     * Entries with item id -1 go straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        // Groups 1 to 3 first need write-settings permission and then storage
                        // permission; the group number is passed on as the request code.
                        requestStoragePermissionThenSet(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String message = describeNowPlaying(selectedItem);
                            if (message.length() == 0)
                            {
                                message =
                                        getString(R.string.listening_to, AppUtils.getAppName(this, lastPlayedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // Group 6 stores the item and shows the progress dialog, whose
                        // onPrepareDialog starts the matching fetch task.
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
            {
                Intent intent;
                switch (item.getGroupId())
                {
                    default:
                    {
                        handled = super.onContextItemSelected(item);
                        break;
                    }
                    case 11:
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                                {
                                    // A fresh request code keeps this PendingIntent distinct from
                                    // earlier ones for other tracks.
                                    int resultCode = RequestCodes.next();
                                    PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist,
                                            position, selectedItem.title, resultCode);
                                    if (autoplayIntent != null)
                                    {
                                        // With the cache service unbound, the same request goes
                                        // out as a DOWNLOAD intent carrying the autoplay flag and
                                        // PendingIntent.
                                        if (cacheService != null)
                                        {
                                            cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true,
                                                    autoplayIntent);
                                        }
                                        else
                                        {
                                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                                    selectedItem.uri);
                                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(intent);
                                        }
                                        Analytics.logEvent("Podcast", "Play", "Podcast24920");
                                    }
                                    else
                                    {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 12:
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(selectedItem.uri, false);
                                    }
                                    else
                                    {
                                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                                selectedItem.uri);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 13:
                    {
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15:
                    {
                        // Stream (14) and play (15) both go through playTrack, which resumes from
                        // the cache's stored progress.
                        playTrack(position);
                        Analytics.logEvent("Podcast", "Play", "Podcast24920");
                        break;
                    }
                    case 16:
                    {
                        // Pause and stop act only when the row is the service's current track in
                        // this list; the service is made active again first.
                        if (audioService != null)
                        {
                            boolean isPlayingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                            if (isPlayingThis)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 17:
                    {
                        if (audioService != null)
                        {
                            boolean isPlayingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                            if (isPlayingThis)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 18:
                    {
                        // On the current track, rewind seeks the service to 0 and clears the
                        // stored progress. On any other track it only clears the stored progress,
                        // and it redraws when either happened.
                        if (audioService != null && playlist != null)
                        {
                            boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                            if (isPlayingThis)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                            }
                            else if (cacheService != null)
                            {
                                isPlayingThis = true;
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            if (isPlayingThis)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19:
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteItem(selectedItem.uri);
                                }
                                else
                                {
                                    // With the cache service unbound, deletion is requested
                                    // through a DELETE intent instead.
                                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            selectedItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }

        return handled;
    }

    /**
     * Negative indexes are ignored. The playlist is published for the episode screen, which opens
     * after any interstitial ad through IntentLauncher.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast24920_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", index);
        Podcast24920_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    private static boolean isExternalStorageMounted()
    {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves OK and Cancel, and each listener tells them apart by the
     * button constant it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Names the sound types 1, 2 and 4 used by setAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        switch (type)
        {
        case 1:
        {
            return getString(R.string.ringtone);
        }
        case 2:
        {
            return getString(R.string.notification_sound);
        }
        case 4:
        {
            return getString(R.string.alarm_sound);
        }
        default:
        {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
    }

    /**
     * Repeat mode applied to every list that arrives from the playlist manager.
     */
    private static RepeatMode repeatModeOff()
    {
        return RepeatMode.OFF;
    }

    /**
     * Shuffle mode given to lists built in onCreate and refreshPlaylist and to those received from
     * the manager.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * False when either the service or the playlist is missing; otherwise true only when the
     * service's list is the same playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThis = false;
        if (audioService != null)
        {
            if (playlist != null)
            {
                playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            else
            {
                playingThis = false;
            }
        }
        return playingThis;
    }

    /**
     * Asks the manager to load the saved JSON list, passing updateInterval as the max age in
     * milliseconds; onCreate passes 0 while restoring track info. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long updateInterval)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920.PlaylistManager.action.LOAD",
                null, this, Podcast24920_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24920_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                updateInterval);
        startService(intent);
    }
}
