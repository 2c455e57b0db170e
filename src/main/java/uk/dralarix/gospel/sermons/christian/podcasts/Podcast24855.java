/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloading, deleting,
 * sharing and track info for those episodes through two bound services: an audio player service
 * and an audio cache service. The playlist comes from the playlist manager service, which loads a
 * saved JSON file or expands the resource track arrays and reports back through local broadcasts,
 * or is built directly from resources when nothing needs expanding. onStart binds both services
 * and registers four local receivers; onStop saves the playlist, cancels the cache refresh pass,
 * unbinds and unregisters. A background CacheRefreshTask reconciles each track's cache entry with
 * the files on storage and with the player's state, then redraws the list. Context menu items
 * carry the row's adapter index as their item id and an action code as their group id, which
 * onContextItemSelected reads back.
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
 * Activity that lists the podcast's episodes and controls their playback, downloading and sharing.
 */
public class Podcast24855 extends AndromoActivity
    implements View.OnClickListener, EpisodeListeners.ItemClickListener
        , EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Static switch that gates the "download and play" and "download" entries in the item context
     * menu; it is shared by every instance of this activity.
     */
    private static boolean downloadAndPlayEnabled = true;

    /**
     * Static ad gate shared by all instances; shouldShowAds asks it whether ads are allowed,
     * passing "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Most recently started cache refresh pass. Each start replaces the field without cancelling
     * the earlier pass; onStop cancels only the one held here and clears it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Last error text shown in the track title view. It is saved in the instance state, and
     * onCreate shows it again when it is non-null.
     */
    private String statusText;
    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills it, and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info scroll view. It is saved and restored with the
     * instance state, reset to 0 whenever new info is shown, and applied by onPrepareDialog after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, listener-statistics text and description shown in the track info
     * dialog; a null or empty string hides that section together with its heading and divider
     * line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while the progress dialog (id 3) is up. It is saved
     * as a Parcelable, and a non-null value after restore makes onCreate treat a dialog as
     * showing.
     */
    AudioItem pendingTrack;
    /**
     * Running track info fetch. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Address of the last live stream for which no track info came back. isNewBadHtml compares
     * against it so that the same stream is not fetched again; it is saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track list needs expanding by the playlist manager. It decides between
     * the load and build paths in onCreate, whether onStop saves, and whether onRestart refreshes.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the player service are ready;
     * onServiceConnected and refreshTrackList act on it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Local broadcast manager used to register and unregister the four receivers; taken in
     * onCreate, so it is set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** Set while the activity is retained across a configuration change. */
    private boolean configChanging;

    //region RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Layout manager of the list, used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null when the menu has not been built or the action
     * was removed; startRefreshProgress and stopRefreshProgress expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it. It is saved under the key StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists in onCreate
     * and restored from the instance state.
     */
    private boolean needRefreshAction;
    //endregion

    //region audio service support
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by playlist manager broadcasts, or by the player
     * service's own instance when both describe the same playlist, so the two can then share one
     * object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot playlistCache;
    /**
     * Receivers for player, cache, ringtone and playlist manager broadcasts. onStart creates and
     * registers each only while its field is null, and onStop unregisters and nulls it, so null
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Player service obtained from the binder in onServiceConnected; null until the first
     * connection completes and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Cache service obtained from the binder; onStop sets it to null, which is why the refresh
     * task and cachedFileExists read it into a local before use.
     */
    private AudioCacheService audioCacheService;
    /**
     * Seek bar, current time label and track title label. The labels are looked up lazily by id
     * where they are used, and onStop and playTrackAt null some of them so they are looked up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last seek position reported to onPositionChanged; -1 reports are ignored and leave the
     * previous value.
     */
    private int pendingSeekPosition;
    /**
     * Index passed to AppUtils.getAppName when the share text falls back to the app name; starts
     * at -1.
     */
    int lastTrackIndex = -1;
    /**
     * Sound request waiting for a permission result: the request code (REQUEST_RINGTONE,
     * REQUEST_NOTIFICATION or REQUEST_ALARM) and the playlist index. -1 in both means none, and
     * every permission outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Play mode read from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    //endregion


    private Toast toast = null;

    /**
     * Request codes for setting a sound. They are also passed as the runtime permission request
     * code, so onRequestPermissionsResult can map each back to its RingtoneManager type.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    private int unusedFlagsX = -536870913;

    private int unusedFlagsY = -536870913;

    /**
     * serviceBinding is set before bindService so a second onStart does not bind again while a
     * bind is still pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pending-bind guard as serviceBinding, for the cache service.
     */
    private boolean audioCacheBinding;

    /**
     * Feature switches for the context menu: setting a ringtone, notification or alarm sound is
     * off and sharing is on. onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;

    /** Whether to show the share action *on the toolbar* */
    private boolean shareActionVisible = true;

    /**
     * True between the cache service connecting and onStop unbinding it, or until the service
     * disconnects.
     */
    private boolean audioCacheBound;

    // timer that blinks the current time view
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, normally the main thread, so posted
     * runnables such as dialog updates run there.
     */
    private final Handler handler = new Handler();
    /**
     * Blink runnable: each run shows or hides the current time label according to
     * titleBlinkVisible and then flips the flag. Starting from false, the first run hides the
     * label and the second shows it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable () {
        @Override
        public void run() {
            // The label may not have been looked up yet, so a null view is skipped and the flag is
            // left unflipped.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }});

    /**
     * Rotation of the default display, read at the end of onCreate; -1 until then or if no display
     * is returned.
     */
    private int displayRotation = -1;

    /** Track # to auto-play, set from Intent extra. */
    private int autoPlayTrack = -1;

    @Override
    protected final String getActivityType() { return "Podcast"; }
    @Override
    protected final boolean isHomeActivity() { return false; }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Podcast24855_activity_title); };
    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); };
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }
    /**
     * Whether ads show is decided by the shared static gate, so every instance of this activity
     * gets the same answer.
     */
    @Override
    protected final boolean shouldShowAds() { return adGate.isAllowed(this, "none"); }
    @Override
    public final void loadAds() {
        // The base class loads its ads first; the banner is then placed into the content ad
        // layout, the same call onCreate makes.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Empty body, so no work is done here when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Listener for {@link AudioService} lifecycle events. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; any
            // other binder type would throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // With no playlist yet, nothing is synced or auto-played here; refreshTrackList
            // handles auto-play once a playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding no playlist, or an empty one, is handed this activity's
                // playlist and activated.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value onStart sends in the bind intent's
                    // PLAYER_TYPE extra; every hand-over in this activity sets it.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Starts a cache refresh pass now that player state is available, so rows of the
                // playing track get PLAYING, STREAMING or PAUSED statuses.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }
                // A track index from the launching intent takes precedence over autoPlayPending;
                // both are cleared afterwards so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The menu is rebuilt because the "go to current track" item depends on the service
            // being bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Listener for {@link AudioCacheService} lifecycle events. */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // Selects the shared cache file, then merges this podcast's own cache file into it;
            // onStart repeats the same pair when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24855_cache.dat");
            // If the player service already holds this playlist, it is activated again now that
            // cache data is loaded.
            if (audioService != null) {
                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    audioService.setActive(true);
                }
            }
            // The adapter is given the cache service so rows can show download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // A refresh pass runs now that cache entries are available to reconcile against files
            // on storage.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter drops its cache reference so rows stop reading a service
            // that is gone.
            audioCacheBound = false;
            playlistCache = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /** {@link BroadcastReceiver} for {@link AudioService} notifications. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts are ignored while the player service runs some other playlist or is
            // unbound, so another podcast's playback cannot move this screen's seek bar.
            boolean isThisActivity = isPlayingThisPlaylist();
            if (!isThisActivity) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // State changes only redraw the list; each row reads its playback state again when
                // bound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position, defaulting to 0, drives both the seek bar progress and the
                    // formatted time label.
                    int seekPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION"
                            , 0);
                    seekBar.setProgress(seekPos);
                    // The label is looked up lazily because onStop and other paths may have
                    // cleared or never set it.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(getFormattedTime(seekPos));
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(intentAction)) {
                // A player error is shown in the track title view and kept in statusText so it
                // survives recreation. Registered actions not handled by these three branches,
                // such as TRACK_CHANGED, pass without effect.
                String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (text != null) {
                    showStatusText(text);
                }
            }
        }
    }

    /** {@link BroadcastReceiver} for {@link AudioCacheService} notifications. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // Any change in a cache entry's status redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)
                    ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // The cache is shared between playlists, so the deletion toast appears only when
                // the deleted address belongs to this playlist.
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast24855.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(intentAction)) {
                // A cache file finished loading. Only the two files this activity selects and
                // merges start a refresh pass and redraw; other file names are ignored.
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if ((filename != null) && (
                        filename.equals("audio_cache.dat")
                                || filename.equals("Podcast24855_cache.dat")
                )) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(intentAction)) {
                // Cache errors with a non-empty message are shown as a long toast; a null or empty
                // message shows nothing.
                String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ((text != null) && (text.length() > 0)) {
                    Toast.makeText(Podcast24855.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** {@link BroadcastReceiver} for {@link SetRingtoneService} notifications. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** {@link BroadcastReceiver} for {@link Podcast24855_PlaylistManager} notifications. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String statusString;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced: true when the service is bound
                // and holds either no playlist or one the same as the current field. For example,
                // a bound service with a null playlist gives true, so it receives the loaded
                // playlist.
                final boolean isAudioServicePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded playlist gets repeat mode OFF and the shuffle mode from
                // currentShuffleMode, whatever it held when saved.
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = currentShuffleMode();
                // The manager passes the loaded playlist through its static current playlist; a
                // null value leaves the screen unchanged.
                Playlist tempPlaylist = Podcast24855_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // Syncing before refreshTrackList lets the list show the service's current
                    // track and playback state on the new playlist.
                    syncPlaylistState(playlist);
                    refreshTrackList();
                    // A loaded playlist is saved straight back, which also makes it the manager's
                    // current playlist again.
                    savePlaylist();
                    // The service is handed the new playlist only when it was playing this one or
                    // none, so playback of another podcast is not replaced.
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist could be loaded, so the playlist is expanded from resources
                // instead; expandPlaylist also starts the refresh progress.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same hand-over as the loaded case, except no save is requested here because
                // expandPlaylist asks the manager to save after expanding.
                final boolean isAudioServicePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = currentShuffleMode();
                Playlist tempPlaylist = Podcast24855_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncPlaylistState(playlist);
                    refreshTrackList();
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion is finished, so the refresh progress stops even if the manager
                // returned no playlist.
                stopRefreshProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant of the enum.
                statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only a failed expansion stops the refresh progress; other error statuses
                        // change nothing here.
                        case ERROR_EXPANDING: {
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

    /** Updates the seek bar and the current time while a track plays. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            // Without a bound service the updater returns without rescheduling, which ends the
            // update loop.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // -1 means the service has no position; the bar is given -1 and the label reads
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(getFormattedTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // The runnable posts itself again after 1000 ms only while the service is playing,
                // so after a pause or stop it must be posted anew to resume updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** AsyncTask that brings the cache states of the playlist's tracks up to date. */
    final class CacheRefreshTask extends AsyncTask /* <Void, Void, Boolean> */ {

        public CacheRefreshTask() {}

        /** Runs on the worker thread
         @param unusedArgs Not used */
        @Override
        protected final Object doInBackground(Object[] unusedArgs) {
            AudioCacheService audioCacheService = Podcast24855.this.audioCacheService;
            // This runs on a worker thread. audioCacheService is read once, because onStop nulls
            // the field while a pass may still run.
            boolean anyResourceRefreshed = false;

            // With no playlist or no cache service there is nothing to reconcile, and the result
            // is false, so no redraw follows.
            if (playlist == null || audioCacheService == null) {
                return anyResourceRefreshed;
            }
            String resourceUri;
            // Storage availability and download permission are read once per pass and used for
            // every track.
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadAllowed = StorageUtils.isDownloadAllowed();
            AudioItem audioItem;
            boolean isNowPlaying;
            boolean isAudioServicePlaylist;

            // With the player service bound, the pass also brings the playing statuses in line
            // with the player.
            if (audioService != null) {
                isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service runs another playlist, tracks are compared against
                // AudioItem.empty() rather than the service's current item.
                audioItem = isAudioServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int numTracks = playlist.size();
                // isCancelled is checked before each track, so the cancel issued by onStop ends
                // the pass at the next track.
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) { continue; }
                    resourceUri = item.uri;
                    isNowPlaying = item.isSameAs(audioItem);

                    CacheItem cacheItem;
                    CacheItem.CacheStatus status;

                    if (audioCacheService.isCached(resourceUri)) {
                        cacheItem = audioCacheService.getItem(resourceUri);
                        // An entry marked available whose file is missing, or whose storage is
                        // unavailable, is marked unavailable.
                        if (cacheItem.available) {
                            if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                audioCacheService.setAvailable(resourceUri, false);
                                anyResourceRefreshed = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                audioCacheService.setAvailable(resourceUri, true);
                            } else {
                                audioCacheService.setStatus(resourceUri, CacheItem.CacheStatus.NONE);
                            }
                            anyResourceRefreshed = true;
                        }
                        // The status is read from the entry fetched above.
                        status = cacheItem.status;
                        // Queued entries start downloading when downloads are allowed, but only
                        // for remote items that are not live streams.
                        if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED)) {
                            if (item.isRemote()) {
                                if (!item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            }
                        } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                            if (!isAudioServicePlaylist || !isNowPlaying) {
                                audioCacheService.setStatus(resourceUri, CacheItem.CacheStatus.STOPPED);
                                anyResourceRefreshed = true;
                            }
                        }
                    }
                    // For the track the player is on, the status follows the player: playing and
                    // streaming gives STREAMING, playing gives PLAYING, paused gives PAUSED, and
                    // any other state leaves the entry unchanged. This applies even to tracks with
                    // no cache entry yet.
                    if (isAudioServicePlaylist && isNowPlaying) {
                        CacheItem.CacheStatus newStatus;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                newStatus = CacheItem.CacheStatus.STREAMING;
                            } else {
                                newStatus = CacheItem.CacheStatus.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            newStatus = CacheItem.CacheStatus.PAUSED;
                        } else {
                            continue;
                        }
                        audioCacheService.setStatus(resourceUri, newStatus);
                        anyResourceRefreshed = true;
                    }
                }

            } else {
                // no audio service

                int numTracks = playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) { continue; }
                    resourceUri = item.uri;
                    CacheItem cacheItem;
                    if (audioCacheService.isCached(resourceUri)) {
                        cacheItem = audioCacheService.getItem(resourceUri);
                        if (cacheItem.available) {
                            // A file that is still present needs no change, and the track is
                            // skipped without counting as refreshed.
                            if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            audioCacheService.setAvailable(resourceUri, false);
                        } else {
                            // Entries neither available nor DOWNLOADED have nothing to reconcile.
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                audioCacheService.setAvailable(resourceUri, true);
                            } else {
                                audioCacheService.setStatus(resourceUri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        // Every path of the cached branch that reaches here changed an entry, so
                        // the pass reports a refresh.
                        anyResourceRefreshed = true;
                    }
                }
            }
            return anyResourceRefreshed;
        }

        /** Runs on the UI thread after {@link #doInBackground(Object[])}
         * @param result Boolean true if any resource refreshed, false if not. */
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass was not cancelled and changed something; the
            // result is always a boxed boolean from doInBackground.
            Boolean anyResourceRefreshed = (Boolean)result;
            if (!isCancelled() && anyResourceRefreshed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /** Runs on the UI thread after {@link #cancel(boolean)} is invoked. */
        @Override
        protected final void onCancelled() {
        }
    }

    // onCreate and related methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24855_activity_title);

        //region RecyclerView support
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // improve performance if the list changes in content but not in size
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //endregion

        //region restore UI state from savedInstanceState
        boolean showDialog = false;
        // showDialog becomes true when the track info dialog was showing or a track info fetch was
        // pending; it later chooses a maximum playlist age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showDialog = showDialog || showingTrackInfo;
            // The key LastBad7Html must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showDialog = showDialog || (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved error text is shown in the track title view again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            // refreshSpinning comes back under the key StartProgressWhenActionReady so a spinner
            // shown before recreation is replayed once the menu exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false for a new activity instance.
        autoPlayPending = false;
        //endregion

        //region Start or continue requesting a playlist
        if (!Podcast24855_PlaylistManager.isLoadingOrExpanding(this)) {
            // playlist not loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24855_track_types, R.array.Podcast24855_track_files);
            // An expandable playlist keeps the refresh action and asks the manager to load the
            // saved playlist; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while a track info dialog is being restored and
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, otherwise.
                final long maxAgeMillis = (showDialog) ? 0 : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // This playlist does not contain tracks that appear to need expanding
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path, source, modes and item class that expandPlaylist gives the manager,
                // so both paths describe the same playlist.
                builder.path = "Podcast24855/podcast_playlist_407387_214224_24855";
                // Built from four parallel resource arrays: files, titles, descriptions and track
                // types, read by matching index.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast24855_track_files
                        , R.array.Podcast24855_track_titles, R.array.Podcast24855_track_descriptions, R.array.Podcast24855_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855_Episode";
                // This path builds and shows the playlist directly, without the manager or any
                // broadcast.
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is already loading or expanding, for example across recreation. A fresh
            // start works out the flags here; a restored start already has them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24855_track_types, R.array.Podcast24855_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expanding, the progress is requested; if the menu is not built yet,
            // startRefreshProgress only records the request in refreshSpinning.
            if (Podcast24855_PlaylistManager.isExpanding(this)){
                startRefreshProgress();
            }
        }
        //endregion

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the content ad layout as part of creation, besides the loadAds
        // override.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The default display's rotation is stored for later use; a null display leaves
            // displayRotation at -1.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Play mode is read again on every start so a change made in the preferences screen takes
        // effect on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind Audio Player Service
        if (!serviceBound && !serviceBinding) {
            // The binding flag is set before bindService so a repeated onStart does not bind twice
            // while a connection is pending.
            serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            // Player type 2 goes with the START action; onServiceConnected finishes the setup.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind Audio Cache Service
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent audioCacheServiceIntent
                    = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24855_cache.dat");
        }

        // register local receivers
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        // The filter includes NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED along with the three
        // actions AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results for this podcast: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on return: an EXPANDED status expands again, and a
        // SAVED status reloads the saved playlist if it is at most a day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast24855_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                final long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first visible row and the playlist's playback state and current track in the
        // activity's preferences.
        saveScrollPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it when the activity
        // is retained across a configuration change.
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding; an
        // expansion saves by itself because of SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Podcast24855_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interrupt lets the worker loop stop at its next isCancelled check;
        // onPostExecute is then skipped.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops its cache reference before the cache service is released below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The save request is passed the cache service before the field is nulled further down.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            // Nulling the field is what the refresh task's local copy guards against.
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // View references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is stopped; a running expansion reports back only while the
        // receiver is registered again.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running track info fetch is cancelled so its listener does not show a dialog after
        // destruction.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is stored only when set; onCreate then reads null for the missing key.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while track info is showing;
        // otherwise no value is written and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        // These keys must match the ones onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retained instance as a configuration change before deferring to the base
        // class.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo so a later
            // recreation does not show it again.
            case 2: {
                // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder
                         = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog =  alertDialogBuilder.create();
                break;
            }
            // Dialog 3 is the indeterminate progress shown while track info is fetched.
            case 3: {
                // progress while getting track info
                ProgressDialog tempDialog = new ProgressDialog(this);
                dialog = tempDialog;
                tempDialog.setMessage(getString(R.string.getting_track_info));
                tempDialog.setIndeterminate(true);
                tempDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the fetch and clears the pending track;
                        // removeDialog(3) drops the dialog so the next showDialog(3) creates and
                        // prepares it anew. With no task running, nothing is cleared.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            // Other ids are left to the base class.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /** Fills the track info dialog, or starts getting the info of the pending track. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Each section (artist, album, year, listener statistics, description) is shown
                // only when its string is non-empty, and its heading, divider line and text are
                // shown or hidden together.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText  = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                    } else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null)  { artistText.setVisibility(View.GONE); }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null)  { albumText.setVisibility(View.GONE); }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null)  { yearText.setVisibility(View.GONE); }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null)  { shoutcastText.setVisibility(View.GONE); }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription); descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // description text has been laid out, so scrollTo has a height to
                            // scroll within.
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
                    } else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    }
                }
                break;
            }
            // Preparing the progress dialog is what starts the fetch for pendingTrack, so
            // showDialog(3) after setting pendingTrack both shows progress and starts work.
            case 3: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // For a live stream whose address matches the last one that returned nothing,
                    // the dialog shows empty info at once with no new fetch; otherwise a
                    // Downloader fetches, and a null result records the address in lastBadHtml.
                    if (item.type.isLiveStream()) {
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo2.empty());
                        } else {
                            pendingTrack = item;
                            TrackInfoTask.Listener liveInfoListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    if (trackInfo == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            Downloader downloader = new Downloader(liveInfoListener);
                            pendingTrackTask = downloader;
                            downloader.execute(item.uri);
                        }
                    } else {
                        // Non-live items use AssetInfoTask on a file descriptor for bundled assets
                        // and RemoteInfoTask on the address for other items; both report to the
                        // same listener.
                        pendingTrack = item;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            pendingTrackTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path, so
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                assetInfoTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            pendingTrackTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, and the progress dialog is
                    // removed through a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Options Menu and related methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);


        // Share is always shown as a toolbar icon when shareActionVisible is set, and removed from
        // the menu otherwise.
        if (shareActionVisible) {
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

        // The refresh item is kept and remembered only when needRefreshAction is set; a progress
        // request recorded before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflated menu is passed on to the base class's createOptionsMenu, and its result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service runs this playlist and the
        // playlist has a current index, the same test the item's handler applies.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isThisPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean processed = true;
        boolean isThisActivity;
        int currentIndex;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Opens the episode screen at the current index. The playlist is handed over
                // through the manager's static current playlist, and CLEAR_TOP brings an existing
                // episode screen to the top instead of stacking another.
                boolean launched = false;
                if (playlist != null && audioService != null) {
                    isThisActivity = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    if (isThisActivity && currentIndex != -1) {
                        intent = new Intent(this, Podcast24855_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24855_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        launched = true;
                    }
                }
                if (!launched) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the list returns to the same row when the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24855");
                break;
            }
            // The repeat menu items change the mode without a toast; with no playlist they are
            // left to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }
            // Shuffle items are not handled here and fall through to the base class.
            case R.id.shuffle_mode_on: {
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                processed = false;
                break;
            }
            // With an active service, the text is the listening_to string of the now-playing text,
            // unless that text is empty or equals no_track, followed by a space and the current
            // item's address. For example, text "Ep 3" and address u give listening_to("Ep 3")
            // then " u".
            case R.id.share: {
                String shareString = "";
                if ((audioService != null) && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))
                            ) {
                        shareString = getString(R.string.listening_to, text);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        if (shareString.length() > 0) { shareString += " "; }
                        shareString += currentTrackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    shareString = describeNowPlaying(playlist.getCurrentItem());
                }
                // If nothing could be described, the app name is shared instead.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                break;
            }
            // Stop is sent as a start command using the service's own stop action and class.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        // Unhandled items, and repeat items with no playlist, go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code because
     * Android treats pending intents that differ only in extras as the same one.
     */
    static PendingIntent buildPlayPendingIntent(Context context
            , Playlist playlist, int trackIndex, String text, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, text);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY command for the audio service: track index, player type 2, playlist id when a
     * playlist is given, the manager's action prefix and an optional title.
     */
    private static Intent buildPlayIntent(Context context
            , Playlist playlist, int trackIndex, String text)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX"
                , Podcast24855_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (text != null && !text.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", text);
        }
        // Also carries a pending intent that starts the manager's load of the saved playlist file;
        // RequestCodes.next() keeps it distinct from earlier ones.
        Intent loadIntent = Podcast24855_PlaylistManager.createLoadIntent(context
                , "Podcast24855_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context
                , RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /** Handles taps on the player controls. */
    @Override
    public void onClick(View view) {
        //region View method
        if (view == null) {
            // A null view is ignored.
            return;
        }

        int viewID = view.getId();
        Intent intent = null;

        // Play hands this playlist to the service and starts at the playlist's current index, or 0
        // without a playlist; nothing happens while the service is unbound.
        if (viewID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", startIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);

                Analytics.logEvent("Podcast", "Play", "Podcast24855");
            }
        }

        else if (viewID == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent); // Pause
            }
        }

        else if (viewID == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent); // Stop
            }
        }

        else if (viewID == R.id.prev) {
            // When the service runs this playlist, previous and next go to the service; otherwise
            // only the playlist's current index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent); // Skip Back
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
        }

        else if (viewID == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent); // Skip Forward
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
        }

        else if (viewID == R.id.indicator_shuffle) {
        }

        else if (viewID == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each; a missing playlist counts as OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
        //endregion
    }

    /** Called before a context menu is presented.
     * @param menu Context menu
     * @param adapterIndex Adapter index of the list item on which to open this context menu
     *                          */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterIndex) {
        // An invalid index or missing playlist leaves the menu empty, without even the share
        // entry.
        if (playlist == null || !playlist.isValidIndex(adapterIndex)) {
            return;
        }
        // Group ids and handlers pair up: 11 download and play, 12 download, 13 cancel download,
        // 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share; the item id is
        // always the adapter index.
        AudioItem item = playlist.getItem(adapterIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service only the share entry can be added.
        if (audioCacheService != null) {
            // Starts true and is cleared below unless the service runs this playlist and this row
            // is its current index.
            boolean isCurrentTrack = true;

            // This branch covers remote items with no downloaded file; everything else goes to the
            // playback branch below.
            if (item != null
                    && item.isRemote()
                    && !item.isLocalFile()
                    && !audioCacheService.hasLocalFile(item.uri)
                    ) {
                // item's file is not downloaded
                if (downloadAndPlayEnabled) {
                    // Download entries appear only when the item is not queued, downloading,
                    // downloaded or playing; "download and play" is also hidden while streaming.
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    boolean show = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if (show) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, adapterIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, adapterIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while a download is in progress.
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, adapterIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                CacheItem.CacheStatus itemStatus = audioCacheService.getStatus(item.uri);
                if (itemStatus != CacheItem.CacheStatus.STREAMING
                        && itemStatus != CacheItem.CacheStatus.DOWNLOADING
                        && itemStatus != CacheItem.CacheStatus.DOWNLOADED
                        && itemStatus != CacheItem.CacheStatus.PLAYING
                        ) {
                    menu.add(14, adapterIndex, 0, R.string.audio_context_menu_stream);
                }

                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(adapterIndex)) {
                    isCurrentTrack = false;
                }
                // Here pause and stop follow the service's live state; rewind appears for the
                // current track when its position is past 0, and for other tracks when the cache
                // holds saved progress.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, adapterIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, adapterIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, adapterIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, adapterIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Same current-track test as above, for local or downloaded items.
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(adapterIndex)) {
                    isCurrentTrack = false;
                }
                // This branch reads the playback state stored on the playlist rather than asking
                // the service.
                AudioService.PlaybackState playerState = playlist.playbackState;
                // Play is offered unless this row is the current track and is playing.
                if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(15, adapterIndex, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    // Pause appears for the current track while playing or preparing; stop appears
                    // unless it is stopped.
                    if (playerState == AudioService.PlaybackState.Playing
                            || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, adapterIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, adapterIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, adapterIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, adapterIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when a downloaded local file exists for the item.
                if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                    menu.add(19, adapterIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // The share entry is appended last, after all other entries.
        if (contextShareEnabled) {
            menu.add(4, adapterIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /** Called by Android when a context menu item is selected.
     * @param item Selected menu item
     * @return Boolean true if processed, false if not */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //region Context menu selection
        final int adapterIndex = item.getItemId();
        // A -1 item id is not one of this menu's entries, so the base class handles it.
        if (adapterIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        boolean logPlayEvent = false;

        switch (groupId) {
            // Setting a sound first needs permission to write system settings; without it the user
            // is sent to the settings screen and the request resumes in onActivityResult.
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, adapterIndex);
                    }
                }
                break;
            }
            case 2: { // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, adapterIndex);
                    }
                }
                break;
            }
            case 3: { // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, adapterIndex);
                    }
                }
                break;
            }
            case 4: { // share
                if (contextShareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(adapterIndex);
                        if (audioItem != null) {
                            String shareString = describeNowPlaying(audioItem);
                            // An item that yields no description falls back to the app name in the
                            // share text.
                            String shareText = (shareString.length() != 0 ? shareString : getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex)));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }

            // Track info sets the pending item and shows the progress dialog; onPrepareDialog then
            // starts the fetch.
            case 6: { // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                //region Download + Play
                if (playlist != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    // Download and play applies only to remote items that are not live streams;
                    // other items are ignored.
                    if ((audioItem != null)
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()
                    ) {
                        // Each download and play gets a fresh request code, so its autoplay
                        // PendingIntent is not merged with an earlier one.
                        int autoplayRequestCode = RequestCodes.next();
                        PendingIntent autoplayPendingIntent = Podcast24855.buildPlayPendingIntent(this
                                , playlist, adapterIndex, audioItem.title, autoplayRequestCode);
                        if (autoplayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the same address, autoplay flag and PendingIntent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(startIntent);
                            }
                            logPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                //endregion
            }

            case 12: {
                //region Download
                if (playlist != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    if ((audioItem != null)
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()
                    ) {
                        // Same bound-or-intent choice as above, with autoplay off.
                        if (audioCacheService == null) {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD"
                                    , null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
                //endregion
            }

            case 13: {
                //region Cancel Download
                if (playlist != null) {
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // cancelled.
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(adapterIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                //endregion
            }

            // Stream and play share the same path through playTrackAt.
            case 14: // stream
            case 15: {
                //region Play audio item
                playTrackAt(adapterIndex);
                logPlayEvent = true;
                break;
                //endregion
            }

            case 16: { // pause
                // Pause and stop act only when the row is the service's current track on this
                // playlist; the service is activated first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: { // rewind
                if (audioService != null && playlist != null) {
                    boolean listDirty = false;
                    // Rewinding the current track seeks the player to 0 and clears its saved
                    // progress; any other track only has its saved progress cleared, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(adapterIndex), 0);
                        }
                        listDirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(adapterIndex), 0);
                        listDirty = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (listDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { // Delete
                //region Delete audio item
                if (playlist != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service directly, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
                //endregion
            }

            // Unknown groups go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Play and download-and-play selections are logged as a play event.
        if (logPlayEvent) {
            Analytics.logEvent("Podcast", "Play", "Podcast24855");
        }
        // Every handled group reports the selection as consumed, even when its checks skipped the
        // action.
        return true;
        //endregion
    }

    //region Play functionality

    /** Plays the audio track at a given index in the current playlist.
     * @param index Index of the audio track
     * */
    private void playTrackAt(int index) {
        // The current index is set first, so the playlist handed to the service below already
        // points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter at the same index; without an adapter, or without
            // a bound service, nothing plays.
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            // Saved progress of 0 or more becomes the SEEK_TO extra so playback resumes there; for
            // example, progress 125000 starts at 125000.
            if (audioCacheService != null) {
                int persistedProgress = audioCacheService.getProgress(item.uri);
                if (persistedProgress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", persistedProgress);
                }
            }
            startService(intent);
            // The title view reference is dropped so it is looked up again for the next status
            // text.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent so this
            // activity gets the connection callback.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /** Asks {@link Podcast24855_PlaylistManager} to expand the playlist from the flavor's resources. */
    private void expandPlaylist() {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Podcast24855_PlaylistManager.class);
        // Builds an unexpanded playlist with the same path, source, modes and item class used by
        // onCreate's direct path and makes it the manager's current playlist before expansion
        // starts.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24855/podcast_playlist_407387_214224_24855";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855_Episode";

        Podcast24855_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the ids of the four resource arrays to expand from and the file
        // name to save to.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Podcast24855_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Podcast24855_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Podcast24855_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Podcast24855_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24855_playlist.json");
        // saving is triggered when the expanding is complete
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the
        // progress started next.
        startService(intent); // Expand
        startRefreshProgress();
    }

    /** Requests the {@link Playlist} in use to be loaded from persistent storage.
     * @param maxAgeMillis Maximum age (in milliseconds) of the saved playlist. */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved file older than
        // maxAgeMillis is judged by the manager.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.action.LOAD"
                , null, this, Podcast24855_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24855_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Saves the {@link Playlist} in use to device storage via {@link Podcast24855_PlaylistManager}. */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855.PlaylistManager.action.SAVE"
                , null, this, Podcast24855_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24855_playlist.json");
        // The manager saves its static current playlist, so this playlist is set there before the
        // service starts.
        Podcast24855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Gets the current shuffle mode.
     * @return Current ShuffleMode */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    /** Returns a String describing the nature of the requested sound.
     * @param type Sound type, such as {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}
     * @return String containing the name of the sound type to be set */
    private String soundTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    /** Builds the "listening to" text for an audio item.
     * @param audioItem Audio item to describe
     * @return String containing the short description */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlayingTitle = "";
        if (audioItem != null) {
            nowPlayingTitle = audioItem.title;
            // With no title the text is the item's address alone, or empty when that is missing
            // too.
            if (nowPlayingTitle == null || nowPlayingTitle.length() <= 0) {
                nowPlayingTitle = audioItem.uri;
                if (nowPlayingTitle == null || nowPlayingTitle.length() <= 0) {
                    nowPlayingTitle = "";
                } else {
                    nowPlayingTitle = audioItem.uri;
                }
            } else {
                // With a title, album, artist and date are appended in parentheses, whichever are
                // non-empty, then a space and the address. For example, title "Ep 1" and artist
                // "B" only give "Ep 1 (B) u", which is then wrapped in listening_to.
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                {
                    String album = audioItem.album;
                    String artist = audioItem.artist;
                    String year = audioItem.date;
                    hasAlbum = (album != null  && album.length() > 0);
                    hasArtist = (artist != null && artist.length() > 0);
                    hasYear = (year != null    && year.length() > 0);
                    if (hasAlbum || hasArtist || hasYear) {
                        nowPlayingTitle += " (";
                        if (hasAlbum) {
                            nowPlayingTitle += album;
                            if (hasArtist) {
                                nowPlayingTitle += ", " + artist;
                            }
                            if (hasYear) {
                                // The date string is parsed by DateParser and formatted with the
                                // date shown and names abbreviated.
                                Date date = DateParser.parse(year);
                                nowPlayingTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasArtist) {
                            nowPlayingTitle += artist;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                nowPlayingTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else { // hasYear
                            Date date = DateParser.parse(year);
                            nowPlayingTitle += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        nowPlayingTitle += ")";
                    }
                }

                if (nowPlayingTitle.length() > 0) {
                    nowPlayingTitle += ' ';
                }
                nowPlayingTitle += audioItem.uri;
            }
        }
        // A null item gives listening_to of an empty string.
        return getString(R.string.listening_to, nowPlayingTitle);
    }

    /** Formats a time value in milliseconds to a text String of minutes and seconds.
     * @param mSecs Time value to format.
     * @return String that represents the time value in minutes and seconds. */
    private static String getFormattedTime(int mSecs) {
        // Formats milliseconds for the time label through TimeFormatter.
        return TimeFormatter.format(mSecs);
    }
    //endregion

    //region List view, track info display.

    /** Refreshes the track listing from the current {@link Playlist}. */
    private void refreshTrackList() {
        // Before the layout is set up there is no list to fill.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity for its context and
            // listener roles along with the playlist, the cache service (possibly null) and this
            // podcast's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this
                    , this, this
                    , playlist, audioCacheService
                    , R.layout.podcast_list_row_podcast24855));
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                // Later calls swap in the new playlist, and the cache service when it is bound.
                recyclerAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    recyclerAdapter.setCache(audioCacheService);
                }
            }
        }
        // Returns the list to the row saved by saveScrollPosition.
        restoreScrollPosition();

        // Auto-play waits for both the playlist and the service; until then autoPlayTrack stays
        // set for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it does not interrupt current playback; the request is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Without any auto-play request, autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /** Restores the scroll position saved by {@link #saveScrollPosition()}. */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The first visible row is read from the activity's private preferences; 0 when never
            // saved.
            int firstItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /** Saves the current scroll position of the list and the playlist state. */
    private void saveScrollPosition() {
        int lastWholeItem = 0;
        if (layoutManager != null) {
            lastWholeItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            if (lastWholeItem == RecyclerView.NO_POSITION) {
                lastWholeItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastWholeItem);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are saved along
                        // with the row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on storage before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshProgress() {
        // With the menu item present its action view is expanded and the request is done;
        // otherwise refreshSpinning records it for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapsing only happens when the item exists, but the recorded request is cleared either
        // way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /** Tests whether the audio service is currently executing a playlist identical to the current one.
     *  @return Boolean true if identical, false if not */
    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists and the service holds the same
        // playlist.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                ;
    }

    /** Brings a playlist into line with the playlist and track held by the audio service, then hands it to the service. */
    private void syncPlaylistState(Playlist newPlaylist) {
        // Needs both the service and a new playlist; otherwise nothing is synced or handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the playlist field, the current index
                // is carried over only if the service's playlist is the same playlist as
                // newPlaylist; a different playlist returns without handing anything over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new playlist holds the service's
                    // current item at that index; otherwise the item is searched for, then its
                    // address. For example, if an episode was added at the top, index 4 holds
                    // another item and the search finds it at 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state whenever the service holds a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Tests whether a downloaded file of the cache exists on the device. */
    private boolean cachedFileExists(String fileName) {
        // Read into a local because onStop can null the field while a refresh pass calls this on a
        // worker thread.
        AudioCacheService audioCacheService = this.audioCacheService;
        // A missing service or a null or empty file name counts as not existing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service, the playlist and the stored REPEAT_MODE preference;
        // a missing service or playlist is skipped.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if (message != null && message.length() > 0) {
                // One toast is reused, so rapid taps replace its text instead of queueing several
                // toasts.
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

    //endregion

    //region Android, Hardware, System

    /** Continues setting a sound once the user has returned from the write-settings screen. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen resumes the pending sound request if permission
        // is now granted, and drops it otherwise.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission request codes are the sound request codes, so each grant maps back to its
        // RingtoneManager type for the pending item.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /** Tests whether the app may modify system settings.
     *  @return Whether true if can, otherwise false */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime check, so writing settings is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /** Shows a dialog with OK and Cancel buttons. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Sets a device sound, first asking for the external storage permission if it is not granted.
     *  @param type Request code: {@link #REQUEST_RINGTONE}, {@link #REQUEST_NOTIFICATION} or {@link #REQUEST_ALARM}
     *  @param itemId Index in the playlist of the item to set
     * */
    private void setSoundWithPermission(int type, final int itemId) {
        // The request is stored first because a permission prompt answers later in
        // onRequestPermissionsResult.
        pendingRequestCode = type;
        pendingItemId = itemId;

        int requestCode = type;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // If a rationale should be shown, the confirm dialog explains it and OK requests the
            // permission with the stored request code; Cancel or dismissing clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Explain why the permission is needed, then ask again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast24855.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            // The sound is set later from the permission result, not here.
            return;
        }
        // With storage permission already granted, the sound is set now and the pending request
        // cleared.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                setDeviceSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION: {
                setDeviceSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM: {
                setDeviceSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /** Asks the user to allow the app to modify system settings.
     *  @param requestCode Request code of the sound to set afterwards
     *  @param itemId Index in the playlist of the item to set
     * */
    private void requestWriteSettingsPermission(int requestCode, final int itemId) {
        // Stored so onActivityResult can resume the request after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system screen for this package, whose result arrives with
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /** Changes the specified type of device sound to the specified audio item.
     * @param itemId Index in the playlist of the item to set
     * @param ringtoneType Type of sound to set */
    private void setDeviceSound(int itemId, int ringtoneType) {
        AudioItem track = null;
        boolean isExternalStorageMounted = isExternalStorageMounted();
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (!isExternalStorageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
                    , soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                track = playlist.getItem(itemId);
            }
            if (track != null) {
                // Live streams cannot become device sounds.
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream
                            , soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean hasPhoneService = hasPhoneService();
                // Ringtones need a phone service; notification and alarm sounds do not.
                if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the sound type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /** Gets whether the device has a phone service.
     * @return Boolean true if supported, false if not */
    private boolean hasPhoneService() {
        // A missing telephony manager, or a phone type outside the switch, leaves the result true.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch(telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE: {
                    hasPhoneService = false;
                    break;
                }
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP: {
                    hasPhoneService = true;
                    break;
                }
            }
        }
        return hasPhoneService;
    }

    /** Determines whether device external storage is mounted.
     *  @return Boolean true if mounted, False if not */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //endregion

    /** Remembers a seek position reported for the playlist.
     *  @param seekPosition Seek position, or -1 if none
     *  @param playlistIndex Index of the track in the playlist
     */
    @Override
    protected final void onPositionChanged(int seekPosition, int playlistIndex) {
        // Only real positions are kept; -1 leaves the previous value.
        if (seekPosition != -1) {
            this.pendingSeekPosition = seekPosition;
        }
    }

    /** Opens the episode screen for a list item.
     * @param viewId Index of the item that was clicked. */
    @Override
    public final void onItemClick(int viewId) {
        // Negative indexes are ignored.
        if (viewId < 0) { return; }
        Intent intent = new Intent(this, Podcast24855_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", viewId);
        // The episode screen reads the playlist from the manager's static current playlist, so it
        // is set before launching.
        Podcast24855_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through AdLoader.showInterstitial with an IntentLauncher that starts the
        // episode screen.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    private void showStatusText(String text) {
        // Kept so onSaveInstanceState can store it and onCreate can show it again.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Shows the track info dialog for an item; called when getting the track info has finished. */
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
       // Pending state is cleared first, so a recreation from here on does not restart the fetch.
       pendingTrackTask = null;
       pendingTrack = null;
       if (handler != null) {
           final TrackInfo2 info = trackInfo;
           // The dialog work is posted to the handler, which runs it on the handler's thread.
           handler.post(new Runnable() {
               @Override
               public void run() {
                   removeDialog(3);
                   // A null result, or the very instance returned by TrackInfo2.empty(), shows
                   // only the item's title and an empty statistics section.
                   if ((info == null) || (info == TrackInfo2.empty())) {
                       trackInfoTitle = item.title;
                       trackInfoShoutcast = "";
                   } else {
                       String lineSeparator = System.getProperty("line.separator");
                       // A non-empty song title is appended under the item title after two line
                       // separators.
                       if (info.getSongTitle().length() > 0) {
                           trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                       } else {
                           trackInfoTitle = item.title;
                       }

                       // The statistics text lists online status, current and unique listeners,
                       // peak listeners, maximum listeners and bitrate on separate lines.
                       StringBuilder buffer = new StringBuilder()
                               .append((info.online != 0) ? getString(R.string.metadata_status_online) :
                                           getString(R.string.metadata_status_offline))
                               .append(lineSeparator)
                               .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                               .append(lineSeparator)
                               .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                               .append(lineSeparator)
                               .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                               .append(lineSeparator)
                               .append(getString(R.string.metadata_bitrate, info.bitrate));

                       trackInfoShoutcast = buffer.toString();
                   }
                   // Artist, album and year are always emptied here, so those sections stay hidden
                   // in the dialog.
                   trackInfoArtist = "";
                   trackInfoAlbum  = "";
                   trackInfoYear   = "";

                   trackInfoDescription = item.description;
                   trackInfoScrollY = 0;

                   showingTrackInfo = true;
                   // showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
                   showDialog(2);
                   isNewBadHtml(item.uri);
               }
           });
       }
    }

    /** Returns whether the given address differs from the last one that gave no usable track info.
     * @param html Address to inspect
     * @return Boolean true if new, false if not
     * */
    private boolean isNewBadHtml(String html) {
        // Null is never new. With lastBadHtml "a", "a" gives false and "b" gives true.
        boolean answer = (html != null);
        if (answer) {
            answer = (!html.equals(lastBadHtml));
        }
        return answer;
    }

}
