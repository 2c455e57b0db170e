/*
 * Shows one podcast playlist in a RecyclerView and drives playback, downloads and per-episode
 * actions through a bound AudioService and AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers; onStop unbinds them, drops cacheService and
 * unregisters the receivers. The playlist is either built in place from resource arrays or, when
 * expandable, requested from the Podcast24879_PlaylistManager service, whose broadcasts swap the
 * loaded or expanded playlist into both the activity and the audio service. Context-menu group ids
 * link onCreateItemContextMenu to onContextItemSelected, with the item id carrying the row
 * position. A CacheRefreshTask brings cache entries in line with files on disk and with the
 * player, then redraws the list.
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

public class Podcast24879
    extends AndromoActivity
    implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{
    /**
     * Last status or error text written to the track title view; it is saved in the instance state
     * and reapplied in onCreate so it survives recreation.
     */
    private String statusText;
    /**
     * Newest cache refresh task started by runCacheRefreshTask; onStop cancels it and clears the
     * field.
     */
    private Podcast24879.CacheRefreshTask cacheTask;
    /**
     * View inflated for the track-info dialog (id 2); onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved and restored so a recreated dialog
     * reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them, onPrepareDialog displays
     * them, and they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown; it is saved as a
     * parcelable so the lookup can restart after recreation, and cleared once a result arrives or
     * the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose uri equals this value is shown with empty info instead of being fetched;
     * see isNewHtml. It is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is obtained through the playlist manager service; this decides
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first chance refreshList or the audio connection gets plays track 0; both
     * clear it afterwards.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item whose action view is expanded while the playlist is being expanded; null
     * when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed, so onCreateOptionsMenu
     * starts it later; saved in the instance state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; the OK button and cancel both clear it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Gates the download entries of the item context menu for remote episodes.
     */
    private static boolean downloadEnabled = true;
    private Playlist playlist;
    private CacheSnapshot cacheItems;
    private SeekBar progressBar;
    private TextView currentTimeView;

    private TextView titleView;

    /**
     * Last header colour handed to applyThemeColors that was not -1.
     */
    private int lastHeaderColor;
    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int currentIndexHint = -1;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row position of a set-as request
     * that is waiting for a permission dialog, the system request or the write-settings screen; -1
     * in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Play mode read from PodcastPreferences in each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private AudioService audioService;
    /**
     * Single toast reused by setRepeatMode so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Shared gate consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate prefsHelper = new AndromoActivity.AdGate();

    private int seekFlag = -536870913;
    private int seekFlagOld = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set as soon as bindService
     * is issued so onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Receives the audio service; when the activity has a playlist, it either gives it to an idle
     * service or adopts the service's copy of the same playlist, then refreshes the cache view and
     * runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // A service already playing a different playlist is left alone: only an empty service
            // gets this playlist, and an equal one is adopted.
            if (playlist != null && audioService != null)
            {
                Playlist boundPlaylist = audioService.getPlaylist();
                if (boundPlaylist == null || boundPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(boundPlaylist))
                {
                    // Adopting the service's instance means the list shows the service's current
                    // index and playback state rather than the activity's separate copy.
                    playlist = boundPlaylist;

                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(boundPlaylist);
                    }
                }

                // The player state is now known, so cache statuses such as PLAYING or PAUSED can
                // be recomputed.
                runCacheRefreshTask();

                // An explicit track from the launching intent wins over the generic autoplay flag;
                // both are reset so autoplay happens at most once. Unlike refreshList, this path
                // does not check whether the service is stopped or paused first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu, whose go-to-current-track item depends on the service
            // holding this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, loads this screen's cache files into it and hands it to the list
     * adapter so rows can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file and then merges this podcast's own cache file into it;
            // the LOADED broadcast handler accepts exactly these two names.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24879_cache.dat");

            // Marks the audio service active again when it is holding this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            runCacheRefreshTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On an unexpected disconnect the snapshot is dropped and the adapter loses its cache,
            // so rows stop showing cache status until the service reconnects.
            cacheBound = false;
            cacheItems = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * cacheBound and cacheBinding follow the same pattern as serviceBound and serviceBinding, but
     * for the cache connection.
     */
    private boolean cacheBound = false;

    private boolean cacheBinding = false;

    /**
     * Bound cache service; null until onServiceConnected and set back to null in onStop after
     * unbinding.
     */
    private AudioCacheService cacheService;

    /**
     * Permission flags for the set-as-ringtone, notification and alarm context actions;
     * onContextItemSelected ignores those groups while the matching flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Local broadcast receivers, each non-null only while registered; onStart creates and
     * registers the missing ones and onStop unregisters and clears them.
     */
    private Podcast24879.AudioCacheServiceReceiver cacheReceiver;

    private Podcast24879.AudioServiceReceiver audioReceiver;

    private Podcast24879.SetRingtoneReceiver ringtoneReceiver;

    private Podcast24879.PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * shareAllowed adds Share to each row's context menu and enables its handler; shareMenuVisible
     * keeps the Share action in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility state used by the blink runnable; it flips after every run.
     */
    private boolean timeBlinkVisible = false;

    // Toggles the visibility of the current time label
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after applying, so consecutive runs alternate between visible and
                // invisible.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Created during construction on the activity's thread, so runnables posted to it (dialog
     * changes in showTrackInfo and onPrepareDialog) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service's playback position into the seek bar and the current-time label, then
     * reposts itself after 1000 ms while the service is playing; once playback stops it stops
     * rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means there is no position; the bar still receives -1 and the
                // label shows 0:00 instead of a formatted time.
                if (position != -1) {
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay request.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and otherwise
     * swapping in the playlist and cache, then restores the scroll position and runs any pending
     * autoplay. Does nothing when the recycler view is missing.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity itself serves as the item-click, context-menu and cache listener of the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast24879));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        // Restoring the scroll position after the data changes makes the saved row index refer to
        // the new contents.
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service; otherwise the request stays pending
        // and the audio connection handles it once the service connects.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. Example: autoPlayTrack 3 with the service
                // paused on this same playlist does not play, but the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !active)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;

                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !active)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to write the playlist to Podcast24879_playlist.json; the
     * intent carries only the action and file name, so the playlist to write is published through
     * setCurrentPlaylist first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.action.SAVE", null, this, Podcast24879_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24879_playlist.json");
        Podcast24879_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        // -1 means no header colour, so lastHeaderColor keeps the last one.
        if (headerColor != -1) {
            lastHeaderColor = headerColor;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        Intent newIntent = new Intent(this, Podcast24879_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task instead of
        // stacking another copy.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast24879_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, newIntent));
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the shared preferences file, and shows message as a short toast when it is
     * non-empty. The options menu passes null, so those changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor spe = preferences.edit();

            if (spe != null)
            {
                spe.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the preference is on disk before the method
                // returns.
                spe.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Collapses the refresh action view and clears refreshAnimating so a later menu rebuild does
     * not restart the animation.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24879_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the activity class list from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the intent that makes AudioService play track position of this podcast. Besides the
     * index, player type, playlist id and manager prefix, it carries a PendingIntent that loads
     * Podcast24879_playlist.json, so the service can ask the manager to reload the playlist; the
     * title is added only when non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24879_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        Intent loadIntent = Podcast24879_PlaylistManager.createLoadIntent(context, "Podcast24879_playlist.json");
        // RequestCodes.next() gives each load PendingIntent its own request code; the system
        // treats PendingIntents with equal intents and codes as one and ignores differing extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code. With flags
     * 0 an existing equivalent PendingIntent is returned with its old extras, so callers pass a
     * fresh code from RequestCodes.next().
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Fills a row's context menu from cache and player state. The group ids are matched by
     * onContextItemSelected, and the item id of every entry is the row position; rows outside the
     * playlist get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        final int GROUP_DOWNLOAD_AND_PLAY = 11;
        final int GROUP_DOWNLOAD = 12;
        final int GROUP_CANCEL_DOWNLOAD = 13;
        final int GROUP_STREAM = 14;
        final int GROUP_PLAY = 15;
        final int GROUP_PAUSE = 16;
        final int GROUP_STOP = 17;
        final int GROUP_RESTART = 18;
        final int GROUP_DELETE = 19;

        final int GROUP_SHARE = 4;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service only the header and, when shareAllowed is set, Share are
        // added.
        if (cacheService != null) {
            // Remote items that are not yet stored locally
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri))
            {

                if (downloadEnabled)
                {
                    String fromUri = item.uri;

                    // Queuing a download is offered unless the uri is already QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING; Download and Play is additionally hidden while it is
                    // STREAMING. Example: a STREAMING episode gets Download only.
                    boolean queueDownloadAllowed = false;

                    if (cacheService != null)
                    {
                        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);

                        queueDownloadAllowed = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }

                    if (queueDownloadAllowed)
                    {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                String fromUri = item.uri;

                // Cancel is offered only while the download is in progress.
                boolean cancelDownloadAllowed = cacheService != null
                        && cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;

                if (cancelDownloadAllowed)
                {
                    menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered when the episode is neither streaming, downloading,
                // downloaded nor playing.
                boolean streamAllowed = false;

                if (cacheService != null)
                {
                    CacheItem.CacheStatus status = cacheService.getStatus(fromUri);

                    streamAllowed = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                }

                if (streamAllowed)
                {
                    menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // True when the service holds this playlist and this row is its current track,
                // whatever the playback state.
                boolean isPlaylistOrTrackPlaying = false;

                if (audioService != null)
                {
                    Playlist boundPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(boundPlaylist) && playlist.isCurrentIndex(position))
                    {
                        // The playlist is the same, and this is the current track
                        isPlaylistOrTrackPlaying = true;
                    }
                }

                if (isPlaylistOrTrackPlaying)
                {
                    if (audioService.isPlaying())
                    {
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                }

                // Stop and Rewind need the current track to be playing or paused, and Rewind also
                // needs a position above zero. Other rows get Rewind only when the cache holds
                // resume progress above zero.
                if (isPlaylistOrTrackPlaying && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (cacheService.getProgress(item.uri) > 0)
                    menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);
            }
            else
            {
                // Local or already cached episodes use the playlist's stored playback state rather
                // than asking the service.
                boolean isPlaylistOrTrackPlaying = false;

                if (audioService != null)
                {
                    Playlist boundPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(boundPlaylist) && playlist.isCurrentIndex(position))
                    {
                        // The playlist is the same, and this is the current track
                        isPlaylistOrTrackPlaying = true;
                    }
                }

                AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered unless this row is the current track and the state is Playing.
                if (!isPlaylistOrTrackPlaying ||
                        state != AudioService.PlaybackState.Playing)
                {
                    menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }

                if (isPlaylistOrTrackPlaying)
                {
                    // Pause applies while Playing or Preparing; Stop applies in any state other
                    // than Stopped.
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (cacheService.getProgress(item.uri) > 0)
                    menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);

                // Delete is offered only when the cache holds a local file for the episode.
                if (item != null && cacheService.hasLocalFile(item.uri)) {
                    menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareAllowed)
        {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * Fills the track-info fields from the item and the fetched info, then swaps the progress
     * dialog (id 3) for the info dialog (id 2). Lookup callbacks call it, so the dialog work is
     * posted to the UI handler; the pending item and task are cleared right away.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTrackItem = null;
        infoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String lineDelimiter = System.getProperty("line.separator");

                    // Missing or empty info leaves only the item title. Otherwise the song title
                    // follows after a blank line, e.g. "Morning" and "Hymn" give "Morning", two
                    // line separators, "Hymn", and the status text lists online state, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        trackInfoTitle = item.title;

                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = trackInfoTitle + lineDelimiter + lineDelimiter + info.getSongTitle();

                        int statusTextId = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusText = getString(statusTextId);

                        statusText = statusText + lineDelimiter + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        statusText = statusText + lineDelimiter + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusText = statusText + lineDelimiter + getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusText = statusText + lineDelimiter + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = statusText;
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the file at the path the
     * cache service resolves for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the text for instance saving and shows it in the track title view, which is looked up
     * lazily; playTrack and onStop clear titleView so it is looked up again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(statusText);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over directly with no index or
        // state reconciliation.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service playlist does not already match the activity's playlist and is a
                // different playlist from the new one, the service is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when the new list holds the same item at that
                    // index; otherwise the current item is searched by item and then by uri.
                    // Example: the service is on index 5 and one new episode is inserted at the
                    // top, so indexOf finds it at 6 and 6 becomes current.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // When no match was found the index stays -1 and the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state lets the list show the right play/pause marks before
                // any broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Runs a set-as action (type 1, 2 or 3) for a row once write access to external storage is
     * granted. The type and position are kept pending while the system dialog is shown; the type
     * doubles as the request code, so onRequestPermissionsResult picks up the result.
     */
    private void requestStoragePermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // showConfirmDialog passes the same listener for OK and Cancel, so
                                // the button id decides; anything but OK drops the pending
                                // request.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24879.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Podcast24879.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission has already been granted

            switch (type) {
                // Already granted: map the type straight to the RingtoneManager constant and act
                // now. Any other type does nothing, but the pending values are still cleared.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants this app permission to change system
     * settings. The screen is started with request code 50, and onActivityResult continues with
     * the storage step when the permission is now granted.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                i.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(i, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands the item at position to SetRingtoneService with the playlist folder and ringtone type
     * after checking storage, playlist, item and stream type; every failure ends in a long toast.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (hasTelephony() || type != 1) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared AdGate, passing this activity and the string "none".
        return prefsHelper.isAllowed(this, "none");
    }

    /**
     * Shows an OK/Cancel dialog with one listener for both buttons; a back press or outside tap
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Makes position current, asks the service to play it and resumes from the progress stored in
     * the cache. Needs a bound service and an adapter item at that position, otherwise only the
     * playlist's current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();

        PlaylistAdapter adapter = (PlaylistAdapter)rawAdapter;

        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                // The play action and class come from the bound service instance, so the intent
                // targets that service.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

                if (cacheService != null)
                {
                    int progress = cacheService.getProgress(item.uri);

                    // Any stored progress of 0 or more is passed as SEEK_TO, so a rewound episode
                    // starts at 0.
                    if (progress >= 0)
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }

                // Starting the service as well as binding to it keeps playback going after onStop
                // unbinds.
                startService(serviceIntent);

                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Starts a fresh CacheRefreshTask on each call and keeps only the newest in cacheTask for
     * onStop to cancel; execute runs AsyncTasks one after another on the default serial executor.
     */
    private void runCacheRefreshTask() {
        cacheTask = new CacheRefreshTask();

        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition in this activity's own preferences, or to
     * row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible), the playlist's playback
     * state name and its current index to this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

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
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime grant for writing system settings, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // means no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 without a playlist.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    startService(serviceIntent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24879");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service holds this playlist, previous/next go to the service;
                // otherwise only the playlist's current index moves and the rows are redrawn, with
                // no playback.
                if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                }

            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for each step; without a playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int GROUP_OTHER = 6;

        final int GROUP_SET_AS_DEFAULT_RINGTONE = 1;
        final int GROUP_SET_AS_DEFAULT_NOTIFICATION = 2;
        final int GROUP_SET_AS_DEFAULT_ALARM = 3;
        final int GROUP_SHARE = 4;

        final int GROUP_PAUSE = 16;
        final int GROUP_STOP = 17;

        // The item id carries the list position of the selected track
        int position = item.getItemId();

        // Selections without a row position go to the superclass.
        if (position != -1)
        {
            int groupId = item.getGroupId();

            // Group 6 only stores the item and shows the progress dialog; onPrepareDialog starts
            // the actual info lookup.
            if (groupId == GROUP_OTHER)
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null)
                    {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            boolean sendPlayEvent = false;

            switch (groupId) {
                // Set-as actions first need write-settings access, then storage access; each step
                // keeps the type and position pending.
                case GROUP_SET_AS_DEFAULT_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_SET_AS_DEFAULT_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(GROUP_SET_AS_DEFAULT_RINGTONE, position);
                    }
                    break;
                case GROUP_SET_AS_DEFAULT_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_SET_AS_DEFAULT_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(GROUP_SET_AS_DEFAULT_NOTIFICATION, position);
                    }
                    break;
                case GROUP_SET_AS_DEFAULT_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_SET_AS_DEFAULT_ALARM, position);
                        else
                            requestWriteSettingsPermission(GROUP_SET_AS_DEFAULT_ALARM, position);
                    }
                    break;
                case GROUP_SHARE:
                    if (shareAllowed)
                    {
                        // The share text comes from describeItem, with a fallback naming the app
                        // when it is empty.
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null)
                            {
                                String text = describeItem(selectedItem);

                                if (text.length() == 0)
                                {
                                    String appTitle = AppUtils.getAppName(this, currentIndexHint);

                                    text = getString(R.string.listening_to, appTitle);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                case GROUP_PAUSE:
                {
                    // Pause and Stop act only on the service's current track of this playlist; on
                    // other rows they do nothing but still consume the selection.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }

                    break;
                }
                case GROUP_STOP:
                {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }

                    break;
                }
                case 11:
                {
                    // Download and Play registers a PendingIntent that plays this row once the
                    // download completes, through the bound cache service or through a DOWNLOAD
                    // intent when it is not bound. Non-downloadable items and live streams are
                    // ignored.
                    if (playlist != null) {

                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            final boolean autoplay = true;

                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, position, trackItem.title, requestCode);

                            if (pendingIntent != null) {
                                // initiate download
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(trackItem.uri, false, autoplay, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", autoplay);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                sendPlayEvent = true;
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        // Plain download with autoplay off, through the bound service or a
                        // DOWNLOAD intent.
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            final boolean autoplay = false;

                            // initiate download
                            if (cacheService != null)
                            {
                                cacheService.startDownload(trackItem.uri, autoplay);
                            }
                            else
                            {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", autoplay);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case 13:
                {
                    if (playlist != null)
                    {
                        // Cancelling needs the bound cache service; without it the selection does
                        // nothing.
                        if (cacheService != null)
                        {
                            AudioItem trackItem = playlist.getItem(position);

                            if (trackItem != null)
                            {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }

                    break;
                }

                case 14:
                case 15:
                    // Stream and Play both go through playTrack.
                    playTrack(position);
                    sendPlayEvent = true;
                    break;

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean seekToZero = false;

                        // For the service's current track, the player seeks to 0 and the stored
                        // progress is cleared; for other rows only the stored progress is set to
                        // 0, so the next playTrack sends SEEK_TO 0. Rows are redrawn when either
                        // happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // The playlist is the same, and this is the current track
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);

                            seekToZero = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            seekToZero = true;
                        }

                        if (seekToZero)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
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
                        // Deleting goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            if (sendPlayEvent)
            {
                Analytics.logEvent("Podcast", "Play", "Podcast24879");
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24879_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingDialog = false;

        // Restoring showingTrackInfo or a pending info item marks that a dialog is coming back,
        // which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expand already running will answer with a broadcast, so no new request is
        // sent; expandability is only computed on a fresh start because otherwise it came from the
        // bundle.
        if (Podcast24879_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24879_track_types, R.array.Podcast24879_track_files);
                needRefresh = playlistExpandable;
            }

            if (Podcast24879_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24879_track_types, R.array.Podcast24879_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillis;

                // maxAgeMillis is 0 when a dialog is being restored and 86,400,000 ms (24 hours)
                // otherwise; the manager decides what a saved copy of that age means.
                if (showingDialog || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = 86400000;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {

                {
                    // Non-expandable playlists are built from the four track resource arrays and
                    // shown at once; if the audio service is not bound yet, autoplay waits for its
                    // connection.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                    expander.path = "Podcast24879/podcast_playlist_407387_214224_24879";
                    expander = expander.fromResources(this, R.array.Podcast24879_track_files, R.array.Podcast24879_track_titles, R.array.Podcast24879_track_descriptions, R.array.Podcast24879_track_types);
                    expander.source = Playlist.PlaylistSource.MANUAL;

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    expander.shuffleMode = shuffleMode;
                    expander.repeatMode = Playlist.RepeatMode.OFF;

                    String className = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879_Episode";
                    expander.itemClassName = className;

                    playlist = expander.build();
                }

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog rc = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(Podcast24879.this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Closing the info dialog clears the flag so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                rc = builder.create();
                break;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog
                        // so it is created fresh next time; this happens only while a task is
                        // recorded.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                rc = dialog;
                break;
            }
            default:
                rc = super.onCreateDialog(id);
                break;
        }

        return rc;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem item;

        if (shareMenuVisible)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.preferences:
                rc = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.shuffle_mode_on:
            {

                break;
            }
            case R.id.shuffle_mode_off:
            {

                break;
            }
            case R.id.repeat_mode_all:
                // Repeat items require a playlist and change the mode without a toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }

                break;
            case R.id.share:
            {
                String text = "";

                // While the service is active, the share text is "listening to" plus the
                // now-playing text unless that equals the no_track string, followed by the current
                // item's uri; otherwise the playlist's current item is described.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingInfo = audioService.getNowPlayingText();

                    if (nowPlayingInfo != null && nowPlayingInfo.length() > 0 && !nowPlayingInfo.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingInfo);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appTitle = AppUtils.getAppName(this, currentIndexHint);

                    text = getString(R.string.listening_to, appTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                rc = true;
                break;
            }
            case R.id.stop:
                rc = true;

                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }

                break;

            case R.id.goto_current_track:
            {
                rc = true;

                boolean opened = false;

                // Go-to-current-track opens the episode screen only when the service holds this
                // playlist and it has a current index, otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

                    int index = playlist.getCurrentIndex();

                    if (active && index != -1) {
                        Intent newIntent = new Intent(Podcast24879.this, Podcast24879_Episode.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.putExtra("TRACK_INDEX", index);
                        Podcast24879_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(newIntent);
                        opened = true;
                    }
                }

                if (!opened)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }

                break;
            }
            case R.id.refresh:
            {
                rc = true;

                // The scroll position is saved before expanding so the reloaded list can return to
                // it.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24879");

                break;
            }
        }

        if (! rc) {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    String titleText;

                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText = trackInfoTitle;
                    else
                        titleText = getString(R.string.track_has_no_title);

                    titleTextView.setText(titleText);
                }

                View heading;
                View line;
                TextView trackInfoTextView;

                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text when the text is non-empty, and hides all three with
                // GONE otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have no effect.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {

                // Live streams are fetched with a Downloader unless their uri equals lastBadHtml,
                // in which case empty info is shown right away.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };

                        Downloader downloader = new Downloader(infoListener);

                        infoTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Assets are opened as file descriptors under the playlist folder when one is
                    // set. Example: folder "Podcast24879" and uri "ep1.mp3" open
                    // "Podcast24879/ep1.mp3". An IOException shows empty info instead.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackListener);

                        infoTask = assetTask;

                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                 name = folder + "/" + name;

                            assetTask.execute(getAssets().openFd(name));
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items are looked up remotely from their uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);

                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to look up, so the dialog is removed; the
                // removal is posted so it happens after the current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());

                int index = playlist.getCurrentIndex();

                visible = active && index != -1;
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24879_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        if ( (!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            // The audio service is only bound here, not started; playTrack starts it once playback
            // is requested.
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ( (!cacheBound) && (!cacheBinding) ) {
            cacheBinding = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds, for example to finish downloads.
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24879_cache.dat");
        }

        // Each receiver is created and registered only while its field is null, so repeated
        // onStart calls never register it twice.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast24879.AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast24879.AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast24879.SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast24879.PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Podcast24879_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter loses its cache before the cache service is unbound, so rows stop reading
        // from it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // Request cache save
        AudioCacheService.requestSaveCache(this, cacheService);

        // The cache save is requested above while cacheService still holds the service; it is
        // cleared only here, after unbinding.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        titleView = null;

        progressBar = null;

        stopRefreshing();
    }

    /**
     * Builds share text of the form title (artist, album, date) uri, leaving out missing parts,
     * and wraps it in the listening_to string. Example: title "Grace", artist "Choir", album
     * "Live" and no date give "Grace (Choir, Live) " plus the uri. Without a title only the uri is
     * used; without either, the empty string is wrapped.
     */
    private String describeItem(AudioItem item) {
        String rc = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        // Dates are parsed with DateParser and shown as an abbreviated date with
                        // no time.
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasDate)
                                title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        else if (hasDate)
                        {
                            title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                title += item.uri;
                rc = title;
            }
            else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    rc = item.uri;
                }
            }
        }

        rc = getString(R.string.listening_to, rc);

        return rc;
    }

    /**
     * Asks the manager to load Podcast24879_playlist.json, passing the age limit; the reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.action.LOAD", null, this, Podcast24879_PlaylistManager.class);

        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24879_playlist.json");

        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(saveIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The published playlist carries the path, source, modes and episode class, while
     * the track arrays travel as resource ids in the intent; the refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24879_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Podcast24879/podcast_playlist_407387_214224_24879";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879_Episode";

        Podcast24879_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24879_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24879_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24879_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24879_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24879_playlist.json");
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshing();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise only sets
     * refreshAnimating so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshing() {
        boolean startWhenReady;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            // the menu item is not available yet, so start once it is
            startWhenReady = true;
        }

        refreshAnimating = startWhenReady;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Applies the playlist manager's replies: a loaded or expanded playlist replaces this screen's
     * playlist and is passed to the service; a failed load starts an expansion; an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean stopRefreshing = false;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    Playlist apl = audioService.getPlaylist();

                    // Decided against the old playlist before it is replaced; a service without
                    // any playlist also counts.
                    wasPlaying = apl == null || apl.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24879_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The loaded playlist always gets repeat OFF and the screen's shuffle mode,
                    // whatever it was saved with.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // After a load the playlist is written back; after an expansion this is not
                    // needed because the expand intent asked the manager to save.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    Playlist apl = audioService.getPlaylist();

                    wasPlaying = apl == null || apl.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24879_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshing = true;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing = true;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (stopRefreshing)
                stopRefreshing();
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, showing delete and error toasts, and
     * refreshing statuses when one of this screen's cache files has loaded.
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

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // The cache is shared with other screens, so the delete toast appears only when
                // the deleted uri belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);

                        if (index != -1) {
                            Toast.makeText(Podcast24879.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only the shared cache file and this podcast's file, the two names loaded in the
                // cache connection, trigger a refresh.
                if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast24879_cache.dat"))) {

                    runCacheRefreshTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0) {

                    Toast toast = Toast.makeText(Podcast24879.this, error, Toast.LENGTH_LONG);

                    toast.show();
                }
            }
        }
    }

    /**
     * Updates rows, progress and status from audio service broadcasts; every broadcast is ignored
     * unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and time label are updated only while a progress bar is attached.
                if (progressBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() { }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService cacheService = Podcast24879.this.cacheService;
            boolean rc = false;

            if (playlist != null && cacheService != null) {

                final boolean wifiOnly = StorageUtils.isExternalStorageAvailable();
                final boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    final AudioItem current;

                    // For another playlist, current is AudioItem.empty() and isSamePlaylist is
                    // false, so the current-item updates below are skipped.
                    if (isSamePlaylist)
                    {
                        current = audioService.getCurrentItem();
                    }
                    else
                    {
                        current = AudioItem.empty();
                    }

                    final int count = playlist.size();

                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                            continue;

                        final String fromUri = item.uri;

                        boolean itemInCurrentUse = item.isSameAs(current);

                        if (cacheService.isCached(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);

                            // An available entry becomes unavailable unless wifiOnly is set and
                            // its file exists; an unavailable DOWNLOADED entry becomes available
                            // under that same condition and otherwise drops back to NONE.
                            if (cacheItem.available) {
                                if ( ! (wifiOnly && cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setAvailable(fromUri, false);
                                    rc = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiOnly && cachedFileExists(cacheItem.fileName))
                                        cacheService.setAvailable(fromUri, true);
                                    else
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    rc = true;
                                }
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // With autoDownload set, queued downloadable non-live episodes start
                            // downloading; entries still marked PLAYING or STREAMING that are not
                            // the current item of this playlist become STOPPED.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING ||
                                     status == CacheItem.CacheStatus.STREAMING) {
                                if ( ! (isSamePlaylist && itemInCurrentUse)) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    rc = true;
                                }
                            }
                        }

                        // The current item's status is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left as it is when stopped.
                        if (isSamePlaylist && itemInCurrentUse)
                        {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                else
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                rc = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                rc = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the availability rules run; continue
                    // skips setting rc when an entry needed no change.
                    final int count = playlist.size();

                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                            continue;

                        String fromUri = item.uri;

                        if (cacheService.isCached(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);

                            if (cacheItem.available) {
                                if ( ! (wifiOnly && cachedFileExists(cacheItem.fileName)))
                                    cacheService.setAvailable(fromUri, false);
                                else
                                    continue;
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiOnly && cachedFileExists(cacheItem.fileName))
                                        cacheService.setAvailable(fromUri, true);
                                    else
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                } else {
                                    continue;
                                }
                            }

                            rc = true;
                        }
                    }
                }
            }

            return rc;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean rc = (Boolean) result;

            if (! isCancelled() && rc && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
