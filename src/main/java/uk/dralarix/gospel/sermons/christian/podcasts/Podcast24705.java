/*
 * Shows one podcast's episode list and drives playback, downloads and per-episode actions through
 * separate services. onStart binds an AudioService and an AudioCacheService and registers four
 * local broadcast receivers. onStop saves state, cancels the cache sync task, unbinds both
 * services and unregisters the receivers, so the service fields are set between those calls and
 * may still be null while a bind is in flight. The playlist is either built straight from resource
 * arrays in onCreate or comes from the playlist manager service, whose load and expand results
 * arrive as broadcasts that replace the playlist field, merge it with the audio service's state
 * and refresh the RecyclerView adapter. Playlists reach the manager and the episode screen through
 * Podcast24705_PlaylistManager's static current-playlist holder, not inside intents, while
 * PlaylistCacheSyncTask reconciles cached-file and playback statuses in the background after each
 * connection or cache load.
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
 * Acts as its own button, item-click, context-menu and adapter listener; refreshList hands this
 * activity to the PlaylistAdapter constructor, and episode rows report taps and menu requests back
 * here with their list position.
 */
public class Podcast24705 extends AndromoActivity
    implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Static, so the value is shared by every instance of this screen; onCreateItemContextMenu
     * consults it before offering the download-and-play and download entries (groups 11 and 12).
     */
    private static boolean showCacheOptions = true;
    /**
     * Static gate that shouldShowAds asks with the key "none"; being static, the same gate object
     * serves every instance of this screen.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Each receiver field is null while that receiver is not registered: onStart creates and
     * registers one only when its field is null, and onStop unregisters it and sets the field back
     * to null, so a start/stop cycle registers each receiver once.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recently started sync task; both service connections and the cache LOADED
     * broadcast replace it with a new task, and onStop cancels whichever task the field holds at
     * that moment.
     */
    private PlaylistCacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up in onCreate; its adapter is created lazily by refreshList and is the
     * PlaylistAdapter that the other methods cast to when they need rows redrawn or repointed.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by restoreListPosition and saveListPosition to scroll to, and read back, the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreateOptionsMenu only while needRefreshAction is true and left null
     * otherwise, so startRefreshing and stopRefreshing then have no menu item to expand or
     * collapse.
     */
    private MenuItem refreshMenuItem;
    /**
     * The episode list this screen shows. The audio connection may swap it for the service's own
     * instance when the two match, after which index and playback changes made by the service are
     * seen here directly; playlist manager broadcasts replace it on load or expansion.
     */
    private Playlist playlist;
    private CacheSnapshot trackSource;

    /**
     * Last status message shown in the title view; kept so onSaveInstanceState can store it under
     * StatusText and onCreate can show it again after recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Updated by onPositionChanged; a position of -1 is ignored, so the last valid value is kept.
     */
    private int seekPosition;

    /**
     * Both references come from the ServiceBinder in the connection callbacks and stay null until
     * the matching service connects; onStop clears audioCacheService, while audioService is
     * cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Passed to AppUtils.getActivityName to build the fallback share text when no track label is
     * available.
     */
    int sourceIndex = -1;
    /**
     * Permission request in flight: code 1, 2 or 3 selects ringtone, notification or alarm, and
     * the item is the playlist position. -1 in both means nothing is pending; the grant, refusal
     * and cancel paths reset both fields.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in onStart; the service calls in this class
     * set the service's player type to 2 on their own.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Reused by setRepeatMode, so repeated taps on the repeat indicator change one toast's text
     * instead of queuing a separate toast per tap.
     */
    private Toast toast = null;
    private int flagsX = -536870913;
    private int flagsY = -536870913;
    /**
     * Set when the framework asks for non-configuration state during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The bound/starting pairs keep onStart and playTrack from binding a second time while a bind
     * is pending: starting is set before bindService, bound is set in onServiceConnected, and
     * onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    /**
     * Gate the ringtone, notification and alarm groups 1 to 3 in onContextItemSelected; while a
     * flag is false, its selection is consumed with no action.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * canShare controls the per-row share entry (group 4) and its handler; showShareAction decides
     * whether the toolbar share item is shown as an action or removed from the menu.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Whether the track resources describe a playlist the manager can expand; set by
     * Playlist.isExpandable in onCreate or restored from instance state, and used to choose
     * loading over direct building, to re-expand or reload in onRestart, and to save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Visibility the blink tick applies next; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * (track-info results and fallbacks) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, copied at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view to keep the description's scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * The track strings and trackInfoScrollY hold the contents of dialog 2: the load listeners and
     * showTrackInfoDialog fill them, onPrepareDialog copies them into the views, and they are
     * saved and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Episode whose info is being fetched; set before showDialog(3) and read by onPrepareDialog to
     * start the fetch. It is saved as a parcelable, and a non-null saved value makes onCreate
     * treat track info as resuming.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled by the loading dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Result recorded by TrackDownloadListener.onError; isNewBadHtml compares against it, so a
     * live-stream URL equal to it is not downloaded again. Declared volatile, so a write made on
     * one thread is visible to reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button and cancel listener,
     * saved across recreation, and required by onPrepareDialog before it fills the views.
     */
    boolean showingTrackInfo;
    /**
     * Set when startRefreshing runs before the refresh menu item exists; onCreateOptionsMenu then
     * expands the item, and stopRefreshing clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set once the playlist is known to be expandable,
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * the audio connection callback or refreshList first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Request to start track 0 once the service is available; onCreate sets it false, and a
     * pending explicit track takes precedence over it.
     */
    private boolean playFirstOnConnect;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // A null result skips the playlist handling below but still marks the connection bound
            // and rebuilds the menu.
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;

            // Sharing the playlist with the service needs both a playlist and a service; without
            // them only the bound flag and the menu change.
            if (null != playlist && null != audioService)
            {
                // Three cases follow: the service has no playlist, or an empty one, and takes
                // ours; it already holds an equal playlist, so ours is replaced by the service's
                // instance and the adapter repointed; or it holds another playlist, which is left
                // playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null == servicePlaylist || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Adopting the service's object means later index and state changes made by
                    // the service show in this list without any copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // Pointing the adapter at the same object keeps rows and service reading one
                    // playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Cache statuses depend on what the service is playing, so they are reconciled
                // again now that the service is known.
                cacheTask = new PlaylistCacheSyncTask();
                if (null != cacheTask)
                {
                    cacheTask.execute();
                }

                // Check if we need to auto-play after connection
                if (pendingAutoPlayTrack >= 0)
                {
                    // A pending explicit track wins over playFirstOnConnect; both are cleared so
                    // refreshList does not start playback a second time.
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the current-track
            // shortcut now that the service is available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes here; the audioService field keeps its reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Selects the shared cache file and merges this podcast's own cache file into it;
            // onStart repeats the same pair when the service is already bound, and LOADED
            // broadcasts for either file name trigger a resync.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24705_cache.dat");

            // If the audio service is already playing this playlist, it is marked active again.
            if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            // The adapter may not exist yet when the playlist arrives later by broadcast;
            // refreshList then passes the cache service when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setCache(audioCacheService);
            }

            // Runs the reconciliation now that cache records can be read.
            cacheTask = new PlaylistCacheSyncTask();
            if (null != cacheTask)
            {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Detaching the cache from the adapter keeps rows from reading a service that has gone
            // away.
            cacheServiceBound = false;
            trackSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, using blinkVisible for
     * the state to apply next; ticks before the view has been found do nothing.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (null != Podcast24705.this.currentTimeView)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself every
     * second while the service reports playing; once playback stops, the chain ends until
     * something posts it again. A position of -1 means the service has none, and the label then
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (null != audioService && null != seekBar)
            {
                int position = audioService.getPosition();
                if (-1 != position)
                {
                    seekBar.setProgress(position);

                    // The time view is looked up on first use and cached in the field for later
                    // ticks.
                    if (null == currentTimeView)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (null != currentTimeView)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                else
                {
                    seekBar.setProgress(position);
                    if (null == currentTimeView)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (null != currentTimeView)
                    {
                        currentTimeView.setText("0:00");
                    }
                }

                // Reposting on the seek bar queues the next tick on that view's handler; no
                // further tick is queued once isPlaying returns false.
                if (audioService.isPlaying())
                {
                    // Run again in 1000ms
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's outcomes: a loaded or expanded playlist replaces the shown
     * one, a failed load falls back to expansion from resources, and an expansion error ends the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateAction = false;

            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Computed before the playlist field is replaced, because matches compares the
                // service's playlist with the old one; the service is updated afterwards only if
                // it had no playlist or was playing this one.
                updateAction = (null != audioService
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The loaded playlist's saved modes are overridden: repeat is reset to OFF and
                // shuffle is taken from getPlayOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // The manager hands the result over through its static holder rather than in the
                // intent; a null holder leaves the screen unchanged.
                Playlist loadedPlaylist = Podcast24705_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist)
                {
                    // The new object replaces the field, so later matches comparisons and
                    // refreshList use it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging first lets refreshList show the service's current index and playback
                    // state; mergeServiceState may itself pass the playlist to the service.
                    mergeServiceState(playlist);
                    refreshList();
                    // A freshly loaded list is written back right away; the expanded case skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (updateAction)
                    {
                        // Player type 2 is set whenever this class hands the service a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // No stored playlist could be loaded, so it is rebuilt from the track resource
                // arrays.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                updateAction = (null != audioService
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast24705_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServiceState(playlist);
                    refreshList();

                    if (updateAction)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs whether or not a playlist came back, so the spinner stops after any
                // PLAYLIST_EXPANDED broadcast.
                stopRefreshing();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                // This local shadows the statusText field, so the on-screen status is left alone.
                String statusText = intent
                    .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Only an expansion failure has a visible effect here: the refresh
                        // indicator is stopped.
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

    /**
     * Keeps the list in step with the download cache, whose broadcasts can concern tracks outside
     * this playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A status change redraws the whole list, since the broadcast is not narrowed to one
            // row here.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                // A missing or empty URI is ignored.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // Show notification ONLY if track is in the playlist
                    if (null != playlist)
                    {
                        // indexOfUri returns -1 for URIs outside this playlist, so deletions of
                        // other tracks stay silent.
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1)
                        {
                            Toast.makeText(Podcast24705.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                // A load of either the shared file or this podcast's file can change the statuses
                // of shown rows, so the sync task reruns and the list redraws; loads of other
                // cache files are ignored.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (null != filename &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast24705_cache.dat")))
                {
                    cacheTask = new PlaylistCacheSyncTask();
                    if (null != cacheTask)
                    {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent
                    .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast24705.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Playback broadcasts redraw row states, update the seek bar and time label, and put error
     * messages in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore if we're not playing items from this container
            if (!hasPlaylistOnService())
            {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int sourceType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    // The redraw lets rows pick up the new play state from the adapter.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    // A missing extra reads as position 0; TimeFormatter turns the value into the
                    // label text.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (null == currentTimeView)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (null != currentTimeView)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // No need to do anything
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent
                    .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (null != errorMessage)
                {
                    // Errors go through setStatusText, which also keeps the text for instance
                    // state.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with files on disk and with what the audio
     * service is playing, off the UI thread; returns Boolean true when something changed, so
     * onPostExecute knows to redraw.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Copies the field into a local, so the loop keeps using one instance even if onStop
            // clears the field on the UI thread mid-run.
            AudioCacheService audioCacheService = Podcast24705.this.audioCacheService;
            boolean changed = false;
            if (null != playlist && null != audioCacheService)
            {
                // When external storage is unavailable, verifyFiles is false and every file check
                // below reads as missing: available records become unavailable and DOWNLOADED ones
                // drop to NONE.
                boolean verifyFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                // With a service connected, the loop also reconciles playing, streaming and paused
                // statuses; without one, only file availability is checked.
                if (null != audioService)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of that playlist's current item.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        // Null entries are skipped without affecting the result.
                        AudioItem item = playlist.getItem(i);
                        if (null == item)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        // Tracks with no cache record are considered only by the playing-state
                        // step further down.
                        if (audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // An available record whose file is gone is downgraded; a DOWNLOADED
                            // record that is not yet available is promoted when its file exists
                            // and reset to NONE when it does not.
                            if (cacheItem.available)
                            {
                                boolean exists = verifyFiles && cachedFileExists(cacheItem.fileName);
                                if (!exists)
                                {
                                    audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                boolean exists = verifyFiles && cachedFileExists(cacheItem.fileName);
                                if (exists)
                                {
                                    audioCacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued tracks start downloading here when downloads are allowed,
                            // unless they are not downloadable or are live streams.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                            {
                                if (!isCurrentPlaylist || !sameTrack)
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the record
                        // as it is.
                        if (isCurrentPlaylist && sameTrack)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, records whose file state already agrees are skipped with
                    // continue, so changed is set only when availability or status was altered.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (null == item)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        if (audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.available)
                            {
                                boolean exists = verifyFiles && cachedFileExists(cacheItem.fileName);
                                if (!exists)
                                {
                                    audioCacheService.setAvailable(uri, false);
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else
                            {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean exists = verifyFiles && cachedFileExists(cacheItem.fileName);
                                    if (exists)
                                    {
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (null != playlist)
            {
                // We don't have a cache service yet
            }

            // The primitive is boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; a cancelled task or an unchanged result skips the full
            // redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && null != recyclerView)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative positions, meaning no row, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        // CLEAR_TOP brings an existing episode screen in this task to the top and closes the
        // screens above it, instead of stacking another copy.
        Intent intent = new Intent(this, Podcast24705_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager's static holder; only the index
        // travels in the intent.
        Podcast24705_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader wrapped in an IntentLauncher together with the
        // interstitial request.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Base-activity callback with a playback position; -1 is treated as no position.
     */
    @Override
    protected final void onPositionChanged(int position, int extra)
    {
        if (position != -1)
        {
            seekPosition = position;
        }
    }

    /**
     * Collapses the refresh action view and clears the deferred request, so a later
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to write the playlist to Podcast24705_playlist.json; the
     * playlist itself goes through the static holder, set before startService so the service finds
     * it there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.action.SAVE",
            null, this, Podcast24705_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24705_playlist.json");
        Podcast24705_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * notificationNumber is the PendingIntent request code. With flags 0, an existing
     * PendingIntent with the same code and an equal intent is returned unchanged, so callers pass
     * a fresh code from RequestCodes.next() to get one carrying these extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String title,
        int notificationNumber)
    {
        Intent playIntent = buildPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, notificationNumber, playIntent, 0);
    }

    /**
     * Builds the AudioService PLAY intent for a position in this podcast's playlist with player
     * type 2, the playlist id when known, the manager's action prefix and an optional title. It
     * also embeds a PendingIntent that starts the manager's load of Podcast24705_playlist.json for
     * the receiving service to use.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title)
    {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
            AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast24705_PlaylistManager.getActionPrefix());

        // A null or empty title leaves the TITLE extra out.
        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent loadIntent = Podcast24705_PlaylistManager.createLoadIntent(context, "Podcast24705_playlist.json");
        // Each call takes a new request code from RequestCodes.next(), so successive load
        // PendingIntents do not collapse into one.
        PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(),
            loadIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPending);

        return playIntent;
    }

    /**
     * Formats share text: the title, an optional parenthesised tail of artist, album and formatted
     * date, then the URI, all wrapped in the listening_to string. Example: title T, artist A,
     * album B and no date give "T (A, B) uri"; album B plus a date give "T (B, date) uri"; no
     * title gives just the URI; a null item gives an empty name.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String trackName = "";
        if (null != item)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                trackName = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";
                    if (hasArtist)
                    {
                        trackName += artist;
                        if (hasAlbum)
                        {
                            trackName += ", " + album;
                        }

                        // The date string is parsed by DateParser and shown as an abbreviated,
                        // locale-formatted date.
                        final int l_dateFlags = (DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
                        if (hasYear)
                        {
                            Date d_year = DateParser.parse(year);
                            trackName += new StringBuilder().append(", ").append(DateUtils.formatDateTime(this,
                                d_year.getTime(), l_dateFlags)).toString();
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            trackName += album;
                            if (hasYear)
                            {
                                Date d_year = DateParser.parse(year);
                                final int l_dateFlags = (DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                                trackName += new StringBuilder().append(", ").append(DateUtils.formatDateTime(this,
                                    d_year.getTime(), l_dateFlags)).toString();
                            }
                        }
                        else if (hasYear)
                        {
                            Date d_year = DateParser.parse(year);
                            final int l_dateFlags = (DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                            trackName += DateUtils.formatDateTime(this, d_year.getTime(), l_dateFlags);
                        }
                    }

                    trackName += ")";
                }

                if (trackName.length() > 0)
                {
                    trackName += " ";
                }

                trackName += item.uri;
            }
            else
            {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Asks the manager to load Podcast24705_playlist.json with maxExpandTimeMS as its
     * MAX_AGE_MILLISECS extra; the outcome comes back as a broadcast such as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxExpandTimeMS)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.action.LOAD",
            null, this, Podcast24705_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24705_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxExpandTimeMS);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so it must branch on its which argument; the cancel
     * listener covers back-press or outside-touch dismissal, which reports neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Called by TrackDownloadListener with a live stream's info. The fetch references are cleared
     * first, so a later onSaveInstanceState saves no item and recreation does not restart the
     * fetch; the UI work is posted to the handler so it runs on the UI thread.
     */
    private final void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;

        // Allow garbage collection
        trackInfoItem = null;

        // Put the results up
        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String stats = "";
                    // The identity check against TrackInfo2.empty() treats that shared empty
                    // instance like null. With a song title, the dialog title becomes the item
                    // title, a blank line, then the song title; the stats text lists online
                    // status, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle()
                            : item.title;
                        stats = getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + eol + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                    }
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections.
                    trackShoutcast = stats;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Shows dialog 2, which onPrepareDialog fills from the fields set just above.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the argument is non-null and differs from the last recorded bad result;
     * onPrepareDialog uses it to decide whether a live stream is fetched again.
     */
    private final boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the named preferences, and shows status as a toast when it is non-empty; the
     * options menu passes null, so only the indicator tap shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences(
            "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before the method
                // continues.
                editor.commit();
            }
        }

        if (null != status && 0 < status.length())
        {
            if (null != status && 0 < status.length())
            {
                if (null == toast)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (null != toast)
                {
                    toast.setText(status);
                    toast.show();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file the service
     * maps it to exists.
     */
    private boolean cachedFileExists(String path)
    {
        AudioCacheService service = audioCacheService;
        return null != service && path != null && path.length() > 0
            && new File(service.getFilePath(path)).exists();
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE, after an
     * explanation dialog when the system recommends one, or, with the permission already held,
     * sets the sound right away.
     */
    private void handleStoragePermission(int code, int position)
    {
        pendingPermissionCode = code;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK requests the permission; any other button abandons the pending
                        // request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending code 1 to 3, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Podcast24705.this,
                                    new String[]
                                    { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]
                    { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
            }
        }
        else
        {
            // We have permission, try again
            switch (code)
            {
                // Codes map to sound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
                // (alarm), the values getSoundTypeName accepts; any other code sets nothing.
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Shows a status in the title view, looking the view up on first use; playTrack and onStop
     * clear the cached view, so the next call finds it again.
     */
    private void setStatusText(String status)
    {
        statusText = status;
        if (null == trackTitleView)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (null != trackTitleView)
        {
            trackTitleView.setText(status);
        }
    }

    /**
     * Reconciles a freshly loaded playlist with the service before handing it over. If the service
     * holds a different podcast's list, nothing changes; if it holds the same list under another
     * object, the loaded copy's current index is realigned to the service's playing item and its
     * playback state is copied.
     */
    private void mergeServiceState(Playlist loadedPlaylist)
    {
        if (null != audioService && null != loadedPlaylist)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                Playlist.prepare();
                // At the receiver's call site the field already refers to loadedPlaylist, so this
                // compares the service's list with the new copy.
                if (!servicePlaylist.matches(playlist))
                {
                    // A playlist that is not the same one is left with the service, and the loaded
                    // copy is not handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only if the loaded list has the same item
                    // there; otherwise the item is searched for, first as an object and then by
                    // URI. Example: the service plays index 3 but the refreshed list gained an
                    // episode at the top, so the item is found at 4 and the index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 from a failed search leaves the loaded list's own index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service's list matches this playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the loaded one is
            // simply given to it.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the user to allow changing system settings. OK opens that settings screen for this
     * package with request code 50, and onActivityResult continues from there; any other choice
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int code, int position)
    {
        pendingPermissionCode = code;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Sends the chosen episode to SetRingtoneService as ringtone (1), notification (2) or alarm
     * (4), after checking for mounted external storage, a playlist, a valid position, a non-live
     * item and, for ringtones, a phone radio. A failed check shows a toast and stops;
     * getSoundTypeName throws for types other than 1, 2 and 4.
     */
    private void setAsSound(int currentIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (null != playlist)
            {
                if (playlist.isValidIndex(currentIndex))
                {
                    item = playlist.getItem(currentIndex);
                }

                if (null != item)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a device with a phone radio
                    if (!hasCellularPhone() && (type == 1))
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service reports back with RINGTONE_SET or ERROR broadcasts received by
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the row at index: marks it current in the playlist, hands the playlist to the service,
     * sends the service's play action with the index and any saved resume position, then binds if
     * not already bound. Without an adapter item or a service, only the playlist's current index
     * changes.
     */
    private void playTrack(int index)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so refreshList must have created the adapter first.
        AudioItem item = (null != adapter ? (AudioItem)adapter.getItem(index) : null);
        if (null != item && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The play action and class come from the bound service, so the intent targets that
            // same service type.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            // Resume where we left off
            if (null != audioCacheService)
            {
                int seekPosition = audioCacheService.getProgress(item.uri);
                // Negative progress means nothing was saved, and the SEEK_TO extra is then left
                // out.
                if (seekPosition >= 0)
                {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);
            // Clearing the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            // startService keeps the service running on its own; the bind is added so this screen
            // gets the service reference when it is not yet bound.
            if (!audioServiceBound)
            {
                audioServiceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a sound type to its display name for toasts; 1, 2 and 4 are accepted, and anything else
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId = -1;
        switch (type)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. The static holder
     * is seeded with an empty playlist carrying the path, modes and episode class, the intent
     * carries the array ids and file name with SAVE_AFTER_EXPANDING, and the spinner starts;
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast24705_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24705/podcast_playlist_407387_214224_24705";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705_Episode";
        Podcast24705_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast24705_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast24705_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast24705_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast24705_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24705_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the list adapter on first use, otherwise repoints it at the current playlist and
     * cache, restores the saved scroll position, and then handles any pending auto-play.
     */
    private void refreshList()
    {
        if (null == recyclerView)
        {
            return;
        }

        if (null == recyclerView.getAdapter())
        {
            // This activity is passed for the adapter's listener parameters; audioCacheService may
            // still be null here and is supplied later by the cache connection.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast24705));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
                if (null != audioCacheService)
                {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Runs on every refresh, including after expansion, using the value from the last
        // saveListPosition.
        restoreListPosition();

        if (null != playlist && null != audioService)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isCurrentPlaying = playlist.matches(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on another
                // playlist, because && binds tighter than ||. Example: a service paused on this
                // list skips auto-play; the pending index is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaying)
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else
            {
                if (!playFirstOnConnect)
                {
                    // Nothing was requested, so both flags are left untouched.
                    return;
                }

                boolean isCurrentPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaying)
                {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Supplies the shuffle mode given to playlists loaded, expanded or built here, and the value
     * the shuffle indicator starts its toggle from.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (null == shuffleMode)
        {
            if (null != playlist)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex that saveListPosition stored in this activity's private
     * preferences, or to the top when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists. findFirstCompletelyVisibleItemPosition returns -1 when no row
     * is fully on screen, for example with an empty list, and that case is stored as 0.
     */
    private void saveListPosition()
    {
        if (null != layoutManager)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (null != playlist)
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
     * True when the service is known and holds a playlist matching this one; gates playback
     * broadcasts and the prev and next buttons.
     */
    private boolean hasPlaylistOnService()
    {
        return (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older releases allow it without one.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports a device
     * without a radio.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view now or, when the menu has not been created yet,
     * records the request for onCreateOptionsMenu.
     */
    private final void startRefreshing()
    {
        boolean needDelay = true;
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needDelay = false;
        }
        startProgressWhenReady = needDelay;
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return false;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24705_activity_title);
    }

    /**
     * Ads follow the shared static gate.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isAllowed(this, "none");
    }

    /**
     * Loads the banner into contentAdLayout after the base class's own ad setup.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * The audio_main layout must supply the views this class looks up, including recycler,
     * time_current, track_title and contentAdLayout.
     */
    @Override
    protected final void setContentLayout()
    {
        // Set layout
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the return from the write-settings screen (request 50). The result code is not used;
     * canWriteSettings is checked again, and if access was granted the pending request moves on to
     * the storage-permission step, which may prompt once more, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingPermissionItem != -1)
                {
                    handleStoragePermission(pendingPermissionCode, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands this playlist to the service and starts its current
     * index, or 0 with no playlist; prev and next go through the service only when it is playing
     * this list, and otherwise just move the local index and redraw; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View view)
    {
        if (null != view)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (null != audioService)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24705");
                }
            }
            else if (id == R.id.pause)
            {
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // The service is used only when it is playing this list, so the button never skips
                // tracks in another podcast.
                if (hasPlaylistOnService())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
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
                if (hasPlaylistOnService())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist)
                {
                    // Without the service, only the local index moves, recorded as a manual
                    // advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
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
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // With no playlist the cycle starts from OFF, so the first tap still sets
                // ONE_TRACK on the service and in preferences.
                Playlist.RepeatMode repeatMode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id is the row
     * position, which onContextItemSelected reads back; playback and download entries appear only
     * while the cache service is bound, and share follows canShare.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (null != playlist && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (null != item)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (null != audioCacheService)
            {
                // Remote downloadable tracks with no local copy get download and stream choices;
                // local files and tracks already in the cache get plain play controls in the other
                // branch.
                if (null != item && item.isDownloadable() && !item.isLocalFile()
                    && !audioCacheService.hasLocalFile(item.uri))
                {
                    if (Podcast24705.showCacheOptions)
                    {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                        // Download entries hide once the track is queued, downloading, downloaded
                        // or playing, and download-and-play also hides while streaming. Example:
                        // STREAMING shows Download but not Download and play; QUEUED shows
                        // neither.
                        boolean showCachePending = (cacheStatus != CacheItem.CacheStatus.QUEUED
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING);
                        if (showCachePending)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (isDownloading)
                    {
                        menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream hides while streaming, downloading, downloaded or playing; a queued
                    // track can still be streamed.
                    boolean showStreamPending = (streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (showStreamPending)
                    {
                        menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                    }

                    // Current means the service holds this playlist and this row is its current
                    // index.
                    boolean isCurrent = (null != audioService && playlist.matches(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(position));
                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current row playing or paused; rewind follows the service
                    // position for that row, and for other rows the saved progress in the cache.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                        if (null != audioService && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0)
                        {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    boolean isCurrent = (null != audioService && playlist.matches(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(position));

                    // This branch reads the playlist's recorded playback state instead of asking
                    // the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    boolean isPlaying = (isCurrent && state == AudioService.PlaybackState.Playing);
                    // Play shows unless this row is current and recorded as Playing; pause shows
                    // for Playing or Preparing, and stop for any state but Stopped.
                    if (!isCurrent || !isPlaying)
                    {
                        menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                    }

                    if (isCurrent)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        }

                        if (null != audioService && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0)
                        {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears when the cache holds a local file for the track.
                    if (null != item && audioCacheService.hasLocalFile(item.uri))
                    {
                        menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }

            // Can always share
            if (canShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the row position from the item id; an id
     * of -1 or an unknown group goes to the base class, and each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Get the context menu info
        int position = menuItem.getItemId();
        if (position != -1)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                case 1:
                    // Setting a sound needs write-settings access first and then storage
                    // permission; either step may prompt, and the pending fields carry the request
                    // through the callbacks.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 6:
                    if (null != playlist)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (null != item)
                        {
                            // The item is stored before showDialog(3), since onPrepareDialog reads
                            // it to start the fetch.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 4:
                    if (canShare)
                    {
                        Intent intent = null;
                        String message = "";
                        if (null != playlist)
                        {
                            AudioItem item = playlist.getItem(position);
                            if (null != item)
                            {
                                // The row's label becomes the share text; an empty label falls
                                // back to the activity name.
                                message = buildTrackLabel(item);
                                if (0 == message.length())
                                {
                                    message = getString(R.string.listening_to,
                                        AppUtils.getActivityName(this, sourceIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Share it if possible
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stream and Play both start the row through playTrack.
                case 14:
                case 15:
                    playTrack(position);
                    Analytics.logEvent("Podcast", "Play", "Podcast24705");
                    break;

                case 11:
                    if (null != playlist)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (null != item && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // A fresh request code keeps this play PendingIntent distinct from
                            // earlier ones, so it carries its own extras.
                            int notificationNumber = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(
                                Podcast24705.this,
                                playlist,
                                position,
                                item.title,
                                notificationNumber);

                            // A null PendingIntent ends with an error toast instead of a download.
                            if (null != pendingIntent)
                            {
                                if (null != audioCacheService)
                                {
                                    // The bound service starts the download with the autoplay
                                    // PendingIntent directly; without it, the same request is sent
                                    // as a DOWNLOAD intent with AUTOPLAY true.
                                    audioCacheService.startDownloadWithAutoplay(item.uri, false, true,
                                        pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        item.uri);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        true);
                                    downloadIntent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(downloadIntent);
                                }

                                Analytics.logEvent("Podcast", "Play", "Podcast24705");
                            }
                            else
                            {
                                Toast.makeText(
                                    Podcast24705.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (null != audioCacheService)
                            {
                                // Download only; the fallback intent sets AUTOPLAY false.
                                audioCacheService.startDownload(item.uri, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (null != playlist && null != audioCacheService)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (null != item)
                        {
                            // Cancelling needs the bound service; without it nothing is sent.
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 16:
                case 17:
                case 18:
                    // Pause, stop and rewind act on the service only for the row it is currently
                    // playing; for other rows, rewind just clears the saved progress.
                    if (null != audioService && null != playlist)
                    {
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(position));
                        if (isCurrent)
                        {
                            Intent intent;
                            switch (groupId)
                            {
                                case 16:
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                    startService(intent);
                                    break;
                                case 17:
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                    startService(intent);
                                    break;

                                case 18:
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    // Rewind seeks the service to 0 and also resets the cached
                                    // progress, so a later playTrack does not resume from the old
                                    // spot.
                                    audioService.seekTo(0);
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress(playlist.getUri(position), 0);
                                    }
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (null != adapter)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                            }

                        }
                        else
                        {
                            switch (groupId)
                            {
                                case 18:
                                    if (null != audioCacheService)
                                    {
                                        audioCacheService.setProgress(playlist.getUri(position), 0);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (null != adapter)
                                        {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    break;

                case 19:
                    if (null != playlist)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (null != item)
                        {
                            if (null != audioCacheService)
                            {
                                // Deletion is reported by the cache's DELETED broadcast, which
                                // shows a toast for tracks in this list.
                                audioCacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                // Send an intent to the service
                                Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play extra, and
     * then either asks the manager to load the playlist, builds it from resources, or waits for a
     * load or expansion already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24705_activity_title);
        // The recycler is looked up straight after super.onCreate, so the content view must
        // already be set by then.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean resumingTrackInfo;

        // Restore state
        if (null != savedInstanceState)
        {
            // Track info counts as resuming if dialog 2 was showing or a fetch item was saved; it
            // selects a max age of 0 for the load below.
            resumingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resumingTrackInfo;
            // LastBad7Html is the key onSaveInstanceState writes; both sides must keep this exact
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // Resume track info fetch
            if (null != trackInfoItem)
            {
                resumingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
            {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            resumingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (null != intent)
        {
            // -1 when the extra is absent; a value is played once a service and a playlist are
            // both available.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Are we coming from a notification?
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // If the manager is idle, the playlist is either loaded through it (expandable resources)
        // or built here from the resource arrays and shown at once.
        boolean isExpanding = Podcast24705_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding)
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast24705_track_types, R.array.Podcast24705_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Only refresh if older than a day, unless track info is being resumed
                loadPlaylist((!showingTrackInfo && !resumingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L));
            }
            else
            {
                // Non-expandable resources become a playlist directly, with no round trip through
                // the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24705/podcast_playlist_407387_214224_24705";
                builder = builder
                    .fromResources(this, R.array.Podcast24705_track_files, R.array.Podcast24705_track_titles,
                        R.array.Podcast24705_track_descriptions, R.array.Podcast24705_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705_Episode";
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, expandability is computed only on a fresh start, and
            // after recreation the saved values are kept; the playlist itself arrives later by
            // broadcast.
            if (null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24705_track_types, R.array.Podcast24705_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast24705_PlaylistManager.isExpanding(this))
            {
                // Start refreshing
                startRefreshing();
            }
        }

        // Enable volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner loaded into contentAdLayout, as loadAds also does.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Copy display rotation
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the loading spinner; any other id goes to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Dismissing by OK or cancel clears showingTrackInfo, so onPrepareDialog
                        // stops refilling the dialog after recreation.
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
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
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = (Dialog)loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling the spinner cancels the fetch and drops the item, and
                    // removeDialog discards the dialog so the next showDialog(3) builds a new one.
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Stop loading
                        if (null != infoTask)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Inflates the list menu, keeps the share item as an always-shown action or removes it, keeps
     * the refresh item only when needRefreshAction is set, and applies a refresh request that
     * arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            // Leave null so start() calls won't work
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // Stop lookup
        if (null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Remove references
        trackInfoItem = null;
        // Only the reference is dropped here; unbinding is done in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items; an item that this switch does not mark handled is passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The shortcut opens the episode screen at the current index, but only when the
            // service holds this playlist and has a current index; otherwise a toast says there is
            // no current track.
            case R.id.goto_current_track:
                handled = true;
                if (null != playlist && null != audioService)
                {
                    boolean isCurrentPlaying = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaying && currentIndex != -1)
                    {
                        Intent gotoTrackIntent = new Intent(this, Podcast24705_Episode.class);
                        gotoTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoTrackIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24705_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(gotoTrackIntent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
            {
                break;
            }

            case R.id.shuffle_mode_on:
            {
                break;
            }

            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    // Menu choices pass a null status, so no toast is shown.
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, and refreshList
                // restores it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                Analytics.logEvent("Podcast", "Refresh", "Podcast24705");
                break;

            case R.id.share:
                Intent shareIntent = null;
                String message = "";
                // With an active service, the text is "listening to" the now-playing text plus the
                // current URI, and an empty now-playing text or the no_track string leaves just
                // the URI. Otherwise the playlist's current item is labelled with buildTrackLabel,
                // and an empty result falls back to the activity name.
                if (null != audioService && audioService.isActive())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (null != currentTrack)
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += currentTrack.uri;
                    }
                }
                else if (null != playlist)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildTrackLabel(currentItem);
                    }
                }

                if (0 == message.length())
                {
                    message = getString(R.string.listening_to, AppUtils.getActivityName(this, sourceIndex));
                }
                handled = true;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (null != audioService)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Refreshes managed dialogs before each show: dialog 2 gets the stored track fields, and
     * dialog 3 starts fetching info for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Show HTML about item
                if (showingTrackInfo && null != trackInfoView)
                {
                    // Each section below (artist, album, year, trackShoutcast, description) is
                    // shown with its heading and underline when its text is non-empty and hidden
                    // entirely otherwise; the title falls back to track_has_no_title.
                    String title = ((null != trackTitle && trackTitle.length() > 0) ? trackTitle
                        : getString(R.string.track_has_no_title));

                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != titleView)
                    {
                        titleView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackArtist && trackArtist.length() > 0)
                    {
                        if (null != artistHeadingView)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (null != artistUnderlineView)
                        {
                            artistUnderlineView.setVisibility(View.VISIBLE);
                        }

                        if (null != artistView)
                        {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != artistHeadingView)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (null != artistUnderlineView)
                        {
                            artistUnderlineView.setVisibility(View.GONE);
                        }

                        if (null != artistView)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((null != trackAlbum && trackAlbum.length() > 0))
                    {
                        if (null != albumHeadingView)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (null != albumUnderlineView)
                        {
                            albumUnderlineView.setVisibility(View.VISIBLE);
                        }

                        if (null != albumView)
                        {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != albumHeadingView)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (null != albumUnderlineView)
                        {
                            albumUnderlineView.setVisibility(View.GONE);
                        }

                        if (null != albumView)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((null != trackYear && trackYear.length() > 0))
                    {
                        if (null != yearHeadingView)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (null != yearUnderlineView)
                        {
                            yearUnderlineView.setVisibility(View.VISIBLE);
                        }

                        if (null != yearView)
                        {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != yearHeadingView)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (null != yearUnderlineView)
                        {
                            yearUnderlineView.setVisibility(View.GONE);
                        }

                        if (null != yearView)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((null != trackShoutcast && trackShoutcast.length() > 0))
                    {
                        if (null != shoutcastHeadingView)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastUnderlineView)
                        {
                            shoutcastUnderlineView.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastView)
                        {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != shoutcastHeadingView)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (null != shoutcastUnderlineView)
                        {
                            shoutcastUnderlineView.setVisibility(View.GONE);
                        }

                        if (null != shoutcastView)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((null != trackDescription && trackDescription.length() > 0))
                    {
                        if (null != descriptionHeadingView)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionUnderlineView)
                        {
                            descriptionUnderlineView.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionView)
                        {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scroll to current location
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posting defers the scroll until after layout, when the restored
                            // offset can take effect.
                            if (null != scrollView)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (null != descriptionHeadingView)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (null != descriptionUnderlineView)
                        {
                            descriptionUnderlineView.setVisibility(View.GONE);
                        }

                        if (null != descriptionView)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Get song info
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    // Live streams go through Downloader and TrackDownloadListener; other items
                    // use an asset or remote metadata task with TrackInfoLoadListener.
                    if (item.type.isLiveStream())
                    {
                        // If it's a bad HTML file we already got recently, don't try again
                        if (isNewBadHtml(item.uri))
                        {
                            // Load it and decide if it's good HTML or not
                            trackInfoItem = item;
                            TrackDownloadListener listener = new TrackDownloadListener(this, item);
                            Downloader downloader = new Downloader(listener);
                            infoTask = downloader;
                            downloader.execute(item.uri);
                        }
                        else
                        {
                            // A stream whose URL equals the last bad result is shown with empty
                            // info at once.
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                        if (item.isAsset())
                        {
                            // try to open the file as an asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                // Assets are opened relative to the playlist folder when one is
                                // set: folder f and uri x.mp3 open f/x.mp3.
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws an IOException for a missing or compressed asset,
                                // and the catch below then shows the item's own title and
                                // description instead.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the request and reports the error through
                                // TrackInfoFallbackTask on the handler.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (null != handler)
                                {
                                    handler.post(new TrackInfoFallbackTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Stop loading
                    if (null != handler)
                    {
                        // There is nothing to fetch, so the spinner is removed and an error toast
                        // shown through the handler.
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * The current-track shortcut is visible under the same rule its handler checks: the service
     * holds this playlist and the playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shortcutMenuItem = menu.findItem(R.id.goto_current_track);
        if (null != shortcutMenuItem)
        {
            boolean showShortcut = false;
            if (null != playlist && null != audioService)
            {
                boolean isCurrentPlaying = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrentPlaying && currentIndex != -1)
                {
                    showShortcut = true;
                }
            }

            shortcutMenuItem.setVisible(showShortcut);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleStoragePermission and map to sound types 1, 2 and 4; an
     * empty result array means the request was cancelled. The pending request is cleared
     * afterwards whatever the outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted -- proceed with intended action
                    setAsSound(pendingPermissionItem, 1);
                }
            }
                break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted -- proceed with intended action
                    setAsSound(pendingPermissionItem, 2);
                }
            }
                break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted -- proceed with intended action
                    setAsSound(pendingPermissionItem, 4);
                }
            }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For expandable playlists the ad state is reset and the manager's last status decides the
     * refresh: EXPANDED reruns expansion, SAVED reloads with a one-day max age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast24705_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the instance is being handed over for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state under the keys onCreate reads back; the scroll offset is
     * written only while dialog 2 is showing, and otherwise the restored offset defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save this item request so we can restart it
        if (null != trackInfoItem)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers; onStop undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Default based on their selection last time
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!audioServiceBound && !audioServiceStarting)
        {
            // The audio service is only bound here, with the START action and player type 2;
            // playTrack starts it explicitly when playback begins.
            audioServiceStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarting)
        {
            cacheServiceStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this screen is bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && null != audioCacheService)
        {
            // Already bound: only the cache files are reselected and merged.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24705_cache.dat");
        }

        if (null == cacheReceiver)
        {
            IntentFilter filter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (null != cacheReceiver)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (null == audioServiceReceiver)
        {
            IntentFilter filter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver)
        {
            IntentFilter filter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, detaches the cache from the adapter, asks for the cache to
     * be saved, unregisters the receivers and drops view references.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast24705_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter must stop reading a cache service that is about to be unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (null != adapter)
        {
            adapter.setCache(null);
        }

        // Requested before unbinding, while audioCacheService still refers to the bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            audioCacheService = null;
        }

        if (null != cacheReceiver)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (null != audioServiceReceiver)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // trackTitleView is found again by the next setStatusText.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears any deferred refresh request.
        stopRefreshing();
    }

    /**
     * Receives the live-stream download result; as a static class it reaches the activity through
     * an explicit field.
     */
    static final class TrackDownloadListener implements Downloader.DownloadListener2 {
         final Podcast24705 podcast;
         final AudioItem item;

        TrackDownloadListener(Podcast24705 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String result, int statusCode) {
            // Status codes -3 and -1 record the result as the last bad result; other errors leave
            // it unchanged.
            if (statusCode == -3 || statusCode == -1) {
                podcast.lastBadHtml = result;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            // The info goes to showTrackInfoDialog, which posts the display to the UI thread.
            podcast.showTrackInfoDialog(item, info);
        }
    }

    /**
     * Fills dialog 2 from an asset or remote metadata result: removes the spinner, resets the
     * scroll offset, copies artist, album and year (blank when the info is null) and the item's
     * description, then shows the dialog.
     */
    static final class TrackInfoLoadListener implements TrackInfoTask.Listener {
         final Podcast24705 podcast;
         final AudioItem item;

        TrackInfoLoadListener(Podcast24705 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            podcast.removeDialog(3);
            podcast.trackInfoScrollY = 0;
            podcast.trackTitle = item.title;
            if (trackInfo != null) {
                podcast.trackArtist = trackInfo.artist;
                podcast.trackAlbum = trackInfo.album;
                podcast.trackYear = trackInfo.year;
            } else {
                podcast.trackArtist = "";
                podcast.trackAlbum = "";
                podcast.trackYear = "";
            }
            // trackShoutcast stays blank for non-stream items, which hides that section.
            podcast.trackShoutcast = "";
            podcast.trackDescription = item.description;
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description after the asset could not be
     * opened.
     */
    static final class TrackInfoFallbackTask implements Runnable {
         final Podcast24705 podcast;
          final AudioItem item;

        TrackInfoFallbackTask(Podcast24705 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
            podcast.trackInfoScrollY = 0;
            podcast.trackTitle = item.title;
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
            podcast.trackShoutcast = "";
            podcast.trackDescription = item.description;
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /**
     * Removes the spinner and shows the unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorTask implements Runnable {
         final Podcast24705 podcast;

        TrackInfoErrorTask(Podcast24705 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
