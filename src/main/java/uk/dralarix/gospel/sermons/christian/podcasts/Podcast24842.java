/*
 * Shows one podcast's episode list and controls its playback through two bound services: an audio
 * service that plays the tracks and a cache service that downloads them and keeps their progress.
 * In onCreate, a playlist that needs online expansion is requested from the playlist manager
 * service, and its answer arrives as a local broadcast that PlaylistManagerReceiver turns into a
 * new playlist, the service's playlist and the adapter rows. Any other playlist is built at once
 * from resource arrays. onStart binds both services and registers four local receivers, and onStop
 * saves state, cancels the cache sync task, unbinds and unregisters them again, so each bound flag
 * and receiver field must stay paired across that cycle. Row clicks, context menu entries and
 * buttons become intents to the services, while background tasks fill the track info dialog and
 * check cached files against the disk.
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
import android.support.v4.view.MenuItemCompat;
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
 * Main screen of a podcast. Shows the episode list in a RecyclerView and
 * handles playlist loading / expansion, playback, caching, track info
 * dialogs and setting an episode as ringtone, notification or alarm sound.
 */
public class Podcast24842 extends AndromoActivity
        implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    // --- Dialog IDs ---
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Prepare-time hook: each showDialog with this id lets onPrepareDialog start a fresh fetch
     * task for trackInfoItem, and that task's callback later removes this progress dialog and
     * opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Request code of the system "modify system settings" screen. */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // --- Context menu group IDs ---
    private static final int CTX_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_GROUP_DOWNLOAD = 12;
    private static final int CTX_GROUP_CANCEL_DL = 13;
    private static final int CTX_GROUP_STREAM = 14;
    private static final int CTX_GROUP_PLAY = 15;
    private static final int CTX_GROUP_PAUSE = 16;
    private static final int CTX_GROUP_STOP = 17;
    private static final int CTX_GROUP_REWIND = 18;
    /**
     * The context menu puts the track's playlist position in every item id and uses the group id
     * as the action key. onContextItemSelected reads the track back by that position, and it also
     * switches on the literal groups 1 to 4 and 6, so new group numbers must avoid those values.
     */
    private static final int CTX_GROUP_DELETE = 19;

    /** Whether the download entries are offered in the context menu. */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Shared by every instance; shouldShowAds asks it with the key "none" before any ad is shown.
     */
    private static AndromoActivity.AdGate consentChecker = new AndromoActivity.AdGate();

    // --- State fields ---

    /** Status text shown in the track title view. */
    private String statusText;

    // --- Service references ---

    /** AudioService instance (set in onServiceConnected). */
    private AudioService audioService;

    /** Listens to AudioService playback broadcasts. */
    private AudioServiceReceiver audioServiceReceiver;

    /** True when the cache service is bound. */
    private boolean cacheServiceBound;

    /** Cache service binding in progress. */
    private boolean cacheServiceBinding;

    /** AudioCacheService instance. */
    private AudioCacheService cacheService;

    // --- Broadcast receivers ---

    /** Listens to AudioCacheService broadcasts. */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Listens to SetRingtoneService broadcasts. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Listens to PlaylistManager broadcasts. */
    private PlaylistManagerReceiver playlistReceiver;

    /** LocalBroadcastManager used to register the receivers. */
    private LocalBroadcastManager localBroadcaster;

    /** Background task that syncs cache states with the playlist. */
    private CacheSyncTask cacheSyncTask;

    // --- Track info state ---

    /** View of the track info dialog. */
    private View trackInfoView;

    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;
    /**
     * These strings fill the track info dialog, and each is saved and restored under a matching
     * bundle key so the dialog can be rebuilt after recreation. A null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Item whose track info is being fetched. */
    AudioItem trackInfoItem;

    /** Background task fetching track info. Cancelled on dismiss/destroy. */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata fetch came back null. While a request's URI
     * equals it, onPrepareDialog skips the network fetch and shows the item's own data. It
     * survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /** Whether the playlist has tracks that require online expansion. */
    private boolean playlistExpandable;

    /** Play the first track once the playlist and the service are ready. */
    private boolean autoPlayPending;

    /** True while the instance is retained over a configuration change. */
    private boolean retainingInstance;

    // --- Recycler UI ---

    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    // --- Menu items ---

    /** Options menu: refresh. */
    private MenuItem refreshMenuItem;

    /** Start the refresh progress as soon as the menu item exists. */
    private boolean refreshInProgress;

    /** Whether the refresh menu item is shown. */
    private boolean refreshNeeded;

    /** True if the track info dialog is showing. */
    boolean showingTrackInfo;

    /** Currently displayed playlist. */
    private Playlist playlist;

    private CacheSnapshot cacheProvider;

    /** Progress bar showing the playback position. */
    private SeekBar seekBar;

    /** Current playback position label. */
    private TextView timeView;

    /** Text view that displays the status text. */
    private TextView trackTitleView;

    /**
     * Written by onPositionChanged, which ignores -1.
     */
    private int savedPosition;

    /**
     * Passed to AppUtils.getAppName when no share description can be built.
     */
    int shareSourceId = -1;

    // --- Permission request state ---

    private int pendingGroupId = -1;
    /**
     * Together with pendingGroupId, remembers which set-as request (1 ringtone, 2 notification, 3
     * alarm) and which track position are waiting for a permission or for the write-settings
     * screen. -1 means nothing is pending, and each way out of that flow sets both back to -1.
     */
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /** Toast reused for repeat mode messages. */
    private Toast toast = null;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /** True when the AudioService is bound. */
    private boolean audioServiceBound = false;

    /** AudioService binding in progress. */
    private boolean audioServiceBinding = false;

    // --- Context menu "set as" options ---

    private boolean ringtoneNeedsPermission = false;
    /**
     * With ringtoneNeedsPermission these gate the set-as groups 1 to 3 in onContextItemSelected.
     * While a flag is false, choosing its entry does nothing, yet the selection still counts as
     * handled.
     */
    private boolean notificationNeedsPermission = false;
    private boolean alarmNeedsPermission = false;

    /** Whether the share entry is offered in the context menu. */
    private boolean shareEnabled = true;

    /** Whether the share action is shown in the options menu. */
    private boolean shareMenuVisible = true;

    /** Toggled on each blink of the time view. */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted from task callbacks change dialogs on the
     * activity's thread.
     */
    private final Handler uiHandler = new Handler();

    /** Current display rotation. */
    private int displayRotation = -1;

    /** Index of the track to auto-play when the activity opens. */
    private int autoPlayTrack = -1;

    // =====================================================================
    // AudioService / cache service connections
    // =====================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is always the app's ServiceBinder, and the service instance is read
            // through its serviceRef. The null check below covers a reference that no longer
            // yields a service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // When the service already plays this same playlist, the activity adopts the
                    // service's instance so both share one current index and playback state. When
                    // the service holds a different non-empty playlist, neither side changes. When
                    // the service is empty, it is seeded with this activity's playlist.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // The service already plays this playlist; use its instance.
                        playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCachingEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // Service has nothing loaded; seed it with this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCachingEnabled());
                }
                // The sync needs both services, so it also runs here in case the cache service was
                // bound first. A track index from the launching intent wins over autoPlayPending,
                // and both are cleared so auto-play happens once.
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can re-check whether "go to current track"
            // applies.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file and merges this podcast's own cache file into it.
            // onStart repeats the same pair when the service is already bound, and the LOADED
            // broadcast handler reacts only to these two names.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24842_cache.dat");
            // The service is made active only when it plays this activity's playlist, so another
            // screen's playback is left alone.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Detaching the cache from the adapter stops rows from reading download state from a
            // service that is gone.
            cacheServiceBound = false;
            cacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /** Blinks the time view. */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between visible and invisible, so two ticks make one
            // blink. BlinkTimer decides when the ticks happen.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position, and the label then shows
                    // "0:00". The runnable re-posts itself every 1000 ms only while the service
                    // reports playing, so once paused or stopped it ends and must be posted again
                    // to resume.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The early return keeps one update per call; the chain continues only through
                    // this delayed post.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast24842.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    // =====================================================================
    // onCreate
    // =====================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers all four receivers through it and onStop
        // unregisters them.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // --- Action bar title ---
        setActivityTitle(R.string.Podcast24842_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // --- Restore state after the activity was recreated ---
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a metadata fetch was running when the activity was destroyed, so
            // it counts as a dialog restore. That makes the playlist load below use a max age of 0
            // instead of one day.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or error message back into the title view after recreation.
            if (statusText != null)
                setStatusText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // --- Auto-play from the launching intent ---
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // --- Playlist creation ---
        if (!Podcast24842_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the playlist manager is already loading or expanding, no new request is sent.
            // Its broadcast reaches PlaylistManagerReceiver once onStart registers it.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast24842_track_types,
                            R.array.Podcast24842_track_files);
            if (playlistExpandable) {
                // --- Expandable playlist: load the saved one ---
                refreshNeeded = true;
                // A saved playlist up to one day old (86,400,000 ms) is accepted on a normal
                // start; 0 is passed when a track info dialog is being restored. The manager
                // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second answer
                // triggers expandPlaylist.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // --- Static playlist: create inline ---
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The static playlist uses the same path, source, modes and item class that
                // expandPlaylist uses, so both kinds compare alike with isSamePlaylist.
                builder.path = "Podcast24842/podcast_playlist_407387_214224_24842";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast24842_track_files,
                        R.array.Podcast24842_track_titles,
                        R.array.Podcast24842_track_descriptions,
                        R.array.Podcast24842_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842_Episode";
                // A static playlist needs no broadcast, so the adapter is created right away.
                playlist = resourceBuilder.build();
                updateRecyclerAdapter();
            }
        } else {
            // --- Playlist manager is currently running ---
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the saved PlaylistIsExpandable and
                // NeedRefreshAction values stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24842_track_types,
                        R.array.Podcast24842_track_files);
            }
            // Shows the refresh spinner while an expansion runs, or defers it until the menu item
            // exists.
            if (Podcast24842_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // --- Media controls ---
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // --- Ad loading ---
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here, at creation.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    // =====================================================================
    // Dialogs (track info)
    // =====================================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // These are managed dialogs: showDialog creates each once, and onPrepareDialog refreshes
        // its content on every showing until removeDialog discards it.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position. OK and cancel both clear showingTrackInfo so the
                // dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch task and clears trackInfoItem, so
                // the callback's work is abandoned. removeDialog makes the next request build a
                // new dialog. All of this happens only when a task is still set.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showing of a managed dialog, so the info dialog always shows the current
        // trackInfo fields. The progress dialog uses it to start the fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, shoutcast and description each follow one pattern: heading,
                // divider line and text become visible when the value is non-empty and GONE
                // otherwise. Each view is null-checked in case the layout lacks it.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the ScrollView has laid out the new
                            // text; scrolling earlier could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so the method returns here.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetch path for the pending item: a live stream asks ShoutcastInfoTask unless
            // its URI equals lastBadHtml, a bundled asset reads tags from the asset file, and
            // anything else reads them over the network with RemoteInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // --- Live stream: fetch the Shoutcast metadata ---
                    if (isNewBadHtml(item.uri)) {
                        // Example: stream X returns null, lastBadHtml becomes X, and the next info
                        // request for X skips the fetch and shows only the item's title and
                        // description. A request for stream Y still fetches.
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // Records the failing URI before showing the dialog; showTrackInfo
                                // posts the UI work.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    // fillTrackInfo compares TrackInfo2.empty() by identity, so this exact
                    // instance must be passed to get the plain view.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final TrackInfo2 info) {
                        // Copies the tag values, clears the task fields and posts the dialog
                        // switch to uiHandler. An empty title falls back to the item's title, and
                        // the empty shoutcast string hides that section. The scroll is reset to
                        // the top for the new track.
                        final String title = info.title;
                        final String album = info.album;
                        final String artist = info.artist;
                        final String year = info.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // Example: tags with title "" but item title "Sermon 3" give
                                // "Sermon 3"; tag title "Part 1" wins over it.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                // Assets are opened through the AssetManager file descriptor, which is handed to
                // AssetInfoTask.
                if (item.isAsset()) {
                    // --- Bundled asset: read the tags from the asset file ---
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "audio" and uri "a.mp3" the path is "audio/a.mp3"; a null or
                        // empty folder leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // --- Remote file: read the tags over the network ---
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch. The removal is posted because this
            // code is still inside the dialog's own prepare call.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    // =====================================================================
    // Write settings result handler
    // =====================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If writing is now allowed and a request is
        // pending, it continues with the storage permission check; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestSetSound(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // =====================================================================
    // Service + cache broadcast receivers
    // =====================================================================

    /** Receives SetRingtoneService broadcasts. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Listens to AudioService broadcasts (state, position, error). */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored, so this screen reacts only while the
            // service plays its playlist.
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // --- Position update ---
                if (seekBar != null) {
                    // Moves the seek bar and time label to the broadcast position; 0 is used when
                    // the extra is missing.
                    final int position = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Only ERROR broadcasts change anything past this point: their message goes into the
            // status text. TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED leave the screen as it is.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /** Listens to AudioCacheService broadcasts (download / cache events). */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Any status change redraws every row, since rows show each item's cache state.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                // Reports a deleted download only when its URI belongs to this playlist; downloads
                // deleted for other screens stay silent.
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                    final String fromUri = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && playlist != null
                            && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24842.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Resyncs only when one of the two cache files this screen selects has loaded.
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                    final String filename = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast24842_cache.dat"))) {
                        startCacheSync();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // CANCELLED ends here with no effect, while ERROR shows its message as a toast
                // when the message is non-empty.
                if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                        && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        Toast.makeText(Podcast24842.this, message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE arrive here and are looked up in the playlist by
            // their source URI.
            final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                playlist.indexOfUri(fromUri);
            }
        }
    }

    /**
     * Watches broadcasts from PlaylistManager — populates the playlist after
     * it was loaded or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist
            // with this screen's repeat and shuffle modes. A loaded playlist is also saved, and an
            // expanded one also stops the refresh spinner.
            final String action = intent.getAction();
            final boolean loaded =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            .equals(action);
            // reattach decides whether the service is handed the new playlist. Example: service on
            // this playlist means true; service with no playlist also means true; no service, or
            // service on another podcast, means false.
            boolean reattach = true;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    reattach = false;
                }
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static field rather than through the
                // broadcast, so a null here means nothing is available and nothing changes.
                final Playlist newPlaylist = Podcast24842_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    savePlaylist();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            // No usable saved copy exists, so the playlist is fetched and expanded instead.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    reattach = false;
                }
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast24842_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            // Among PLAYLIST_SAVED and ERROR, only ERROR is handled, and only the ERROR_EXPANDING
            // status stops the spinner.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String status = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // =====================================================================
    // playTrack — dispatch from recycler / context menu
    // =====================================================================

    private void playTrack(int index) {
        // The index is set even when no service is bound, so the row highlight and a later Play
        // use it.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Adapter positions equal playlist indexes, so the item is read through the adapter.
        // Without an adapter or a bound service, playback does not start.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resumes from the position the cache stored for this URI; a negative value means
                // none was stored and the track starts from the beginning.
                final int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            }
            startService(intent);
            // Cleared so setStatusText looks the title view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // =====================================================================
    // Playlist helpers
    // =====================================================================

    /** Starts background playlist expansion via PlaylistManager. */
    private void expandPlaylist() {
        // Seeds the manager with a playlist holding this screen's path, modes and item class, then
        // sends the four resource arrays as extras. SAVE_AFTER_EXPANDING makes the manager write
        // the JSON file when done. The reply is PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast24842_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24842/podcast_playlist_407387_214224_24842";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842_Episode";
        // Must run before startService so the manager finds this playlist when it handles EXPAND.
        Podcast24842_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24842_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24842_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24842_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24842_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24842_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /** Loads the saved playlist if it is not older than the given age. */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the saved JSON if it is within maxAgeMillis; the result comes
        // back as a broadcast.
        final Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.LOAD",
                null, this, Podcast24842_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24842_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /** Rebuilds the adapter data source after the playlist changed. */
    private void updateRecyclerAdapter() {
        // The first call creates the adapter with this activity as click, context menu and cache
        // listener. Later calls swap in the new playlist and the cache when it is bound. The saved
        // scroll position is then re-applied.
        if (recyclerView == null)
            return;
        // The cache service may still be null here, and onServiceConnected attaches it later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast24842));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. Example: service paused on this
                // same playlist means no restart; the request is dropped and the flag is cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do.
                if (!autoPlayPending)
                    return;
                final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /** Hands a newly loaded playlist to the service, keeping its current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service while keeping its current track. When the
        // service's list matches neither the old nor the new playlist, the method returns and the
        // service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The index is only carried over when the service's list differs from the
                // activity's previous one but is the same playlist as the new one.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service sits at index 3 on item X, and the new list has a
                    // different item at 3 and X at 5. The identity check fails, indexOf finds 5,
                    // and the new list's current index becomes 5. When the item is missing, the
                    // URI lookup is tried, and an invalid index leaves the current index
                    // untouched.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so rows and menus show whether the current track is
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Restores saved scroll position. */
    private void restoreListPosition() {
        // Reads "listIndex" from this activity's private preferences, defaulting to the top row.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /** Saves the first visible item position and the player state into preferences. */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Example: with rows 4 to 9 visible and row 4 cut off, 5 is saved; when no row is
            // fully visible the result -1 becomes 0.
            int selectedIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedIndex == -1)
                selectedIndex = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectedIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // =====================================================================
    // Item click and context menu
    // =====================================================================

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows that no longer exist and are ignored.
        if (position < 0)
            return;
        final Intent intent = new Intent(
                this, Podcast24842_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from this static hand-off, so it must be set
        // before launching. The launch goes through the interstitial helper.
        Podcast24842_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this,
                new IntentLauncher(this, intent));
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final void onPositionChanged(int position, int offset) {
        // -1 is ignored, so the last valid position stays.
        if (position != -1)
            savedPosition = position;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24842_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the consent check allows them.
        return consentChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Reloads the banner into the content ad container after the base class loads its ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid position. Download, stream, pause, stop, rewind and
        // delete entries need a bound cache service, and share is added whenever it is enabled.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // --- Context menu for the selected track ---
            if (cacheService != null) {
                // Starts true and becomes false unless the service plays this playlist and this
                // row is its current track.
                boolean thisTrack = true;
                if (selected != null && selected.isRemote() &&
                        !selected.isLocalFile() && !cacheService.isCached(selected.uri)) {
                    // --- Download and play ---
                    if (downloadOptionsEnabled) {
                        final CacheItem.CacheStatus status = cacheService.getStatus(selected.uri);
                        // Example: status NONE or STOPPED offers Download, plus Download and Play
                        // unless the status is STREAMING. QUEUED, DOWNLOADING, DOWNLOADED and
                        // PLAYING offer neither.
                        final boolean notDownloaded =
                                status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                        if (notDownloaded) {
                            if (cacheService.getStatus(selected.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(CTX_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            menu.add(CTX_GROUP_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is in progress.
                    final boolean isDownloading =
                            cacheService.getStatus(selected.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading)
                        menu.add(CTX_GROUP_CANCEL_DL, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    final CacheItem.CacheStatus dlStatus = cacheService.getStatus(selected.uri);
                    final boolean notStreaming =
                            dlStatus != CacheItem.CacheStatus.STREAMING &&
                            dlStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            dlStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            dlStatus != CacheItem.CacheStatus.PLAYING;
                    if (notStreaming)
                        menu.add(CTX_GROUP_STREAM, position, 0,
                                R.string.audio_context_menu_stream);
                    // This branch covers remote URIs that are neither local files nor cached, so
                    // streaming is the only way to play them.
                    final boolean thisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!thisPlaylist || !playlist.isCurrentIndex(position)) {
                        thisTrack = false;
                    }
                    // thisTrack can stay true only when audioService is non-null, so these calls
                    // cannot reach a null service.
                    if (thisTrack && audioService.isPlaying()) {
                        menu.add(CTX_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (thisTrack &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CTX_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                        // Rewind needs a position past 0. A track that is not current can still be
                        // rewound when the cache kept progress for it.
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(CTX_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(selected.uri) > 0) {
                        menu.add(CTX_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean thisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!thisPlaylist || !playlist.isCurrentIndex(position)) {
                        thisTrack = false;
                    }
                    // This branch reads the state copied into the playlist rather than querying
                    // the service, so it relies on syncServicePlaylist or the service sharing the
                    // playlist instance.
                    final AudioService.PlaybackState playerState = playlist.playbackState;
                    if (!thisTrack || playerState != AudioService.PlaybackState.Playing)
                        menu.add(CTX_GROUP_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    if (thisTrack) {
                        if (playerState == AudioService.PlaybackState.Playing ||
                                playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(CTX_GROUP_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(CTX_GROUP_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(CTX_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(selected.uri) > 0) {
                        menu.add(CTX_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items that actually have a cached file entry.
                    if (selected != null && cacheService.isCached(selected.uri)) {
                        menu.add(CTX_GROUP_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                // Group 4 is the share action handled in onContextItemSelected.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids hold the track position; -1 marks an item not built by onCreateItemContextMenu
        // and goes to the base class.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Setting trackInfoItem before showDialog is required, since onPrepareDialog reads it to
        // choose and start the fetch.
        if (groupId == 6) {
            // --- Track info ---
            if (playlist != null) {
                final AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // When writing system settings is allowed, the storage permission check runs next;
                // otherwise the user is sent to the system screen first and onActivityResult
                // resumes the request.
                if (ringtoneNeedsPermission) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationNeedsPermission) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmNeedsPermission) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            // Uses the item's description text; when it is empty, the app name
                            // fills in.
                            final String description = describeItem(shareItem);
                            final String title = description.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case CTX_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem dlItem = playlist.getItem(itemId);
                    if (dlItem != null && dlItem.isRemote() && !dlItem.type.isLiveStream()) {
                        // A new request code keeps this PendingIntent from matching an earlier
                        // one, because PendingIntent matching ignores extras. A bound cache
                        // service gets the call directly; otherwise the same request goes out as a
                        // DOWNLOAD intent that starts the service.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent =
                                createPlayPendingIntent(this, playlist, itemId, dlItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(dlItem.uri, false, true, playIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        dlItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24842");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CTX_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem dlItem = playlist.getItem(itemId);
                    if (dlItem != null && dlItem.isRemote() && !dlItem.type.isLiveStream()) {
                        // Same split as above: an intent starts the service when it is not bound.
                        // Live streams and non-remote items are skipped because they cannot be
                        // downloaded.
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    dlItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(dlItem.uri, false);
                        }
                    }
                }
                break;
            case CTX_GROUP_CANCEL_DL:
                if (playlist != null && cacheService != null) {
                    final AudioItem dlItem = playlist.getItem(itemId);
                    if (dlItem != null) {
                        cacheService.cancelDownload(dlItem.uri);
                    }
                }
                break;
            case CTX_GROUP_STREAM:
            // Stream and Play both go through playTrack; what the service does with the URI
            // depends on whether it is cached.
            case CTX_GROUP_PLAY:
                playTrack(itemId);
                Analytics.logEvent("Podcast", "Play", "Podcast24842");
                break;
            case CTX_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist, so a stale menu cannot pause another podcast.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CTX_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CTX_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the playing track, both the player position and the stored progress go
                    // back to 0. For any other track, only the stored progress is cleared, and
                    // that needs the cache service. Rows are redrawn only when something was
                    // reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CTX_GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        // As with downloads, an unbound cache service is reached through a DELETE
                        // intent.
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /** Builds the "listening to" text for an item. */
    private String describeItem(AudioItem item) {
        // Example: title "T", album "A", artist "R" and a date give "T (A, R, <short date>)
        // <uri>". Artist only gives "T (R) <uri>", and date only gives "T (<short date>) <uri>".
        // With no title, the text is just the URI. The result is always wrapped in the
        // listening_to string.
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or date
                // is non-empty, so "T" alone stays without brackets.
                if (showAlbum || showArtist || showYear) {
                    String details = title + " (";
                    if (showAlbum) {
                        details += album;
                        if (showArtist) details += ", " + artist;
                        if (showYear) {
                            Date d = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!showArtist) {
                        if (showYear) {
                            Date d = DateParser.parse(year);
                            details += DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details += artist;
                        if (showYear) {
                            Date d = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title is followed by a space and the item's URI.
                msg = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // An item without a title contributes only its URI, and an empty URI leaves the
                // message empty.
                String path = item.uri;
                if (path != null && path.length() > 0)
                    msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    // --- Helpers ---

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the current playlist to the service and starts at its current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play",
                            "Podcast24842");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise they just move this playlist's own index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                // the new mode each time.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // consumed decides whether the base class also handles the item; false passes it on.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Opening the current track needs the service to play this playlist with a valid
                // index; otherwise a "no current track" toast is shown.
                if (playlist != null && audioService != null) {
                    final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int trackIndex = playlist.getCurrentIndex();
                    if (playingThis && trackIndex != -1) {
                        final Intent intent = new Intent(this, Podcast24842_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24842_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        consumed = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                consumed = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expansion because updateRecyclerAdapter
                // restores it once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh",
                        "Podcast24842");
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.share: {
                String title = "";
                // While the service is active, the share text is its now-playing text plus the
                // current URI, unless the text equals the no_track string. Otherwise the
                // playlist's current item is described, and the app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, nowPlaying);
                    final AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (title.length() > 0)
                            title += " ";
                        title += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }
                final String shareText = title.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId))
                        : title;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                consumed = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        // Unhandled items, and repeat items chosen without a playlist, reach the base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    // =====================================================================
    // Options menu
    // =====================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the action bar when enabled and removed from the menu when not.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists. Keeping its reference lets
        // showRefreshProgress expand it, and a spinner requested before the menu existed starts
        // here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates the rest of menu creation to the base activity with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service plays this playlist and a current
        // index is set, the same test onOptionsItemSelected applies.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            Playlist current = this.playlist;
            boolean visible = false;
            if (current != null && audioService != null) {
                boolean playingThis = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = this.playlist.getCurrentIndex();
                if (playingThis && trackIndex != -1)
                    visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // =====================================================================
    // Activity lifecycle
    // =====================================================================

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and player state on every pause so a rebuilt list can reopen
        // at the same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expanded playlist is expanded again and a saved one is
        // reloaded if no older than a day. Other statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24842_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running, and onCreate treats its presence as a
        // dialog to restore.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing; otherwise the last
        // stored value is written.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so preference changes apply when the user comes back.
        playerType = PodcastPreferences.getPlayMode(this);
        // --- Bind AudioService ---
        if (!audioServiceBound && !audioServiceBinding) {
            // Both flags guard against binding twice across repeated onStart calls, and onStop
            // resets them. The audio service is only bound here; playTrack and the buttons start
            // it.
            audioServiceBinding = true;
            final Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // --- Bind cache service ---
        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it and downloads can finish.
            cacheServiceBinding = true;
            final Intent cachingIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            startService(cachingIntent);
            bindService(cachingIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // When already bound, the cache files are selected and merged again, as
            // onServiceConnected does.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24842_cache.dat");
        }
        // --- AudioCache broadcast receiver ---
        if (cacheReceiver == null) {
            // The actions listed here must match those handled in AudioCacheServiceReceiver; a
            // missing action is never delivered. Each receiver is created only when its field is
            // null, and onStop sets the fields back to null.
            IntentFilter filter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcaster.registerReceiver(cacheReceiver, filter);
        }
        // --- Audio playback broadcast receiver ---
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcaster.registerReceiver(audioServiceReceiver, audioFilter);
        }
        // --- Ringtone / notification / alarm set receiver ---
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        // --- PlaylistManager broadcast receiver ---
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcaster.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // --- Save playlist state ---
        if (playlistExpandable &&
                !Podcast24842_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // --- Cancel cache sync task ---
        if (cacheSyncTask != null) {
            // Cancels the sync so it stops walking the playlist once the services are unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // --- Unbind services ---
        if (audioServiceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops its cache reference before the cache service is unbound.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // Runs while cacheService still holds the instance, since the field is set to null right
        // after unbinding.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // --- Unregister receivers ---
        if (cacheReceiver != null) {
            // Each receiver is unregistered and its field cleared so onStart registers a fresh
            // one.
            localBroadcaster.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // --- Clear field references ---
        trackTitleView = null;
        seekBar = null;

        // The menu item may outlive this stop, so any expanded progress view is collapsed.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so its callback does not post dialog work to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // =====================================================================
    // Cache sync task
    // =====================================================================

    /**
     * Compares the cache states of the playlist's items with the files on
     * disk and the player state; returns true if any state was changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields directly. The cache service
            // is copied into a local so a disconnect mid-run does not change which instance is
            // used.
            AudioCacheService cacheService = Podcast24842.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Availability is checked once per run rather than per track.
                final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean networkAvailable = StorageUtils.isDownloadAllowed();
                // With a bound audio service, playback states are fixed as well as file
                // availability; without one, only availability is checked.
                if (audioService != null) {
                    final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is the value compared in isSameAs.
                    final AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            // Compared per track to find the row the service is on.
                            final boolean isCurrentTrack = track.isSameAs(current);
                            if (cacheService.isCached(uri)) {
                                final CacheItem cached = cacheService.getItem(uri);
                                // Example: a cached file marked available whose file is gone, or
                                // whose storage is not mounted, is marked unavailable. A
                                // DOWNLOADED entry not marked available becomes available when its
                                // file exists, and its status drops to NONE when it does not.
                                if (cached.available) {
                                    if (!(storageAvailable && isCachedFilePresent(cached.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Both results count as a change, so the rows are redrawn.
                                    if (storageAvailable && isCachedFilePresent(cached.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cached.status;
                                // Queued items start downloading once downloads are allowed, but
                                // only remote, non-live tracks.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.startDownload(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThis || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer current is reset to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache status follows the player: STREAMING or
                            // PLAYING while playing (per isStreaming) and PAUSED while paused.
                            if (playingThis && isCurrentTrack) {
                                final CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    newStatus = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    // A stopped or preparing player leaves the current track's
                                    // status untouched.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only file availability is reconciled, using the
                    // same rules as above.
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (cacheService.isCached(uri)) {
                                final CacheItem cached = cacheService.getItem(uri);
                                // A change is recorded only when an availability flag or status
                                // was actually written; available items with their file present
                                // are skipped.
                                if (cached.available) {
                                    if (storageAvailable && isCachedFilePresent(cached.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cached.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cached.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for a completed run that changed something.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /** Starts a new cache sync task. */
    private void startCacheSync() {
        // Each call creates a new task, and the field keeps only the newest one, which is the one
        // onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /** True if the cached file of an item exists on disk. */
    private boolean isCachedFilePresent(String path) {
        AudioCacheService service = cacheService;
        // The stored name is resolved through the cache service's file path. A missing service, or
        // a null or empty name, counts as not present.
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Stops the refresh action-item progress.
     */
    private void stopRefreshAnimation() {
        // Collapsing the action view hides the spinner.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared so the next onCreateOptionsMenu does not start the spinner again.
        refreshInProgress = false;
    }

    /** Shows the refresh progress, or defers it until the menu item exists. */
    private void showRefreshProgress() {
        boolean pending;
        // Example: onCreate calls this before the menu exists, so refreshInProgress becomes true.
        // onCreateOptionsMenu then calls it again with the item set, expands it and clears the
        // flag.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /** Saves the playlist via PlaylistManager. */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.SAVE",
                null, this,
                Podcast24842_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24842_playlist.json");
        // The manager reads the playlist to save from this static hand-off, so it must be set
        // before the SAVE intent.
        Podcast24842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Creates a PendingIntent that starts the player at the given track. */
    static PendingIntent createPlayPendingIntent(
            Context context,
            Playlist playlist,
            int index,
            String title,
            int requestCode) {
        // Flags 0 means a PendingIntent with an equal intent and the same request code is reused
        // with its old extras, so callers pass a fresh request code.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /** Builds the Intent for starting the player at the given track. */
    private static Intent buildPlayIntent(
            Context context,
            Playlist playlist,
            int index,
            String title) {
        // The PLAY intent carries the track index, player type, playlist id when there is a
        // playlist, the manager's action prefix, and the title when non-empty.
        final Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24842_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        // Lets the service reload the playlist if it is restarted without this activity.
        final Intent loadIntent = Podcast24842_PlaylistManager.createLoadIntent(
                context, "Podcast24842_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /** True if this activity's playlist is loaded in the service. */
    private boolean isPlayingThisPlaylist() {
        // The one test the receivers and buttons use to decide whether service commands concern
        // this screen.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Returns the shuffle mode for the playlist. */
    private Playlist.ShuffleMode getShuffleMode() {
        // The local starts as SEQUENTIAL, so SEQUENTIAL is returned and used by onCreate,
        // expandPlaylist and the playlist receiver.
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

    // --- Feature switches fixed for this screen ---

    private static boolean isCachingEnabled() {
        // Fixed to true, so onServiceConnected activates the service whenever it adopts or seeds
        // this playlist.
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // Applied to every playlist delivered by the manager.
        return Playlist.RepeatMode.OFF;
    }

    // --- Track info ---

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task fields are cleared at once so a cancel of the progress dialog no longer finds a
        // running task.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            // Dialog changes are posted to uiHandler because the callback may not run on the
            // activity's thread.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Fills the track info fields from an item and its Shoutcast metadata. */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String status;
        // This is an identity test. Only the shared TrackInfo2.empty() instance, or null, gives
        // the plain title and no status.
        if (info != null && info != TrackInfo2.empty()) {
            // Example: item title "Live" with song title "Hymn" gives "Live", two line separators,
            // then "Hymn"; an empty song title leaves just "Live".
            final String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + nl + nl + info.getSongTitle()
                    : item.title;
            // Five lines follow: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from a formatted string resource.
            status = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(nl)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Tag fields are emptied so the artist, album and year sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String uri) {
        // False for a null URI, so items without one never start a fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String alertMsg) {
        // The mode is applied to the service and the playlist and stored under "REPEAT_MODE" in a
        // named preferences file, so it persists across launches.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (alertMsg != null && alertMsg.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(alertMsg);
                toast.show();
            }
        }
    }

    // --- Misc ---

    private void setStatusText(String status) {
        // Kept in a field so onSaveInstanceState can restore the message after recreation. The
        // view is looked up lazily because playTrack and onStop clear the reference.
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    private void setTimeText(String text) {
        // Looked up lazily, because the time view is found only when first needed.
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    private static String formatTime(int position) {
        // Delegates to TimeFormatter; the value is the same position unit the service reports.
        return TimeFormatter.format(position);
    }

    // =====================================================================
    // Set as ringtone / notification / alarm sound
    // =====================================================================

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart through the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Checks the storage permission, then sets the item as the requested sound. */
    private void requestSetSound(int requestType, int itemId) {
        // Records the request first so the permission callbacks and the rationale dialog know what
        // to resume.
        pendingGroupId = requestType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog explains it first, and only its OK
            // button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingGroupId was set to requestType above, so the
                                        // request code is 1, 2 or 3, and
                                        // onRequestPermissionsResult maps it back to a sound type.
                                        ActivityCompat.requestPermissions(Podcast24842.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingGroupId);
                                        return;
                                    default:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            // The request code is the sound type code, which onRequestPermissionsResult switches
            // on.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // With storage permission already granted, the sound is set straight away and the pending
        // request is cleared.
        switch (requestType) {
            case 1:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /** Asks the user to allow modifying system settings. */
    private void requestWriteSettings(int requestType, int itemId) {
        // Opens the system write-settings screen for this package, and onActivityResult continues
        // with the saved request when the user returns.
        pendingGroupId = requestType;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The result comes back to onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /** Starts SetRingtoneService for the item at the given index. */
    private void setAsRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and for ringtones a phone radio. Each failure shows a toast and stops, and only a track
        // that passes all of them reaches SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without a phone radio; only
                    // ringtones need one.
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder for locating bundled
                    // files, and the RingtoneManager type.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Request codes 1 to 3 come from requestSetSound. An empty results array, as when the
        // request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                // Only the first result is checked because one permission is requested at a time.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId,
                            RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId,
                            RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId,
                            RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, including for codes handled by the base class.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasPhoneRadio() {
        final TelephonyManager teleMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; devices reporting PHONE_TYPE_NONE
        // cannot take a ringtone.
        return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }
}
