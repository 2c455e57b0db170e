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
 * Main list activity and service manager for {@link AudioService},
 * and actions on items in the playlist.
 */
public class Podcast24893 extends AndromoActivity
        implements View.OnClickListener
        , EpisodeListeners.ItemClickListener
        , EpisodeListeners.ContextMenuListener
        , PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{

    // Enables the download items in the context menu.
    private static boolean downloadEnabled = true;

    /**
     * Static, so every instance of this screen asks the same gate object in shouldShowAds whether
     * ads may appear.
     */
    private static AndromoActivity.AdGate stateHelper = new AndromoActivity.AdGate();

    /**
     * When true, onCreateOptionsMenu keeps the refresh action. It is set whenever the playlist
     * resources are expandable, and it survives recreation under the NeedRefreshAction bundle key.
     */
    private boolean needRefreshAction;

    /**
     * Last status or error text written into the track title view by showStatusText. It is saved
     * and shown again after recreation, so a playback error message outlives a rotation.
     */
    private String statusText;

    @Override
    protected final String getActivityType() { return "Podcast"; }

    @Override
    protected final boolean shouldShowAds() { return stateHelper.isAllowed(this, "none"); }

    @Override
    protected final boolean isHomeActivity() { return false; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Podcast24893_activity_title); }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    /**
     * Runs the base class's ad loading first, then loads the banner into contentAdLayout; onCreate
     * also loads that banner directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True if the playlist is built from resources that can be expanded (refreshed).
     */
    private boolean playlistExpandable;

    /**
     * The playlist. It is possible to have a playlist here, while there is no playlist in {@link AudioService}.
     */
    private Playlist playlist;

    private CacheSnapshot cacheStatusListener;

    /**
     * True if {@link #audioConnection} is bound to {@link AudioService}.
     */
    private boolean audioServiceConnected = false;

    /**
     * True if we are trying to bind to {@link AudioService}.
     */
    private boolean audioServiceBinding = false;

    /**
     * The {@link AudioService} interface used to control audio playback.
     */
    private AudioService audioService;

    /**
     * These three flags gate context menu groups 1, 2 and 3, which set a track as ringtone,
     * notification sound or alarm sound; while a flag is false, selecting its group has no effect.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Gates both the share entry that onCreateItemContextMenu adds and the group 4 handler in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;

    /**
     * If true, the share action is shown on the action bar.
     */
    private boolean shareActionVisible = true;

    /**
     * Carry the context group and row index of a set-as-sound request while it waits for the write
     * settings screen or the storage permission prompt. A value of -1 means nothing is pending,
     * and each end of that flow, whether granted, denied or cancelled, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /** The {@link AudioCacheService} interface used to obtain information about the state of the cache. */
    private AudioCacheService audioCacheService;

    /**
     * audioServiceBound is true while this activity is bound to AudioCacheService, not
     * AudioService. audioCacheStarted is set before binding, so a later onStart does not start and
     * bind the cache service again before the first connection arrives.
     */
    private boolean audioServiceBound;
    private boolean audioCacheStarted;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Latest background reconciliation of cache entries against files on disk, kept so onStop can
     * cancel it.
     */
    private CacheStatusTask cacheStatusTask;

    /** Used to post UI updates from background callbacks. */
    private final Handler handler = new Handler();

    /**
     * The index of the track to auto-play when the service connection is established.
     * Read from the {@link #AUTOPLAY_TRACK} extra, or -1 if the extra doesn't exist.
     * This value is reset to -1 when we use it.
     */
    private int autoPlayTrack = -1;

    /**
     * If true, play the first item on the playlist as soon as the service connection is established.
     */
    private boolean autoPlayPending;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation recorded when the activity is created; stays -1 if the window manager
     * returns no display.
     */
    private int initialRotation = -1;

    /**
     * Content view of managed dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog state: the text for each section, the description scroll offset, the item
     * whose info is being fetched (pendingItem), the running fetch task and whether dialog 2 is
     * open. Everything except the task is written to the saved instance state, so the dialog can
     * be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * Set true when the platform asks for a non-configuration instance and reset to false on each
     * pause.
     */
    private boolean retainedInstance;

    /**
     * Null until the options menu is built with the refresh action. While it is null,
     * startRefreshAnimation only records startProgressWhenReady, and onCreateOptionsMenu starts
     * the indicator later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Last position given to applyThemeColors, other than -1.
     */
    private int scrollPosition;
    /**
     * Passed to AppUtils.getAppName when the share text falls back to the app name.
     */
    int lastIndex = -1;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Opens the episode screen for the tapped row. The playlist reaches that screen through
     * Podcast24893_PlaylistManager's static current playlist, not through the intent; only the row
     * index travels as TRACK_INDEX. The start goes through AdLoader.showInterstitial with an
     * IntentLauncher built around the intent.
     */
    @Override
    public final void onItemClick(int pos) {

        // Negative positions such as RecyclerView's -1 no-position value are ignored.
        if (pos < 0) return;

        Intent intent = new Intent(this, Podcast24893_Episode.class);
        // With CLEAR_TOP, an episode screen already in the task is brought forward and the
        // activities above it are finished, instead of another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast24893_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. The group id of each entry encodes the action (11
     * download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete, 4 share) and the item id carries the row index; onContextItemSelected reads them
     * back the same way. Remote, uncached items get download and stream choices driven by the
     * cache status, and the other rows get play controls driven by the playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos){
        // A missing playlist or an invalid index yields an empty menu with no header.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            if (item != null) menu.setHeaderTitle(item.title);

            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache service, no playback or download entries are added and only
            // share can appear.
            if (audioCacheService != null) {

                // Remote items that are not local files and not yet cached take this branch;
                // cached, local or non-remote items fall to the play-from-playlist branch below.
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {

                    if (downloadEnabled) {
                        // Can be downloaded.
                        CacheItem.CacheStatus download_state;
                        // Download is offered unless the cache status is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. For example, a status of NONE offers both
                        // download entries, while DOWNLOADING offers neither and shows cancel
                        // instead.
                        boolean can_be_downloaded = (audioCacheService != null)
                                && ((download_state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED)
                                && (download_state != CacheItem.CacheStatus.DOWNLOADING)
                                && (download_state != CacheItem.CacheStatus.DOWNLOADED)
                                && (download_state != CacheItem.CacheStatus.PLAYING);
                        if (can_be_downloaded) {
                            // While the item is streaming, only plain download is offered, not
                            // download and play.
                            if (!(audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.STREAMING))
                                menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, pos, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Can be cancelled.
                    boolean can_be_cancelled = (audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    // Cancel appears only while the cache reports DOWNLOADING for this URI.
                    if (can_be_cancelled) menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);

                    // Can be streamed.
                    CacheItem.CacheStatus stream_state;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean can_be_streamed = (audioCacheService != null)
                            && ((stream_state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING)
                            && (stream_state != CacheItem.CacheStatus.DOWNLOADING)
                            && (stream_state != CacheItem.CacheStatus.DOWNLOADED)
                            && (stream_state != CacheItem.CacheStatus.PLAYING);
                    if (can_be_streamed) menu.add(14, pos, 0, R.string.audio_context_menu_stream);

                    // Can be stopped and rewound.
                    boolean can_stop = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    // can_stop requires the service to hold this same playlist with this row as
                    // its current index. Pause is then shown only while the service is actually
                    // playing.
                    if (can_stop && audioService.isPlaying()) menu.add(16, pos, 0, R.string.audio_context_menu_pause);

                    // Stop also covers the paused state. Rewind additionally needs a player
                    // position greater than zero.
                    if (can_stop && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For rows the service is not playing, rewind is offered when the cache
                        // stores a resume position above zero for the URI.
                        int seek_to = audioCacheService.getProgress(item.uri);
                        if (seek_to > 0) menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For these rows the state comes from the playlist's own playbackState field
                    // rather than from querying the service.
                    boolean can_play = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is current in the service's playlist and the
                    // state is Playing. A current row that is Paused therefore shows both Play and
                    // Stop.
                    if (!can_play || (state != AudioService.PlaybackState.Playing))
                        menu.add(15, pos, 0, R.string.audio_context_menu_play);

                    if (can_play) {
                        // Pause also covers Preparing; Stop appears for every state except
                        // Stopped.
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                            menu.add(16, pos, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, pos, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    } else {
                        int seek_to = audioCacheService.getProgress(item.uri);
                        if (seek_to > 0) menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds the item's URI.
                    if ((item != null) && audioCacheService.isCached(item.uri))
                        menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is added for any valid row, even when the cache service is not bound.
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Intent extra naming a row index to play once the playback service is connected.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * URL of the live stream whose metadata fetch last returned null. canFetchMetadata refuses
     * that URL, so asking again shows the item's own info without another fetch. Declared
     * volatile, so a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Sets up the list, restores dialog and refresh state, then decides where the playlist comes
     * from. If the playlist manager is idle and the resources are expandable, a saved playlist is
     * requested and arrives later through PlaylistManagerReceiver. If they are not expandable, the
     * playlist is built synchronously from resources and shown at once. If the manager is already
     * busy, only the expandable flags are recomputed on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setActivityTitle(R.string.Podcast24893_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that its own size does not depend on the adapter's
        // contents, so item changes do not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when dialog 2 was open or its info was still loading before recreation; it selects
        // the maximum age passed to loadPlaylist.
        boolean oldShowingTrackInfo;

        // Restore information from Bundle.
        if (savedInstanceState != null) {

            oldShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = oldShowingTrackInfo;

            // Restore the last known bad HTML url, if any.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the activity went away counts as showing track
            // info.
            if (pendingItem != null) oldShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // showStatusText writes the text back into statusText as well as into the title view.
            if (statusText != null) showStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            oldShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Stays -1 when the extra is absent. refreshList and the playback connection both read
            // it and reset it to -1 after one play.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Skips building or loading while the manager is already loading or expanding; its
        // broadcast delivers the result instead.
        if (!Podcast24893_PlaylistManager.isLoadingOrExpanding(this)) {
            // Are we expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24893_track_types, R.array.Podcast24893_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Only accept a saved playlist up to one day old, unless track info was being shown.
                loadPlaylist(!showingTrackInfo && !oldShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same asset path that expandPlaylist gives its expander.
                playlistExpander.path = "Podcast24893/podcast_playlist_407387_214224_24893";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Podcast24893_track_files, R.array.Podcast24893_track_titles, R.array.Podcast24893_track_descriptions, R.array.Podcast24893_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                // currentShuffleMode yields SEQUENTIAL here.
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893_Episode";
                // Built synchronously, so refreshList can fill the list immediately with no LOAD
                // or EXPAND round trip.
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept; only a fresh start recomputes them, with
            // needRefreshAction following playlistExpandable.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24893_track_types, R.array.Podcast24893_track_files);
            }
            // Restarts the refresh indicator for an expand that is still running;
            // PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            if (Podcast24893_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads on this screen.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display of the window manager.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info and id 3 is an indeterminate progress
     * dialog shown while that info is fetched. Closing dialog 2 with OK or by cancelling clears
     * showingTrackInfo, so onPrepareDialog and onSaveInstanceState stop treating it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // A fresh view is inflated each time the dialog is created, and this reference is
                // the one onPrepareDialog fills.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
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
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running fetch, forgets the item
                    // and removes dialog 3, so the next showDialog(3) creates a new dialog and
                    // starts a new fetch. Nothing happens if no task is running.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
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
     * Fills or starts the managed dialogs each time one is shown. For dialog 2 it copies the
     * trackInfo fields into the view. For dialog 3 it starts the fetch for pendingItem, and each
     * path ends by removing dialog 3 and showing dialog 2 through the handler or a task listener.
     * Without a pendingItem, dialog 3 is removed in a posted runnable rather than inside this
     * callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the no-title string, so the title row is
                    // never hidden.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same pattern repeats for artist, album, year, shoutcast and description: a
                // non-empty value shows heading, divider line and text, and a null or empty one
                // sets all three to GONE so no empty section takes space.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll waits until the text has been laid out; scrolling
                            // before then would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The saved scroll offset is applied only when a description exists;
                        // without one the dialog opens at its top.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Held in a final local so the listeners below still refer to this item after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless this URL failed last time, in which
                // case the dialog opens at once with the item's own title and description.
                if (item.type.isLiveStream()) {
                    if (canFetchMetadata(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata) {
                                // A null result records the URL as bad and falls back to
                                // TrackInfo2.empty(), which setTrackInfo treats as no metadata.
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                    metadata = TrackInfo2.empty();
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 tags) {
                        // For file tags, the dialog starts from the item's own title and
                        // description. A non-empty tag title then replaces the title, and artist,
                        // album and year are copied even when null, which hides their sections.
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        setTrackInfo(item, TrackInfo2.empty());
                        if (tags != null) {
                            if ((tags.title != null) && (tags.title.length() > 0)) trackInfoTitle = tags.title;
                            trackInfoArtist = tags.artist;
                            trackInfoAlbum = tags.album;
                            trackInfoYear = tags.year;
                        }
                        // Reset so a new item does not open at the previous item's scroll offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset items are opened through the AssetManager as a file descriptor and read by
                // AssetInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String file = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined to the item URI: folder "f"
                        // with file "a.mp3" gives "f/a.mp3", while a null or empty folder gives
                        // just "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + file : file;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every non-asset file item is passed to RemoteInfoTask by its URI.
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // No item to fetch for, so the progress dialog is removed on the handler instead of
            // staying on screen.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Saves everything onCreate reads back, under the same keys. The key for lastBadHtml is
     * "LastBad7Html" on both sides, so a rename must change both places.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Call the super method.
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is running; onCreate treats its presence as track info being
        // shown.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 is open. Otherwise no
        // offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save scroller position.
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Only records that a non-configuration instance was requested; the object returned is the
     * base class's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Completes a storage permission request made by checkStoragePermission. Request codes 1, 2
     * and 3 map to RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm), matching
     * soundTypeName. A denied or cancelled request does nothing, and the pending code and index
     * are cleared in every case, including requests passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            // Other permission requests.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write settings screen opened by checkWriteSettingsPermission. The result code
     * is ignored; canWriteSettings is checked directly. If writing is now allowed and a request is
     * pending, it moves on to the storage permission step, and otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) checkStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Copies the service position into the seek bar and elapsed time, and posts itself again after
     * 1000 ms while the service is playing, so updates stop once playback stops. A position of -1
     * sets the bar to -1 and the time text to 0:00. Without a seek bar it calls refreshControls
     * instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek_position = audioService.getPosition();

                    if (seek_position != -1) {
                        seekBar.setProgress(seek_position);
                        showCurrentTime(formatTime(seek_position));
                    } else {
                        // No valid position, so reset the time display.
                        seekBar.setProgress(seek_position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                refreshControls();
            }
        }
    };

    /**
     * Reloads the play mode, binds to both services unless already connected or connecting, and
     * registers the four local receivers. Each receiver is created only when its field is null,
     * and onStop nulls them, so each start registers one of each.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load in the playing mode.
        playerType = PodcastPreferences.getPlayMode(this);

        // We are not connected to the {@link AudioService}, and
        // we are also not trying to bind to it, so create the service intent and bind to it now.
        if (!audioServiceConnected && !audioServiceBinding) {
            // Set before bindService, so another onStart before onServiceConnected arrives does
            // not bind a second time.
            audioServiceBinding = true;
            Intent playerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the value this class uses on every play intent and on every write
            // to audioService.playerType.
            playerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // We are not connected to the {@link AudioCacheService}, and
        // we are also not trying to bind to it, so start the service and bind to it now.
        if (!audioServiceBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises the bound service's priority.
            startService(intent);

            bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (audioServiceBound && (audioCacheService != null)) {
            // Already bound from an earlier start, so only the cache files are selected and loaded
            // again.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast24893_cache.dat");
        }

        if (audioCacheReceiver == null) {
            // The {@link AudioCacheService} will send a broadcast with some progress information.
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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service is playing this playlist.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results: LOADED and EXPANDED replace the list, NOT_LOADED triggers
            // an expand, and ERROR can stop the refresh indicator.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Only for expandable playlists, re-reads what the playlist manager last did while this screen
     * was stopped. EXPANDED runs the expand again and SAVED reloads the saved file with a one-day
     * limit; other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {

        // Call the super method.
        super.onStop();

        // Save the current playlist, if necessary.
        if (playlistExpandable && !Podcast24893_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist passes the playlist through the manager's static current playlist
            // before starting SAVE.
            savePlaylist();
        }

        // If the cache status task is currently running, cancel it now.
        if (cacheStatusTask != null) {
            // Cancelling stops the reconciliation loop, which checks isCancelled before each row,
            // and suppresses its list redraw.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // If the audio service is currently bound, unbind from the service.
        if (audioServiceConnected) {
            // Both flags are cleared so the next onStart binds again. The audioService reference
            // itself is kept until onDestroy.
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
        }

        // Remove the cache from the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is detached from the cache before the reference is dropped further down.
        if (adapter != null) adapter.setCache((CacheSnapshot) null);

        // Save the current cache status.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // If the audio cache service is currently bound, unbind from the service.
        if (audioServiceBound) {
            // The cache save request just above must run before this block sets audioCacheService
            // to null.
            unbindService(audioCacheConnection);
            audioServiceBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // After unregistering, broadcasts sent while the screen is stopped are not handled;
        // onStart registers new receivers.
        if (audioCacheReceiver != null) { broadcastManager.unregisterReceiver(audioCacheReceiver); audioCacheReceiver = null; }
        if (audioServiceReceiver != null) { broadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }
        if (ringtoneReceiver != null) { broadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistManagerReceiver != null) { broadcastManager.unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null; }

        // Clear references to views that will be destroyed.
        trackTitleView = null;
        // View references are dropped; showStatusText and showCurrentTime look their views up
        // again when they find null.
        seekBar = null;

        // Collapses the refresh item and clears startProgressWhenReady, so a later menu build does
        // not restart the indicator for an expand begun before stopping.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch and releases the pending item and the playback service
     * reference before the base teardown.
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
     * The list position is stored on every pause; refreshList restores it from the same
     * preferences.
     */
    @Override
    public void onPause() {

        // Call the super method.
        super.onPause();

        // Save the list position; it is restored when the list is refreshed.
        saveListPosition();

        retainedInstance = false;
    }

    /*
    Handle menu options.
 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Find refresh menu action so we can start or stop the animation.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and the
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Make the "Go to current track" menu item visible or invisible, as appropriate.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean current_track_showing = false;
            if ((playlist != null) && (audioService != null)) {
                boolean this_playlist = playlist.matches(audioService.getPlaylist());
                int track_index = playlist.getCurrentIndex();
                current_track_showing = this_playlist && (track_index != -1);
            }
            currentTrackItem.setVisible(current_track_showing);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items not handled here, including the two shuffle entries and a
     * repeat choice made with no playlist, are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
        case R.id.preferences:
            {
                // Display the preferences activity.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                handled = true;
            }
            break;
        case R.id.share:
            {
                String share_text = "";

                // While the service is active, the share text is the listening-to string with the
                // now-playing text, unless that text is empty or equals the no-track string,
                // followed by the current item's URI. Otherwise the playlist's current item label
                // is used, and if both give nothing the app name is shared.
                if ((audioService != null) && audioService.isActive()) {
                    // Share the current track name and link.
                    String track_name = audioService.getNowPlayingText();
                    if ((track_name != null) && (track_name.length() > 0) && !track_name.equals(getString(R.string.no_track))) {
                        share_text = getString(R.string.listening_to, track_name);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (share_text.length() > 0) share_text += " ";
                        share_text += current.uri;
                    }
                } else {
                    // Share the current playlist item.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        share_text = buildTrackLabel(currentItem);
                    }
                }
                if (share_text.length() == 0) {
                    share_text = getString(R.string.listening_to, AppUtils.getAppName(this, lastIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(intent);
                handled = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved first because refreshList scrolls back to it once the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24893");
            handled = true;
            break;
        case R.id.goto_current_track:
            {
                // Opens the episode screen for the service's current row only when the service is
                // playing this playlist; otherwise it shows a no-current-track toast.
                if ((playlist != null) && (audioService != null)) {
                    boolean this_playlist = playlist.matches(audioService.getPlaylist());
                    int track_index = playlist.getCurrentIndex();
                    if (this_playlist && (track_index != -1)) {
                        intent = new Intent(this, Podcast24893_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track_index);
                        Podcast24893_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            {
            }
            break;
        case R.id.shuffle_mode_on:
            {
            }
            break;
        case R.id.repeat_mode_off:
            // Repeat choices from the menu pass no message, so no toast is shown.
            if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; }
            break;
        case R.id.stop:
            // Stop is sent as a service intent carrying the service's stop action rather than as a
            // direct method call.
            if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Handles the transport buttons and the repeat indicator. Play, pause and stop need a
     * connected service; previous and next fall back to moving this playlist's index when the
     * service is not playing it.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int view_id = view.getId();
            // Play hands this playlist to the service and asks it to start at the playlist's
            // current index, or at 0 when there is no playlist.
            if ((view_id == R.id.play)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24893");
                }
            } else if (view_id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (view_id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (view_id == R.id.prev) {
                // If audio service is playing playlist, jump to previous track, otherwise go to previous playlist track.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (view_id == R.id.next) {
                // If audio service is playing playlist, jump to next track, otherwise go to next playlist track.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (view_id == R.id.indicator_shuffle) {
            } else if (view_id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for the new mode; with no playlist it starts from OFF.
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
     * Handles context menu item clicks.
     *
     * @param item the {@link MenuItem} which has been clicked
     * @return true if the item was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item id -1 cannot be a row index, so such items belong to the base class.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        boolean log_play = false;

        // The group id selects the action and the item id is the row index, as set in
        // onCreateItemContextMenu.
        switch (item.getGroupId())
        {
        // Group 6 shows track info: it stores the row's item and shows dialog 3, whose
        // onPrepareDialog starts the fetch.
        case 6:
            // Show the track info.
            if (playlist != null) {
                AudioItem blastTrack = playlist.getItem(item.getItemId());
                if (blastTrack != null) {
                    pendingItem = blastTrack;
                    showDialog(3);
                }
            }
            break;
        case 1:
            // Groups 1 to 3 need the system write settings permission first; without it the user
            // is taken through the settings screen, and onActivityResult continues to the storage
            // permission check.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(1, item.getItemId());
                }
                else {
                    checkWriteSettingsPermission(1, item.getItemId());
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(2, item.getItemId());
                }
                else {
                    checkWriteSettingsPermission(2, item.getItemId());
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(3, item.getItemId());
                }
                else {
                    checkWriteSettingsPermission(3, item.getItemId());
                }
            }
            break;
        case 4:
            // Share the selected link.
            if (shareEnabled) {
                intent = null;

                // The shared text is the row's label, with the app name as fallback, and error
                // toasts cover a missing playlist or row.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        String share_text = buildTrackLabel(selectedItem);
                        if (share_text.length() == 0)
                            share_text = getString(R.string.listening_to, AppUtils.getAppName(this, lastIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, share_text);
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
        case 11:
            // Download and play.
            if (playlist != null) {
                AudioItem blast_track = playlist.getItem(item.getItemId());
                // Only remote, non-live items can be downloaded. A PendingIntent that plays this
                // row is handed to the cache service, directly when bound or as an extra on a
                // DOWNLOAD intent otherwise.
                if ((blast_track != null) && blast_track.isRemote() && !blast_track.type.isLiveStream()) {

                    // A fresh request code per call keeps this PendingIntent separate from those
                    // made for other rows.
                    int request_code = RequestCodes.next();
                    PendingIntent pending_intent = createPlayPendingIntent(Podcast24893.this, playlist, item.getItemId(), blast_track.title, request_code);

                    if (pending_intent != null) {
                        if (audioCacheService != null) {
                            // Download the file.
                            audioCacheService.startDownloadWithAutoplay(blast_track.uri, false, true, pending_intent);
                        } else {
                            // Start the audio cache service to download the file.
                            Intent blast_intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            blast_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", blast_track.uri);
                            blast_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            blast_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pending_intent);
                            startService(blast_intent);
                        }
                        log_play = true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Download only.
            if (playlist != null) {
                AudioItem blast_track = playlist.getItem(item.getItemId());
                // Same eligibility as download and play, but no autoplay intent is attached.
                if ((blast_track != null) && blast_track.isRemote() && !blast_track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        // Download the file.
                        audioCacheService.startDownload(blast_track.uri, false);
                    } else {
                        // Start the audio cache service to download the file.
                        Intent blast_intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        blast_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", blast_track.uri);
                        blast_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        startService(blast_intent);
                    }
                }
            }
            break;
        case 13:
            // Cancel the download.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem blast_track = playlist.getItem(item.getItemId());
                if (blast_track != null) {
                    audioCacheService.cancelDownload(blast_track.uri);
                }
            }
            break;
        // Stream and play share one path through playTrack.
        case 14:
        case 15:
            playTrack(item.getItemId());
            log_play = true;
            break;
        case 16:
            // Pause playing.
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))) {
                audioService.playerType = 2;
                audioService.setActive(true);

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17:
            // Stop playing.
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))) {
                audioService.playerType = 2;
                audioService.setActive(true);

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 18:
            // Set track position to zero.
            if ((audioService != null) && (playlist != null)) {
                // For the current row, both the player position and the stored cache progress go
                // to 0. For any other row only the cache progress is reset, which playTrack later
                // sends as SEEK_TO, so a row stored at 90000 resumes from 0.
                boolean rewound = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                    }
                    rewound = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                    rewound = true;
                }
                if (rewound) {
                    // Update the view to show the seek positions.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem blast_track = playlist.getItem(item.getItemId());
                if (blast_track != null) {
                    // Without a bound cache service, a DELETE intent starts the service to remove
                    // the file.
                    if (audioCacheService == null) {
                        // Start the audio cache service to delete the file.
                        Intent blast_intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        blast_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", blast_track.uri);
                        startService(blast_intent);
                    } else {
                        // Delete the file.
                        audioCacheService.deleteItem(blast_track.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // A play is logged for groups 14 and 15, and for group 11 only when its pending intent was
        // created.
        if (log_play) {
            Analytics.logEvent("Podcast", "Play", "Podcast24893");
        }

        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only records the position; count is not used and no colors are changed here.
     */
    @Override
    protected final void applyThemeColors(int position, int count) {
        if (position != -1) {
            scrollPosition = position;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestoreInstanceState (Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with no flags. The caller supplies a
     * distinct request code because extras do not count toward PendingIntent identity, so
     * otherwise intents differing only in track index would share one PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int request_code) {
        Intent next_intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, request_code, next_intent, 0);
    }

    /**
     * Builds the PLAY intent the cache service fires after a download: it carries track index,
     * player type 2, playlist id when a playlist exists, the manager's action prefix and a title
     * when one is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {

        Intent next_intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        next_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        next_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) next_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

        next_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24893_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) next_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        // The intent that will be called if the playlist manager is not loaded.
        Intent load_intent = Podcast24893_PlaylistManager.createLoadIntent(context, "Podcast24893_playlist.json");
        // The load PendingIntent takes its own request code from RequestCodes.next(), so it is not
        // shared with the play PendingIntent.
        next_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load_intent, 0));

        return next_intent;
    }

    /**
     * Builds share text for one item. With a title, artist, album and date that are present are
     * added in brackets before the URI, so title "T", artist "A" and album "B" give "T (A, B) "
     * followed by the URI. With no title, only the URI is used, and the result is formatted into
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String info = "";
        if (item != null) {

            String title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    info = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                // Each flag records whether artist, album and date are non-empty, which decides
                // what goes inside the brackets and where commas appear.
                boolean age_available = artist != null && artist.length() > 0;
                boolean duration_available = album != null && album.length() > 0;
                boolean date_available = date != null && date.length() > 0;
                String label = title;
                if (age_available || duration_available || date_available) {
                    label += " (";
                    if (age_available) {
                        label += artist;
                        if (duration_available) {
                            label += ", " + album;
                        }
                        if (date_available) {
                            // The date string is parsed and shown as a date with an abbreviated
                            // month.
                            Date item_date = DateParser.parse(date);
                            label += ", " + DateUtils.formatDateTime(this, item_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (duration_available) {
                        label += album;
                        if (date_available) {
                            Date item_date = DateParser.parse(date);
                            label += ", " + DateUtils.formatDateTime(this, item_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (date_available) {
                        Date item_date = DateParser.parse(date);
                        label += DateUtils.formatDateTime(this, item_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    label += ")";
                }
                // The label is non-empty here because it starts with a non-empty title, so a
                // single space separates it from the URI.
                info = (label.length() > 0 ? label + " " : label) + item.uri;
            }
        }
        // A null item, or one with neither title nor URI, still yields the listening_to string
        // formatted with an empty string.
        return getString(R.string.listening_to, info);
    }

    /**
     * Asks the manager to read Podcast24893_playlist.json, passing maxAgeMillis unchanged.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED and turns PLAYLIST_NOT_LOADED into
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.action.LOAD", null, this, Podcast24893_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24893_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current playlist, set before the SAVE
     * intent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.action.SAVE", null, this, Podcast24893_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24893_playlist.json");
        Podcast24893_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built from the expander settings through its static current
     * playlist, then starts EXPAND with the four resource array ids and asks it to save
     * afterwards. The refresh indicator starts at once; the receiver's PLAYLIST_EXPANDED branch
     * reads the result back through getCurrentPlaylist and stops the indicator.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24893_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast24893/podcast_playlist_407387_214224_24893";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893_Episode";
        Podcast24893_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24893_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24893_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24893_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24893_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24893_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * On the first call, attaches a PlaylistAdapter; afterwards it gives the existing adapter the
     * new playlist and, when bound, the cache, then restores the saved scroll position. With a
     * playlist and a connected service it also handles auto-play: autoPlayTrack is played once and
     * reset to -1, and otherwise row 0 plays only when autoPlayPending is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean this_playlist = playlist.matches(audioService.getPlaylist());
                // Because && binds tighter than ||, this plays when the service is stopped, or
                // when it is paused on a different playlist; a service already playing is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !this_playlist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean this_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !this_playlist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the index stored under listIndex, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are on disk before the method returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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
     * OK and Cancel share one listener, which tells them apart by the button argument; dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the track info dialog for the given item.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // The fetch fields are cleared at once; swapping dialog 3 for dialog 2 is posted to the
        // handler so it runs after the current callback returns.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata, the song title is appended to
     * the item title after a blank line, so "Station" and "Song" give "Station", an empty line,
     * then "Song", and the shoutcast section lists status, listeners, peak, maximum and bitrate.
     * Artist, album and year are set empty, which hides them, and the description comes from the
     * item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcast_info;
        // Metadata is compared by identity, so only the TrackInfo2.empty() instance counts as
        // none.
        if ((metadata != null) && (metadata != TrackInfo2.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast_info = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast_info = "";
        }
        trackInfoShoutcast = shoutcast_info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns true if the url is not the one whose stream metadata last failed to load.
     */
    private boolean canFetchMetadata(String url) {
        // A null lastBadHtml lets any non-null URL through; only an exact string match with the
        // last failed URL is refused.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        // Needs a bound cache service and a non-empty name; the service maps the name to a path,
        // which is then checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The view is looked up lazily and again after onStop clears it; a layout without time_current
     * makes this a no-op.
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean refreshControls() {
        return false;
    }

    private static boolean refreshNowPlaying() {
        return false;
    }

    /**
     * Passed to audioService.setActive when the playback service connects; it returns true.
     */
    private static boolean isStatusUpdateEnabled() {
        return true;
    }

    /**
     * Repeat mode given to every playlist loaded or expanded through the manager, replacing the
     * mode the playlist carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean checkDownloads() {
        return false;
    }

    /**
     * A new task is created on each call; the field keeps the latest one, which is the one onStop
     * cancels.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) cacheStatusTask.execute();
    }

    /**
     * Hands the given playlist to the {@link AudioService}, keeping the current track
     * if the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist new_playlist) {
        // Hands a freshly loaded playlist to the service while keeping the track the service was
        // on. If the service's playlist is neither this activity's playlist nor the same playlist,
        // the service is left untouched. Otherwise the service's current index is carried over, or
        // looked up by item and then by URI when the row at that index no longer holds the playing
        // item, and the service's playback state is copied in.
        if ((audioService != null) && (new_playlist != null)) {
            Playlist current_playlist = audioService.getPlaylist();
            if (current_playlist != null) {
                Playlist.prepare();
                // Callers assign playlist before calling, so this compares the service's playlist
                // with the new one by matches before trying isSamePlaylist.
                if (!current_playlist.matches((Object) playlist)) {
                    if (!current_playlist.isSamePlaylist(new_playlist)) {
                        return;
                    }
                    int current_index = current_playlist.getCurrentIndex();
                    // Example: the service is on index 3, but after a refresh the playing episode
                    // sits at 5. The item at 3 differs, indexOf finds 5 and the new playlist's
                    // current index becomes 5. If neither lookup finds it, the index stays -1 and
                    // is not applied.
                    if ((current_index == -1) || !AudioItem.areSame(new_playlist.getItem(current_index), audioService.getCurrentItem())) {
                        // Look up the playing item in the new playlist.
                        AudioItem audio_item = audioService.getCurrentItem();
                        if (audio_item != null) {
                            current_index = new_playlist.indexOf(audio_item);
                            if (current_index == -1) {
                                current_index = new_playlist.indexOfUri(audio_item.uri);
                            }
                        } else {
                            current_index = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(current_index)) {
                        new_playlist.setCurrentIndex(current_index);
                    }
                }
                // The new playlist takes over the service's playback state, so row rendering and
                // the context menu see the real state.
                new_playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.playerType = 2;
        }
    }

    /*
       Broadcast Receivers.
    */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache broadcasts. A status change redraws the rows, a deletion shows a toast
         * when the URI is in this playlist, a loaded cache with either name loaded in onStart
         * restarts reconciliation and redraws, and an error shows its message when non-empty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String key = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (key != null && key.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(key) != -1)
                        Toast.makeText(Podcast24893.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen loads in onStart and on connection cause a
                // reconciliation run.
                if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast24893_cache.dat"))) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Get the error message, and display it.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24893.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list and controls from playback broadcasts, but only while the service is
     * playing this playlist; broadcasts about other playlists are dropped before the action is
     * checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek value.
                if (seekBar != null) {
                    // The seek position comes from the broadcast extra, defaulting to 0, and is
                    // shown both on the bar and as formatted time.
                    int seek_position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    showCurrentTime(formatTime(seek_position));
                } else {
                    refreshControls();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlaying();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Get the error message, and display it.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // An error message replaces the track title text and is kept in statusText across
                // recreation.
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the current one,
     * with the default repeat mode and current shuffle mode reapplied, are synced into the service
     * and shown; a missing saved playlist starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because it compares the service's playlist
                // with the playlist being replaced; a service with no playlist also counts as
                // playing this one.
                final boolean is_playing_playlist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Load the playlist from {@link Podcast24893_PlaylistManager}.
                final Playlist.RepeatMode saved_repeat_mode = getDefaultRepeatMode();
                final Playlist.ShuffleMode saved_shuffle_mode = Podcast24893.this.currentShuffleMode();
                final Playlist new_playlist = Podcast24893_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = saved_repeat_mode;
                    playlist.shuffleMode = saved_shuffle_mode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saved again straight after loading, now carrying the repeat and shuffle
                    // modes just applied.
                    savePlaylist();

                    // If this is the current playlist, tell the audio service we have reloaded it.
                    if (is_playing_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    checkDownloads();
                    refreshControls();
                    Podcast24893.this.supportInvalidateOptionsMenu();
                }

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean is_playing_playlist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // Load the playlist from {@link Podcast24893_PlaylistManager}.
                final Playlist.RepeatMode saved_repeat_mode = getDefaultRepeatMode();
                final Playlist.ShuffleMode saved_shuffle_mode = currentShuffleMode();
                final Playlist new_playlist = Podcast24893_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {

                    playlist = new_playlist;
                    playlist.repeatMode = saved_repeat_mode;
                    playlist.shuffleMode = saved_shuffle_mode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // If this is the current playlist, tell the audio service we have reloaded it.
                    if (is_playing_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    Podcast24893.this.supportInvalidateOptionsMenu();
                }

                // The indicator stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_string = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything here: it
                    // stops the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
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
     * Receives the set-as-sound results; neither the success nor the error action changes anything
     * on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set successfully.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
                // An error occurred trying to set the ringtone.
            }
        }
    }

    /**
     * Yields SEQUENTIAL; the playlist and service fallbacks apply only when the starting value is
     * null.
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
     * True only when the service is connected, this activity has a playlist and the service's
     * playlist matches it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * One Toast is reused so repeated repeat-mode taps update the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Applies the repeat mode to the service and the playlist, either of which may be absent, and
     * stores its name under REPEAT_MODE. A non-empty message is shown in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The mode is stored in a preferences file shared by name with the SoundBoardActivity
        // preferences, not in this activity's own preferences.
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {

                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        // Show a toast; if there is one already, reset and show again.
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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
     * Updates both statusText and the title view; the view is looked up again when onStop or
     * playTrack has cleared it.
     */
    private void showStatusText(String text) {

        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * setting the sound. If the platform says a rationale should be shown, a confirm dialog comes
     * first; otherwise the system prompt is requested directly, and onRequestPermissionsResult
     * completes it. When the permission is already held, the sound is set at once.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If we need permissions for this operation, request permission now.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is used as the request code, so the result
                                // reaches the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast24893.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},  pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {

                // Request permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Same mapping as onRequestPermissionsResult: request 3 sets type 4, the alarm type.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending request and asks the user to allow system settings writes. OK opens the
     * system screen with request code 50, and onActivityResult continues from there; Cancel or
     * dismissal clears the pending request.
     */
    private void checkWriteSettingsPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancelled.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Open the system screen for the write settings permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }
        , new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    /**
     * Starts SetRingtoneService for the row's item after checks for external storage, a playlist,
     * a valid row and a non-live item; each failed check shows a toast instead. A ringtone is
     * refused on a device without telephony, while notification and alarm sounds are allowed
     * there.
     */
    private void setAsSound(int trackIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audio_item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audio_item != null) {
                    if (audio_item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Type is compared with RingtoneManager.TYPE_RINGTONE, which is 1, the
                        // value passed for request code 1.
                        if (false == hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            int error_message_id = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, error_message_id, Toast.LENGTH_LONG).show();
                        }
                        else {

                            // Start a service to set the ringtone in the background.
                            Intent intent = new Intent(Podcast24893.this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audio_item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The external storage is not available.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index, then, with a connected service and an item from the
     * adapter, hands the playlist to the service and sends PLAY for that row. The saved cache
     * progress goes along as SEEK_TO so playback resumes where it stopped.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so before refreshList has attached one nothing plays,
        // although the playlist index has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

            // Resume from the position saved in the cache, if any.
            if (audioCacheService != null) {
                int seek_to = audioCacheService.getProgress(item.uri);
                // Zero is included, so a rewound row is sent an explicit seek to 0; a negative
                // progress sends no SEEK_TO.
                if (seek_to >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek_to);
                }
            }
            startService(intent);

            // Remove references to views that are changing.
            trackTitleView = null;

            // If the service is not yet connected, it is bound with the same play intent;
            // onServiceConnected then fills audioService.
            if (!audioServiceConnected) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any value other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int idResource = 0;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            idResource = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            idResource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            idResource = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(idResource);
    }

    private boolean canWriteSettings() {
        // Before Android M no separate permission exists, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Read-only media reports a different state, so it counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu checks to start the indicator once the
     * menu is built and which onSaveInstanceState keeps across recreation.
     */
    private void startRefreshAnimation() {
        boolean start_later;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start_later = false;
        } else {
            start_later = true;
        }
        startProgressWhenReady = start_later;
    }

    /**
     * Collapses the refresh action view if present, and clears the deferred start in either case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with what the
     * service is playing, returning whether anything changed. It reads playlist and the service
     * fields of the outer activity while it runs.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService audioCacheService = Podcast24893.this.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // redownload reflects whether external storage is available; when it is false,
                // each available cached entry is marked unavailable.
                boolean redownload = StorageUtils.isExternalStorageAvailable();
                boolean cache_enabled = StorageUtils.isDownloadAllowed();
                if (audioService != null) {

                    final boolean this_playlist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, this_playlist is false, which keeps
                    // the current-item updates below from running.
                    final AudioItem current_item = this_playlist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    for (int track_index = 0; (track_index < count) && !isCancelled(); track_index++) {
                        AudioItem item = playlist.getItem(track_index);

                        if (item != null) {
                            String url = item.uri;
                            boolean is_current_item = item.isSameAs(current_item);

                            if (audioCacheService.isCached(url)) {
                                CacheItem cache_item = audioCacheService.getItem(url);
                                if (cache_item.available) {
                                    // Mark the item unavailable if its file is gone.
                                    if (!(redownload && cacheFileExists(cache_item.fileName))) {
                                        audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cache_item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (redownload && cacheFileExists(cache_item.fileName)) {
                                        audioCacheService.setAvailable(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cache_item.status;
                                // When downloads are allowed, entries still QUEUED are started
                                // again, but only for remote, non-live items.
                                if (cache_enabled && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // If the status is QUEUED, start the download now.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!this_playlist || !is_current_item)) {
                                    // The item is no longer playing here, so change the status to STOPPED.
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // If we are currently playing this item, change our status accordingly.
                            if (this_playlist && is_current_item) {
                                // The current row takes STREAMING or PLAYING from the service
                                // while playing, and PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A stopped service leaves the current row's status
                                        // unchanged and does not count as a change.
                                        continue;
                                    }
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only file availability is reconciled; download
                    // and playing statuses are left alone.
                    final int count = playlist.size();
                    for (int track_index = 0; (track_index < count) && !isCancelled(); track_index++) {
                        AudioItem item = playlist.getItem(track_index);

                        if (item != null) {
                            String url = item.uri;

                            if (audioCacheService.isCached(url)) {
                                CacheItem cache_item = audioCacheService.getItem(url);
                                if (cache_item.available) {
                                    if (redownload && cacheFileExists(cache_item.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(url, false);
                                }
                                else {
                                    if (cache_item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (redownload && cacheFileExists(cache_item.fileName)) {
                                        audioCacheService.setAvailable(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something and while the
            // list view still exists.
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    /** Manages the {@link AudioService} while this activity is bound to it. */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder and reconciles playlists. If the service holds a
        // non-empty playlist that matches this one, the activity adopts the service's instance so
        // both share one object's state. If the service has none, or an empty one, this playlist
        // is pushed to it. A matching check that fails leaves both as they are. Cache
        // reconciliation and pending auto-play follow.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder is assumed to be this app's ServiceBinder; the service object is read
            // from its serviceRef.
            audioService = (AudioService) serviceBinder.serviceRef.get();

            audioServiceConnected = true;
            refreshControls();

            if ((playlist != null) && (audioService != null)) {
                Playlist service_playlist = audioService.getPlaylist();
                if ((service_playlist != null) && (service_playlist.size() != 0)) {
                    // If this playlist has the same tracks as the playlist on the service,
                    // then use the service's playlist.
                    if (playlist.matches(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 2;
                        audioService.setActive(isStatusUpdateEnabled());

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(service_playlist);
                    }
                } else {
                    // The service has no tracks, so this playlist becomes its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isStatusUpdateEnabled());
                }

                startCacheStatusTask();

                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared after
                // one play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first item on the playlist.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the new
            // connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connected flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioServiceConnected = false;
        }
    };

    /** Manages the {@link AudioCacheService} while this activity is bound to it. */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        // Takes the cache service from the binder, loads its cache files, marks the service active
        // when it is playing this playlist, gives the adapter the cache and starts reconciliation.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            audioServiceBound = true;

            // Load in any previously saved cache data.
            audioCacheService.selectCache("audio_cache.dat");
            // selectCache picks audio_cache.dat before this screen's Podcast24893_cache.dat is
            // loaded; onStart's already-bound branch repeats the same pair.
            audioCacheService.loadCache("Podcast24893_cache.dat");
            if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCache(audioCacheService);

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is not cleared here; onStop clears it on unbind.
            audioServiceBound = false;
            cacheStatusListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * BlinkTimer wraps a runnable that flips the elapsed time view between visible and invisible
     * on each run, while the view exists.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the current time display.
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

    /**
     * Starts false, so the first blink hides the time view and the next one shows it again.
     */
    private boolean blinkVisible = false;

}
