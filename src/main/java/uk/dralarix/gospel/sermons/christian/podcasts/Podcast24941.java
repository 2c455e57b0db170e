/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, download, share,
 * set-as-sound and track-info actions for them through two bound services: a player service
 * (AudioService) and a cache service (AudioCacheService). The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded or expanded by a separate
 * playlist-manager service that returns its result in local broadcasts. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so those fields are live only between the two calls. Menus and buttons mostly
 * turn a choice into an Intent or a direct call on a service, while a background CacheStatusTask
 * brings each track's cache status into line with the files on storage and with what the player is
 * doing.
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
 * Activity for one podcast's episode list. refreshList gives the adapter this activity as all
 * three of its listeners, so taps come back to onItemClick and long presses come back to
 * onCreateItemContextMenu.
 */
public class Podcast24941 extends
        AndromoActivity
        implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /**
     * Request codes for the storage-permission prompt. Each code is also the pending group, so
     * onRequestPermissionsResult and requestStoragePermission can tell from it whether to set a
     * ringtone, notification or alarm sound.
     */
    protected static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    protected static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    protected static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from 1 to 3 so that it never matches a storage request code.
     */
    protected static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    // Context menu groups
    private static final int ACM_GROUP_SET_AS_RINGTONE = 1;
    /**
     * Each group ID marks one context-menu action, and the item ID of every entry is the
     * long-pressed track's playlist index. One group value therefore covers all tracks, and
     * onContextItemSelected switches on the group and reads the index from the item ID.
     */
    private static final int ACM_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int ACM_GROUP_SET_AS_ALARM = 3;
    private static final int ACM_GROUP_SHARE = 4;
    private static final int ACM_GROUP_TRACK_INFO = 6;
    private static final int ACM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int ACM_GROUP_DOWNLOAD_ONLY = 12;
    private static final int ACM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int ACM_GROUP_STREAM = 14;
    private static final int ACM_GROUP_PLAY = 15;
    private static final int ACM_GROUP_PAUSE = 16;
    private static final int ACM_GROUP_STOP = 17;
    private static final int ACM_GROUP_REWIND = 18;
    private static final int ACM_GROUP_DELETE = 19;
    /**
     * Assigned in serviceConnection.onServiceConnected and set to null only in onDestroy. The bind
     * is asynchronous, so almost every playback path checks this for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBinding is set when bindService is called and audioCacheBound when the connection
     * arrives. onStart uses the pair so it never binds twice, and onStop clears both after
     * unbinding.
     */
    private boolean audioCacheBound, audioCacheBinding;
    /**
     * Assigned when the cache connection arrives and set to null in onStop. While it is null,
     * context-menu actions fall back to starting the cache service with an Intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconcile task. startCacheStatusTask replaces it with a new instance on each
     * call, and onStop cancels the instance stored here.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * IDs for the managed dialogs that onCreateDialog creates and onPrepareDialog fills; the
     * track-info dialog shows the text fields below.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * The indeterminate progress dialog. Preparing it in onPrepareDialog is what starts the
     * metadata fetch.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. It is saved in onSaveInstanceState and
     * applied again after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. All six fields are saved and restored across
     * recreation, so the dialog can be drawn again without a new fetch.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    // The track whose info we are fetching
    AudioItem pendingTrack;
    /**
     * The running metadata fetch. Cancelling the progress dialog or destroying the activity
     * cancels it, and every completion path sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info came back null or empty. It is volatile, so a write
     * from the download listener is seen by the next read. isNewHtml compares against it, so a
     * second request for that same stream shows empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded. It decides between
     * the playlist-manager load path and a direct build from resources, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once and then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item kept from onCreateOptionsMenu, so startRefreshing and stopRefreshing can
     * expand or collapse its action view. It is null when the menu has no refresh item or has not
     * been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh that started before the menu existed. onCreateOptionsMenu sees it and
     * calls startRefreshing again once refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. The OK button and the cancel listener clear it.
     * onCreate passes a cache age of 0 instead of a day when it was set at save time.
     */
    boolean showingTrackInfo;
    /**
     * The playlist being shown. It is replaced by the service's own copy when both are the same
     * playlist, or by the manager's loaded or expanded copy.
     */
    private Playlist playlist;
    private CacheSnapshot adapterHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int savedPosition;
    int listIndexHint = -1; // For share title
    /**
     * Sound action and track index waiting for a permission answer. -1 in both means nothing is
     * pending, and every cancel, refusal and result path sets both back to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Static, so its value is shared by every instance of this activity. It gates the download
     * entries in the context menu.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One reused Toast, so quick repeat-mode taps replace the shown message instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    private int lastStatusColor = -536870913;
    private int lastStatusFlags = -536870913;
    /**
     * serviceBinding marks a bind in progress and serviceBound a live connection. onStart binds
     * only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm actions in onContextItemSelected run only when their
     * own flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls the Share context entry; showShareAction separately controls the share item in the
     * toolbar.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Static ad gate shared by all instances of this activity; shouldShowAds asks it with the key
     * "none".
     */
    private static AndromoActivity.AdGate sharedOptions = new AndromoActivity.AdGate();
    /**
     * Flipped by blinkTimer on each tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, where -1 means none. It is used once by
     * refreshList or onServiceConnected, whichever first sees both a playlist and a service, and
     * is then reset to -1.
     */
    private int pendingTrackIndex = -1;

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24941_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedOptions.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the base ads and then the banner in contentAdLayout. onCreate also loads that same
     * banner itself.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, restores dialog, status and refresh state from a saved bundle, and then
     * picks how the playlist is obtained: a manager load, a direct build from resources, or
     * waiting for a manager job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24941_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Records whether a track-info fetch or dialog must survive this recreation. That changes
        // the cache age used for the load below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was cut off by the recreation, which counts as
            // getting track info.
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status message is shown again in the title view.
            if (statusText != null) {
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing. refreshList and onServiceConnected both read it.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new job is started, and its
        // broadcast delivers the playlist instead.
        if (!Podcast24941_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24941_track_types, R.array.Podcast24941_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a plain first start this is DAY_IN_MILLIS, so a saved playlist up to one day
                // old can be used. When a track-info dialog or fetch was carried over, 0 is passed
                // as the maximum age.
                long cacheTime = (!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(cacheTime);
            } else {
                // Non-expandable case: the playlist is built at once from the four resource arrays
                // with fixed modes and shown, with no manager involved.
                Playlist.PlaylistExpander items = new Playlist.PlaylistExpander(this);
                items.path = "Podcast24941/podcast_playlist_407387_214224_24941";
                Playlist.PlaylistExpander expanded = items.fromResources(this, R.array.Podcast24941_track_files, R.array.Podcast24941_track_titles, R.array.Podcast24941_track_descriptions, R.array.Podcast24941_track_types);
                expanded.source = Playlist.PlaylistSource.MANUAL;
                expanded.shuffleMode = currentShuffleMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941_Episode";
                playlist = expanded.build();
                // Only this direct build calls refreshList here. On the manager paths it is called
                // from PlaylistManagerReceiver when the result arrives.
                refreshList();
            }
        } else {
            // Only a fresh start needs these flags worked out. After recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24941_track_types, R.array.Podcast24941_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress while an expansion is still running. startRefreshing
            // defers this until the menu exists.
            if (Podcast24941_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for the track at index. Which entries appear depends on whether
     * the cache service is bound, whether the track is remote with no local copy, its cache
     * status, and whether it is the service's current track on this same playlist. With no cache
     * service bound, only Share can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem track = playlist.getItem(index);
        if (track != null) {
            menu.setHeaderTitle(track.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            boolean isCurrentTrack = true;
            // Remote track with no local copy: download, cancel and stream entries follow the
            // cache status. Any other track goes to the branch below, which offers play, pause,
            // stop, rewind and delete.
            if (track != null && track.isRemote() && !track.isLocalFile() && !audioCacheService.hasLocalFile(track.uri)) {
                if (showDownloadOptions) {
                    CacheItem.CacheStatus status;
                    // Example: status NONE passes every test, so both Download and Play and
                    // Download are added. Status QUEUED fails the first test, so neither is added.
                    boolean isDownloadable = audioCacheService != null
                            && (status = audioCacheService.getStatus(track.uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (isDownloadable) {
                        // A track that is already streaming gets only Download, not Download and
                        // Play.
                        if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(ACM_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(ACM_GROUP_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
                    }
                }
                // If download in progress, add cancel
                boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING);
                if (isDownloading) {
                    menu.add(ACM_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus;
                // Stream is offered unless the track is streaming, downloading, downloaded or
                // playing. A QUEUED track can still be streamed.
                boolean canStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getStatus(track.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(ACM_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // isCurrentTrack starts true and is cleared unless the service holds this same
                // playlist and index is its current item.
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                    isCurrentTrack = false;
                }
                // isCurrentTrack can only be true when audioService is non-null, so these calls
                // need no further null check.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(ACM_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(ACM_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(ACM_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(track.uri) > 0) {
                    menu.add(ACM_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                    isCurrentTrack = false;
                }
                // This branch reads the state stored on the playlist instead of asking the
                // service.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered for any track other than the one playing now, and for the
                // current track when it is paused or stopped.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(ACM_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    // Pause also covers Preparing, so a track that is still loading can be paused.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(ACM_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(ACM_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(ACM_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(track.uri) > 0) {
                    menu.add(ACM_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache reports a local file for the track.
                if (track != null && audioCacheService.hasLocalFile(track.uri)) {
                    menu.add(ACM_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added even when the cache service is not bound.
        if (shareEnabled) {
            menu.add(ACM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the chosen entry on the track whose playlist index is the item ID. Actions that need a
     * service either call the bound service directly or, when it is not bound, build an Intent
     * that is started after the switch. logPlay records one analytics event for play actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // -1 is not a playlist index, so such an item goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem track;
        Intent intent = null;
        boolean logPlay = false;
        switch (menuItem.getGroupId()) {
            case ACM_GROUP_TRACK_INFO:
                if (playlist != null) {
                    track = playlist.getItem(itemId);
                    // The fetch itself starts in onPrepareDialog when the progress dialog is
                    // shown.
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case ACM_GROUP_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    // With write-settings access, go straight to the storage-permission step.
                    // Without it, first send the user to the system settings screen, and
                    // onActivityResult continues from there.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case ACM_GROUP_SET_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case ACM_GROUP_SET_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
                    }
                }
                break;
            case ACM_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            String title = describeTrack(track);
                            // title is describeTrack's text. Only an empty one is replaced by the
                            // app-name form of the listening_to string.
                            String subject = (title.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, listIndexHint)) : title;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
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
            case ACM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    track = playlist.getItem(itemId);
                    // Live streams cannot be downloaded, so nothing happens for them.
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from other play
                        // intents, since PendingIntents that differ only in their extras would
                        // otherwise match.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, track.title, requestCode);
                        if (pendingIntent != null) {
                            // When the cache is bound, the autoplay intent is handed over
                            // directly. When it is not, the cache service is started with the same
                            // URI, autoplay flag and PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            // Counted as a play even though playback waits for the download.
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ACM_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    track = playlist.getItem(itemId);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Not bound: the Intent is started after the switch. Bound: the download
                        // starts at once through the service.
                        if (audioCacheService == null) {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.startDownload(track.uri, false);
                        }
                    }
                }
                break;
            case ACM_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case ACM_GROUP_STREAM:
            // Stream and Play share one path: playTrackAt sets the index and asks the service to
            // play, seeking to the saved progress.
            case ACM_GROUP_PLAY:
                playTrackAt(itemId);
                logPlay = true;
                break;
            case ACM_GROUP_PAUSE:
                // Pause and Stop act only when this exact track is the service's current one, so
                // an out-of-date menu cannot pause some other track.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // playerType 2 matches the PLAYER_TYPE extra that this activity sends in every
                    // play and start intent.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case ACM_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            case ACM_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean isUpdateNow = false;
                    // Current track: seek the player to 0 and clear the saved progress. Other
                    // track: only clear the saved progress. In both cases the list is redrawn so
                    // the rows reflect it.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        isUpdateNow = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        isUpdateNow = true;
                    }
                    if (isUpdateNow) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ACM_GROUP_DELETE:
                if (playlist != null) {
                    track = playlist.getItem(itemId);
                    if (track != null) {
                        // Not bound: a DELETE Intent is started after the switch. Bound: the
                        // cached item is deleted at once.
                        if (audioCacheService == null) {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Only the download and delete paths without a bound cache, and pause and stop, leave an
        // Intent to start here.
        if (intent != null) {
            startService(intent);
        }
        if (logPlay) {
            Analytics.logEvent("Podcast", "Play", "Podcast24941");
        }
        return true;
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so true is returned. From M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the sound action and the item, then asks the user to open the system write-settings
     * screen for this package. Cancel, a back press or an outside touch clears the pending pair,
     * so onActivityResult has nothing to continue.
     */
    private void requestWriteSettingsPermission(int permissionRequestWriteExternalStorage, int itemId) {
        pendingPermissionGroup = permissionRequestWriteExternalStorage;
        pendingPermissionItem = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only. The
                                // result comes back to onActivityResult under
                                // PERMISSION_REQUEST_WRITE_SETTINGS.
                                writeSettingsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                // Cancelled
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener that switches on which. Dismissing the dialog any other way
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * On return from the write-settings screen: if access is now granted and a sound action is
     * still pending, move on to the storage step; otherwise drop it. Every request code also
     * reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player bar buttons and the mode indicators. Prev and Next drive the service only
     * when it plays this playlist; otherwise they just move this playlist's current index and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist first, so Play here also switches the service
                // away from whatever it held before.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                Analytics.logEvent("Podcast", "Play", "Podcast24941");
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
                return;
            }
            if (playlist != null) {
                // With the service not on this playlist, Previous only moves the highlighted index
                // and nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                return;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Fills the track-info dialog from the saved fields. For the progress dialog it starts the
     * fetch, whose callback removes that dialog and shows the track-info dialog. Because this runs
     * on every showDialog, each showing of the progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                boolean showAlbum, showArtist, showYear, showShoutcast, showDescription;
                // Filled only while showingTrackInfo is set and the inflated view exists. Each row
                // with empty text is hidden together with its heading and divider line.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A blank title shows the no-title string, so the row is never empty.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View separator = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    showArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (showArtist) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    separator = trackInfoView.findViewById(R.id.album_heading);
                    separatorLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    showAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (showAlbum) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    separator = trackInfoView.findViewById(R.id.year_heading);
                    separatorLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    showYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (showYear) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    showShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (showShoutcast) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    separator = trackInfoView.findViewById(R.id.description_heading);
                    separatorLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    showDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (showDescription) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, letting the restored
                            // offset apply to the measured description.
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
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The track chosen in onContextItemSelected. If it is null, the progress dialog is
                // removed and an error toast is shown.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams are queried with Downloader for status and listener figures.
                    // Other tracks have their title, album, artist and year read by AssetInfoTask
                    // or StreamInfoTask.
                    if (track.type.isLiveStream()) {
                        // A stream whose last fetch came back empty skips the request and shows
                        // empty info at once.
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            Downloader.Listener downloadListener = new Downloader.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // A null result, or the shared empty instance compared by
                                    // reference, marks this URI as bad for next time.
                                    if (info == null || info == TrackInfo.empty()) {
                                        lastBadHtml = track.uri;
                                    }
                                    showTrackInfo(track, info);
                                }
                            };
                            Downloader task = new Downloader(downloadListener);
                            pendingTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                // The fields are copied into finals before posting, so the
                                // Runnable does not depend on trackInfo.
                                final String title = trackInfo != null ? trackInfo.title : null;
                                final String album = trackInfo != null ? trackInfo.album : null;
                                final String artist = trackInfo != null ? trackInfo.artist : null;
                                final String year = trackInfo != null ? trackInfo.year : null;
                                pendingTask = null;
                                pendingTrack = null;
                                // The dialog changes are posted to the handler, so they run on the
                                // thread that created the activity whatever thread calls the
                                // listener.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // A missing title in the metadata falls back to the
                                            // playlist title. The description always comes from
                                            // the playlist item.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened as a file descriptor, with the playlist folder in
                        // front when one is set. Example: folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            pendingTask = task;
                            try {
                                String path = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            applyTrackInfo(track, TrackInfo2.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            pendingTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Podcast24941.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates the two managed dialogs. The track-info layout is inflated here and kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs cancels the task, clears the fetch state and
                // removes the dialog, so the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * True for a non-null URI that differs from the last bad one; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state, then posts to the handler: the progress dialog is removed, the
     * fields are filled by applyTrackInfo, and the track-info dialog opens scrolled to the top.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real info, the title gets the current song
     * after a blank line, and the stream field lists online status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Without it only the playlist title is shown.
     * Artist, album and year are always blanked.
     */
    private void applyTrackInfo(AudioItem track, TrackInfo2 info) {
        String shoutcast;
        // Compares by reference against the shared empty instance. Example: title "Radio" with
        // song "Hymn" becomes "Radio", two line separators, then "Hymn".
        if (info != null && info != TrackInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? (track.title + crlf + crlf + info.getSongTitle()) : track.title;
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + crlf + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + crlf + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Binds the player and cache services unless they are already bound or binding, and registers
     * the four local receivers. Each receiver is registered only while its field is null, and
     * onStop sets the fields back to null, so every start after a stop registers each one exactly
     * once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (serviceBound || serviceBinding) {
            // Already done
        } else {
            serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the player service if needed; serviceConnection fills
            // audioService later.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding it in onStop does not by
            // itself end it.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24941_cache.dat");
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the fetch, dialog text and scroll, refresh flags and status text under the same keys
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                // The live scroll offset is read only while the dialog is up. Otherwise the key is
                // left out and onCreate restores 0.
                trackInfoScrollY = scroll.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back to a stopped activity, an expandable playlist picks up what the manager finished
     * in the meantime. EXPANDED starts another expansion, and SAVED reloads the file with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus expandStatus = Podcast24941_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem testItem = menu.findItem(R.id.goto_current_track);
        if (testItem != null) {
            // Go to current track is shown only when the service holds this playlist and the
            // playlist has a current index.
            final boolean hasTrack = (playlist != null && audioService != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1 : false;
            testItem.setVisible(hasTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, shows share as an icon that is always visible, and keeps the refresh item
     * only when needRefreshAction is set. A refresh started before this point has its progress
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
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
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Items not handled here, including both shuffle items, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;
        switch (item.getItemId()) {
            // Opens the episode screen at the current index. The playlist is handed over through
            // the manager's static current-playlist slot, not as an extra.
            case R.id.goto_current_track:
                boolean canShowCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    canShowCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    canShowCurrentTrack = canShowCurrentTrack && (currentIndex != -1);
                    if (canShowCurrentTrack) {
                        intent = new Intent(this, Podcast24941_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24941_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (!canShowCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
                break;
            // Saves the scroll position so the list can return to it, then starts a full expansion
            // with progress shown.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24941");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String title = "";
                // While the service is active, the share text names its now-playing text followed
                // by the current URI. Example: text "Morning" and uri "u" give the listening_to
                // string for "Morning", then a space and "u". The no_track text is left out.
                if (audioService != null && audioService.isActive()) {
                    String stationName = audioService.getNowPlayingText();
                    if ((stationName != null) && stationName.length() > 0 && !stationName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, stationName);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        title = (title.length() > 0) ? title + " " + nowPlayingItem.uri : nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, listIndexHint));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            default:
                handled = false;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * private preferences file, and shows toastMessage if it is given. The options-menu callers
     * pass null, so they show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) { // Defensive
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the mode is stored before this returns.
                editor.commit();
            }
        }
        if ((toastMessage != null) && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Cancels any running fetch and drops the service reference. Unbinding already took place in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each time the activity leaves the foreground, it stores the scroll position and the playback
     * state.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * task, unbinds the player, detaches the cache from the adapter, calls requestSaveCache,
     * unbinds the cache and unregisters the four receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager reports that a save or expansion is already in progress.
        if (playlistExpandable && !Podcast24941_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops its cache reference before the cache service is unbound and set to
        // null.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCache((CacheSnapshot) null);
        }
        // Called before audioCacheService is set to null below, so it receives the bound instance
        // when there is one.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // titleView is looked up again by showStatus the next time it is needed.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Runs the pending sound action when the first grant result is GRANTED; an empty result array
     * does nothing. Whatever the request code, the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Without storage permission, shows a rationale dialog first when the platform asks for one,
     * and otherwise requests the permission directly. With permission, sets the sound at once and
     * clears the pending pair. The request code is the sound group, so onRequestPermissionsResult
     * knows which type to set.
     */
    private void requestStoragePermission(final int group, final int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionGroup, which equals
                                        // group unless it was changed while the dialog was open.
                                        ActivityCompat.requestPermissions(Podcast24941.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
            }
        } else {
            // Already have permission, do the thing
            switch (group) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setTrackAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setTrackAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setTrackAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Checks for mounted external storage, a valid non-live track and, for a ringtone, a phone
     * radio. It then passes the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check ends in a toast that names the problem.
     */
    private void setTrackAsSound(int item, final int ringtoneType) {
        boolean haveExternal = isExternalStorageMounted();
        if (haveExternal) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                selectedItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only a ringtone needs telephony; notification and alarm sounds can be
                        // set without it.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is done by SetRingtoneService; its broadcasts go to
                            // ringtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),  Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String soundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * -1 is ignored, so the last real position is kept.
     */
    @Override
    protected final void onPositionChanged(final int position, final int offset) {
        if (position != -1) {
            savedPosition = position;
        }
    }

    //
    //  Intent utilities
    //

    private void expandPlaylist() {
        // Puts a template playlist in the manager's static slot, then starts the manager's EXPAND
        // action with the four resource array IDs and asks it to save the result to the JSON file.
        // The result arrives as PLAYLIST_EXPANDED, and progress is shown until then.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24941_PlaylistManager.class);
        Playlist.PlaylistExpander dir = new Playlist.PlaylistExpander(this);
        dir.path = "Podcast24941/podcast_playlist_407387_214224_24941";
        dir.source = Playlist.PlaylistSource.MANUAL;
        dir.shuffleMode = currentShuffleMode();
        dir.repeatMode = Playlist.RepeatMode.OFF;
        dir.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941_Episode";
        Podcast24941_PlaylistManager.setCurrentPlaylist(dir.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24941_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24941_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24941_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24941_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24941_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the second by expanding.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.action.LOAD", null, this, Podcast24941_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24941_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static slot, not as an extra, so the slot is
     * set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.action.SAVE", null, this, Podcast24941_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24941_playlist.json");
        Podcast24941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Create a PendingIntent for a play request.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int wantTrackIndex, String title, int requestCode) {
        // With flags 0, an existing PendingIntent with the same request code and matching intent
        // is returned unchanged, so callers pass a fresh code from RequestCodes.
        Intent intent = createPlayIntent(context, playlist, wantTrackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the AudioService PLAY intent with the track index, player type 2, playlist id, the
     * manager's action prefix, an optional title, and a nested PendingIntent for the manager's
     * load action on the same JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int wantTrackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", wantTrackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24941_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24941_PlaylistManager.createLoadIntent(context, "Podcast24941_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text: the title, then album, artist and date in parentheses, then the URI, all
     * wrapped in listening_to. Example: title "Ep 1", artist "Host", no album or date, uri "u"
     * gives the listening_to string for "Ep 1 (Host) u". With no title only the URI is used, and a
     * null track gives an empty argument.
     */
    private String describeTrack(AudioItem track) {
        String result = "";
        if (track != null) {
            String identifier = track.title;
            if (identifier != null && identifier.length() > 0) {
                String album = track.album;
                String singer = track.artist;
                String date = track.date;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasSinger = ((singer != null) && (singer.length() > 0));
                boolean hasDate = ((date != null) && (date.length() > 0));
                if (hasAlbum || hasSinger || hasDate) {
                    String details = identifier + " (";
                    Date dateParsed;
                    if (hasAlbum) {
                        details += album;
                        if (hasSinger) {
                            details += ", " + singer;
                        }
                        if (hasDate) {
                            // The date string is parsed and shown as an abbreviated date with no
                            // time.
                            dateParsed = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasSinger) {
                        details += singer;
                        if (hasDate) {
                            dateParsed = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {    // hasDate
                        dateParsed = DateParser.parse(date);
                        details += DateUtils.formatDateTime(this, dateParsed.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    identifier = details + ")";
                }
                // identifier is non-empty here because the title was, so the URI always follows a
                // single space.
                result = (identifier.length() > 0 ? identifier + " " : identifier) + track.uri;
            } else if (track.uri != null && track.uri.length() > 0) {
                result = track.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    //
    // Adapter methods
    //

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. The episode screen gets the index as an extra and the
        // playlist through the manager's static slot, and its launch is wrapped in an
        // IntentLauncher passed to AdLoader.showInterstitial.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24941_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24941_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    //
    //  Utilities
    //

    private void showStatus(String statusId) {
        // The text is kept for onSaveInstanceState even when the title view cannot be found.
        statusText = statusId;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusId);
        }
    }

    private String statusText;

    /**
     * The view is looked up once and cached; until it exists, calls have no visible effect.
     */
    private void setTimeText(String timeId) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeId);
        }
    }

    /**
     * Formatting is left to TimeFormatter; seekBarUpdater shows "0:00" itself for a -1 position.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean updatePlayerControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean usesAudioCache() {
        return true;
    }

    private static boolean updateModeIndicators() {
        return false;
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * With a menu, the refresh item's action view is expanded now and nothing is deferred. Without
     * one, startProgressWhenReady stays true until onCreateOptionsMenu calls this again.
     */
    private void startRefreshing() {
        boolean startNow = true;
        if (refreshMenuItem != null) {
            startNow = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // In case this is called before we create the menu
        startProgressWhenReady = startNow;
    }

    /**
     * Collapses the refresh action view and cancels any deferred start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Supplies the shuffle mode given to every playlist this activity builds, expands or receives
     * from the manager.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Each call replaces cacheStatusTask with a new running task; onStop cancels the one stored
     * there.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    // Keeps the service's playlist in step with a newly loaded copy of it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches this.playlist nor is the same playlist as
        // newPlaylist, nothing changes. Otherwise the service's current index is carried over to
        // newPlaylist, found by item when the index no longer lines up, newPlaylist takes the
        // service's state, and it replaces the service's playlist. When the service has no
        // playlist, only the replacement happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3, but the reloaded list holds a different
                    // item there. The current item is searched for by equality and then by URI,
                    // and if it is found at 5 that index is set. If it is not found, the index
                    // stays -1 and newPlaylist's index is left alone.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    //
    // Nested types
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the shown playlist with the
     * manager's copy, reset its modes, sync the service and redraw. NOT_LOADED falls back to
     * expansion. An ERROR whose status is ERROR_EXPANDING ends the progress display, and SAVED
     * changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean isServicePlaylist = true;
            if (isLoaded) {
                // isServicePlaylist is worked out against the old playlist before it is replaced.
                // It is false with no service, and true when the service has no playlist or the
                // same one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlaylist = false;
                }
                // Both result paths reset repeat to OFF and shuffle to currentShuffleMode,
                // replacing whatever modes the loaded copy carried.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast24941_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved straight back. The expanded path does not save
                    // because its request already asked the manager to save.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    updateModeIndicators();
                    updatePlayerControls();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast24941_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress stops even when the manager supplied no playlist.
                stopRefreshing();
                return;
            }
            // Only the ERROR action reads a status; SAVED and any other action fall through with
            // no effect.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Ignores every player broadcast unless the service plays this playlist. State changes redraw
     * the list, position changes move the seek bar and time text when they exist, and errors show
     * their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isThisServicePlaying = isPlayingThisPlaylist();
            if (!isThisServicePlaying) {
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
                if (seekBar != null) {
                    // The seek bar and time text take the broadcast position directly, with 0 when
                    // the extra is missing.
                    int seekTo = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setTimeText(formatTime(seekTo));
                } else {
                    updatePlayerControls();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    // Service Connection listener methods
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection: if the service holds the same non-empty playlist, its copy is
            // adopted; if it holds none or an empty one, it is given this one; a different
            // playlist is left alone. Then the cache reconcile starts and any pending autoplay is
            // used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing the service's object keeps this list and the service on the same
                    // current index and playback state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(usesAudioCache());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(usesAudioCache());
                }
                startCacheStatusTask();
                // A requested track wins over autoplay. Both are cleared so neither runs again on
                // the next connection.
                if (pendingTrackIndex >= 0) {
                    playTrackAt(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu, so Go to current track reflects the newly connected
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound changes here; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Cache broadcasts: a status change redraws the list, a reload of either cache file starts a
     * new reconcile and redraws, a deleted file that belongs to a listed track shows a toast, and
     * an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter;
                if ((adapter = recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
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
                        final int track = playlist.indexOfUri(fromUri);
                        if (track != -1) {
                            Toast.makeText(Podcast24941.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this activity selects and merges start a refresh.
                if (filename != null && (
                        filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24941_cache.dat"))
                ) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24941.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True only when there is a service and a playlist, and the service holds the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Callers pass a cache item's fileName. The result is true when the file at the path the cache
     * service gives for it exists on disk.
     */
    private boolean isCached(String fromUri) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getFilePath(fromUri)).exists();
    }

    /**
     * Checks whether the playlist files are cached and brings their playing/downloading/queued status up to date.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
        public CacheStatusTask() {
        }

        /**
         * Runs off the main thread while the cache is bound and walks every playlist item. An
         * available item whose file is gone becomes unavailable; a DOWNLOADED item with a file
         * becomes available, and one without drops to NONE. With a player bound it also starts
         * queued downloads, marks PLAYING or STREAMING tracks that are not being played as
         * STOPPED, and marks the current track STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            AudioCacheService audioCacheService = Podcast24941.this.audioCacheService;
            boolean didSomething = false;
            if (playlist != null && audioCacheService != null) {
                // When isExternal is false every file counts as missing, so every available item
                // is set unavailable.
                boolean isExternal = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // and isCurrentTrack is then only used together with isCurrentPlaylist.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    didSomething = false;
                    // isCancelled is checked for each item, so cancelling from onStop ends the
                    // walk early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                if (cacheItem.available) {
                                    // Example: an item marked available whose file was deleted, or
                                    // whose storage is unmounted, is set unavailable.
                                    if (!(isExternal && isCached(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(trackUri, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isExternal && isCached(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    didSomething = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are downloaded only when StorageUtils allows
                                // downloads and the track is a remote file that is not a live
                                // stream.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.startDownload(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                    didSomething = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                }
                                didSomething = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only availability is corrected; play states are left
                    // as they are.
                    final int count = playlist.size();
                    didSomething = false;
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                if (cacheItem.available) {
                                    if (isExternal && isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(trackUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternal && isCached(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            return didSomething;
        }

        @Override
        protected void onPostExecute(Boolean didSomething) {
            // A cancelled run, a run that changed nothing, or a run with no list view skips the
            // redraw.
            if (isCancelled() || !didSomething || recyclerView == null) {
                return;
            }
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connection: select the shared cache, merge this podcast's file, mark the player active if
     * it plays this playlist, give the adapter the cache and start a reconcile. On disconnection
     * the adapter loses its cache; audioCacheService itself is cleared only by onStop.
     */
    class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24941_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            adapterHolder = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    }

    private AudioCacheServiceConnection audioCacheConnection = new AudioCacheServiceConnection();

    /**
     * Each tick flips the current-time text between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, and reposts itself every 1000
     * ms while the service is playing. A -1 position shows "0:00". With no seek bar it only calls
     * updatePlayerControls.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast24941.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                updatePlayerControls();
            }
        }
    };

    /**
     * Creates the adapter on the first call, or gives the existing one the current playlist and
     * cache. It then restores the scroll and uses up a pending track request. Example:
     * AutoPlayTrack 4 with the service stopped plays track 4; with the service paused on this same
     * playlist it does not play, but the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as all three listeners, plus the cache, which is
            // still null if the cache service has not connected yet.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, this.audioCacheService, R.layout.podcast_list_row_podcast24941));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // If the player is idle or paused on another playlist, start playing the requested track
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the index, then asks the service to play that track, starting from the cache's saved
     * progress when it is known. titleView is reset so the next status lookup finds it again, and
     * a bind starts if the service is not bound. Nothing is sent while audioService is null or the
     * adapter has no item.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seek = audioCacheService.getProgress(track.uri);
                // Example: saved progress 90000 adds SEEK_TO 90000, and a negative result adds no
                // seek.
                if (seek >= 0) {
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek);
                }
            }
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the playback state name
     * and current index, in this activity's own preferences file.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) { // Defensive
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the stored row, or to 0 if none was saved. The playback fields stored alongside
     * it are not read here.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) { // Defensive
            int indexSetting = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(indexSetting);
            }
        }
    }
}
