/*
 * An Android activity that lists podcast episodes in a RecyclerView and drives playback and
 * downloads through two bound services, AudioService for the player and AudioCacheService for
 * downloaded files. When the track resources are not expandable, onCreate builds the playlist
 * directly from resource arrays. Otherwise it asks Podcast24907_PlaylistManager, through action
 * intents, to load a saved copy or expand one, and the results return as local broadcasts to
 * PlaylistManagerReceiver. That receiver replaces the shared playlist field and syncs it into the
 * audio service. onStart binds both services and registers four local receivers, and onStop undoes
 * each step and saves the playlist and cache. Row menus are built from cache and playback state,
 * CacheRefreshTask reconciles cache status with files and the player, and a write-settings then
 * storage permission chain comes before setting a track as a ringtone, notification or alarm
 * sound.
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
 * The activity is its own click, row, context-menu and cache listener; refreshList passes it three
 * times to the PlaylistAdapter it creates, and the adapter calls back into onItemClick and
 * onCreateItemContextMenu with a row position.
 */
public class Podcast24907 extends uk.dralarix.gospel.sermons.christian.podcasts.AndromoActivity implements View.OnClickListener,
                                                      uk.dralarix.gospel.sermons.christian.podcasts.EpisodeListeners.ItemClickListener,
                                                      uk.dralarix.gospel.sermons.christian.podcasts.EpisodeListeners.ContextMenuListener,
                                                      uk.dralarix.gospel.sermons.christian.podcasts.PlaylistAdapter.AdapterClickListener,
                                                      uk.dralarix.gospel.sermons.christian.podcasts.PlaylistAdapter.AdapterCacheListener
{
    /**
     * Bundle keys for the track info dialog. They are written in onSaveInstanceState and read in
     * onCreate, so an open dialog, a pending info fetch and the last rejected stream url survive
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY      = "LastBad7Html";

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog. The progress dialog starts the
     * info fetch, and its result replaces it with the track info dialog.
     */
    static final int TRACK_INFO_DIALOG        = 2;
    static final int DOWNLOAD_PROGRESS_DIALOG = 3;

    /**
     * Prefix for the per-screen file names, so the playlist file becomes
     * "Podcast24907_playlist.json" and the cache file "Podcast24907_cache.dat".
     */
    private static final String SERVICE_PREFIX = "Podcast24907";

    /**
     * Launch intent extras read in onCreate; AUTO_PLAY_TRACK_KEY carries a track index to start
     * once a playlist and the audio service are both ready.
     */
    private static final String STARTED_FROM_NOTIFICATION_KEY   = "fromNotification";
    private static final String AUTO_PLAY_TRACK_KEY             = "AutoPlayTrack";

    /**
     * Player type sent with every play intent and assigned to audioService.playerType before each
     * command this screen sends.
     */
    private static final int NORMAL_AUDIO_PLAYER = 2;

    /**
     * These values do three jobs: context-menu group ids, permission request codes, and the switch
     * keys in checkRingtonePermission and onRequestPermissionsResult. They must not clash with the
     * PODCAST_*_GROUP_ID values. PERMISSION_NONE (-1) means no request is waiting.
     */
    private static final int PERMISSION_NONE                = -1;
    private static final int PERMISSION_SET_RINGTONE        = 1;
    private static final int PERMISSION_SET_NOTIFICATION    = 2;
    private static final int PERMISSION_SET_ALARM           = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission codes 1 to 3 so the two result paths never mix.
     */
    private static final int REQUEST_MANAGE_SETTINGS        = 50;

    /**
     * Keys in this activity's private preferences, written by savePlaybackState;
     * restoreScrollPosition reads LIST_INDEX_KEY to scroll the list back.
     */
    private static final String PLAYER_STATE_KEY            = "playerState";
    private static final String LIST_INDEX_KEY              = "listIndex";
    private static final String CURRENT_TRACK_KEY           = "currentTrack";

    /**
     * Assigned as the expander path each time a playlist is built from the track resources, both
     * in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME               = "Podcast24907/podcast_playlist_407387_214224_24907";
    /**
     * File name the playlist manager uses for every load, save and expand request, and for the
     * load intent embedded in play intents, so all of them refer to the same stored playlist.
     */
    private static final String PLAYLIST_ENTRY_NAME         = SERVICE_PREFIX + "_playlist.json";

    /**
     * Stored as itemClassName on each playlist built here.
     */
    private static final String EPISODE_CLASS               = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907_Episode";

    /**
     * CACHE_ENTRY_NAME is loaded and AUDIO_CACHE_ENTRY_NAME is selected each time the cache
     * service connects or onStart finds it bound; a LOADED broadcast is acted on only when its
     * file name is one of these two.
     */
    private static final String CACHE_ENTRY_NAME            = SERVICE_PREFIX + "_cache.dat";
    private static final String AUDIO_CACHE_ENTRY_NAME      = "audio_cache.dat";

    /**
     * Context-menu group ids, one per action, dispatched in onContextItemSelected; the menu item
     * id carries the row position, and the values stay clear of the permission codes 1 to 3 that
     * share the same switch.
     */
    private static final int PODCAST_SHARE_GROUP_ID                = 4;
    private static final int PODCAST_INFORMATION_GROUP_ID          = 6;
    private static final int PODCAST_DOWNLOAD_PLAY_GROUP_ID        = 11;
    private static final int PODCAST_DOWNLOAD_GROUP_ID             = 12;
    private static final int PODCAST_CANCEL_DOWNLOAD_GROUP_ID      = 13;
    private static final int PODCAST_STREAM_GROUP_ID               = 14;
    private static final int PODCAST_PLAY_GROUP_ID                 = 15;
    private static final int PODCAST_PAUSE_GROUP_ID                = 16;
    private static final int PODCAST_STOP_GROUP_ID                 = 17;
    private static final int PODCAST_REWIND_GROUP_ID               = 18;
    private static final int PODCAST_DELETE_GROUP_ID               = 19;

    /**
     * Auto-play sentinel. Code tests autoPlayTrack >= FIRST_TRACK, so -1, or any negative value,
     * means no pending auto-play.
     */
    private static final int AUTO_PLAY_OFF                         = -1;
    private static final int FIRST_TRACK                           = 0;

    /**
     * currentShuffleMode returns this constant whenever it is non-null, so playlists built or
     * loaded here get SEQUENTIAL shuffling.
     */
    private static final Playlist.ShuffleMode SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    /**
     * The repeat indicator reads this constant while no playlist is shown.
     */
    private static final Playlist.RepeatMode  REPEAT_MODE  = Playlist.RepeatMode.OFF;

    /**
     * Static, so the value is shared by every instance of this screen; when false, the download
     * entries are left out of the row menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static gate shared by every instance; shouldShowAds asks it whether ads may show.
     */
    private static final uk.dralarix.gospel.sermons.christian.podcasts.AndromoActivity.AdGate sBaseActivityState = new uk.dralarix.gospel.sermons.christian.podcasts.AndromoActivity.AdGate();

    /**
     * Last status or error text, kept so onSaveInstanceState can store it and onCreate can put it
     * back in the title view.
     */
    private String statusText;
    /**
     * Bound audio service, set on connect and cleared only in onDestroy; nearly every use is
     * guarded by a null check because commands can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound and binding flags stop onStart from binding twice; onStop resets both after unbinding
     * so the next onStart binds again.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Bound cache service; null before connection and after onStop, in which case download and
     * delete actions fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receivers are non-null only while registered; onStart creates and registers any that are
     * null, and onStop unregisters and nulls each one.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate, before onStart registers any receiver.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache refresh task, cancelled by onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Text shown in the track info dialog, filled by setTrackInfo and saved with the instance
     * state so the dialog can be rebuilt after recreation; trackInfoScrollY is the description's
     * vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it to pick the fetch task, so it
     * must be set before showDialog(DOWNLOAD_PROGRESS_DIALOG).
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream url compared by isNewUrl; a live stream whose url equals it is shown with empty info
     * without a fetch. Volatile, so reads see a write made on any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager; it selects manager
     * loading over a direct build and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once playback can start; refreshList and the service connection
     * both consume and clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a non-configuration instance and cleared on the next
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, or null before the menu exists or when refresh is removed;
     * startRefreshAnimation falls back to startProgressPending while it is null.
     */
    private MenuItem refreshItem;
    /**
     * A refresh progress request that arrived before the menu existed; onCreateOptionsMenu replays
     * it once refreshItem is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. Manager broadcasts replace it, and on service connect it is
     * swapped for the service's own instance when both are the same playlist, so index and state
     * are shared.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheItemPending;
    /**
     * Views looked up lazily with findViewById and cached; onStop drops titleView and seekBar so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last index other than -1 received through applyThemeColors.
     */
    private int listPosition;

    /**
     * Passed to AppUtils.getAppName to build the fallback share text.
     */
    int appId = -1;
    /**
     * Pending ringtone request and row, kept across the write-settings screen and the permission
     * prompt; every finish or cancel path resets them to PERMISSION_NONE and -1.
     */
    private int permissionRequestCode       = PERMISSION_NONE;
    private int permissionTrackIndex        = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playMode               = PlayMode.STREAM;
    /**
     * One toast reused for repeat-mode messages, so each new text replaces the shown one.
     */
    private Toast toast = null;
    private int initialX = -536870913;
    private int initialY = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate the set-as-ringtone, notification and alarm actions in
     * onContextItemSelected; each starts false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Separate switches for the share entry in the row menu and the share item in the options
     * menu.
     */
    private boolean showShareContextItem = true;
    private boolean showShareMenuItem    = true;
    /**
     * Visibility for the next blinkTimer tick; each tick applies it and then flips it.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display taken in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent. It is consumed once, by refreshList or by the audio
     * service connection, whichever can start playback first, and then reset to AUTO_PLAY_OFF.
     */
    private int autoPlayTrack = AUTO_PLAY_OFF;

    /**
     * Opens the episode screen for a tapped row. The intent carries only the index, so the
     * playlist is published through the manager's static setter first, and the launch goes through
     * the interstitial helper, which is given an IntentLauncher to run.
     */
    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, is ignored.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast24907_Episode.class);
        // CLEAR_TOP finishes any activities above an existing episode screen and reuses it instead
        // of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast24907_PlaylistManager.setCurrentPlaylist(playlist);

        uk.dralarix.gospel.sermons.christian.podcasts.AdLoader.showInterstitial(this,
                new uk.dralarix.gospel.sermons.christian.podcasts.IntentLauncher(this, intent));
    }

    @Override
    protected final void applyThemeColors(int index, int topOffset)
    {
        // -1 means no index, so listPosition keeps its last real value.
        if (index != -1)
        {
            listPosition = index;
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row position, both read back in onCreateItemContextMenu's partner,
     * onContextItemSelected. Remote items not yet cached get download, stream and transport
     * entries from the cache status; local or cached items get play, transport and delete entries
     * from the playlist state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty with no header.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the bound cache service only the share entry can be added.
            if (audioCacheService != null)
            {
                // First branch: remote items that are not local files and are not yet in the
                // cache.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
                {
                    if (downloadEnabled)
                    {
                        final CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // A download is offered unless the item is queued, downloading, downloaded
                        // or playing. For example, a STREAMING item passes this test, but the next
                        // check gives it only the plain Download entry.
                        final boolean canDownload = status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;

                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(PODCAST_DOWNLOAD_PLAY_GROUP_ID, position, 0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(PODCAST_DOWNLOAD_GROUP_ID, position, 0,
                                     R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the download is in progress.
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                    {
                        menu.add(PODCAST_CANCEL_DOWNLOAD_GROUP_ID, position, 0,
                                 R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    if (streamStatus != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING)
                    {
                        menu.add(PODCAST_STREAM_GROUP_ID, position, 0,
                                 R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this same playlist
                    // and the row is that playlist's current index.
                    final boolean isCurrentTrack = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(PODCAST_PAUSE_GROUP_ID, position, 0,
                                 R.string.audio_context_menu_pause);
                    }

                    // Stop needs a playing or paused current track, and Rewind is added only when
                    // the player position is past 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(PODCAST_STOP_GROUP_ID, position, 0,
                                 R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(PODCAST_REWIND_GROUP_ID, position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(PODCAST_REWIND_GROUP_ID, position, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Second branch: local or cached items. State comes from
                    // playlist.playbackState, which syncServicePlaylist copies from the service,
                    // not from the service itself.
                    final boolean isCurrentTrack = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    final AudioService.PlaybackState state = playlist.playbackState;

                    // Play is hidden only when this row is current and Playing, so a paused
                    // current track still gets Play.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(PODCAST_PLAY_GROUP_ID, position, 0,
                                 R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack)
                    {
                        // Pause also shows while Preparing, so a track can be paused before sound
                        // starts.
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(PODCAST_PAUSE_GROUP_ID, position, 0,
                                     R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(PODCAST_STOP_GROUP_ID, position, 0,
                                     R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(PODCAST_REWIND_GROUP_ID, position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(PODCAST_REWIND_GROUP_ID, position, 0,
                                 R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache holds.
                    if (item != null && audioCacheService.isCached(item.uri))
                    {
                        menu.add(PODCAST_DELETE_GROUP_ID, position, 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share comes last and does not depend on the cache service.
            if (showShareContextItem)
            {
                menu.add(PODCAST_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Restores dialog and status state, reads the auto-play extra, then decides how the playlist
     * arrives. With the manager idle, expandable resources are loaded through the manager and
     * others are built at once; with the manager busy, only the refresh animation is started.
     * Manager results arrive later as broadcasts, after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Must exist before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24907_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter the view's own size, so it can skip
        // a parent relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local flag, true when the dialog was open or an info fetch was pending; it only affects
        // the age limit passed to loadPlaylist below.
        boolean showingInfo;
        if (savedState != null)
        {
            showingInfo       = savedState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo  = showingInfo;
            lastBadHtml = savedState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A pending fetch counts as showing info, so the dialog flow is not disturbed by a
            // full reload.
            if (pendingItem != null)
            {
                showingInfo = true;
            }

            trackInfoTitle       = savedState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedState.getString("TrackInfoArtist");
            trackInfoYear        = savedState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the restored text back in the title view.
                setStatusText(statusText);
            }

            startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction    = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable   = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // Defaults to AUTO_PLAY_OFF when the launch intent has no such extra.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, AUTO_PLAY_OFF);
            intent.getBooleanExtra(STARTED_FROM_NOTIFICATION_KEY, false);
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no second request is sent.
        if (!Podcast24907_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24907_track_types,
                                      R.array.Podcast24907_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // DAY_IN_MILLIS (86,400,000 ms) on a plain start, or 0 when recreating with the
                // info dialog open or a fetch pending; it is sent as the MAX_AGE extra of the load
                // request.
                final long ageLimit =
                        (!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(ageLimit);
            }
            else
            {
                // Non-expandable resources are built at once from four parallel resource arrays,
                // with no manager round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_NAME;
                final Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Podcast24907_track_files,
                        R.array.Podcast24907_track_titles,
                        R.array.Podcast24907_track_descriptions,
                        R.array.Podcast24907_track_types);
                tracks.source           = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode      = currentShuffleMode();
                tracks.repeatMode       = Playlist.RepeatMode.OFF;
                tracks.itemClassName = EPISODE_CLASS;
                playlist = tracks.build();

                // Installs the adapter and may start a pending auto-play.
                refreshList();
            }
        }
        else
        {
            // With no saved state the flags are computed fresh; with saved state the restored
            // values are kept.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24907_track_types,
                                          R.array.Podcast24907_track_files);
                needRefreshAction  = playlistExpandable;
            }

            // Progress shows only while an expansion runs; the EXPANDED or ERROR_EXPANDING
            // broadcast stops it.
            if (Podcast24907_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        uk.dralarix.gospel.sermons.christian.podcasts.AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        final Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, writes its name under REPEAT_MODE in
     * a shared preferences file, and toasts text when it is non-empty. Options-menu callers pass
     * null, so no toast; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        final SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            if (text != null && text.length() > 0)
            {
                // The toast is created once and then only retargeted, so rapid taps replace its
                // text rather than queueing toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Transport buttons. Play hands this playlist to the service and sends a play action for the
     * current index. Prev and next go to the service when it holds this playlist; otherwise they
     * only move the playlist's own cursor and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is set before the play intent so the track index in that intent
                    // refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = NORMAL_AUDIO_PLAYER;

                    final Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                                    NORMAL_AUDIO_PLAYER);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24907");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // True whenever the service holds this same playlist, even paused or stopped.
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Only the local current index moves; redrawing updates the row highlight.
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle state is never changed here
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF with a toast;
                // with no playlist the cycle starts from REPEAT_MODE. For example, ONE_TRACK
                // becomes ALL_TRACKS and shows the repeating-all message.
                final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : REPEAT_MODE;

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a row-menu choice. The item id is the row position and the group id the action;
     * an id of -1 goes to the base class. Handled groups return true even when a guard stops the
     * action, for example with no playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // The information group is checked before the switch; the progress dialog shown here
        // starts the fetch in onPrepareDialog, which reads pendingItem, so pendingItem is set
        // first.
        if (groupId == PODCAST_INFORMATION_GROUP_ID)
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(DOWNLOAD_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // The group id travels on as the permission request code. If writing system
            // settings is already allowed, the storage permission is
            // checked next. Otherwise the user is first sent to the write-settings screen, and
            // onActivityResult resumes the request from there.
            case PERMISSION_SET_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(PERMISSION_SET_RINGTONE, position);
                    }
                    else
                    {
                        checkWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;
            }

            case PERMISSION_SET_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(PERMISSION_SET_NOTIFICATION, position);
                    }
                    else
                    {
                        checkWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                    }
                }
                break;
            }

            case PERMISSION_SET_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(PERMISSION_SET_ALARM, position);
                    }
                    else
                    {
                        checkWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                    }
                }
                break;
            }

            case PODCAST_SHARE_GROUP_ID:
            {
                if (showShareContextItem)
                {
                    // The share text comes from buildListeningText, with an app-name message as
                    // fallback when it is empty.
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case PODCAST_DOWNLOAD_PLAY_GROUP_ID:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    // Only remote items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each pending intent gets a fresh request code. Intents that differ only
                        // in extras compare equal, so a reused code with flags 0 would return an
                        // older PendingIntent with another track's extras.
                        final int requestID = RequestCodes.next();
                        final PendingIntent pendingLaunch =
                                createPlayPendingIntent(this, playlist, position, audioItem.title, requestID);

                        if (pendingLaunch != null)
                        {
                            // With the cache bound the download starts directly; otherwise the
                            // service is started with a DOWNLOAD intent that carries the uri, the
                            // autoplay flag and the play intent to fire when done.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingLaunch);
                            }
                            else
                            {
                                final Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);

                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);

                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingLaunch);

                                startService(startIntent);
                            }

                            Analytics.logEvent("Podcast", "Play", "Podcast24907");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case PODCAST_DOWNLOAD_GROUP_ID:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Same split as download-and-play, with autoplay false and no pending play
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                        else
                        {
                            final Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);

                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);

                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                            startService(startIntent);
                        }
                    }
                }
                break;
            }

            case PODCAST_CANCEL_DOWNLOAD_GROUP_ID:
            {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Stream and Play share playTrackAt, which sends the play command with any saved
            // resume position.
            case PODCAST_STREAM_GROUP_ID:
            case PODCAST_PLAY_GROUP_ID:
            {
                playTrackAt(position);
                Analytics.logEvent("Podcast", "Play", "Podcast24907");
                break;
            }

            case PODCAST_PAUSE_GROUP_ID:
            {
                // Pause and stop act only on the service's current track; the service is marked
                // active with the normal player type before the command is sent.
                if (audioService != null && playlist != null)
                {
                    final boolean isCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = NORMAL_AUDIO_PLAYER;
                        audioService.setActive(true);
                        final Intent startIntent = new Intent(audioService.getPauseAction(),
                                                              null,
                                                              this,
                                                              audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }

            case PODCAST_STOP_GROUP_ID:
            {
                if (audioService != null && playlist != null)
                {
                    final boolean isCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = NORMAL_AUDIO_PLAYER;
                        audioService.setActive(true);
                        final Intent startIntent = new Intent(audioService.getStopAction(),
                                                              null,
                                                              this,
                                                              audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }

            case PODCAST_REWIND_GROUP_ID:
            {
                // For the current track the player seeks to 0 and the saved progress is cleared;
                // for other rows only the saved progress is cleared. The list redraws in either
                // case so the Rewind entry state and progress update.
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;

                    final boolean isCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = NORMAL_AUDIO_PLAYER;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case PODCAST_DELETE_GROUP_ID:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Deletes through the bound cache, or by starting the cache service with a
                        // DELETE intent carrying the uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            final Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);

                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);

                            startService(startIntent);
                        }
                    }
                }
                break;
            }

            default:
            {
                // Unknown groups, such as ones from other menus, go to the base class.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Each pause saves the first visible row and the playback state, and clears retainingConfig.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while a configuration change hands over a retained instance; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from stopped, expandable playlists are re-checked against the manager's status:
     * EXPANDED triggers a new expansion and SAVED a reload with a one-day age limit. Other
     * statuses leave the current list in place.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            final PlaylistStatus status = Podcast24907_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Writes dialog, status and playlist flags so onCreate can rebuild the screen after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved as a parcelable so onCreate knows info was being gathered.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the key is not written and onCreate reads its default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",       trackInfoTitle);
        outState.putString("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString("TrackInfoArtist",      trackInfoArtist);
        outState.putString("TrackInfoYear",        trackInfoYear);
        outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction",            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",         playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the manager's
     * static setter, which must be called before the service is started. The outcome arrives as a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.action.SAVE",
                                             null,
                                             this,
                                             Podcast24907_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_ENTRY_NAME);

        Podcast24907_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Asks the manager for the stored playlist; the answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        final Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.action.LOAD",
                                             null,
                                             this,
                                             Podcast24907_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_ENTRY_NAME);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Collapses the refresh action view and clears the deferred start, so a later
     * onCreateOptionsMenu does not restart the progress.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent; the caller must pass a unique request
     * code, because with flags 0 an equal intent under the same code returns the existing
     * PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist list, int trackIndex, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, list, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type, playlist id when a
     * list is given, the manager's action prefix and an optional title. Each call also takes a
     * fresh request code for the embedded load PendingIntent.
     */
    private static Intent createPlayIntent(Context context, Playlist list, int trackIndex, String title)
    {
        final Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                                             AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", NORMAL_AUDIO_PLAYER);
        if (list != null)
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", list.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                            Podcast24907_PlaylistManager.getActionPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // Lets the audio service reload this playlist if it was started without it
        final Intent loadIntent = Podcast24907_PlaylistManager.createLoadIntent(context, PLAYLIST_ENTRY_NAME);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * On connect, the cache service is stored and its two files are selected and loaded, the audio
     * service is reactivated if it holds this playlist, the adapter gets the cache, and a refresh
     * task reconciles file state.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The audio cache is selected before the playlist cache is loaded, the same order
            // onStart uses.
            audioCacheService.selectCache(AUDIO_CACHE_ENTRY_NAME);
            audioCacheService.loadCache(CACHE_ENTRY_NAME);

            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }

            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn)
        {
            audioCacheBound = false;
            cacheItemPending = null;

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * On connect, an empty service receives this playlist, and a service already holding the same
     * playlist keeps its own instance, which the activity and adapter adopt. A service playing
     * another playlist is left alone. Then the cache is refreshed, a pending auto-play runs, and
     * the menu is rebuilt so the current-track item updates.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = NORMAL_AUDIO_PLAYER;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's instance means index and state changes from either
                    // side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = NORMAL_AUDIO_PLAYER;
                    audioService.setActive(true);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                startCacheRefresh();

                // A launch-intent track wins over pendingAutoPlay and is consumed here. For
                // example, extra 3 plays track 3 and resets the field to -1, so refreshList will
                // not play it again.
                if (autoPlayTrack >= FIRST_TRACK)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = AUTO_PLAY_OFF;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Polls the player position into the seek bar and time label. It reposts itself every 1000 ms
     * only while the service reports playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int seekPosition = audioService.getPosition();
                // -1 means no position: the seek bar is still set to the value and the label shows
                // "0:00".
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playlist manager results. LOADED adopts the manager's playlist, resets repeat and
     * shuffle, syncs it into the service, redraws and saves it. EXPANDED does the same without
     * saving and stops the refresh progress. NOT_LOADED starts an expansion, and ERROR_EXPANDING
     * stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, so the new list should follow it into the
                // service.
                final boolean currentPlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist list = Podcast24907_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the list is shown, so the service's current track is
                    // already marked in the new list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving passes the list through the manager's static setter again, writing it
                    // back under PLAYLIST_ENTRY_NAME.
                    savePlaylist();

                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = NORMAL_AUDIO_PLAYER;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was stored, so the list is rebuilt from the track resources;
                // expandPlaylist also starts the progress.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean currentPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist list = Podcast24907_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = NORMAL_AUDIO_PLAYER;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress stops even if the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant;
                    // valueOf throws IllegalArgumentException for any other string.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, deletions of a listed
     * uri show a toast, loads of this screen's cache files start a refresh and redraw, and errors
     * show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    if (playlist.indexOfUri(fromUri) != -1)
                    {
                        Toast.makeText(Podcast24907.this,
                                       R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Loads of other cache files are ignored; only the two files this screen uses
                // trigger a refresh.
                if (filename != null && (filename.equals(AUDIO_CACHE_ENTRY_NAME) ||
                        filename.equals(CACHE_ENTRY_NAME)))
                {
                    startCacheRefresh();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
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
                final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                {
                    // Empty or missing messages are skipped rather than shown as a blank toast.
                    Toast.makeText(Podcast24907.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist. State changes redraw
     * the rows, position changes update the seek bar and time label, and errors go to the title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int seekPosition =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * True whenever the bound service holds this same playlist, whether playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. The flags and null checks keep each bind and
     * registration to one per start, and onStop reverses each one so start and stop stay balanced.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            final Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                                                  null,
                                                  this,
                                                  AudioService.class);

            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", NORMAL_AUDIO_PLAYER);

            // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed;
            // playTrackAt starts it, so it can outlive this binding.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;

            final Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);

            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority toward that of this client.
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // Already bound: the two cache files are selected and loaded again, as on connect.
            audioCacheService.selectCache(AUDIO_CACHE_ENTRY_NAME);
            audioCacheService.loadCache(CACHE_ENTRY_NAME);
        }

        if (audioCacheReceiver == null)
        {
            final IntentFilter intentFilter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Makes a row the current track and asks the service to play it from its saved progress. The
     * current index moves even when nothing is sent; the command needs both the adapter's item and
     * the service.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which refreshList keeps pointed at this playlist.
        final AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = NORMAL_AUDIO_PLAYER;
            audioService.setActive(true);

            final Intent startIntent = new Intent(audioService.getPlayAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());

            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

            if (audioCacheService != null)
            {
                final int seekTo = audioCacheService.getProgress(audioItem.uri);
                // A negative progress leaves SEEK_TO out, so playback starts from the beginning. A
                // saved value such as 90000 is sent as is.
                if (seekTo >= 0)
                {
                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }

            startService(startIntent);

            // Forces setStatusText to look the title view up again.
            titleView = null;

            // The same play intent is used to rebind when the binding dropped but the old service
            // reference remains.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Teardown in order: save an expandable playlist if the manager is idle, cancel the refresh
     * task, unbind the player, detach the cache from the adapter, request a cache save, unbind the
     * cache, unregister the receivers and drop cached views. requestSaveCache runs before
     * audioCacheService is nulled so it receives the bound instance.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast24907_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            // cancel(true) interrupts the worker, and the refresh loops also stop on isCancelled.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound   = false;
            audioServiceBinding = false;
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            // The adapter lets go of the cache before the unbind, so rows do not query a service
            // that is going away.
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar   = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Records the pending request and asks the user to allow writing system settings. OK opens
     * this app's page of the system write-settings screen, and onActivityResult resumes from
     * REQUEST_MANAGE_SETTINGS; cancel, back or an outside touch clears the pending state.
     */
    private void checkWriteSettingsPermission(int requestCode, int position)
    {
        permissionRequestCode =  requestCode;
        permissionTrackIndex  = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog,
                                                        int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          final Intent writeSettingsIntent =
                                                  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The "package:" uri selects this app's entry on the
                                          // settings screen.
                                          writeSettingsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                          startActivityForResult(writeSettingsIntent, REQUEST_MANAGE_SETTINGS);
                                          break;
                                      }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                      {
                                          permissionRequestCode  = PERMISSION_NONE;
                                          permissionTrackIndex   = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  permissionRequestCode  = PERMISSION_NONE;
                                  permissionTrackIndex   = -1;
                              }
                          });
    }

    /**
     * Second step of the chain: ensures WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
     * dialog or a direct request runs, and the grant arrives in onRequestPermissionsResult under
     * the same code. If it is already granted, the sound is set at once and the pending state is
     * cleared.
     */
    private void checkRingtonePermission(int requestCode, int position)
    {
        permissionRequestCode =  requestCode;
        permissionTrackIndex  = position;

        if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog,
                                                                int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  ActivityCompat.requestPermissions(Podcast24907.this,
                                                                                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                      permissionRequestCode);
                                                  break;
                                              }

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                              {
                                                  permissionRequestCode  = PERMISSION_NONE;
                                                  permissionTrackIndex   = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          permissionRequestCode  = PERMISSION_NONE;
                                          permissionTrackIndex   = -1;
                                      }
                                  });
                return;
            }

            ActivityCompat.requestPermissions(this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                requestCode);
            return;
        }

        // Maps the request code to a RingtoneManager type: 1 for ringtone, 2 for notification, 3
        // for alarm.
        switch (requestCode)
        {
            case PERMISSION_SET_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_SET_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_SET_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode  = PERMISSION_NONE;
        permissionTrackIndex   = -1;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones, with a toast for each failure. Then it starts SetRingtoneService
     * with the item, the playlist folder and the sound type.
     */
    private void setAsSound(final int position, final int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if ((soundType != RingtoneManager.TYPE_RINGTONE) || hasTelephony())
                    {
                        final Intent setRingtoneIntent =
                                new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                                                   audioItem);
                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                                   playlist.folder);
                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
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
                           getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the playlist from the track resources through the manager. An empty playlist
     * configured like the one built in onCreate is placed in the manager first, then the EXPAND
     * intent sends the four resource array ids, the file name and a save-after-expanding flag. The
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.action.EXPAND",
                                               null,
                                               getApplicationContext(),
                                               Podcast24907_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path             = PLAYLIST_NAME;
        expander.source           = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode      = currentShuffleMode();
        expander.repeatMode       = Playlist.RepeatMode.OFF;
        expander.itemClassName = EPISODE_CLASS;

        // The manager's current playlist is replaced before the intent is sent, so the expansion
        // starts from this configuration.
        Podcast24907_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Podcast24907_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Podcast24907_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Podcast24907_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Podcast24907_track_types);

        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_ENTRY_NAME);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Each call starts a new task and the field keeps the latest, which onStop cancels;
     * AsyncTask.execute runs tasks one after another on a single background thread.
     */
    private void startCacheRefresh()
    {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.execute();
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Copied to a local because this runs on the refresh task's thread, and onStop can null
        // the field between the check and the use.
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
        }

        /**
         * Runs off the main thread. With the player bound it fixes availability against files on
         * disk, restarts queued downloads, demotes stale PLAYING or STREAMING rows to STOPPED and
         * stamps the live status on the current track. Without the player only availability is
         * fixed. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            AudioCacheService audioCacheService = Podcast24907.this.audioCacheService;
            boolean updated = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                final boolean externalStorage   = StorageUtils.isExternalStorageAvailable();
                final boolean checkQueuedState  = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist a placeholder item stands in, so no row here is treated
                    // as current.
                    final AudioItem audioItem       = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    final int trackNumber           = playlist.size();

                    for (int track = 0; track < trackNumber && !isCancelled(); ++track)
                    {
                        final AudioItem item = playlist.getItem(track);
                        if (item != null)
                        {
                            final String  fromUri       = item.uri;
                            final boolean currentTrack  = item.isSameAs(audioItem);

                            if (audioCacheService.isCached(fromUri))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                if (cacheItem.available)
                                {
                                    // A cached item marked available whose file is gone, or whose
                                    // storage is unmounted, becomes unavailable.
                                    if (!(externalStorage && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        audioCacheService.setAvailable(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (externalStorage && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioCacheService.setAvailable(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheStatus itemStatus = cacheItem.status;

                                // When downloads are allowed, queued remote items that are not
                                // live streams are started.
                                if (checkQueuedState && itemStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((itemStatus == CacheItem.CacheStatus.PLAYING ||
                                        itemStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrentPlaylist || !currentTrack))
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the player runs
                            // and PAUSED when paused, whether or not it was already cached.
                            if (isCurrentPlaylist && currentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    audioCacheService.setStatus(fromUri,
                                            (audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
                                                    : CacheItem.CacheStatus.PLAYING));
                                    updated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    final int trackNumber = playlist.size();

                    for (int track = 0; track < trackNumber && !isCancelled(); ++track)
                    {
                        final AudioItem item = playlist.getItem(track);

                        if (item != null)
                        {
                            final String fromUri = item.uri;

                            if (audioCacheService.isCached(fromUri))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                if (cacheItem.available)
                                {
                                    if (externalStorage && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // The file is present, so nothing changed and updated is
                                        // not set.
                                        continue;
                                    }
                                    audioCacheService.setAvailable(fromUri, false);
                                }
                                else
                                {
                                    // Unavailable items that were never downloaded are left as
                                    // they are.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (externalStorage && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioCacheService.setAvailable(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object taskResult)
        {
            // The background result is the updated flag, boxed as Boolean.
            final Boolean updated = (Boolean)taskResult;
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && updated && recyclerView != null)
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick applies textBlinkVisible and then flips it; it starts false, so the first tick
     * hides the time label and the next shows it.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Expands the refresh item's action view, or records the request in startProgressPending when
     * the menu is not created yet.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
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
        return getString(R.string.Podcast24907_activity_title);
    }

    /**
     * Decided by the shared AdGate.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return sBaseActivityState.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Loads the banner into the same layout onCreate uses.
        uk.dralarix.gospel.sermons.christian.podcasts.AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean isHomeActivity() { return false; }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * chain goes on to the storage permission; otherwise the pending state is cleared. The base
     * class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MANAGE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != PERMISSION_NONE &&
                        permissionTrackIndex != -1)
                {
                    checkRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode  = PERMISSION_NONE;
                permissionTrackIndex   = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String soundTypeName(int soundType)
    {
        final int id;
        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(id);
    }

    /**
     * Installs or updates the adapter, restores the scroll position, then runs a pending auto-play
     * at most once. A launch-intent track takes priority over pendingAutoPlay, which starts track
     * 0.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            // The first call creates the adapter with this activity as its listeners, the playlist
            // and the cache, which may still be null.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24907));
        }
        else
        {
            final PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;

            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    listAdapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            final boolean startAutoPlay;
            final boolean changePlaylist;
            final int     autoPlayIndex;

            if (autoPlayTrack >= FIRST_TRACK)
            {
                changePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                autoPlayIndex  = autoPlayTrack;
                // Auto-play starts only when the player is stopped, or paused while holding a
                // different playlist. For example, extra 2 with a stopped service plays track 2,
                // while a service paused on this playlist keeps its track; the extra is consumed
                // either way.
                startAutoPlay  = audioService.isStopped() ||
                        (audioService.isPaused() && !changePlaylist);
                autoPlayTrack  = AUTO_PLAY_OFF;
            }
            else if (pendingAutoPlay)
            {
                changePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                autoPlayIndex  = FIRST_TRACK;
                startAutoPlay  = audioService.isStopped() ||
                                (audioService.isPaused() && !changePlaylist);
            }
            else
            {
                // With nothing pending it returns before the auto-play flags are touched.
                return;
            }

            pendingAutoPlay = false;

            if (startAutoPlay)
            {
                playTrackAt(autoPlayIndex);
            }
        }
    }

    /**
     * Returns SHUFFLE_MODE when set; otherwise it takes the playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = SHUFFLE_MODE;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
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

    // Hands a loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist list)
    {
        // A service with no playlist is simply handed the list. One holding an equal list gets
        // only the state copy. One holding the same playlist in another form has its current track
        // found in the new list first, and one holding a different playlist is left alone.
        if (audioService != null && list != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Compared with the field, which both callers have just set to list.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(list))
                    {
                        return;
                    }

                    // The service's index is trusted only if the new list has the same item there;
                    // otherwise the item is searched by value, then by uri. For example, if an
                    // episode was inserted at the top, the service's item at 5 is found at 6.
                    int currentServicePosition = servicePlaylist.getCurrentIndex();
                    if (currentServicePosition == -1 ||
                            !AudioItem.areSame(list.getItem(currentServicePosition), audioService.getCurrentItem()))
                    {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentServicePosition = list.indexOf(serviceItem);
                            if (currentServicePosition == -1)
                            {
                                currentServicePosition = list.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentServicePosition = -1;
                        }
                    }

                    // When no match is found the list keeps its own current index.
                    if (list.isValidIndex(currentServicePosition))
                    {
                        list.setCurrentIndex(currentServicePosition);
                    }
                }

                // The row menu reads this state, so it must match the player.
                list.playbackState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.playerType = NORMAL_AUDIO_PLAYER;
        }
    }

    /**
     * Fills and shows the track info dialog for a finished fetch. The pending references are
     * cleared at once; the dialog work is posted to the main-thread handler so it runs on that
     * thread whichever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post
                (
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The progress dialog is removed, not just dismissed, so the next info
                            // request builds a fresh one.
                            removeDialog(DOWNLOAD_PROGRESS_DIALOG);
                            setTrackInfo(item, trackInfo);
                            trackInfoScrollY     = 0;
                            showingTrackInfo     = true;
                            showDialog(TRACK_INFO_DIALOG);
                            isNewUrl(item.uri);
                        }
                    }
                );
        }
    }

    /**
     * Fills the dialog fields. With real info, the title gets the song title two line breaks
     * below, and the metadata block lists online status, listeners, peaks, maximum and bitrate on
     * separate lines. With none, only the item title shows. Artist, album and year are always
     * empty, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcast;

        // The empty placeholder is recognised by reference, so it counts as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            final String eol = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0)
            {
                // For example, title "Episode 1" and song title "Live" become "Episode 1", a blank
                // line, then "Live".
                trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            shoutcast  = getString(trackInfo.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast   = shoutcast;
        trackInfoArtist      = "";
        trackInfoAlbum       = "";
        trackInfoYear        = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a manager reporting PHONE_TYPE_NONE gives false; a missing manager counts as having
        // telephony.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the text for state saving and shows it in the track title view, which is looked up
     * once and cached.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void restoreScrollPosition()
    {
        // getPreferences is this activity's own private file; with no saved value the list scrolls
        // to row 0.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            final int index = settings.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        // NO_POSITION (-1) means no row is fully visible, for example an empty list, and is stored
        // as 0.
        int post = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (post == RecyclerView.NO_POSITION)
        {
            post = 0;
        }

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX_KEY, post);

                if (playlist != null)
                {
                    // The playback state name and current index are stored with the scroll row.
                    editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isNewUrl(String url)
    {
        // A null url counts as not new; any other url is new unless it equals lastBadHtml.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Builds share text: the title, then album, artist and date in parentheses joined by ", ",
     * then a space and the uri, all inside the listening_to string. For example, title "Grace"
     * with album "Series" and a date gives "Grace (Series, <date>) <uri>". With no title only the
     * uri is used, and with neither the string is filled with empty text.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                final String album  = item.album;
                final String artist = item.artist;
                final String date   = item.date;

                boolean addAlbum  = (album != null && album.length() > 0);
                boolean addArtist = (artist != null && artist.length() > 0);
                boolean addDate   = (date != null && date.length() > 0);

                if (addAlbum || addArtist || addDate)
                {
                    title += " (";

                    if (addAlbum)
                    {
                        title += album;

                        if (addArtist)
                        {
                            title += ", " + artist;
                        }

                        if (addDate)
                        {
                            // The date string is parsed and shown with abbreviated month and date
                            // only, no time.
                            final Date releaseDate = DateParser.parse(date);

                            title += ", " + DateUtils.formatDateTime(this,
                                    releaseDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else
                    {
                        if (addArtist)
                        {
                            title += artist;

                            if (addDate)
                            {
                                final Date releaseDate = DateParser.parse(date);

                                title += ", " + DateUtils.formatDateTime(this,
                                        releaseDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        else
                        {
                            if (addDate)
                            {
                                final Date releaseDate = DateParser.parse(date);

                                // With only a date there is no leading ", ", so the parentheses
                                // hold just the date.
                                title += DateUtils.formatDateTime(this,
                                        releaseDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }

                    title += ")";
                }

                listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them on each show. The info dialog inflates trackInfoView and clears showingTrackInfo on OK
     * or cancel; the progress dialog is indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DOWNLOAD_PROGRESS_DIALOG:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // request builds a fresh one; with no task pending, the cancel only closes
                        // it.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DOWNLOAD_PROGRESS_DIALOG);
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
     * Inflates the options menu. Share is pinned to the action bar with an icon or removed, and
     * refresh is kept only for expandable playlists, where a progress request that came before the
     * menu is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareMenuItem)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before refreshItem existed.
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any running info fetch and drops the pending item and service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Goto opens the episode screen at the current track when the
     * service holds this playlist, or toasts otherwise. Refresh saves position and expands. The
     * repeat items set the mode without a toast. Share builds text from the player or the
     * playlist, and the shuffle items fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1)
                    {
                        final Intent intent = new Intent(this, Podcast24907_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24907_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        // The break inside the match skips the no-current-track toast below.
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.preferences:
            {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24907");
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.share:
            {
                String shareText = "";
                // The player's now-playing text is used unless it is the no_track placeholder; the
                // current uri is appended after a space.
                if (audioService != null && audioService.isActive())
                {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                // Falls back to an app-name message when neither the player nor the playlist gave
                // text.
                final String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : shareText;

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        // The base class sees only items left unhandled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills five sections,
     * showing each heading, divider and text only when non-empty. For the progress dialog it picks
     * the fetch task for pendingItem: live stream, asset or remote. With no item, the dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // Restore the scroll offset saved with the instance state
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout; scrolling before the content
                            // is measured would be clamped to 0.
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
            }
        }
        else if (id == DOWNLOAD_PROGRESS_DIALOG)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose url equals lastBadHtml skips the fetch and shows the
                    // dialog with empty info at once.
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }
                        });
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo2 info)
                    {
                        showTrackInfo(item, info);
                    }
                };

                // Assets are read through a file descriptor from the app's assets rather than
                // fetched by url.
                if (item.isAsset())
                {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try
                    {
                        final String fromUri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set: folder "audio" and uri "a.mp3"
                        // give "audio/a.mp3", and an empty folder leaves the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                        // openFd throws IOException for a missing or compressed asset; the catch
                        // then clears the pending fetch and removes the dialog.
                        task.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            // The removal is posted so it runs after the current dialog
                            // preparation returns.
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DOWNLOAD_PROGRESS_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                // Other items are fetched by url with the remote task.
                final RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }

            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DOWNLOAD_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * The current-track item shows only when the service holds this playlist with a current index;
     * the connection and load handlers invalidate the menu so this is recomputed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1)
                {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a sound type and sets the stored row when the first result is
     * granted. A denial or empty result arrays do nothing. The pending state is cleared in every
     * case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode  = PERMISSION_NONE;
        permissionTrackIndex   = -1;
    }
}
