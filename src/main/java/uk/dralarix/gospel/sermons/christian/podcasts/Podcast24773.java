/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, a player service and an audio cache service. onCreate either asks the playlist
 * manager service to load a saved, expandable playlist or builds the playlist at once from
 * resource arrays. The manager answers with local broadcasts, which the inner receivers handle by
 * swapping in the new playlist, handing it to the player and redrawing the list. onStart binds
 * both services and registers the receivers, and onStop saves, cancels, unbinds and unregisters
 * them again, so the playlist and both service fields may be null at almost any point. Row context
 * menus encode the action in the menu group id and the track index in the item id, and
 * onContextItemSelected decodes both.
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
 * Acts as the click listener for the transport buttons, the item-click and context-menu listener
 * for list rows, and the adapter's click and cache listener, so the PlaylistAdapter created in
 * refreshList calls back into this activity for every row interaction.
 */
public class Podcast24773 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final String ACTIVITY_NAME = "Podcast";

    /**
     * Level string handed to the shared ad gate in shouldShowAds.
     */
    private static final String ECPM_LEVELS = "none";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key renamed in one
     * place but not the other silently restores the default value.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Despite its name, this key stores the pending AudioItem as a Parcelable; its presence on
     * restore marks a track-info fetch that was still running when the activity was destroyed.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * File name passed to the playlist manager for load, save and expand requests, and also used
     * by createPlayIntent to build its load intent, so all of these operate on the same saved
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24773_playlist.json";
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Runtime permission request codes; each one doubles as the pending action type, so
     * onRequestPermissionsResult can map the code straight back to a ringtone, notification or
     * alarm sound.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int CHANGE_SYSTEM_SETTINGS_ACTIVITY = 50;
    /**
     * Twenty-four hours: 24 * 60 * 60 * 1000 = 86,400,000 ms, sent as the maximum age with the
     * manager's load action.
     */
    private static final long RELOAD_IF_OLDER_THAN_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Static, so it is shared by every instance; when false, onCreateItemContextMenu adds no
     * download entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * One ad gate shared by all instances of this activity, consulted in shouldShowAds.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    private int defaultStatusFlags = -536870913;
    private int unsetStatusFlags = -536870913;

    ///////////////////////////////////////////////////////////////////////////
    // Member data
    ///////////////////////////////////////////////////////////////////////////

    private Playlist playlist;
    private CacheSnapshot cacheListener;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    private String statusText;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog is fetching. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) and cleared when the fetch finishes, is cancelled or
     * fails.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch returned nothing, or of an asset that failed to
     * open; hasChangedHtml compares against it so that the same stream is not fetched again.
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    private int selectedIndex;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu then
     * starts the animation once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * The bound flags record an established connection and the requested flags record a
     * bindService call still awaiting onServiceConnected. onStart binds only when both are false,
     * and onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private boolean playlistNeedsReload;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
     * and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches checked before the ringtone, notification, alarm and share actions run;
     * while false, the matching actions do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareOptionVisible = false;
    /**
     * True when the track resources describe a playlist that the manager can expand; it chooses
     * between load/expand and building the playlist directly from resources.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refresh menu item whose action view shows the refresh animation; it is null before the menu
     * is created or when no refresh action is offered.
     */
    private MenuItem refreshMenuItem;
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is being constructed, so runnables posted to it run on the main
     * thread; dialog changes requested from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Most recently started cache refresh task. Each new start overwrites the field, and onStop
     * cancels whatever task it holds at that moment.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Each tick flips currentTimeView between visible and invisible, so successive ticks make the
     * elapsed-time text blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position, then moves the seek bar and time label. It
     * reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself when playback stops; a position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        // The time label is looked up lazily and kept once found.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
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
                if (audioService.isPlaying()) {
                    // Reschedule the next redraw
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Play mode read from the podcast preferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    int emptyTitleResId = -1;
    /**
     * Pending ringtone request carried across the permission dialogs and the settings screen round
     * trip; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;    // PERMISSION_REQUEST_xxx
    private int pendingTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is consumed once, either
     * when the player connects or in refreshList, and reset to -1 so a later rebind does not play
     * it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Once the player binds: with no service playlist, or an empty one, this activity's playlist
     * is handed over; with the same playlist, the service's instance is adopted so that both share
     * one current index and state. Any other playlist is left alone. A cache refresh and any
     * pending autoplay follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder servicePlayer) {
            // The binder exposes the service through its serviceRef reference, which is read once
            // here.
            audioService = (AudioService) ((ServiceBinder) servicePlayer).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service doesn't have a playlist yet.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    } else {
                        // Service has an existing playlist, see if it's the same one
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's instance keeps the list rows, current index
                            // and playback state in step with what the service is actually
                            // playing.
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Cache status can now be matched against the connected player's state;
                    // replacing cacheTask leaves onStop to cancel only this latest task.
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    // A requested autoplay track wins over a pending reload; both flags are
                    // cleared so the next connection does not trigger playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playlistNeedsReload = false;
                    } else if (playlistNeedsReload) {
                        playTrack(0);
                        playlistNeedsReload = false;
                    }
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu re-evaluate the go-to-current-track
            // item against the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * Once the cache binds, the shared cache file is selected and this podcast's cache file is
     * merged into it. That order matters, because the merge target is the selected cache. The
     * adapter then gets the cache so rows can show download status, and a refresh pass checks
     * every entry against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24773_cache.dat");
            // The service is reactivated only when it already holds this same playlist.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache is detached from the adapter so rows stop querying a service that is gone.
            audioCacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // AndromoActivity overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final String[] getActivityClasses() {
        // Activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return ACTIVITY_NAME;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24773_activity_title);
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads appear only when the shared gate allows them for this activity at the ECPM_LEVELS
        // level.
        return adGate.isAllowed(this, ECPM_LEVELS);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base ads load, a banner is placed in the contentAdLayout container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24773_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // measuring itself again on every notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager (required)
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending = false;
        // Restores the track-info dialog fields and refresh state. trackInfoPending becomes true
        // when the info dialog was open or a fetch was still in flight, and it changes which age
        // limit is used for loading below.
        if (state != null) {
            showingTrackInfo = state.getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = state.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) state.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = state.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(STATE_STATUS_TEXT);
            // Shows the last status or error message again in the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = state.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = state.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // If autoPlayTrack is set to a valid track index, play it as soon as the list is loaded.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playlistNeedsReload = false;

        // While the manager is already loading or expanding, this branch is skipped, because that
        // operation's broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Podcast24773_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the playlist is expandable.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast24773_track_types, R.array.Podcast24773_track_files);

            // If the playlist can be expanded, load it; otherwise build it from the resources.
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or pending, load the saved playlist regardless of its age.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : RELOAD_IF_OLDER_THAN_MILLISECS);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with the same path, source, modes and item class
                // as expandPlaylist, so both routes produce playlists configured alike.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24773/podcast_playlist_407387_214224_24773";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(
                                this,
                                R.array.Podcast24773_track_files,
                                R.array.Podcast24773_track_titles,
                                R.array.Podcast24773_track_descriptions,
                                R.array.Podcast24773_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773_Episode";
                // The playlist exists immediately here, so the list can be filled without waiting
                // for a broadcast.
                playlist = resourceExpander.build();

                // Show the track list.
                refreshList();
            }
        } else {
            // With no saved state, the expandable and refresh flags are recomputed from resources;
            // after recreation they already came from the bundle.
            if (state == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast24773_track_types, R.array.Podcast24773_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion starts the refresh animation, or marks it to start once the menu
            // exists.
            if (Podcast24773_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation for later use.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs are built once per id here and refreshed by onPrepareDialog on every show;
     * removeDialog discards one so that the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps a closed dialog from
                                // being restored after recreation.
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog shown while track details are fetched.
                // Cancelling it stops the fetch, forgets the pending item and removes the dialog,
                // but only when a task is actually running.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface theDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section's heading, separator line and text are shown when the
        // matching field is non-empty and set to GONE otherwise, so missing fields take no space;
        // the title falls back to a no-title string.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so that it runs after layout; before layout the
                            // description has no height, and scrollTo would be clamped to 0.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so every
            // showDialog(DIALOG_GETTING_TRACK_INFO) launches one for pendingTrackItem.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream is fetched only when its uri differs from lastBadHtml; a stream
                // that failed last time goes straight to an empty info dialog.
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 trackInfo) {
                                        // A successful fetch clears the failure marker; a null
                                        // result records this uri so that the next request for it
                                        // skips the network.
                                        if (trackInfo != null) {
                                            lastBadHtml = null;
                                            showTrackInfo(item, trackInfo);
                                        } else {
                                            lastBadHtml = item.uri;
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    }
                                };

                        pendingTrackItem = item;
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // For files, the callback always opens the info dialog, with empty info when
                    // the task returns null.
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo != null ? trackInfo : TrackInfo2.empty());
                                }
                            };

                    // Bundled assets are opened through the AssetManager under the playlist
                    // folder: a folder "f" and a uri "a.mp3" give "f/a.mp3", while a null or empty
                    // folder leaves the uri unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;

                            // Prefix the playlist folder
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                lastBadHtml = item.uri;
                                                showTrackInfo(item, TrackInfo2.empty());
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Any other item is fetched remotely from its uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item, for example after a restore that lost it, there is
                // nothing to fetch, and the dialog is removed once preparation ends.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is pinned to the action bar when sharing is visible (2 is
        // SHOW_AS_ACTION_ALWAYS) and removed otherwise.
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; if a refresh began before
        // the menu existed, its animation starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation then continues in the base activity with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret;
        // The go-to-current-track item is visible only when the service holds this same playlist
        // and the playlist has a current index.
        MenuItem playListItem = menu.findItem(R.id.goto_current_track);
        if (playListItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int sequence = playlist.getCurrentIndex();
                enabled = isPlaylistPlaying && sequence != -1;
            }
            playListItem.setVisible(enabled);
        }

        ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        switch (id) {
            // Opens the episode screen at the current track. CLEAR_TOP reuses an existing episode
            // screen, and the playlist travels through the manager's static current-playlist slot
            // rather than in the intent.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int sequence = playlist.getCurrentIndex();
                    if (isPlaylistPlaying && sequence != -1) {
                        intent = new Intent(this, Podcast24773_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", sequence);
                        Podcast24773_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }

                // Without a playing track from this playlist, a toast explains why nothing opens,
                // and the item still counts as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Share text: while the service is active it is "listening to" plus the now-playing
            // text (skipped when it equals the no-track string), then a space and the current
            // item's uri; otherwise it is the playlist's current item formatted by
            // getNowPlayingText.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // If nothing produced text, it falls back to "listening to" the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, emptyTitleResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;

            // The scroll position is saved first, because refreshList restores it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24773");
                return true;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            // Repeat-mode items are handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Commands are delivered through startService with the service's own action,
                    // so the service handles them whether or not it is bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle event methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's persisted status decides what to do on return:
        // EXPANDED starts another expansion, SAVED reloads with the 24-hour age limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24773_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(RELOAD_IF_OLDER_THAN_MILLISECS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // Binding happens only when neither a connection nor a pending bind exists, so repeated
        // onStart calls during a pending bind do not bind twice.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // If it is already bound, the shared cache is simply selected again and this podcast's
        // cache merged into it.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent cacheIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24773_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every onStart/onStop pair registers each receiver exactly once.
        // Local broadcasts stay inside the app process.
        if (audioCacheServiceReceiver == null) {
            // Register a receiver for broadcast intents from AudioCacheService
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Register a receiver for broadcast intents from AudioService
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register a receiver for broadcast intents from SetRingtoneService
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register a receiver for broadcast intents from Podcast24773_PlaylistManager
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Expansion request: a freshly configured playlist is placed in the manager's static slot
     * before the service starts, the resource array ids and file name travel as extras, and
     * SAVE_AFTER_EXPANDING makes the manager save the result. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Start the Podcast24773_PlaylistManager to expand the playlist.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24773_PlaylistManager.class);

        // Set up a playlist expander to use the same properties as the
        // expander in the onCreate() method.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24773/podcast_playlist_407387_214224_24773";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773_Episode";

        Podcast24773_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add the rest of the information that is passed in extras
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24773_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24773_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24773_track_descriptions);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24773_track_types);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh animation, or defers it until the menu exists.
        updateRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved every time the screen loses focus, so restoreListPosition
        // can return to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast24773_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task reads both services from its worker thread, so it is cancelled before
        // they are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The cache is detached from the adapter before unbinding, so rows stop querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The save request is made while audioCacheService still holds the service; the field is
        // nulled just below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // Cleared views are looked up again after a restart; with seekBar null, progressUpdater
        // stops updating and stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its callback from trying to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The pending item is saved only when present, which is how onCreate tells an in-flight
        // fetch apart.
        if (pendingTrackItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Called by system if activity is using a NonConfigurationInstance.
     *
     * @return object to restore
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated with retained state; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the write-settings screen: if permission is now granted, the remembered
            // request continues to the storage permission step; otherwise it is dropped.
            case CHANGE_SYSTEM_SETTINGS_ACTIVITY:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24773");
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return;
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to it;
                // otherwise only the local current index moves and the rows redraw to show the new
                // selection.
                if (isPlaylistPlaying()) {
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

                return;
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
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

                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // announcing each new mode in a toast; with no playlist, the cycle starts from
                // OFF.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as the item id and the action as the group id; these
        // group numbers must match those added in onCreateItemContextMenu.
        int sequence = item.getItemId();
        Intent intent = null;

        if (sequence == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Showing metadata stores the item and opens the progress dialog, whose onPrepareDialog
        // starts the actual fetch.
        if (groupId == 6) {     // Show metadata
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(sequence);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Setting a sound needs system write-settings permission first (API 23 and later),
            // then storage permission; both paths end in setTrackAsSound.
            case 1:     // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, sequence);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, sequence);
                    }
                }
                break;

            case 2:     // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, sequence);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, sequence);
                    }
                }
                break;

            case 3:     // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_SET_ALARM, sequence);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, sequence);
                    }
                }
                break;

            // Shares a text built from the selected track, or from the app name when that text is
            // empty.
            case 4:     // Share the selected track
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(sequence);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, emptyTitleResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(sequence);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        boolean isLiveStream = trackItem.type.isLiveStream();
                        if (!isLiveStream) {
                            // Every download gets a fresh request code. PendingIntents are matched
                            // by request code and intent filter, not by extras, so reusing a code
                            // with flags 0 would return an earlier intent carrying another track's
                            // index.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent =
                                    createPlayPendingIntent(this, playlist, sequence, trackItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise an
                                // equivalent DOWNLOAD intent with the autoplay extras is started,
                                // which also starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(trackItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                Analytics.logEvent("Podcast", "Play", "Podcast24773");
                            } else {
                                Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Downloads the track without autoplay. Live streams and non-downloadable items are
            // ignored, as in the download-and-play case.
            case 12:    // Download only
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(sequence);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        boolean isLiveStream = trackItem.type.isLiveStream();
                        if (!isLiveStream) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class
                                        );

                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling requires a bound cache service; otherwise the action does nothing.
            case 13:    // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(sequence);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:    // Stream
            // Stream and play both go through playTrack, which resumes from the saved progress
            // when there is one.
            case 15:    // Play
                playTrack(sequence);
                Analytics.logEvent("Podcast", "Play", "Podcast24773");
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track.
            case 16:    // Pause
                if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(sequence)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:    // Stop
                if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(sequence)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current, playing track, rewinding seeks the player to 0 and resets the saved
            // progress. For any other track, only the saved progress is reset, so that playTrack's
            // SEEK_TO starts it from the beginning. Rows redraw when either case applies.
            case 18:    // Rewind
                if (audioService != null && playlist != null) {
                    String uri = null;
                    boolean changed = false;
                    if (isPlaylistPlaying() && playlist.isCurrentIndex(sequence)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            uri = playlist.getUri(sequence);
                            audioCacheService.setProgress(uri, 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        uri = playlist.getUri(sequence);
                        audioCacheService.setProgress(uri, 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached download, through the bound service or else through a DELETE
            // intent.
            case 19:    // Delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(sequence);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected final void onPositionChanged(int sequence, int flags) {
        // -1 reports no position, so the previous selection is kept.
        if (sequence != -1) {
            selectedIndex = sequence;
        }
    }

    /**
     * Builds "listening to" text as title, then "(artist, album, date)" with only the present
     * parts, then the uri. For example, title "Ep 1" with artist "A" and uri "u" gives "Ep 1 (A)
     * u"; an item with no title uses its uri alone, and a null item formats an empty string.
     */
    private String getNowPlayingText(AudioItem trackItem) {
        String description = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.date;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            // Dates pass through DateParser and are shown abbreviated, with the
                            // date only.
                            Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                Date yearDate = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (haveYear) {
                            Date yearDate = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                description = (title.length() > 0) ? (title + " ") : title;
                description += trackItem.uri;
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = trackItem.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int sequence) {
        // Menu entries are built only for a valid index and need a bound cache service; the share
        // entry needs only a valid index.
        if (playlist != null && playlist.isValidIndex(sequence)) {
            AudioItem item = playlist.getItem(sequence);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentTrack;

                // This branch covers remote, downloadable items that are not yet cached.
                if (item != null && item.isDownloadable() && !item.isLocalFile() &&
                        !audioCacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download entries appear unless the item is already queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        boolean needToDownload = status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;

                        if (needToDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, sequence, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, sequence, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading =
                            audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                    if (isDownloading) {
                        menu.add(13, sequence, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (canStream) {
                        menu.add(14, sequence, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this same playlist
                    // and that playlist's current index is this row.
                    isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(sequence);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, sequence, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears while the track plays or is paused, and rewind appears when the
                    // player position is past 0; for other rows, rewind depends on the progress
                    // saved in the cache.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, sequence, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, sequence, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, sequence, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, non-downloadable or cached items use the playlist's stored playback
                    // state rather than asking the player service.
                    isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(sequence);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the current track and is already playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, sequence, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, sequence, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, sequence, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, sequence, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, sequence, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items with a cache entry.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, sequence, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, sequence, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a RecyclerView NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24773_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24773_PlaylistManager.setCurrentPlaylist(playlist);
        // An interstitial ad may show first; the launcher then opens the episode screen, which
        // reads the playlist from the manager's static slot set just above.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes and callbacks
    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast, errors included, is ignored unless the service currently
            // holds this playlist.
            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // A state change can alter any row's indicator, so the whole list redraws.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only while the seek bar view
                // is attached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the track title area through setStatusText, which
                // also keeps them for state saving.
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    } // AudioServiceReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws all rows.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String cachedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (cachedUri != null && cachedUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(cachedUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String cachedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                if (cachedUri != null && cachedUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(cachedUri) != -1) {
                        Toast.makeText(
                                Podcast24773.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the two cache files this screen uses trigger a new refresh pass
                // and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24773_cache.dat"))) {
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Cache errors are shown as a toast only when the message is non-empty.
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(
                            Podcast24773.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    } // AudioCacheServiceReceiver class

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // wasPlaylistPlaying must be computed before the playlist field changes, because it
            // compares the service against the old playlist; it is true when the service has no
            // playlist or holds the same one.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaylistPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Podcast24773_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist is adopted with repeat reset to OFF and the current
                    // shuffle mode, handed to the service, shown, and saved back through the
                    // manager.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (wasPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, one is expanded from the sources instead.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaylistPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Podcast24773_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
                    // expansion request asked the manager to save.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Expansion is finished either way, so the refresh animation stops even if no
                // playlist arrived.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // The status extra is parsed as a PlaylistStatus name, and valueOf throws
                    // IllegalArgumentException for any string that is not a constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    } // PlaylistManagerReceiver class

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // SetRingtoneReceiver class

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the player's state. It returns a Boolean telling onPostExecute whether any entry
     * changed and the list needs to redraw.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem currentItem;
            boolean wasPlaylistPlaying;
            boolean isEnabled;
            boolean isEmulated;
            boolean isCurrent;
            boolean changed = false;
            // The service reference is copied once, because onStop may null the field while this
            // runs on the worker thread.
            final AudioCacheService audioCacheService = Podcast24773.this.audioCacheService;
            if (playlist == null || audioCacheService == null) {
                return false;
            } else {
                // Storage availability gates every file check, so an unavailable storage makes
                // every file look missing.
                isEnabled = StorageUtils.isExternalStorageAvailable();
                isEmulated = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    wasPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in as the
                    // current item, so no item here matches as current.
                    if (wasPlaylistPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = playlist.size();
                    // The loop also stops early once the task has been cancelled.
                    for (int sequence = 0; sequence < itemCount && !isCancelled(); sequence++) {
                        AudioItem item = playlist.getItem(sequence);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrent = item.isSameAs(currentItem);

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Entries marked available whose file has vanished become
                                // unavailable. Downloaded entries not yet marked available are
                                // switched to available if their file exists, or reset to NONE if
                                // it does not.
                                if (cacheItem.available) {
                                    boolean fileExists = isEnabled && isFileCached(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = isEnabled && isFileCached(cacheItem.fileName);

                                    if (fileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads are started again when downloads are allowed;
                                // playing or streaming marks left on any item other than the
                                // service's current track are turned into STOPPED.
                                if (isEmulated && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable()) {
                                        boolean isLiveStream = item.type.isLiveStream();
                                        if (!isLiveStream) {
                                            audioCacheService.startDownload(item.uri, false);
                                        }
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!wasPlaylistPlaying || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its status from the live player: STREAMING
                            // or PLAYING while it plays, PAUSED while paused, and unchanged
                            // otherwise.
                            if (wasPlaylistPlaying && isCurrent) {
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                        audioCacheService.setStatus(uri, cacheStatus);
                                        changed = true;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                        audioCacheService.setStatus(uri, cacheStatus);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                    audioCacheService.setStatus(uri, cacheStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run.
                    int itemCount = playlist.size();
                    for (int sequence = 0; sequence < itemCount && !isCancelled(); sequence++) {
                        AudioItem item = playlist.getItem(sequence);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = isEnabled && isFileCached(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = isEnabled && isFileCached(cacheItem.fileName);

                                    if (fileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task never
            // redraws.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    } // CacheRefreshTask class

    ///////////////////////////////////////////////////////////////////////////
    // Internal methods
    ///////////////////////////////////////////////////////////////////////////

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the animation, and clearing the flag stops
        // onCreateOptionsMenu from restarting it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The manager reads the playlist to save from its static current slot, which must be filled
     * before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.action.SAVE", null,
                this, Podcast24773_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast24773_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both receivers assign playlist before calling this, so the comparison is with
                // the new playlist. If the service holds an entirely different playlist, the
                // method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // List could have changed so try
                    // to get the track index to match.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Keeps the service's current track selected in the new list: the service's
                    // index is kept when the same item still sits there; otherwise the item is
                    // searched for, then its uri. For example, if the service is at index 3 and a
                    // new episode was inserted at the top, the item is found at index 4.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist copies the service's playback state so that its rows show the
                // right state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the playlists match, or the service has no playlist, or the new list
            // was realigned to the service's track.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Task state is cleared at once; the dialog work is posted so that it runs on the main thread
     * after the fetch callback or onPrepareDialog returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // Info counts as present only when it is non-null and is not the same
                            // object that TrackInfo2.empty() returns.
                            if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                                // Combine the regular fields and the header
                                String eol = System.getProperty("line.separator");

                                // First, the regular fields
                                boolean hasMetadata = trackInfo.getSongTitle().length() > 0;
                                // With a song title from the stream, the dialog title becomes the
                                // item title, a blank line, then the song title.
                                trackInfoTitle =
                                        !hasMetadata ? (item.title) : (item.title + eol + eol + trackInfo.getSongTitle());

                                // The Shoutcast metadata
                                StringBuilder builder = new StringBuilder();
                                // The stream block lists online or offline status, current and
                                // unique listeners, peak listeners, maximum listeners and bitrate,
                                // one per line.
                                builder.append(getString(
                                        trackInfo.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline
                                        )
                                ).append(eol);

                                builder.append(getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners)).append(eol);

                                builder.append(getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners)).append(eol);

                                builder.append(getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners)).append(eol);

                                builder.append(getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate));

                                trackInfoShoutcast = builder.toString();
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are blanked so onPrepareDialog hides their
                            // sections; the description comes from the playlist item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                            hasChangedHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String extraText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (extraText != null && extraText.length() > 0) {
            if (extraText != null && extraText.length() > 0) {
                // A single Toast is reused, so rapid taps replace its text instead of queueing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(Podcast24773.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(extraText);
                    toast.show();
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; null gives false.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * A file counts as cached only with a bound cache service, a non-empty name and an existing
     * file at the service's path for that name.
     */
    private boolean isFileCached(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as all three listeners and the
        // cache possibly still null; later calls only swap the playlist, plus the cache when it is
        // bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast24773
                    )
            );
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

        // An autoplay request plays only when the player is stopped, or is paused on a different
        // playlist, so it never interrupts active playback. The request is consumed even when it
        // does not play.
        if (playlist != null && audioService != null) {
            boolean wasPlaylistPlaying;
            if (autoPlayTrack >= 0) {
                wasPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playlistNeedsReload = false;
            } else if (playlistNeedsReload) {
                wasPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaylistPlaying)) {
                    playTrack(0);
                }

                playlistNeedsReload = false;
            }
        }
    }

    /**
     * As written, this returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls back to the row stored under listIndex in this activity's private preferences, or to
     * row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or a row taller than the screen, is
            // stored as 0.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    // The playback state name and current index are stored alongside, with a
                    // synchronous commit.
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
     * True when the bound service holds this same playlist; the service may still be paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlayerServiceRunning = audioService != null;
        return isPlayerServiceRunning && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Selects the track, looks the item up through the adapter, then asks the service to play that
     * index, seeking to the cache's saved progress when it is 0 or more. Without an adapter item
     * or a connected service, only the index changes.
     */
    private void playTrack(int sequence) {
        if (playlist != null) {
            playlist.setCurrentIndex(sequence);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(sequence);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", sequence);
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", savedPosition);
                }
            }

            startService(playIntent);

            // The title view is looked up again on its next use.
            trackTitleView = null;

            // If the player is not yet bound, the play intent doubles as the bind intent.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameResId);
    }

    private void updateRefreshAction() {
        boolean progressRunning;
        if (refreshMenuItem != null) {
            // Expanding the action view starts the animation now; without the menu item, the
            // request is remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }

        startProgressWhenReady = progressRunning;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the text for state saving and shows it in the track title view, which is looked up
     * lazily.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void requestStoragePermission(final int type, final int listIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = listIndex;
        // Without storage permission, the user either sees an explanation first or is asked
        // directly. The request code is the pending type, so onRequestPermissionsResult can map it
        // back. With permission, the sound is set immediately and the pending request cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog box
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast24773.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Ignore and disable the functionality that depends on this permission.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        // On dismiss
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setTrackAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM:
                    setTrackAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int type, final int listIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = listIndex;
        // Confirmation leads to the system write-settings screen for this package; the answer
        // returns through onActivityResult with CHANGE_SYSTEM_SETTINGS_ACTIVITY, and declining or
        // dismissing drops the pending request.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, CHANGE_SYSTEM_SETTINGS_ACTIVITY);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Ignore and disable the functionality that depends on this permission.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                // On dismiss
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
        boolean canWriteSettings =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                        Settings.System.canWrite(this) : true;
        return canWriteSettings;
    }

    /**
     * Refuses the request with a toast when storage is not mounted, there is no playlist, the
     * index is invalid or the item is a live stream, or when a ringtone is requested on a device
     * reporting PHONE_TYPE_NONE; otherwise it passes the item, folder and type to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int listIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isNotPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNotPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // False only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // Only the first result is checked, because each request asks for a single
                // permission; the pending request is cleared afterwards either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Asks the manager to load the saved playlist file within the given age limit; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long reloadOlderThanMilliSecs) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773.PlaylistManager.action.LOAD", null,
                this, Podcast24773_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                reloadOlderThanMilliSecs);
        startService(intent);
    }

    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener dialogCallback,
            final DialogInterface.OnCancelListener cancelCallback
    ) {
        // OK and Cancel share one callback, which tells them apart by the button argument; back or
        // tapping outside calls cancelCallback instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogCallback)
                .setNegativeButton(android.R.string.cancel, dialogCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Wraps the play intent for a service start with flags 0, so the caller must supply a request
     * code no other live PendingIntent uses.
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int sequence, String title, int requestCode) {
        PendingIntent intent =
                PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, sequence, title), 0);
        return intent;
    }

    /**
     * The play intent carries the track index, player type, playlist id when a playlist is given,
     * the manager's action prefix, the title when non-empty, and a PendingIntent for the manager's
     * load of PLAYLIST_FILENAME under its own fresh request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int sequence, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", sequence);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24773_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Podcast24773_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return intent;
    }
}
