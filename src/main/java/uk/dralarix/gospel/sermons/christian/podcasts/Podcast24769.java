/*
 * Shows one podcast's episodes in a RecyclerView and lets the user play, stream, download, delete,
 * share, rewind or set episodes as system sounds. In onCreate the playlist is either built at once
 * from resource arrays or requested from Podcast24769_PlaylistManager, which answers by local
 * broadcast to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and
 * registers four local receivers, and onStop saves state, unbinds and unregisters them. Once
 * bound, the connections reconcile the activity's playlist with the service's and run
 * CacheSyncTask to align cache records with the files on storage. The fields playlist,
 * audioService and audioCacheService are shared by every handler, and each handler checks them for
 * null because either service may be unbound at that moment. The sound-setting actions use
 * pendingRequestCode and pendingTrackIndex to carry a request across the write-settings screen and
 * the storage permission dialog.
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
 * The activity serves as its own click, item, context-menu, adapter and cache listener, so
 * updateRecyclerView passes this object to the PlaylistAdapter constructor three times.
 */
public class Podcast24769 extends AndromoActivity implements
    View.OnClickListener,
    EpisodeListeners.ItemClickListener,
    EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
    PlaylistAdapter.AdapterCacheListener {

    /**
     * A single static gate is shared by every instance of this screen, and shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();

    /**
     * Static and true, so the Download and "Download and Play" context items depend only on the
     * track's cache status.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * onCreate sets this to false. Whenever it is true, updateRecyclerView or the service
     * connection plays track 0 once and then clears it.
     */
    private boolean autoPlayOnResume;

    /**
     * Holds the task most recently started by startCacheSync, so that onStop can cancel it and
     * drop the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created in onCreate and reused by the receivers and menu handlers, which redraw rows through
     * its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced by the service's instance when both describe the same playlist, and by the
     * manager's copy after a load or an expansion.
     */
    private Playlist playlist;

    /**
     * The position broadcast and progressUpdater update this bar only when it is non-null. onStop
     * sets it to null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Stores the last position reported by onPositionChanged. A reported -1 leaves the previous
     * value in place.
     */
    private int lastPosition;

    /**
     * Saved in onSaveInstanceState and shown again through setStatusText after a rotation.
     */
    private String statusText;

    /**
     * Dialog ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Created lazily and then reused, so a second message replaces the text of the first instead
     * of queuing another toast.
     */
    private Toast toast = null;

    private int defaultSeekTarget = -536870913;
    private int defaultSeekOffset = -536870913;

    /**
     * Set by audioServiceConnection and cleared in onDestroy. audioServiceStarting marks a bind
     * that is in flight, so onStart and playTrack do not bind twice before the connection arrives.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;

    /**
     * Same pattern as the audio service: the reference is set on connect, and both flags are reset
     * in onStop so the next onStart binds again.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheData;

    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and sets the field to null, so each receiver is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Passed to startActivityForResult when the system write-settings screen is opened. Its value
     * 50 keeps it apart from the category codes 1 to 3, which are also used as permission request
     * codes.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    // Context menu groups; the ringtone, notification and alarm groups double as permission request codes.
    private static final int RINGTONE_CATEGORY = 1;
    private static final int NOTIFICATION_CATEGORY = 2;
    private static final int ALARM_CATEGORY = 3;
    private static final int SHARE_CATEGORY = 4;
    private static final int INFORMATION_CATEGORY = 6;
    /**
     * Each category becomes the group id of a context menu item, and the item id carries the track
     * index. onContextItemSelected reads the group to choose the action and the id to find the
     * track.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU_CATEGORY = 11;
    private static final int DOWNLOAD_MENU_CATEGORY = 12;
    private static final int CANCEL_DOWNLOAD_MENU_CATEGORY = 13;
    private static final int STREAM_MENU_CATEGORY = 14;
    private static final int PLAY_MENU_CATEGORY = 15;
    private static final int PAUSE_MENU_CATEGORY = 16;
    private static final int STOP_MENU_CATEGORY = 17;
    private static final int REWIND_MENU_CATEGORY = 18;
    private static final int DELETE_MENU_CATEGORY = 19;
    /**
     * All items share order 0, so they keep the order in which onCreateItemContextMenu adds them.
     */
    private static final int MENU_ORDER = 0;

    /**
     * Passed to AppUtils.getActivityName when a share message has no text of its own.
     */
    int sourceId = -1;
    /**
     * When these three flags are false, the ringtone, notification and alarm cases in
     * onContextItemSelected do nothing. Share actions depend on shareEnabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The pending pair records which sound action and which track are waiting on a permission.
     * Every grant, refusal, cancel and completion path resets both fields to this value.
     */
    private static final int NO_PENDING_REQUEST = -1;
    private int pendingRequestCode = NO_PENDING_REQUEST;
    private int pendingTrackIndex = NO_PENDING_REQUEST;

    /**
     * Track info dialog state. Every field is written to the bundle in onSaveInstanceState and
     * read back in onCreate, so an open dialog survives a rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while details are being fetched for this item. Saving it lets the fetch restart
     * after a rotation, and the one-day playlist refresh is skipped in that case.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value is treated as known-bad by isNewHtml, so no shoutcast
     * fetch is started for it. It is volatile because it is shared across threads.
     */
    volatile String lastBadHtml;

    /**
     * Decided in onCreate from the resource arrays. It controls whether onStop saves the playlist
     * and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction keeps the Refresh item in the options menu. startProgressWhenReady records
     * that the refresh indicator should start once that item exists.
     */
    private boolean needRefreshAction;

    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;

    /**
     * Flipped on every run of blinkRunner.
     */
    private boolean trackInfoBlinkOn = false;

    /**
     * Created with the activity on the main thread. Posting to it moves dialog work from task
     * callbacks onto that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Read from the default display at the end of onCreate, and left at -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Read from the AutoPlayTrack extra. After one attempt to play it, updateRecyclerView or the
     * service connection resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns a fixed type string to the base activity.
     */
    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24769_activity_title);
    }

    /**
     * Sets up the list, restores the rotation state and then obtains a playlist. When the manager
     * is idle, the playlist is either loaded or expanded through it, or built directly from
     * resources. When the manager is busy, its result is awaited through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because the receivers registered in onStart depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24769_activity_title);

        // setHasFixedSize tells the view that the adapter's contents will not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Recover state data after rotation, if any.
        boolean gettingTrackInfo = false;

        // A non-null bundle means the activity is being recreated, for example after a rotation,
        // and the values saved by onSaveInstanceState are read back here.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState, or the value is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored item means a track info fetch was in progress. onPrepareDialog will start
            // the fetch again for it.
            gettingTrackInfo = gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored text is also pushed to the title view so the status line reappears.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These three values would otherwise be recomputed. The restored flags keep the
            // Refresh item and its spinner as they were before the rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // Reads the launch extras. An AutoPlayTrack of -1 means that no track should start
        // automatically.
        Intent intent = getIntent();
        if (intent != null) {
            // Play a particular track, if requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);


            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

        }

        // Cleared on every create, so only the autoPlayTrack path can start playback from a new
        // launch.
        autoPlayOnResume = false;

        // Unless the playlist manager already holds the playlist, load or build it here.
        if (!Podcast24769_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the track type and file arrays whether the list
            // must be fetched or expanded instead of read straight from resources.
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Podcast24769_track_types,
                    R.array.Podcast24769_track_files);

            if (playlistExpandable) {
                // Expandable playlists need the refresh menu action.
                needRefreshAction = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening to
                // long. It is passed to the manager as the maximum age of the saved playlist.
                long maxAge = 1000 * 60 * 60 * 24; // Maximum age of the saved playlist: one day.
                // A maxAge of 0 is passed instead while the info dialog is open or being fetched.
                if (showingTrackInfo || gettingTrackInfo) {
                    // Don't auto-refresh the list if details are being shown for an item in it
                    // or the info needs to be updated.
                    maxAge = 0;
                }

                // Load playlist will callback to update the listview after the
                // playlist has been loaded.
                loadPlaylist(maxAge);
            }

            // We have all the data we need in hand.
            else {
                // Create the playlist from data in resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path is also used by expandPlaylist, so both builders create playlists with
                // the same path.
                expander.path = "Podcast24769/podcast_playlist_407387_214224_24769";

                // The four resource arrays hold files, titles, descriptions and types, matched by
                // array index.
                Playlist.PlaylistExpander tracks =
                    expander.fromResources(
                            this,
                            R.array.Podcast24769_track_files,
                            R.array.Podcast24769_track_titles,
                            R.array.Podcast24769_track_descriptions,
                            R.array.Podcast24769_track_types);
                // Repeat is OFF for every new playlist. A repeat mode chosen earlier applies only
                // after setRepeatMode is called again.
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769_Episode";

                // The playlist is built synchronously here, so the adapter can be set at once with
                // no broadcast round trip.
                playlist = tracks.build();

                // Before the service binds, this only creates the adapter. Autoplay waits for
                // audioServiceConnection.
                updateRecyclerView();
            }
        }

        // Otherwise, sync with the playlist manager.
        else {
            // After a rotation these flags come from the bundle instead, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Podcast24769_track_types,
                        R.array.Podcast24769_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the manager is already expanding, the refresh indicator is started, or deferred
            // until the menu exists.
            if (Podcast24769_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Set the volume control stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad container. loadAds repeats this when ads are
        // reloaded.
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, ad);

        // Only the rotation value is kept. If getDefaultDisplay returns null, displayRotation
        // stays at -1.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Set to true when the activity hands over a non-configuration instance during a configuration
     * change, and reset to false in onPause.
     */
    private boolean lastRotation;

    /**
     * Records that a configuration change is in progress, then defers to the base class for the
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Collapses the refresh action view, if the menu exists, and clears the deferred start so that
     * onCreateOptionsMenu does not expand it again.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Opens the episode screen for the tapped row. A negative index is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // CLEAR_TOP brings an existing episode screen to the front, removing the activities above
        // it, instead of stacking a new one on top.
        Intent intent = new Intent(this, Podcast24769_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The episode screen receives only an index, so the playlist is placed in the manager's
        // static slot before the launch.
        Podcast24769_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch is wrapped in ActivityLaunchAction and runs through
        // AdLoader.showInterstitial.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Keeps the last real list position. The value -1 is ignored.
     */
    @Override
    protected final void onPositionChanged(int position, int id) {
        if (position != -1) {
            lastPosition = position;
        }
    }

    /**
     * Builds the menu from the track's cache status and from whether this playlist's current track
     * is playing. Tracks that can be downloaded and are not yet stored locally get download,
     * stream and cancel items. Other tracks get play, pause and stop items and Delete. Share is
     * added whenever shareEnabled is true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty, without even a header.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem track = playlist.getItem(trackIndex);
            // Falls back to a generic header when the playlist holds no item at that index.
            if (track != null) {

                menu.setHeaderTitle(track.title);
            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, no playback or download items are added, and only the
            // header and Share can appear.
            if (audioCacheService != null) {
                boolean thisItemIsCurrent;

                // If the audio cache item hasn't been downloaded yet and can be cached, show the
                // Download and "Download and Play" menu items.
                if (track != null &&
                    track.isDownloadable()
                    &&
                    !track.isLocalFile()
                    &&
                    !audioCacheService.hasLocalFile(track.uri)) {

                    // This is the only place cacheMenuEnabled is read.
                    if (cacheMenuEnabled) {
                        // For example, a status of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
                        // keeps both download items hidden, while NONE shows them.
                        boolean cacheMenuOKToShow = false;

                        // Check if the download item is downloaded, downloading, or queued.
                        // Don't display the Download menu item if it is already one of those.
                        String fileUri = track.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus cacheState =
                                    audioCacheService.getStatus(fileUri);

                            // The four excluded states are all cases where a download is already
                            // under way, finished or in use.
                            cacheMenuOKToShow =
                                    cacheState != CacheItem.CacheStatus.QUEUED &&
                                            cacheState != CacheItem.CacheStatus.DOWNLOADING &&
                                            cacheState != CacheItem.CacheStatus.DOWNLOADED &&
                                            cacheState != CacheItem.CacheStatus.PLAYING;
                        }

                        // Streaming is checked separately, so a track that is streaming still
                        // shows a plain Download but not "Download and Play".
                        if (cacheMenuOKToShow) {
                            // If the item is not already streaming, show the "Download and Play" menu item.
                            if (audioCacheService.getStatus(track.uri) !=
                                    CacheItem.CacheStatus.STREAMING) {
                                // Each call to menu.add passes the category as the group and the
                                // track index as the item id.
                                menu.add(
                                    DOWNLOAD_AND_PLAY_MENU_CATEGORY,
                                    trackIndex, MENU_ORDER,
                                    R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(
                                DOWNLOAD_MENU_CATEGORY,
                                trackIndex, MENU_ORDER,
                                R.string.audio_context_menu_download);
                        }
                    }

                    // If the item is currently downloading, show the Cancel Download menu item.
                    String fileUriDownloading = track.uri;
                    // Only DOWNLOADING offers Cancel Download. A QUEUED item offers no cancel
                    // here.
                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus state =
                                audioCacheService.getStatus(
                                        fileUriDownloading);

                        isDownloading = state == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    // Cancel Download appears only while the status is DOWNLOADING.
                    if (isDownloading) {
                        menu.add(
                            CANCEL_DOWNLOAD_MENU_CATEGORY,
                            trackIndex, MENU_ORDER,
                            R.string.audio_context_menu_cancel_download);
                    }


                    // If the item isn't already streaming, downloading, downloaded or playing, show the
                    // stream menu item.
                    String fileUriStream = track.uri;
                    // For example, NONE, QUEUED or STOPPED shows Stream, while STREAMING,
                    // DOWNLOADING, DOWNLOADED or PLAYING hides it.
                    boolean showStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus cacheState =
                                audioCacheService.getStatus(fileUriStream);

                        // Streaming is offered only for tracks that are not already in use or
                        // stored.
                        showStream =
                                cacheState != CacheItem.CacheStatus.STREAMING &&
                                        cacheState != CacheItem.CacheStatus.DOWNLOADING &&
                                        cacheState != CacheItem.CacheStatus.DOWNLOADED &&
                                        cacheState != CacheItem.CacheStatus.PLAYING;
                    }

                    if (showStream) {
                        menu.add(
                                STREAM_MENU_CATEGORY,
                                trackIndex, MENU_ORDER,
                                R.string.audio_context_menu_stream);
                    }

                    // A track counts as current only if the service holds the same playlist and
                    // this index is its current one.
                    thisItemIsCurrent =
                        audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);

                    // Show the pause menu item if the current item is playing.
                    if (thisItemIsCurrent && audioService.isPlaying()) {
                        // Pause is offered when the service reports that it is playing.
                        menu.add(
                            PAUSE_MENU_CATEGORY,
                            trackIndex,
                            MENU_ORDER,
                            R.string.audio_context_menu_pause);
                    }

                    // Show the stop and rewind menu items if the current item is playing or paused.
                    if (thisItemIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop is offered whenever the current track is playing or paused.
                        menu.add(
                            STOP_MENU_CATEGORY,
                            trackIndex,
                            MENU_ORDER,
                            R.string.audio_context_menu_stop);

                        // Rewind appears only when the player has moved past the start of the
                        // track.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_MENU_CATEGORY,
                                    trackIndex,
                                    MENU_ORDER,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Iff the item with the context menu hasn't started playing but has
                        // previously been played, show the rewind menu item.
                        if (audioCacheService.getProgress(track.uri) > 0) {
                            // For a track that is not current, rewinding resets the saved
                            // progress, so that the next play starts from the beginning.
                            menu.add(REWIND_MENU_CATEGORY,
                                    trackIndex,
                                    MENU_ORDER,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // The item cannot be cached. Show the appropriate menu items.

                    thisItemIsCurrent =
                        audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    // The local playlist's playbackState is read here. syncPlaylist copies that
                    // state from the service.
                    AudioService.PlaybackState playbackState =
                        playlist.playbackState;

                    // For example, a current track that is Paused or Stopped gets Play, and a
                    // non-current track always gets Play.
                    if (!thisItemIsCurrent ||
                            playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(
                                PLAY_MENU_CATEGORY,
                                trackIndex,
                                MENU_ORDER,
                                R.string.audio_context_menu_play);
                    }

                    // The current track shows Pause while Playing or Preparing, Stop unless
                    // Stopped, and Rewind when the position is above zero.
                    if (thisItemIsCurrent) {
                        // If the current item is playing or preparing to play, show
                        // the Pause menu item.
                        if ((playbackState == AudioService.PlaybackState.Playing) ||
                                (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(
                                    PAUSE_MENU_CATEGORY,
                                    trackIndex,
                                    MENU_ORDER,
                                    R.string.audio_context_menu_pause);
                        }

                        // If the item isn't stopped, show the Stop menu item.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    STOP_MENU_CATEGORY,
                                    trackIndex,
                                    MENU_ORDER,
                                    R.string.audio_context_menu_stop);
                        }

                        // If the current item has a position, show the Rewind menu item.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                    REWIND_MENU_CATEGORY,
                                    trackIndex,
                                    MENU_ORDER,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Current item is not playing or hasn't started to play. Iff this
                        // item has already played, show the Rewind menu item.

                        if (audioCacheService.getProgress(track.uri) > 0) {
                            menu.add(
                                    REWIND_MENU_CATEGORY,
                                    trackIndex,
                                    MENU_ORDER,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete needs a file in the cache. A downloadable track reaches this branch
                    // once hasLocalFile is true.
                    if (track != null && audioCacheService.hasLocalFile(track.uri)) {
                        // Only show the Delete menu item if the file is downloaded.
                        menu.add(
                            DELETE_MENU_CATEGORY,
                            trackIndex,
                            MENU_ORDER,
                            R.string.audio_context_menu_delete
                        );
                    }
                }
            }

            // Show the Share menu item iff sharing is enabled.
            if (shareEnabled) {
                // Share is added regardless of whether the cache service is bound.
                menu.add(SHARE_CATEGORY, trackIndex, MENU_ORDER,
                        R.string.audio_context_menu_share);
            }

        }

    }

    /**
     * Asks the manager service to load the saved playlist file if it is younger than maxAge
     * milliseconds. PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED adopts the loaded
     * list, and PLAYLIST_NOT_LOADED triggers an expansion.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.action.LOAD",
                null, this, Podcast24769_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24769_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows an OK/Cancel dialog. The same click listener receives both buttons and tells them
     * apart by the which argument. Dismissing the dialog by other means reaches cancelListener
     * instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog confirmDialog = new AlertDialog.Builder(Podcast24769.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create();

        confirmDialog.show();
    }

    /**
     * Called from task listeners, so the dialog work is posted to the main thread. The fetch state
     * is cleared first, so a later save does not restart a fetch that has already finished.
     */
    private void showTrackInfo(final AudioItem AudioTrack, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog before showing the track info.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    populateTrackInfo(AudioTrack, info);

                    // A fresh result opens at the top. Only a restored dialog reuses the saved
                    // scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(AudioTrack.uri);
                }
            });
        }
    }

    /**
     * Builds the share text "title (album, artist, date) uri", leaving out empty parts. For
     * example, title "Grace" with album "Sermons" and no artist or date gives "Grace (Sermons) "
     * followed by the URI. A track with no title gives only its URI, and the result is wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String trackTitle = "";
        // The detailed form is used only when the title is non-empty.
        if (track != null &&
                track.title != null &&
                track.title.length() > 0) {
            trackTitle = track.title;

            String album = track.album;
            String artist = track.artist;
            String year = track.date;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The bracket opens only when at least one of album, artist or date is present, and
            // the first part present follows it without a comma.
            if (hasAlbum || hasArtist || hasYear) {
                trackTitle += " (";
                if(hasAlbum) {
                    trackTitle += album;
                    if (hasArtist) {
                        trackTitle += ", " + artist;
                    }
                    if (hasYear) {
                        // The date text is parsed by DateParser and formatted with an abbreviated
                        // system date format.
                        Date date = DateParser.parse(year);
                        trackTitle += ", " +
                            DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    trackTitle += artist;
                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        trackTitle += ", " +
                            DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    Date date = DateParser.parse(year);
                    trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                trackTitle += ")";
            }
            // In this branch the string already starts with a non-empty title, so a space is
            // always added before the URI.
            if (trackTitle.length() > 0) {
                trackTitle += " ";
            }
            trackTitle += track.uri;
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            trackTitle = track.uri;
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE, then shows feedbackMessage if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        // commit writes the mode synchronously before the method returns.
        SharedPreferences sharedPreferences =
            getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if(null !=  editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            setMessage(feedbackMessage);
        }
    }

    /**
     * Shows a short toast. Null or empty messages are ignored.
     */
    private void setMessage(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and then given each new message through
            // setText.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields from a fetch result. With real info, the title gets the stream's
     * song title after a blank line, and the shoutcast block lists status, listener counts and
     * bitrate. Otherwise only the item's own title is used. trackItem must be non-null.
     */
    private void populateTrackInfo(final AudioItem trackItem, final TrackInfo2 info) {
        // The system line separator is used between lines of the title and of the shoutcast block.
        String lineSeparator = System.getProperty("line.separator");

        // This is an identity comparison with TrackInfo2.empty(), so only that exact object
        // selects the plain branch.
        if (info != null && info != TrackInfo2.empty()) {
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                trackItem.title + lineSeparator +
                lineSeparator + info.getSongTitle() : trackItem.title;

            // A non-zero online value selects the online status text. The listener counts and
            // bitrate fill the format arguments of each line.
            trackInfoShoutcast =
                getString(
                    info.online != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(
                        R.string.metadata_current_listeners,
                        info.currentListeners,
                        info.uniqueListeners) +
                    lineSeparator +
                    getString(
                        R.string.metadata_peak_listeners,
                        info.peakListeners) +
                    lineSeparator +
                    getString(
                        R.string.metadata_max_listeners,
                        info.maxListeners) +
                    lineSeparator +
                    getString(
                        R.string.metadata_bitrate,
                        info.bitrate);
        } else {
            // The shoutcast section is emptied, so onPrepareDialog hides it.
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }

        // Clear stored song details.
        trackInfoArtist = "";
        // Artist, album and year are cleared on every fetch, so onPrepareDialog hides those three
        // sections.
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes straight from the item, so it is shown whatever the fetch
        // returned.
        trackInfoDescription = trackItem.description;
    }

    /**
     * Returns true for any non-null string that differs from lastBadHtml. While lastBadHtml is
     * null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Checks that the cache's file path for streamUri exists on disk. It runs on CacheSyncTask's
     * background thread.
     */
    private boolean hasLocalCopy(String streamUri) {
        // The field is copied to a local once, so a disconnect on another thread cannot change it
        // between the null check and its use.
        AudioCacheService audioCacheService = this.audioCacheService;
        boolean localCopyExists = false;

        if (audioCacheService != null &&
                streamUri != null &&
                streamUri.length() > 0) {
            // getFilePath maps the URI to a path, and File.exists tests that path.
            File localFile = new File(audioCacheService.getFilePath(streamUri));

            localCopyExists = localFile.exists();
        }

        return localCopyExists;
    }

    /**
     * Stores the text for saving and shows it in the track title view, which is looked up lazily.
     */
    private void setStatusText(String text) {
        statusText = text;

        // playTrack and onStop set this to null, so it is looked up again before the next use.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded playlist to the bound service while keeping the service's place in
     * it. If the service holds a different playlist that is not the same as this one, nothing
     * happens. Otherwise the service's current track is found by index, then by item, then by URI,
     * and its playback state is copied across.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The check compares with the activity's field, while the index search runs
                // against the argument.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A different playlist leaves the service untouched and skips setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Find the track the service is on within the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service is on index 3 but the refreshed list holds
                    // another episode there, indexOf or indexOfUri finds the episode's new index,
                    // say 5.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 from a failed search leaves the playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the state lets the context menu show Pause and Stop for the current
                // track without asking the service.
                playlist.playbackState = audioService.getState();
            }

            // The service is given the argument as its playlist, with the same player type used
            // wherever this screen hands over a playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Second step of setting a sound. It records the pending action, then either asks for storage
     * permission, explaining first if the user refused before, or acts at once when the permission
     * is held. The category code is used as the permission request code so
     * onRequestPermissionsResult can map the answer back.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex)
    {
        // These are stored before any dialog appears because the listeners and callbacks read the
        // fields, not the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // A result other than PERMISSION_GRANTED starts the request flow.
        int soundRequestPermission =
                ContextCompat.checkSelfPermission(
                        Podcast24769.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(soundRequestPermission != PackageManager.PERMISSION_GRANTED) {
            // The storage write permission has not been granted. Check if the user has previously
            // denied the permission, so an explanation can be provided.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Podcast24769.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If the request has been denied before, display a dialog that
                // explains the reason for checking the permission.

                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    // OK makes the real request. Cancel and any other button clear
                                    // the pending pair, so nothing happens later.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Make the permission request.
                                        ActivityCompat.requestPermissions(
                                                Podcast24769.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative and default cases share this reset.
                                        pendingRequestCode = NO_PENDING_REQUEST;
                                        pendingTrackIndex = NO_PENDING_REQUEST;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = NO_PENDING_REQUEST;
                        pendingTrackIndex = NO_PENDING_REQUEST;
                    }
                };

                // Show a dialog box asking the user if they would wish to grant the
                // requested permission.
                String message =
                        getString(R.string.file_save_permission_request);

                // The rationale dialog appears only when shouldShowRequestPermissionRationale
                // reports an earlier refusal.
                showConfirmDialog(message, confirmListener, cancelListener);

            } else {
                // Otherwise, make the permission request.
                ActivityCompat.requestPermissions(
                        Podcast24769.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // The permission for saving files has already been granted.
            switch (pendingRequestCode) {
                // With permission already held, the category maps straight to a RingtoneManager
                // sound type.
                case RINGTONE_CATEGORY:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CATEGORY:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CATEGORY:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request completed synchronously, so the pending pair is cleared here.
            pendingRequestCode = NO_PENDING_REQUEST;
            pendingTrackIndex = NO_PENDING_REQUEST;
        }
    }

    /**
     * Dispatches a context menu choice. The item id is the track index and the group is the action
     * category. Play and download actions are logged to analytics, and unknown groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This works because every item was added with the track index as its item id.
        int trackIndex = item.getItemId();

        // Items without an id come from menus other than the track menu and are left to the base
        // class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int menuCategory = item.getGroupId();

        // The progress dialog is shown first. onPrepareDialog then starts the fetch for
        // gettingTrackInfoItem.
        if (menuCategory == INFORMATION_CATEGORY) {
            if (playlist != null) {
                final AudioItem track = playlist.getItem(trackIndex);

                if (track != null) {
                    gettingTrackInfoItem = track;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        // Only Stream, Play and "Download and Play" set this flag, so only those actions log a
        // Play event.
        boolean playStarted = false;

        switch (menuCategory) {
            // The sound actions first need the system write-settings permission, which goes
            // through the settings screen and onActivityResult, and then storage permission
            // through checkStoragePermission.
            case RINGTONE_CATEGORY:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(
                                RINGTONE_CATEGORY,
                                trackIndex
                        );
                    } else {
                        requestWriteSettingsPermission(
                                RINGTONE_CATEGORY,
                                trackIndex
                        );
                    }
                }
                break;

            case NOTIFICATION_CATEGORY:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(
                                NOTIFICATION_CATEGORY,
                                trackIndex
                        );
                    } else {
                        requestWriteSettingsPermission(
                                NOTIFICATION_CATEGORY,
                                trackIndex
                        );
                    }
                }
                break;

            case ALARM_CATEGORY:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(
                                ALARM_CATEGORY,
                                trackIndex
                        );
                    } else {
                        requestWriteSettingsPermission(
                                ALARM_CATEGORY,
                                trackIndex
                        );
                    }
                }
                break;

            // Shares the track description as plain text through the system chooser. A missing
            // playlist or item shows an error toast instead.
            case SHARE_CATEGORY:
                if (shareEnabled) {
                    String message = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareTrack = playlist.getItem(trackIndex);

                        if (shareTrack != null) {
                            message = describeTrack(shareTrack);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getActivityName(this, sourceId));
                            }

                            // ACTION_SEND with text/plain and EXTRA_TEXT lets any app that accepts
                            // shared text receive the message.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT , message);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Streaming and playing both go through playTrack. The service chooses the source.
            case STREAM_MENU_CATEGORY:
            case PLAY_MENU_CATEGORY:
                playTrack(trackIndex);
                playStarted = true;
                break;
            // Pause and Stop act only when this track is the service's current one. The command is
            // sent as a start request to the running service.
            case PAUSE_MENU_CATEGORY:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case STOP_MENU_CATEGORY:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track, the player seeks to 0 and the saved progress is reset. For
            // another track, only the saved progress is set to 0, so the next playTrack sends
            // SEEK_TO 0.
            case REWIND_MENU_CATEGORY:
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;
                    // The same current-track test is used by the menu builder, so the choice
                    // matches the items that were shown.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackIndex),
                                    0);
                        }

                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(trackIndex),
                                0);
                        playlistChanged = true;
                    }
                    // Rows are redrawn so their progress display reflects the reset.
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Starts a download that plays the track when it finishes. The playback is carried as
            // a PendingIntent to AudioService. Live streams and tracks that cannot be downloaded
            // are skipped.
            case DOWNLOAD_AND_PLAY_MENU_CATEGORY:
                if (playlist != null) {
                    AudioItem downloadTrack = playlist.getItem(trackIndex);
                    if (downloadTrack != null && downloadTrack.isDownloadable() && !downloadTrack.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as the same one,
                        // so a fresh request code keeps each track's autoplay intent apart.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = createPlayPendingIntent(this,
                            playlist, trackIndex, downloadTrack.title, requestCode);
                        // A null PendingIntent means playback could not be prepared, so an error
                        // toast is shown.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(downloadTrack.uri, false, true, autoplayIntent);
                            } else {
                                // While unbound, the cache service is started with a DOWNLOAD
                                // command that carries the URI, the autoplay flag and the intent.
                                Intent downloadIntent =
                                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.
                                    putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadTrack.uri);
                                downloadIntent.
                                    putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.
                                    putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);

                                startService(downloadIntent);
                            }
                            playStarted = true;
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay. An unbound cache service is sent a DOWNLOAD command
            // instead.
            case DOWNLOAD_MENU_CATEGORY:
                if (playlist != null) {
                    AudioItem downloadTrack = playlist.getItem(trackIndex);
                    if (downloadTrack != null && downloadTrack.isDownloadable() && !downloadTrack.type.isLiveStream()) {
                        // A bound service is called directly, and the false argument matches the
                        // one used in CacheSyncTask.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(downloadTrack.uri, false);
                        } else {
                            Intent downloadIntent =
                                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.
                                    putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadTrack.uri);
                            downloadIntent.
                                    putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE command when
            // unbound. The DELETED broadcast then shows a toast.
            case DELETE_MENU_CATEGORY:
                if (playlist != null) {
                    AudioItem deleteTrack = playlist.getItem(trackIndex);
                    if (deleteTrack != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteTrack.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.
                                    putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", deleteTrack.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Cancel has no fallback command, so it does nothing while the cache service is
            // unbound.
            case CANCEL_DOWNLOAD_MENU_CATEGORY:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelTrack = playlist.getItem(trackIndex);
                    if (cancelTrack != null) {
                        audioCacheService.cancelDownload(cancelTrack.uri);
                    }
                }
                break;
            // Categories not handled above are returned to the base class, and nothing is logged
            // for them.
            default:
                return super.onContextItemSelected(item);
        }

        // The event is logged once per successful play request, after the switch.
        if (playStarted) {
            // Send the event to analytics.
            Analytics.logEvent(
                "Podcast", "Play",
                "Podcast24769");
        }

        return true;
    }

    /**
     * Completes a storage permission request for a sound. The track comes from pendingTrackIndex
     * because this callback receives only the request code. The pending pair is reset for every
     * request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            // An empty result array, as when a request is interrupted, is treated as a refusal.
            case RINGTONE_CATEGORY: {
                // If the storage permission was granted, set the track as the sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_CATEGORY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_CATEGORY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The reset runs after every result, granted or refused.
        pendingRequestCode = NO_PENDING_REQUEST;
        pendingTrackIndex = NO_PENDING_REQUEST;
    }

    /**
     * Reloads the banner in the content ad container after the base class reloads its ads.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
    
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, ad);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ad display is decided by the shared static gate.
     */
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * Creates the track info dialogs. Android keeps a managed dialog once created, so the contents
     * are filled in onPrepareDialog on each show. removeDialog discards the instance, so the next
     * showDialog creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is inflated without a parent because AlertDialog attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // The progress dialog's spinner runs until showTrackInfo removes the dialog or the
            // user cancels it.
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and clears its item, so nothing restarts it
                // after a rotation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, then shows or removes Share and Refresh according to the flags. If a
     * refresh started before the menu existed, its indicator starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is enabled, Share is pinned to the action bar with its icon. Otherwise the
        // item is removed.
        if(shareMenuEnabled) {
            // Show the share button on the action bar.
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

        // refreshMenuItem is kept so startRefreshing and stopRefreshing can expand and collapse
        // its action view.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Completes a deferred start recorded by startRefreshing.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * "Go to current track" is visible only when the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        if (goToCurrentTrackItem != null) {
            boolean visible = false;

            // Without a bound service or a playlist, the item stays hidden.
            if (playlist != null &&
                audioService != null) {
                // Only show the item if this playlist is playing and has a current track.
                boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playlistCurrent && currentIndex != -1) {
                    visible = true;
                }
            }

            goToCurrentTrackItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Supplies the shuffle mode for newly built or loaded playlists and for the shuffle indicator.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();

            }
            else
            {
                shuffleMode =  Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
    
        return shuffleMode;
    }

    /**
     * Asks the manager to rebuild the playlist from resources and save it afterwards. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR. A fresh empty playlist is placed in the manager's
     * slot first, and the refresh indicator runs until a reply arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast24769_PlaylistManager.class);

        // The expander is configured the same way as the one in onCreate, so expanded and directly
        // built playlists share path and settings.
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast24769/podcast_playlist_407387_214224_24769";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769_Episode";

        // The manager reads this playlist from its static slot while the intent carries the
        // resource ids.
        Podcast24769_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast24769_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast24769_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast24769_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast24769_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24769_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself, and its result is the
        // PLAYLIST_SAVED broadcast.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager works as a started service, so the activity is free until the broadcast
        // arrives.
        startService(intent);

        // Starts the indicator, which onCreateOptionsMenu starts later if the menu does not exist
        // yet.
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist and cache. It
     * then restores the scroll position and tries any pending autoplay. Autoplay needs both a
     * playlist and a bound service.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) { return; }

        // The first call builds the adapter with the activity's listeners and the row layout for
        // this podcast.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast24769)
            );
        } else {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCache(audioCacheService);
                }
            }
        }

        // Every update scrolls back to the saved row.
        restoreListPosition();

        // For example, with autoPlayTrack 2 and the service paused on another playlist, track 2
        // plays. If the service is paused on this playlist, nothing starts, but the request is
        // still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistCurrent =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a user's pause on this list is kept.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistCurrent)) {
                    playTrack(autoPlayTrack);
                }

                // The request is cleared whether or not it played, so a later update does not
                // start the track again.
                autoPlayTrack = -1;
            } else if (autoPlayOnResume) {

                boolean playlistCurrent =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playlistCurrent)) {
                    playTrack(0);
                }
            }

            // The resume request is also cleared once a service and playlist have been seen.
            autoPlayOnResume = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (null != preferences) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, along with the playback state name and current index, in
     * this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // The value -1, returned when no row is fully visible, as with an empty list, is
            // stored as 0.
            if (listIndex == -1) { listIndex = 0; }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                if (null != preferenceEditor) {
                    // playerState and currentTrack are written only when a playlist exists, next
                    // to listIndex.
                    preferenceEditor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        preferenceEditor.putString(
                            "playerState",
                            playlist.playbackState.name());
                        preferenceEditor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }

                    preferenceEditor.commit();
                }
            }
        }
    }

    /**
     * Reads the play mode and binds both services if no bind is in flight. It then registers the
     * cache, audio, ringtone and playlist manager receivers. Everything registered here is
     * released in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
    
        // The mode is read from preferences on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // The starting flag blocks a second bind between this call and onServiceConnected.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
    
            // Bind to the audio service, creating it if needed.
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, this, AudioService.class);
    
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
    
            // BIND_AUTO_CREATE creates the audio service if needed, but the service is not
            // started, so it stops once nothing is bound to it.
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it.
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
    
            Intent startIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
    
            // startService runs before bindService, so the service is already started when the
            // bind arrives.
            startService(startIntent);
    
            bindService(
                startIntent,
                audioCacheServiceConnection,
                BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // When the cache is already bound, the shared and per-podcast cache files are selected
            // and merged again. Their LOADED broadcast then triggers a sync.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24769_cache.dat");
        }

        // Cache broadcasts drive row redraws, syncs, deletion toasts and error toasts.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }
    
    /**
     * Handles the options menu. Each case sets handled when it acts, and anything left unhandled
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
    
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
    
                handled = true;
                break;
            }
            // The repeat items change the mode only when a playlist exists, and they show no toast
            // because the message argument is null.
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                            null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);

                    handled = true;
                }
                break;
            // Opens the episode screen at the service's current track, handing over the playlist
            // the same way onItemClick does.
            case R.id.goto_current_track:
                if (playlist != null &&
                    audioService != null) {
                    boolean playlistCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (playlistCurrent && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast24769_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24769_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);

                        handled = true;
                    }
                }
                // A toast explains that nothing is playing. The item still counts as handled.
                if(!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    handled = true;
                }
                break;
            // The position is saved before expansion, so updateRecyclerView returns to the same
            // row afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // Send the event to analytics.
                Analytics.logEvent(
                    "Podcast", "Refresh",
                    "Podcast24769");
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class receives them.
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.stop:
                // Stop playing.
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // While the service is active, shares its now-playing text and the current item's URI.
            // Otherwise it describes the playlist's current track. If nothing applies, it falls
            // back to the activity name.
            case R.id.share: {
                String message = "";

                // Now-playing text equal to the no_track string is ignored, so the message does
                // not share a placeholder caption.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText );
                    }
                    
                    AudioItem metaSong = audioService.getCurrentItem();
                    
                    if (metaSong != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        
                        message += metaSong.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current track, and the message stays empty.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeTrack(currentItem);
                    }
                }
                
                // An empty message falls back to the activity name inside the listening_to string.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getActivityName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT , message);
                
                startActivity(shareIntent);

                handled = true;

                break;
            }
        }
    
        // Unhandled items, and the shuffle items, reach the base implementation.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
    
        return handled;
    }

    /**
     * Saves the list position on every pause, so a return to this screen scrolls to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Ends the configuration change window opened by onRetainCustomNonConfigurationInstance.
        lastRotation = false;
    }
    
    /**
     * On return to a stopped screen, an expandable playlist is refreshed according to the
     * manager's saved status. EXPANDED expands again, SAVED reloads if younger than one day, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Playlists built from resources do not need a refresh.
        if (playlistExpandable) {
            AdLoader.reset();

            // readStatus returns the status last recorded by the manager.
            PlaylistStatus status = Podcast24769_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24; // Maximum age of the saved playlist: one day.

                loadPlaylist(maxAge);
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
     * Fills the dialogs each time they are shown. The info dialog shows each section only when its
     * text is non-empty. The progress dialog picks a fetch task by track kind and starts it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is true and its view exists.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                if (infoView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    infoView.setText(title);
                }

                // Each section toggles its heading, divider and text together, so hidden sections
                // leave no gaps.
                View headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View dividerView =
                        trackInfoView.findViewById(R.id.artist_line);
                infoView =
                        (TextView) trackInfoView.findViewById(
                                R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                dividerView =
                        trackInfoView.findViewById(R.id.album_line);
                infoView =
                        (TextView) trackInfoView.findViewById(
                                R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView =
                        trackInfoView.findViewById(R.id.year_heading);
                dividerView =
                        trackInfoView.findViewById(R.id.year_line);
                infoView =
                        (TextView) trackInfoView.findViewById(
                                R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                infoView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                dividerView =
                        trackInfoView.findViewById(R.id.description_line);
                infoView =
                        (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);

                        // The scroll view is used to restore trackInfoScrollY, which is saved in
                        // onSaveInstanceState.
                        ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null) {
                            final ScrollView finalScrollView = scrollView;

                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can take effect.
                            finalScrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            finalScrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The item is copied to a final local so the listeners keep it even after the field is
            // cleared.
            final AudioItem track = gettingTrackInfoItem;
            
            if (track != null) {
                // Live streams are fetched from the stream itself with ShoutcastInfoTask.
                if (track.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the fetch, and the dialog opens with empty
                    // info.
                    if (isNewHtml(track.uri)) {
                        gettingTrackInfoItem = track;
    
                        TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(track, info);
                                }
                            };
    
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = track;
                    
                    TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(track, info);
                        }
                    };
                    
                    
                    // Bundled assets are opened from the APK and read with AssetInfoTask. Other
                    // URIs are fetched with RemoteInfoTask.
                    if(track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackFileName = track.uri;
    
                            // For example, URI "ep1.mp3" with folder "audio" opens
                            // "audio/ep1.mp3". A null or empty folder uses the URI as given.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && ! "".equals(audioFolder)) {
                                trackFileName = audioFolder + "/" + trackFileName;
                            }
    
                            assetTask.execute(getAssets().openFd(trackFileName));
                        } catch (IOException exception) {
                            // If the asset cannot be opened, the progress dialog is removed and
                            // the info dialog opens with empty info.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                        showTrackInfo(track, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }
                }
            } else {
                // Without an item, the progress dialog is removed. The removal is posted because
                // this runs while showDialog is still in progress.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Saves the track info and flag state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    
        // The item is stored only while a fetch is running. Its presence tells onCreate to restart
        // the fetch.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open and inflated.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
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
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    /**
     * Releases everything onStart acquired, in order. The playlist is saved unless the manager is
     * busy, the sync is cancelled, and the audio service is unbound. The cache is detached from
     * the adapter, a cache save is requested, and then the cache is unbound. Finally the receivers
     * and cached views are released.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy, so it does not overwrite a playlist still
        // being loaded or expanded.
        if (playlistExpandable) {
            if (!Podcast24769_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the task's loop stop at its next isCancelled check.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bound and starting flags are both reset, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Remove cache data from list view, if there.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        // Rows stop reading cache state before the cache service goes away.
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The save is requested while audioCacheService is still set, before it is nulled below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // The service reference is set to null here, unlike in the audio connection's disconnect
        // callback.
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarting = false;

            audioCacheService = null;
        }

        // Receivers are unregistered and nulled so the next onStart creates new ones.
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

        // Both views are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh indicator, if it is running.
        stopRefreshing();
    }

    /**
     * Overrides the base class's leave-hint handling with no action.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns from the system write-settings screen. If the permission is now held, the stored
     * sound request continues to the storage permission step. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only this request code is handled here. All results are also passed to the base class.
        if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set, since a cancel in the meantime resets them to -1.
                if (pendingRequestCode != NO_PENDING_REQUEST &&
                        pendingTrackIndex != NO_PENDING_REQUEST) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {

                pendingRequestCode = NO_PENDING_REQUEST;
                pendingTrackIndex = NO_PENDING_REQUEST;

            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 (M), the write-settings permission is granted at install, so the check returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // From M onwards, Settings.System.canWrite reports whether the user has allowed this app
        // to write system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }


    /**
     * Makes a track current and asks the service to play it from its saved progress. The item is
     * taken from the adapter. Nothing plays while the service is unbound, although the local
     * current index has already moved.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
    
        // A missing adapter gives a null item, and playback is skipped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioTrack = adapter != null ? (AudioItem) adapter.getItem(track) : null;
    
        if (audioTrack != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
    
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track);

                // Saved progress is sent as SEEK_TO. For example, progress 0 sends SEEK_TO 0, and
                // a negative value sends none.
                if (audioCacheService != null) {
                    int streamPosition =
                            audioCacheService.getProgress(audioTrack.uri);

                    // Zero is included, so a rewound track explicitly starts at the beginning.
                    if(streamPosition >= 0) {
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", streamPosition);
                    }
                }

                startService(startIntent);
                // The title view is looked up again after playback starts.
                trackTitleView = null;
    
                // The service is bound again if it was unbound, with the flag marking the bind in
                // flight.
                if (!audioServiceBound) {
                    audioServiceStarting = true;
                    bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Expands the refresh action view if the menu exists. Otherwise it records a deferred start,
     * which onCreateOptionsMenu completes.
     */
    private void startRefreshing() {
        boolean animationNeedsStarting = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            animationNeedsStarting = true;
        }
        // true only when the menu item is missing, so a later onCreateOptionsMenu does not start
        // the indicator twice.
        startProgressWhenReady = animationNeedsStarting;
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the activity's, is
     * synced with the service and shown. A missing saved playlist triggers an expansion, and an
     * expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched on the action string.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service with the
                // old list. A service with no playlist also counts as current.
                boolean playlistCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF and shuffle comes from getShuffleMode for every adopted
                // playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Podcast24769_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist first moves the service's current track into the new list, then
                    // updateRecyclerView shows it.
                    syncPlaylist(playlist);

                    updateRecyclerView();

                    // Only the load path saves again. Expansion saves through
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // The service is given the new list too, since it was using the old one.
                    if (playlistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or one too old, is rebuilt from resources.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistCurrent = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Podcast24769_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    updateRecyclerView();

                    if (playlistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The indicator stops after an expansion reply even if no playlist was returned.
                stopRefreshing();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant.
                String statusExtra =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a constant of
                    // the enum.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts. Neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Keeps the list and seek bar in step with the audio service while it plays this playlist.
     * State changes redraw rows, position changes move the seek bar, and errors appear in the
     * status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this playlist, which
            // isPlayingPlaylist checks.
            String action = intent.getAction();
            
            // Ignore media player messages if the service isn't playing this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // The broadcast indicates an update in the state of the
                // player.
                String stateName = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int type = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // A full redraw lets each row show its new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Reflect the movement in position in the UI.
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when missing.
                    int position = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The caption for the current song is changing
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Switching to a new track; nothing to update here.

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw rows, deletions of this list's files show
     * a toast, a loaded cache file starts a sync, and errors with text show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Status changes require no data, only a redraw.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Invalidate the list view so the caching status is redrawn.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The download has completed or the item is already in the local cache.
                String fromUri =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist.
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        playlist != null &&
                        playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(
                        Podcast24769.this,
                        R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String pathName =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files selected in onStart or on connect start a sync,
                // followed by a redraw.
                if (pathName != null &&
                        (pathName.equals("audio_cache.dat") ||
                        pathName.equals("Podcast24769_cache.dat"))) {
                    startCacheSync();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A download has been cancelled.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24769.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs on a background thread to reconcile cache records with storage and with the service.
     * For example, an item marked available whose file is gone becomes unavailable. A downloaded
     * item with its file becomes available, and without it returns to NONE. The result is true
     * when any record changed, so onPostExecute redraws rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Reads the activity's fields from the worker thread, copying the cache service to a local
         * once.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            final AudioCacheService audioCacheService = Podcast24769.this.audioCacheService;
            boolean cacheUpdated = false;

            // Nothing happens without both a playlist and a cache service, and the result is
            // false.
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                // With a service bound, the reconciliation also fixes playback statuses. Without
                // one, only file availability is checked.
                if (audioService != null) {
                    boolean playlistCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // track, so no track in this list is treated as current.
                    AudioItem currentTrack = playlistCurrent ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();

                    // isCancelled is checked before each item, so cancelling from onStop ends the
                    // loop promptly.
                    for (int index = 0;
                            index < playlistSize && !isCancelled();
                            index++) {
                        AudioItem track = playlist.getItem(index);

                        if (null == track) { continue; }

                        String fileUri =
                            track.uri;
                        boolean trackIsCurrent =
                            track.isSameAs(currentTrack);

                        // Only tracks the cache knows about have records to reconcile.
                        if (audioCacheService.isCached(fileUri)) {
                            CacheItem cacheItem =
                                    audioCacheService.getItem(fileUri);

                            // An available item needs both mounted storage and the file. Losing
                            // either marks it unavailable.
                            if (cacheItem.available) {
                                if (!(storageAvailable && hasLocalCopy(cacheItem.fileName))) {
                                    audioCacheService.setAvailable(fileUri, false);

                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.status ==
                                    CacheItem.CacheStatus.DOWNLOADED) {
                                // A downloaded but unavailable item is restored when its file is
                                // present. Otherwise its status returns to NONE.
                                if (storageAvailable && hasLocalCopy(cacheItem.fileName)) {
                                    audioCacheService.setAvailable(fileUri, true);
                                } else {
                                    audioCacheService.setStatus(
                                            fileUri,
                                            CacheItem.CacheStatus.NONE);
                                }

                                cacheUpdated = true;
                            }

                            CacheItem.CacheStatus state = cacheItem.status;

                            // Queued items start downloading only when downloads are allowed and
                            // the track is not a live stream.
                            if (downloadAllowed &&
                                state == CacheItem.CacheStatus.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    audioCacheService.startDownload(track.uri, false);
                                }
                            } else if (state == CacheItem.CacheStatus.PLAYING ||
                                    state == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING status left on a track that is no longer
                                // current becomes STOPPED.
                                if (!playlistCurrent || !trackIsCurrent) {
                                    // Mark the item as stopped, as it is no longer playing.
                                    audioCacheService.setStatus(fileUri,
                                            CacheItem.CacheStatus.STOPPED);

                                    cacheUpdated = true;
                                }
                            }
                        }

                        // If the service is playing or paused on this item, mark it accordingly.
                        if (playlistCurrent && trackIsCurrent) {
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                                }
                                cacheUpdated = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only availability is reconciled. Every other case is
                    // skipped with continue.
                    int playlistSize = playlist.size();
                    for (int index = 0;
                            index < playlistSize && !isCancelled();
                            index++) {
                        AudioItem track = playlist.getItem(index);

                        if (track == null) {
                            continue;
                        }

                        String fileUri = track.uri;

                        if (audioCacheService.isCached(fileUri)) {
                            CacheItem cacheItem =
                                audioCacheService.getItem(fileUri);

                            // An available item whose file is still present needs no change.
                            if (cacheItem.available) {
                                if (storageAvailable && hasLocalCopy(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setAvailable(fileUri, false);
                            } else {
                                // Unavailable items that were never downloaded are left alone.
                                if (cacheItem.status !=
                                        CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && hasLocalCopy(cacheItem.fileName)) {
                                    audioCacheService.setAvailable(fileUri, true);
                                } else {
                                    audioCacheService.setStatus(
                                            fileUri,
                                            CacheItem.CacheStatus.NONE);
                                }
                            }

                            cacheUpdated = true;
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        /**
         * Runs on the main thread and redraws rows only when a record changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The result must be true and the view must still exist.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called when the audio service binds. It takes the service from the binder, adopts or
     * supplies a playlist, starts a cache sync and runs any pending autoplay. The options menu is
     * then rebuilt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binderInterface) {
            // The binder holds a reference from which the service instance is read.
            audioService =
                    (AudioService) ((ServiceBinder) binderInterface).serviceRef.get();
            audioServiceBound = true;

            // If the service is bound completely and the playlist needs syncing, do so.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Sync the service and local playlists if the service has a valid playlist to
                // sync from.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds a non-empty version of this playlist, the
                    // activity adopts that instance so both share one current index and state. If
                    // the service has no playlist, or an empty one, it is given the activity's
                    // playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Get the tracks synced up and ready to play.
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service does not have a playlist yet. Sync the service with the local playlist.
                    audioService.setPlaylist(playlist);
                    // The player type is set when the service is given this playlist.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Update the cache states of the tracks.
                startCacheSync();

                // Fire it up, if asked to do so.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack takes priority over autoPlayOnResume, and both are cleared.
                    playTrack(autoPlayTrack);
                
                    autoPlayTrack = -1;
                    autoPlayOnResume = false;
                } else if (autoPlayOnResume) {
                    playTrack(0);
                
                    autoPlayOnResume = false;
                }
            }

            // Rebuilding the menu shows or hides "Go to current track".
            supportInvalidateOptionsMenu();
        }
        
        // Only the bound flag is cleared. The service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // After this, onStart will bind again on the next start.
            audioServiceBound = false;
        }
    };

    /**
     * Called when the cache service binds. It selects and merges the cache files, marks the
     * service active if it holds this playlist, then attaches the cache to the rows and starts a
     * sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            // The shared cache is selected first, then this podcast's file is merged into it. Each
            // load reports LOADED to AudioCacheServiceReceiver.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24769_cache.dat");

            // If the audio service already holds this playlist, it is marked active.
            if (audioService != null && playlist != null) {

                boolean playlistCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (playlistCurrent) {
                    audioService.setActive(true);
                }
            }

            // Get the tracks synced up and ready to cached.
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            startCacheSync();
        }

        // The adapter is detached from the lost cache, so rows stop reading it.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;

            // The stored snapshot is discarded together with the cache.
            cacheData = null;

            // Remove cache data from list view, if there.
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * An AsyncTask instance can execute only once, so each call creates a new task.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();

        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the manager to write the current playlist to its JSON file. The intent carries only the
     * file name, so the playlist itself goes through the manager's static slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24769.PlaylistManager.action.SAVE",
                null,
                Podcast24769.this,
                Podcast24769_PlaylistManager.class);

        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24769_playlist.json");

        // The playlist is placed in the slot before the service starts so that the manager reads
        // this one.
        Podcast24769_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent. Callers pass a distinct request code so
     * that each track's intent stays separate.
     */
    static PendingIntent createPlayPendingIntent(
        Context appContext, Playlist playlist, int trackIndex, String title, int requestCode) {

        // Flags 0 means an existing PendingIntent with the same request code and an equal intent
        // is reused as it is.
        PendingIntent result =
                PendingIntent.getService(
                    appContext,
                    requestCode,
                    createPlayIntent(appContext, playlist, trackIndex, title),
                    0);

        return result;
    }

    /**
     * Builds an AudioService PLAY intent that identifies the track by index and playlist id. It
     * also carries a PendingIntent that lets the service reload the saved playlist file. A null
     * playlist omits the id, and an empty title is left out.
     */
    private static Intent createPlayIntent(Context appContext, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null,
                appContext,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                2);

        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24769_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // The load intent is created by the manager and wrapped with its own fresh request code.
        Intent loadIntent =
                Podcast24769_PlaylistManager.createLoadIntent(appContext, "Podcast24769_playlist.json");
        PendingIntent loadPendingIntent =
            PendingIntent.getService(
                appContext,
                RequestCodes.next(),
                loadIntent, 0
        );

        // The service receives this PendingIntent as an extra and can start the load itself.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * true only when both references exist and the service holds this same playlist.
     */
    private boolean isPlayingPlaylist() {
        return
            audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Handles the player buttons. Play, pause and stop go to the service. Previous and next go to
     * the service when it plays this list, and otherwise only move the local current index. Repeat
     * cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            
            // Play hands this playlist to the service and starts the current track.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
    
                    Intent startIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist makes the track index 0.
                    startIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0); // Play current.
                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(startIntent);

                    // Send the event to analytics.
                    Analytics.logEvent(
                        "Podcast",
                        "Play",
                        "Podcast24769");
                }
            } else if(viewId == R.id.pause) {
                // Pause and Stop are sent whatever playlist the service is using.
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // If the service is on another playlist, only the local index moves, and the rows
                // are redrawn to show it.
                boolean playlistCurrent =
                    isPlayingPlaylist();
                if (playlistCurrent) {
                    Intent previousIntent =
                        new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(previousIntent);
                } else {
                    // Without a playlist, an error toast is shown.
                    if (playlist != null) {
                        // Move the playlist back to the previous song, if a playlist has been set up.
                        playlist.previous();
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        // No playlist exists yet.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next mirrors Previous, advancing with the MANUAL reason when the service is not
                // on this list.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), 
                        null, this, audioService.getClass());

                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Advance the playlist to the next song, if a playlist has been set up.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        // No playlist exists yet.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                }
            } else if (viewId == R.id.indicator_repeat) {
                // Calculate the next repeat mode and display it.
                Playlist.RepeatMode repeatMode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = null;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step. For example, ONE_TRACK becomes ALL_TRACKS with "repeating all songs".
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;

                        message = getString(R.string.repeat_is_off);
                        break;
                }

                // setRepeatMode applies the mode everywhere and shows the message.
                setRepeatMode(repeatMode, message);
            }
        }
    }

    /**
     * true when the device reports a phone radio. A missing TelephonyManager also counts as one.
     */
    private boolean isPhoneNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean onPhoneNetwork = false;

        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so for example a device without a
        // phone radio returns false.
        if(telephonyManager == null ||
            telephonyManager.getPhoneType() != 0)
        {
            onPhoneNetwork = true;
        }
        return onPhoneNetwork;
    }

    /**
     * Looks the time view up lazily and sets its text when the view exists.
     */
    private void setCurrentTimeText(String seekBarText)
    {
        // Find the current time view and update it.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(seekBarText);
        }
    }

    /**
     * Final step of setting a sound. It checks for mounted storage, a valid track that is not a
     * live stream, and, for a ringtone, a phone radio. It then asks SetRingtoneService to save the
     * file and apply it, and each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Mounted external storage is required before any other check.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (null != track) {
                    // Live streams cannot be saved, and the toast names the sound type.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // A ringtone is refused without a phone radio. Notifications and alarms
                        // are not restricted.
                        if (!isPhoneNetwork() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            // Ringtones can only be set on devices with a phone radio.
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        } else {
                            // Save a local copy of the track, if necessary.
                            Intent saveFileIntent =
                                new Intent(Podcast24769.this, SetRingtoneService.class);
                            // The service receives the item, the playlist's folder and the
                            // RingtoneManager type. Its result arrives as a SetRingtoneReceiver
                            // broadcast.
                            saveFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
                            saveFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            saveFileIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(saveFileIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Returns true only when the external storage state equals MEDIA_MOUNTED. A read-only state
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
    
        String externalStorageState = Environment.getExternalStorageState();
    
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            isMounted = true;
        }
    
        return isMounted;
    }

    /**
     * Maps a RingtoneManager type to its display name. For example, TYPE_ALARM gives alarm_sound.
     */
    private String getSoundTypeName(int soundType)
    {
        // TYPE_NOTIFICATION keeps this initial value.
        int resourceId = R.string.notification_sound;

        switch(soundType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }

        return getString(resourceId);

    }

    /**
     * First step of setting a sound when system settings cannot be written. It records the pending
     * action, explains the need, and on OK opens the system write-settings screen for this
     * package. The answer returns in onActivityResult with REQUEST_CAN_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stored first because the dialog listeners and onActivityResult read the fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener confirmListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the settings screen. Cancel, other buttons and dismissal all
                        // clear the pending pair.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the permission.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI opens the settings entry for this app instead
                                // of the general list.
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));

                                startActivityForResult(
                                    intent,
                                    REQUEST_CAN_WRITE_SETTINGS);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = NO_PENDING_REQUEST;
                                pendingTrackIndex = NO_PENDING_REQUEST;
                        }
                    }
                };

        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = NO_PENDING_REQUEST;
                        pendingTrackIndex = NO_PENDING_REQUEST;
                    }
                };

        // Show a dialog that explains how the write settings permission is needed.
        String requestReason =
                getString(R.string.write_settings_permission_request);

        // The shared confirm helper shows the explanation.
        showConfirmDialog(requestReason, confirmListener, cancelListener);
    }

    // Toggles the visibility of the current time view.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the time view and then flips the flag, so successive runs
            // alternate between visible and invisible.
            if (currentTimeView != null) {
                if (trackInfoBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped only when the time view exists.
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });

    // Updates the seek bar and time text every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Needs both the service and the seek bar. Without them the updater stops and does not
            // reschedule.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The updater reposts itself every 1000 ms only while the service is playing, so
                // it stops by itself after a pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast24769.this.progressUpdater, 1000L);
                }
            }
        }
    };
}
