/*
 * Shows a podcast episode list and ties it to a bound AudioService for playback and a bound
 * AudioCacheService for downloads and saved positions. On create, the playlist is built straight
 * from resource arrays. When it is expandable, Podcast24928_PlaylistManager instead loads or
 * expands it in a service and replies with local broadcasts. Four receivers, registered in onStart
 * and removed in onStop, handle cache, playback, ringtone and playlist events, mostly by
 * repainting the adapter. CacheSyncTask reconciles cache status with storage and the current
 * track. Context-menu group ids drive play, download, rewind, delete, share and the permission
 * chain for setting sounds.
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
 * The activity is its own click listener, context-menu listener and adapter listener, and
 * refreshList passes it three times to the adapter. Most collaborators are fields that stay null
 * until the matching service connects or view is looked up, so most uses check for null first.
 */
public class Podcast24928 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Ids for the managed dialogs shown with showDialog and dropped with removeDialog;
     * onCreateDialog builds them and onPrepareDialog fills them on each show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to continue the
     * pending sound-setting request once the user returns.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Sent as the player-type extra and assigned to audioService.playerType each time this
     * activity hands its playlist to the service.
     */
    private static final int PLAYER_TYPE = 2;
    /**
     * Playlist file written and read through the playlist manager. The cache file name is merged
     * into the shared cache on connect, and the LOADED branch of the cache receiver matches it to
     * decide whether to resync.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24928_playlist.json";
    private static final String CACHE_FILENAME = "Podcast24928_cache.dat";
    /**
     * Static, so it is shared by all instances; when false the context menu offers no download
     * entries.
     */
    private static boolean allowDownloads = true;
    /**
     * Shared by all instances of this activity; shouldShowAds asks it with the placement name
     * "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private View trackInfoView;
    /**
     * Track-info dialog state. All of these are written in onSaveInstanceState and read back in
     * onCreate, so the dialog text and its scroll offset survive recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. If it is non-null after a restore, a fetch was in
     * progress, and onCreate then asks for a playlist load with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri in isNewHtml. A live stream whose uri equals it gets empty info
     * instead of a network fetch. It is declared volatile so reads from other threads see the
     * latest value.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last message put in the track title view; it is saved and restored so the message reappears
     * after recreation.
     */
    private String statusText;
    /**
     * True when the resource arrays must be expanded by the playlist manager. It decides between
     * manager loading and a static build in onCreate, and it gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * When true, track 0 starts once the audio service is bound, but only if the service is
     * stopped or paused on another playlist. onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * reads it to show the spinner late.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it mirrors playlistExpandable
     * where onCreate sets it.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Latest position given to onPositionChanged; reports of -1 are ignored, so the last real
     * position is kept.
     */
    private int seekPosition;

    @Override
    public final String[] getActivityClasses() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24928_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * Passed to AppUtils.getActivityName to build the fallback share text when no track text is
     * available.
     */
    int sourceId = -1;
    /**
     * Pending sound request: the type (1 ringtone, 2 notification, 3 alarm) and the row index
     * waiting for a permission grant. A value of -1 means nothing is pending. Both are cleared on
     * completion, denial or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One Toast is reused by setRepeatMode, and its text is replaced on each call so repeated taps
     * update one message.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int backgroundColor = -536870913;
    /**
     * Gates for context-menu actions: groups 1 to 3 do nothing unless their flag is true, share
     * entries depend on shareEnabled, and the share action bar item depends on showShareAction.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private TextView trackTitleView;
    private boolean titleBlinkOn = false;
    /**
     * Each run flips timeCurrentView between visible and invisible and toggles titleBlinkOn, so
     * repeated runs make the time label blink. It does nothing until setTimeCurrent has found the
     * view.
     */
    private BlinkTimer uiUpdater = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public final void loadAds() {
        super.loadAds();
        // Adds the banner into the content ad layout after the base class has loaded its own ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24928_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a saved fetch was in progress; the expandable branch then passes a max age of 0
        // instead of one day.
        boolean isTrackInfoTaskRunning = false;

        // Reads back the keys written by onSaveInstanceState; the key strings must match that
        // method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                isTrackInfoTaskRunning = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies a saved status message to the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra of n >= 0 asks refreshList or the audio connection to start track
        // n once the service is bound; -1 means no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is made, because its
        // broadcast will deliver the playlist; otherwise the playlist is requested or built now.
        if (!Podcast24928_PlaylistManager.isLoadingOrExpanding(this)){

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24928_track_types, R.array.Podcast24928_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis;
                // A day is 24*60*60*1000 = 86,400,000 ms, so a saved file up to a day old is
                // accepted. While the info dialog was showing or loading, 0 is passed instead.
                if (showingTrackInfo || isTrackInfoTaskRunning) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // use static playlist from res arrays, zip together
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Path, source, shuffle, repeat and item class here are the same settings that
                // expandPlaylist gives its template, so both routes produce comparable playlists.
                builder.path = "Podcast24928/podcast_playlist_407387_214224_24928";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Podcast24928_track_files, R.array.Podcast24928_track_titles,
                        R.array.Podcast24928_track_descriptions, R.array.Podcast24928_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928_Episode";
                playlist = trackBuilder.build();

                // Attaches the adapter now. Auto-play waits for onServiceConnected if the audio
                // service is not yet bound.
                refreshList();
            }
        }
        else {
            // Without saved state the flags are computed fresh; with saved state the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24928_track_types, R.array.Podcast24928_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner again when an expansion that began before recreation is still
            // running.
            if (Podcast24928_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Records the rotation at creation when a default display is available; it stays -1
        // otherwise.
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    private int displayRotation = -1;


    /**
     * Creates and runs a new CacheSyncTask on each call. It is called when a cache file loads and
     * when either service connects, and onStop cancels the task held in cacheTask.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Passes the manager a template playlist through its static setter and passes resource ids for
     * files, titles, descriptions and types in the intent. It then starts the EXPAND action with
     * save-after-expanding set. PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR back, and
     * either path stops the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24928_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24928/podcast_playlist_407387_214224_24928";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928_Episode";
        Podcast24928_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24928_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24928_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24928_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24928_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Puts the current playlist in the manager's static slot before starting the SAVE action, so
     * the service has a list to write to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.action.SAVE",
                null, this, Podcast24928_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast24928_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On the first call it creates the adapter; later calls swap in the current playlist and
     * cache. It then restores the scroll position and, if the audio service is bound, may start
     * the requested track or track 0. Either one starts only when the service is stopped, or
     * paused on a different playlist, so current playback is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, cacheService,
                            R.layout.podcast_list_row_podcast24928));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                // The request is consumed, set to -1, even when playback was not started, so it
                // fires at most once.
                if (autoPlayTrack >= 0) {
                    boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With no pending track and no autoPlayFirst there is nothing to start, so
                    // autoPlayFirst is left as it is.
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch with its fallbacks to the playlist's or
     * service's mode is not taken, and SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getPlayOrder() {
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
     * Scrolls to the row index stored by saveScrollPosition in this activity's private
     * preferences, or to 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences props = getPreferences(MODE_PRIVATE);
        if (props != null) {
            int index = props.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), and also
     * the playback state name and current index. commit writes synchronously, so the values are on
     * disk before the call returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences props = getPreferences(MODE_PRIVATE);
            if (props != null) {
                SharedPreferences.Editor editor = props.edit();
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
     * True only when both references exist and the service holds the same playlist. Receivers and
     * the prev and next buttons use it to choose between driving the service and changing the
     * local list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; track-info callbacks use it to swap dialogs.
     */
    private Handler mainHandler = new Handler();


    private AudioCacheService cacheService;
    private boolean cacheServiceStarted;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track index from the launching intent waiting for the service; -1 means none.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Collapses the refresh action view if the menu item exists and always clears the pending
     * spinner flag.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }


    /**
     * Builds "title (album, artist, date) uri" from the non-empty parts. For example, title T,
     * album A, no artist and date D give "T (A, D') uri", where D' is D formatted as an
     * abbreviated date. With only a date, the date sits directly inside the parentheses. Without a
     * title the text is just the uri, or empty when the uri is empty too. The result is wrapped in
     * the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                boolean hasAlbum =  ((item.album != null) && (item.album.length() > 0));
                boolean hasArtist =  ((item.artist != null) && (item.artist.length() > 0));
                boolean hasDate =  ((item.date != null) && (item.date.length() > 0));
                if (hasAlbum || hasArtist || hasDate) {
                    name = name + " (";
                    if (hasAlbum) {
                        name += item.album;
                        if (hasArtist) {
                            name += ", " + item.artist;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(item.date);
                            name += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }

                    } else if (hasArtist) {
                        name += item.artist;
                        if (hasDate) {
                            Date d = DateParser.parse(item.date);
                            name += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(item.date);
                        name += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    name += ")";
                }
                // name still starts with the non-empty title here, so the uri is always preceded
                // by a space.
                if (name.length() > 0) {
                    name += " ";
                }
                name += item.uri;
                description = name;
            } else {
                name = item.uri;
                if (name != null && name.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Wraps the play intent in a service PendingIntent. Extras do not count when the system
     * matches PendingIntents, so the caller passes a fresh request code to keep intents for
     * different tracks apart.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                              Playlist playlist, int index,
                                              String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type, playlist id when
     * present, the manager's action prefix and an optional non-empty title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
                    playlist.id);
        }
        String actionPrefix = Podcast24928_PlaylistManager.getActionPrefix();
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                actionPrefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // Adds a PendingIntent for the manager's load action on PLAYLIST_FILENAME;
        // RequestCodes.next gives it its own request code.
        Intent loadIntent = Podcast24928_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    protected final void onPositionChanged(int seekPosition, int durationMillis) {
        if (seekPosition != -1) {
            this.seekPosition = seekPosition;
        }
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial. The playlist is passed
     * through the manager's static slot, not the intent, and CLEAR_TOP removes activities above an
     * existing episode screen in the task. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24928_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24928_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Group ids encode the action and the item id carries the row: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     * onContextItemSelected decodes the same numbers, so the two methods must change together.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent;
                // Remote downloadable items without a local file get the download and stream menu.
                // Every other item with a cache service bound, such as local, not downloadable or
                // already cached items, gets the play, pause, stop and delete menu.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (allowDownloads) {
                        CacheItem.CacheStatus status;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while the item
                        // streams.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this same playlist and
                    // this row is its current index.
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current item while it plays or is paused. Rewind
                    // appears for it when the player position is past 0, or, for any other row,
                    // when the cache holds a saved progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // This branch follows the playlist's stored playbackState instead of asking
                    // the service, so Play is hidden only for the current row in the Playing
                    // state.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whenever sharing is enabled, even without a cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles cache broadcasts. Status changes repaint the list. A loaded cache file repaints and
     * resyncs, a deleted file from this playlist shows a toast, and an error with a non-empty
     * message shows that message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24928.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the shared cache file or this activity's own file trigger a
                // resync, so loads of other caches cause no work here.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // a cancelled download needs no feedback
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24928.this,
                            message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Playback broadcasts count only while the service plays this playlist. A state change
     * repaints the rows, a position change moves the seek bar and time label, and an error message
     * becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore this broadcast if the audio is playing somewhere else
            if (!isPlayingThisPlaylist()) {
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
                    // The position falls back to 0 when the extra is missing.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }



    /**
     * Registered for the SetRingtoneService result and error broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No feedback is shown for either result
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, force repeat off and the play
     * order, sync it with the service and refresh the list. LOADED also saves it back, and
     * EXPANDED also stops the spinner. NOT_LOADED falls back to an expansion, and an ERROR whose
     * status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; it is also true when the service holds no playlist.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist currentPlaylist = Podcast24928_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist currentPlaylist = Podcast24928_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On return from the background, an expandable playlist is refreshed by the manager's recorded
     * status. EXPANDED starts a new expansion, SAVED loads a file up to a day old, and any other
     * status does nothing. Ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24928_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless that is already done.
     * It then registers the four local receivers, each only when its field is null; onStop nulls
     * them, so each is registered once per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        // audioConnected blocks a second bind while the first is still pending, because
        // audioServiceBound turns true only in onServiceConnected.
        if (!audioServiceBound && !audioConnected) {
            audioConnected = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // startService before bindService keeps the cache service running after onStop unbinds.
        // When it is already bound, the shared cache is selected again and this activity's file
        // merged into it.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state while the list is still laid out.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Releases what onStart took, in order. It saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the sync task and unbinds audio. It then detaches the
     * cache from the adapter, requests a cache save, unbinds the cache and unregisters the
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast24928_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioConnected = false;
        }
        // The adapter stops reading from the cache service before it is unbound and nulled below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Called before cacheService is nulled, so the save request gets the live service when one
        // is bound.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops view references; setStatusText looks the title view up again when needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch so its callback does not show a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only when the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the write-settings screen, a granted permission moves on to the
            // storage step with the saved type and row; otherwise the pending request is dropped.
            case WRITE_SETTINGS_REQUEST_CODE:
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

    /**
     * Play gives the service this playlist and starts its current index, or 0 without a playlist.
     * Prev and next go through the service when it plays this playlist; otherwise they move the
     * local current index and repaint. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * with a toast for each.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24928");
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
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Without a playlist, repeat is treated as OFF, so the first tap selects ONE_TRACK.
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
     * Decodes the menu built in onCreateItemContextMenu: the item id is the row and the group id
     * the action. An item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        // Set by the play-type actions so a single analytics event is logged after the switch.
        boolean logPlayEvent = false;
        switch (groupId) {
            // Setting a sound needs write-settings first and then storage permission; both paths
            // record the type and row in the pending fields.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares describeNowPlaying for the row, with the activity name as fallback for an
            // empty message; a missing item or playlist shows a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = describeNowPlaying(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppUtils.getActivityName(this, sourceId));
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Download and play: the PendingIntent plays this row once the download finishes. Live
            // streams are excluded. Without a bound cache service the same request goes out as a
            // DOWNLOAD intent with the autoplay extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            logPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which resumes from any saved progress.
            case 14:
            case 15:
                playTrack(itemId);
                logPlayEvent = true;
                break;
            // Pause and stop act only when the row is the service's current item in this playlist;
            // the service is marked active first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current item the player seeks to 0 and the saved progress is cleared; for
            // any other row only the saved progress is cleared. The list repaints when either
            // happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE;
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when none
            // is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logPlayEvent) {
            Analytics.logEvent("Podcast", "Play", "Podcast24928");
        }
        return true;
    }

    /**
     * The request code is the sound type (1 to 3), so a grant applies that type to
     * pendingTrackIndex. The pending fields are cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;
            // While the service is active, the text is its now-playing text, unless that is the
            // no_track placeholder, followed by the item uri. Otherwise it describes the
            // playlist's current item, and an empty result falls back to the activity name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getActivityName(Podcast24928.this, sourceId));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // Saves the scroll position first so refreshList can restore it after the expanded
            // list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24928");
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            // Opens the episode screen only when the service holds this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean launched = false;
                if (playlist != null && audioService != null) {
                    boolean playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (playThisList && position != -1) {
                        Intent episodeIntent = new Intent(this, Podcast24928_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", position);
                        Podcast24928_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        launched = true;
                    }
                }
                if (!launched) {
                    Toast.makeText(this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            default:
                break;
        }
        // Unhandled items fall through to the base class.
        processed = processed || super.onOptionsItemSelected(item);
        return (processed);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this playlist and
        // the playlist has a current index.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean currentTrackPlaying = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (isPlaylistIsSame && position != -1) {
                    currentTrackPlaying = true;
                }
            }
            gotoMenuItem.setVisible(currentTrackPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is written only while the info dialog is
     * showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareMenuItem = menu.findItem(R.id.share);
        // The share item is pinned as an always-visible action with its icon, or removed entirely.
        if (showShareAction) {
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

        // The refresh item is kept only when a refresh is needed. refreshMenuItem is set before
        // showRefreshSpinner so a spinner requested earlier can expand now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }



    /**
     * Builds the managed dialogs. TRACK_INFO inflates the info view and keeps it in trackInfoView
     * for onPrepareDialog and onSaveInstanceState; both OK and cancel clear showingTrackInfo.
     * GET_TRACK_INFO is an indeterminate progress dialog; cancelling it stops the running fetch
     * and removes it so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            /**
                             * Clears the showing flag when the dialog is cancelled with BACK.
                             */
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return (dialog);
    }

    /**
     * Runs each time a managed dialog is shown, including the automatic re-show after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, stream status, description) is shown only
                // with non-empty text; otherwise its heading, divider and text are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height, and restores trackInfoScrollY.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Starts the fetch for trackInfoItem. Live streams are queried unless isNewHtml
                // rejects their uri, assets are read through a file descriptor, and other items
                // are queried by uri. The callback hands the result to showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                public void onTrackInfo(final TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask liveTask = new StreamInfoTask(callback);
                            trackInfoTask = liveTask;
                            liveTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(final TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetFolder = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset path; for example, folder
                                // "f" and uri "a.mp3" open "f/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetFolder = playlistFolder + "/" + assetFolder;
                                }
                                assetTask.execute(getAssets().openFd(assetFolder));
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the info dialog still appears,
                                // with the item's title and description only.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            setTrackInfo(item, TrackInfo2.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item, for example after a cancel, the progress dialog is removed
                    // from a posted runnable, which runs after this prepare call returns.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the text for saving and shows it in the title view, looking the view up again when it
     * was cleared.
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



    /** Shows the progress spinner on the refresh action, or remembers to show it once the action exists. */
    private void showRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Once the action view is expanded, the pending flag is cleared; it stays true only
            // while no menu item exists.
            refreshSpinning = false;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request first. Without storage permission it shows a rationale dialog or
     * asks directly, using the type as request code, and onRequestPermissionsResult finishes the
     * job. With permission it applies the sound at once and clears the pending fields.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24928.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        switch (type) {
            case 1:
                setItemAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with
     * WRITE_SETTINGS_REQUEST_CODE, and onActivityResult continues from there. Decline or cancel
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * named preferences file. The toast shows only for a non-empty message, so menu choices, which
     * pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Audio Playback
    ///////////////////////////////////////////////////////////////////////////

    private boolean audioConnected = false;



    /**
     * On connect, a service with no playlist or an empty one gets this playlist. A service already
     * holding the same playlist is adopted, so activity and service share its current index and
     * state, and a different playlist is left alone. The cache is then synced and any pending
     * auto-play starts. Nothing of this runs while playlist is null.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Adopting the service's instance lets the adapter see index and state changes
                    // the service makes.
                    playlist = currentPlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();

        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };



    ///////////////////////////////////////////////////////////////////////////
    // Audio Cache
    ///////////////////////////////////////////////////////////////////////////

    private boolean cacheServiceBound;


    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Selects the shared cache file and merges this activity's file into it. It marks the audio
     * service active when it plays this playlist, gives the adapter the cache and starts a resync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and drops the snapshot; the adapter stops using the cache.
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Reconciles the cache service's per-item status with the files on storage and with what the
     * audio service is playing. It runs off the main thread, reads cacheService once and playlist
     * and audioService directly, so these may change while it runs. The loops check isCancelled on
     * every pass, so onStop's cancel ends the task early. It returns whether any status was
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            // The local keeps one service reference for the whole pass even if onStop nulls the
            // field meanwhile.
            AudioCacheService cacheService = Podcast24928.this.cacheService;
            boolean changed = false;
            Playlist p = playlist;
            if (p != null && cacheService != null) {
                // saveData says whether external storage is available for checking files; autoPlay
                // says whether queued items may start downloading.
                boolean saveData = StorageUtils.isExternalStorageAvailable();
                boolean autoPlay = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // fileExists holds whether the service plays this playlist; without that,
                    // currentItem is an empty item.
                    boolean fileExists = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (fileExists) ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean isSameAs;
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isSameAs = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem ci = cacheService.getItem(uri);
                                // An available entry whose file is gone, or whose storage cannot
                                // be checked, is marked unavailable.
                                if (ci.available) {
                                    if (!saveData || !isFileCached(ci.fileName)) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unavailable entry still marked DOWNLOADED becomes
                                    // available again when its file exists, and is reset to NONE
                                    // when it does not.
                                    if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean downloaded = false;
                                        if (saveData) {
                                            if (isFileCached(ci.fileName)) {
                                                downloaded = true;
                                            }
                                        }
                                        if (downloaded) {
                                            cacheService.setAvailable(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = ci.status;
                                // Queued downloadable non-live items start downloading when
                                // allowed. A PLAYING or STREAMING mark on an item the service is
                                // not playing from this list becomes STOPPED.
                                if (autoPlay && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!fileExists || !isSameAs) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player state; in any other state the row is skipped
                            // unchanged.
                            if (fileExists && isSameAs) {
                                CacheItem.CacheStatus status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is reconciled; play states are
                    // left untouched.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri) ) {
                                CacheItem ci = cacheService.getItem(uri);
                                if (ci.available) {
                                    if (!saveData || !isFileCached(ci.fileName)) {
                                        cacheService.setAvailable(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (ci.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    boolean downloaded = false;
                                    if (saveData) {
                                        if (isFileCached(ci.fileName)) {
                                            downloaded = true;
                                        }
                                    }
                                    if (downloaded) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after an availability or status update, since
                                // unchanged entries continue above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // playlist but no cache service
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Repaints only when something changed and onStop did not cancel the task.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis. The result
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928.PlaylistManager.action.LOAD", null,
                this, Podcast24928_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service. If the service's list does not match the activity's list,
     * it must be the same playlist as newPlaylist or nothing happens; the current index is then
     * moved to the service's current item. In both matched cases the new list takes the service's
     * playback state before it is installed. A service without a list simply receives it.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The index is kept only if the new list still holds the playing item there;
                    // otherwise the item is searched by equality, then by uri. For example, the
                    // service is on index 3 and a new episode was added at the top, so the item is
                    // found at 4.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that no search found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * With real info, the title gets the song title after a blank line, and the stream status text
     * lists online state, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String NL = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + NL + NL + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + NL
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + NL
                            + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callback. It clears the task references at once, then posts the swap
     * from the progress dialog to the info dialog to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * True for a non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean found = false;
        boolean previouslyBad;
        if (html != null) {
            previouslyBad = html.equals(lastBadHtml);
            if (!previouslyBad) {
                found = true;
            }
        }
        return (found);
    }

    /**
     * Resolves a cache file name to a path through the service and checks the file; false with no
     * service or an empty name.
     */
    private boolean isFileCached(String uri) {
        AudioCacheService cacheService = this.cacheService;
        if (cacheService != null) {
            if (uri != null && uri.length() > 0) {
                File file = new File(cacheService.getFilePath(uri));
                if (file.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before API 23 (M) the permission is granted at install, so true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing service counts as
     * having a phone.
     */
    private boolean hasPhone() {
        boolean phone = true;
        TelephonyManager manager = null;
        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            phone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phone;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Checks mounted storage, a valid row, a non-live item and, for ringtones, a phone, and each
     * failed check shows its own toast. If all pass, it sends the item, folder and sound type to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setItemAs(int trackIndex, int rt) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast24928.this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(rt)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && rt == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(Podcast24928.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(Podcast24928.this, SetRingtoneService.class);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", rt);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Podcast24928.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast24928.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast24928.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(rt)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist to the row, installs it in the service and starts PLAY with the row
     * index. When the cache holds a progress of 0 or more, it adds a SEEK_TO extra. Nothing starts
     * if the adapter has no item there or the service is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                // resume from the saved position, if any
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // The title view is looked up again on the next status update.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioConnected = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int rt) {
        int resId;
        switch (rt) {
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
                throw new IllegalArgumentException("Invalid type: " + rt);
        }
        return getString(resId);
    }

    /**
     * Looks the time label up once and then keeps the reference until onStop.
     */
    private void setTimeCurrent(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Each run copies the player position to the seek bar and time label, showing 0:00 when the
     * position is -1. It reschedules itself one second later only while the player is playing, so
     * it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
