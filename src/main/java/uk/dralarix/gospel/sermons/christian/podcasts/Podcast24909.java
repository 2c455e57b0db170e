/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, track-info
 * dialogs and ringtone setting through an AudioService, an AudioCacheService and a
 * Podcast24909_PlaylistManager. The playlist is either built at once from resource arrays or
 * loaded and expanded by the manager; the manager reports back through local broadcasts, and
 * PlaylistManagerReceiver swaps the shared playlist field and refreshes the adapter. onStart binds
 * both services and registers four local receivers, and onStop releases them in reverse. Each
 * service connection starts a CacheSyncTask, which reconciles cache records with files and
 * playback state off the main thread. Track info uses managed dialog 3 (progress) followed by
 * dialog 2 (details), and the dialog fields are carried across recreation through the
 * saved-instance Bundle.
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
 * Implements the click, context-menu and cache listener interfaces so that PlaylistAdapter and the
 * episode rows call back into this activity. The playlist field, the two service references and
 * the four receiver fields are the shared state that every callback reads.
 */
public class Podcast24909 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{

    // Preferences
    private static boolean showDownloadOptions = true;

   // Request codes
    private final static int WRITE_SETTINGS_REQUEST = 50;

   // Adaptive ads
    private static AdGate adGate = new AdGate();
    /**
     * Passed to AppUtils.getAppName when the share text needs the app name as a fallback. It
     * starts at -1 and is not assigned anywhere in this class.
     */
    int appTitleId = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingConfig;

    // Services
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays null until audioConnection reports the connection, because binding is asynchronous, so
     * every caller checks it first. onDestroy sets it back to null.
     */
    private AudioService audioService;        // bound in onStart
    /**
     * Assigned in cacheConnection.onServiceConnected and set to null in onStop after unbinding.
     * Download and delete actions fall back to startService intents while it is null.
     */
    private AudioCacheService cacheService;   // bound in onStart
    /**
     * Holds the most recently started sync task. Each connection or LOADED broadcast replaces it
     * with a new task without cancelling the old one. onStop cancels only the one held here.
     */
    private CacheSyncTask cacheSyncTask;

    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null exactly when that receiver is not registered. onStart registers
     * it only when the field is null, and onStop unregisters it and sets the field to null, so a
     * repeated onStart does not register twice.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // State
    protected RecyclerView recyclerView;
    /**
     * Shared by saveScrollPosition and restoreScrollPosition, which store and read the first fully
     * visible row index.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * May be replaced by the AudioService's own instance when the service already plays the same
     * list, or by the manager's shared playlist after a load or expand broadcast. It stays null
     * while an expandable playlist is still loading.
     */
    private Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Last status or error text shown in the title view. It is saved under "StatusText" and shown
     * again in onCreate.
     */
    private String statusText;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting on a
     * permission, or -1 when none is waiting. It survives the trip to the system settings screen
     * and back.
     */
    private int pendingRequest = -1;
    /**
     * Playlist index that goes with pendingRequest. It is needed because permission callbacks and
     * activity results carry only the request code.
     */
    private int pendingPosition = -1;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Vertical scroll offset of the details dialog's ScrollView. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Set when a refresh animation is asked for before the options menu exists.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found. The flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * One reused Toast, so that fast taps on the repeat indicator replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int markerA = -536870913;
    private int markerB = -536870913;

    // Flags for onPause
    private boolean audioBound = false;
    /**
     * True from the bindService call until onStop unbinds, so onStart does not issue a second bind
     * while the first connection is still pending.
     */
    private boolean audioBindRequested = false;
    /**
     * cacheServiceBound mirrors the connection callback; cacheBindRequested blocks a duplicate
     * start and bind in onStart in the same way as audioBindRequested.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while one is
     * false, its group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * True when the track resources describe a feed that the playlist manager has to load or
     * expand. It decides between asynchronous loading and synchronous building, and whether onStop
     * saves the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * Controls both the Share entry in the item context menu (group 4) and whether group 4 acts on
     * selection.
     */
    private boolean shareEnabled = true;
    /**
     * Asks for track 0 to auto-play once the service and playlist are both ready. onCreate sets it
     * to false.
     */
    private boolean autoPlayFirst;
    /**
     * When true, the Share action is forced into the action bar; when false, it is removed from
     * the menu.
     */
    private boolean showShareAction = true;

    // Special flags
    private boolean blinkVisible = false;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. The start and stop animation helpers check it for that reason.
     */
    private MenuItem refreshMenuItem;

    // Related data
    private int autoPlayTrack = -1;
    /**
     * lastPosition keeps the last non-negative position given to applyThemeColors. lastRotation
     * records the display rotation seen in onCreate.
     */
    private int lastPosition, lastRotation = -1;

   // Async tasks
    TrackInfoTask trackInfoTask;

   // Dialogs
    private View trackInfoView;
    /**
     * True while the details dialog (id 2) should be shown. Its OK button and its cancel listener
     * clear it. In onCreate it also makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for the five sections of the details dialog. onPrepareDialog hides a section whose
     * value is null or empty. All five are saved across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose track info is being fetched behind progress dialog 3. A non-null value
     * restored in onCreate means a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last stream whose info could not be read. isNewHtml compares against it so the
     * same stream is not queried again. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Looked up lazily by setCurrentTime.
     */
    private TextView timeCurrentView;
    /**
     * Cleared in onStop. The seek-bar updater and the position broadcast skip their work while it
     * is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText. onStop and playTrack clear it, so the next status text
     * fetches the view again.
     */
    private TextView titleView;
    /**
     * Created with the activity on the main thread, so runnables posted from info-task callbacks
     * run on the UI thread, where dialogs can be changed.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips the current-time view between shown and hidden. blinkVisible starts
        // false, so the first run hides the view and sets the flag, and the second run shows it
        // again.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and the time label, then posts
     * itself again after 1000 ms for as long as the service reports that it is playing. A position
     * of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Adds a banner to contentAdLayout after the base class's own ad loading.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24909_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is left to the static AdGate, asked with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super call must come first, because setContentLayout is presumably applied there and
        // the findViewById calls below depend on that layout.
        super.onCreate(savedInstanceState);

        // Local broadcasts are used both for registering the receivers in onStart and for results
        // from the services and the manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24909_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip a full layout when the
        // adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo;
        // Restores the dialog and refresh state written by onSaveInstanceState. The local
        // showingInfo also becomes true when a track-info fetch was under way, so the playlist
        // reload below uses a max age of 0 in that case too.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcel means progress dialog 3 was open; the managed dialog system shows
            // it again and onPrepareDialog restarts the fetch for this item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows a restored status or error message again in the title view.
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent startupIntent = getIntent();

        if (startupIntent != null) {
            // Index of a track to play once both the playlist and the audio service exist.
            // updateAdapter or audioConnection uses it once and then resets it to -1.
            autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading or expanding this playlist, this activity starts
        // the work itself. Otherwise the result will come through PlaylistManagerReceiver once the
        // receivers are registered.
        if (!Podcast24909_PlaylistManager.isLoadingOrExpanding(this)) {
            // We need to restore or create and populate the playlist
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast24909_track_types, R.array.Podcast24909_track_files);
            // An expandable playlist is loaded from the saved JSON file, and the refresh action is
            // offered.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Example: a fresh start gives DateUtils.DAY_IN_MILLIS (86,400,000 ms); a
                // recreation with the info dialog showing, or a fetch under way, passes 0.
                if (!showingTrackInfo && !showingInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from four resource arrays and
                // gets a fixed path, MANUAL source, repeat OFF and the Podcast24909_Episode item
                // class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24909/podcast_playlist_407387_214224_24909";
                Playlist.PlaylistExpander filledExpander =
                        expander.fromResources(this,
                                R.array.Podcast24909_track_files,
                                R.array.Podcast24909_track_titles,
                                R.array.Podcast24909_track_descriptions,
                                R.array.Podcast24909_track_types
                        );
                        filledExpander.source = Playlist.PlaylistSource.MANUAL;
                        filledExpander.shuffleMode = getShuffleMode();
                        filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                        filledExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909_Episode";

                // The list can be filled here, because no manager load is started on this path.
                playlist = filledExpander.build();
                updateAdapter();
            }
        } else {
            // We're refreshing the playlist
            if (savedInstanceState == null) {
                // Some preference data needs to be available without waiting for playlist refresh
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast24909_track_types, R.array.Podcast24909_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // The refresh animation is started only while an expansion is running, not for a plain
            // load.
            if (Podcast24909_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the same banner that loadAds places.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getDefaultDisplay may return null, so the rotation is stored only when a display exists.
        if (display != null)
            lastRotation = display.getRotation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The action-bar state is set inside the nested null check together with the share icon.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable playlists. An animation that was asked for
        // before the menu existed is started now that refreshMenuItem is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

        // Disable 'scroll to current' if current track is not displayed
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean enable = false;

            if (playlist != null && audioService != null) {
                boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();

                if (myPlaylist && current != -1) {
                    enable = true;
                }
            }

            gotoCurrent.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for handled items. Cases that set it to false, or that fall to default, are
        // passed to the base class by the final return.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through a service intent built from the service's own stop
                    // action, rather than a direct call on the bound object.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            // The three repeat items need a playlist. Without one they count as unhandled, and the
            // base class receives the click.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Both shuffle items are left unhandled here, so they reach the base class.
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();

                    // Opens the episode screen at the current index. The playlist is handed over
                    // through PlaylistManager's static slot before the start, so the new screen
                    // can read the same object.
                    if (myPlaylist && current != -1) {
                        Intent intent = new Intent(this, Podcast24909_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Send track index to display
                        intent.putExtra("TRACK_INDEX", current);
                        // Share the playlist
                        Podcast24909_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll position is saved before expanding, because the list is rebuilt when
            // PLAYLIST_EXPANDED arrives and updateAdapter restores the saved row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24909");
                break;

            case R.id.preferences:
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;

            case R.id.share: {
                // The message is built in priority order: the service's now-playing text plus the
                // current URI while the service is active, then the playlist's current item, then
                // the app name. Example: now-playing "Ep 1" and URI u give the listening_to text
                // for "Ep 1" followed by " " and u.
                String message = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a real title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0)
                            message += " ";

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningToText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Hands this playlist to the service and asks it to play from the playlist's current
            // index, or from 0 when there is no playlist. Player type 2 is both set on the service
            // and sent as an extra.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int startPosition;

                    if (playlist != null) {
                        startPosition = playlist.getCurrentIndex();
                    } else {
                        startPosition = 0;
                    }

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", startPosition);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24909");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, the previous action goes to the
                // service. Otherwise only the local cursor moves, and the rows are redrawn to show
                // the new current track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Works like previous, but moves the local cursor with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, showing a toast with the new mode. Without a playlist,
                // it counts as OFF and moves to ONE_TRACK.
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds every entry with the playlist index as its item id, so the
        // id here is the row index and the group id picks the action.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // All items of a context menu share the same Android defined id,
        // so the group id tells them apart.
        int groupId = item.getGroupId();

        // Group 6 stores the item and opens progress dialog 3. onPrepareDialog then starts the
        // info fetch for trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1, 2 and 3 (ringtone, notification, alarm) first need the system
            // write-settings right. Without it, the user is sent to the settings screen, and
            // onActivityResult continues with the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    String message = "";
                    Intent share = null;

                    // A share intent is created only when the item exists, so a missing item or a
                    // missing playlist gives an error toast instead.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            message = getListeningToText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Download and play
            case 11: {
                // Download-and-play applies only to downloadable, non-live items. A new request
                // code from RequestCodes.next() gives this PendingIntent its own identity, so it
                // is not merged with an earlier one for another track. Playback starts through
                // that intent once the download completes.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent =
                                createPlayPendingIntent(this, playlist, index, selectedItem.title, requestCode);

                        if (playIntent != null) {
                            // When the cache service is not bound, the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY and the pending play intent as extras.
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playIntent);
                            } else {
                                // Service isn't running
                                Intent cacheIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            Analytics.logEvent("Podcast", "Play", "Podcast24909");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only
            case 12: {
                // Download only: the same checks as download-and-play, but AUTOPLAY is false and
                // no play intent is attached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            // Service isn't running
                            Intent cacheIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            }

            // Cancel download
            case 13: {
                // Cancelling needs the bound cache service; no intent-based fallback exists for
                // it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Stream or play
            case 14:
            // Stream (14) and play (15) both go through playTrack. The difference lies only in
            // which menu entry was offered.
            case 15: {
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast24909");
            }
            break;

            // Pause
            case 16: {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. The service is marked active with player type 2 before the
                // intent is sent.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            }

            // Stop
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            }

            // Rewind
            case 18: {
                // Rewind on the current track seeks the player to 0 and also resets the stored
                // resume position. On any other track, it resets only the stored position, which
                // playTrack later reads as SEEK_TO. The rows are redrawn only if something was
                // reset.
                boolean rewound = false;

                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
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
            }

            // Delete downloaded file
            case 19: {
                // Delete uses the bound service when there is one, and otherwise a DELETE intent
                // for the URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            // Service isn't running
                            Intent cacheIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown groups go to the base class. Every handled group falls through to return
                // true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void applyThemeColors(int position, int extra) {
        // Position -1 is ignored, so lastPosition keeps the last real value.
        if (position != -1) {
            this.lastPosition = position;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Maps a permission request code to a sound type: 1 gives 1 (ringtone), 2 gives 2
        // (notification), 3 gives 4 (alarm). The position comes from pendingPosition, because the
        // callback does not carry it. A denial or an empty result array does nothing.
        switch (code) {
            case 1:
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 1);
                }
                break;

            case 2:
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 2);
                }
                break;

            case 3:
                if (results.length > 0 &&
                        results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(code, permissions, results);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingRequest = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expandable playlist follows the manager's stored status:
        // EXPANDED runs a new expansion, and SAVED reloads the JSON if it is under a day old.
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24909_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is read again on each start, so changes made in PodcastPreferences apply
        // on return.
        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            // The service is bound with a START action and player type 2. audioConnection receives
            // the binder.
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );

            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24909_cache.dat");
        }

        if (cacheServiceReceiver == null) {
            // The cache receiver listens for download, status, delete, load, cancel and error
            // broadcasts. The category is added to match intents that carry CATEGORY_DEFAULT.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver ignores them unless this playlist is the one playing.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The PlaylistManager's results for this podcast. Loading and expanding finish here
            // instead of in the calls that started them.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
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
        // The scroll row and playback state are written to preferences whenever the screen leaves
        // the foreground.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it. An
        // expansion saves on its own because of SAVE_AFTER_EXPANDING.
        if (playlistIsExpandable && !Podcast24909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background sync is cancelled before the services are released, since it reads both
        // service fields.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        {
            // The adapter drops its cache reference before the cache service is unbound and the
            // field is cleared.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot)null);
        }

        // A cache save is requested with the current reference, which is still set at this point
        // because it is cleared only below.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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

        // These view references are dropped so that the next status and position updates look the
        // views up again.
        titleView = null;
        seekBar = null;
        // The animation is stopped and startProgressWhenReady is cleared, so no deferred animation
        // is left over for the next menu.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the reads in onCreate. The item is saved only while a fetch is
        // under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while the details dialog is showing.
        // Otherwise the value restored in onCreate is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's non-config state. onPause
        // clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, so its listener does not try to show dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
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

            case 3: {
                // Indeterminate progress shown during an info fetch. Cancelling it stops the task
                // and removes the dialog, so the next showDialog(3) builds a new one and runs
                // onPrepareDialog again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the details dialog from the trackInfo fields. For each section, the heading,
        // divider line and text are shown together when the value is non-empty and set to GONE
        // otherwise. An empty title is replaced with track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starting dialog 3 starts the fetch that fits the item: a stream-info task for live
            // streams, an asset task for bundled files, or a remote task for everything else.
            final AudioItem infoItem = trackInfoItem;

            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A live stream whose URI matches lastBadHtml skips the query and shows the
                    // details with empty info.
                    if (isNewHtml(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(infoItem, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(infoItem.uri);
                        return;
                    }
                    showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = infoItem;
                // Shared by the asset and remote paths. The track title falls back to the item's
                // own title when the info title is null or empty. The stream section is blanked,
                // and the description comes from the item.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : infoItem.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = infoItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (infoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the file name. Example:
                        // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty
                        // folder gives "ep1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(infoItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(infoItem.uri);
                return;
            }

            // With no item to fetch, the progress dialog is removed through a handler post rather
            // than inside onPrepareDialog.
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

    private boolean isNewHtml(String html) {
        boolean gotNewHtml;

        // A null URI counts as not new, so no stream query is started for it.
        if (html != null && !html.equals(lastBadHtml)) {
            gotNewHtml = true;
        } else {
            gotNewHtml = false;
        }
        return gotNewHtml;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task and item fields are cleared at once. The dialog swap, from progress dialog 3 to
        // details dialog 2, is posted to the main-thread handler.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;

        // Compared by reference with TrackInfo2.empty(). Any other non-null info is formatted
        // into the stream section.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            shoutcast = getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for stream
        // info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private String getListeningToText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Adds a bracketed suffix from whichever of artist, album and date exist,
                // separated by commas. Example: title "Ep", artist "A", album "B" and no date give
                // "Ep (A, B)", then a space and the URI. A date string is parsed by DateParser and
                // formatted as an abbreviated date.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            Date releaseDate = DateParser.parse(year);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            Date releaseDate = DateParser.parse(year);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date releaseDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;

                message = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to template, even when the message is
        // empty.
        message = getString(R.string.listening_to, message);

        return message;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load this podcast's JSON file, passing the age limit as an extra.
        // The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast24909_PlaylistManager.class
        );

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24909_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showConfirmDialog(
            String confirm,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons use the same click listener, which tells them apart by the which argument.
        // Dismissing the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(confirm)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The mode is applied to the service and to the local playlist, then kept in preferences as
     * the enum name under REPEAT_MODE in the named preference file. commit writes synchronously.
     * The toast appears only when text is supplied, so menu-driven changes stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Try to update preferences
        SharedPreferences pref = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatModeToast != null && repeatModeToast.length() > 0) {
            if (repeatModeToast != null && repeatModeToast.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(repeatModeToast);
                    toast.show();
                }
            }
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void requestSoundPermission(int requestCode, int position) {
        // The request is stored first, because the rationale dialog and the permission callback
        // continue from these fields, not from the arguments.
        pendingRequest = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast24909.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        }
                );

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once with the same
            // code-to-type mapping as onRequestPermissionsResult (3 gives alarm type 4).
            switch (requestCode) {
                case 1:
                    setSound(position, 1);
                    break;

                case 2:
                    setSound(position, 2);
                    break;

                case 3:
                    setSound(position, 4);
                    break;

                default:
                    break;
            }
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingPosition = position;

        // Confirms, then opens the system write-settings page for this package. The result comes
        // back to onActivityResult with WRITE_SETTINGS_REQUEST, and the pending pair is kept for
        // that step.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settings =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                settings
                                        .setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));

                                startActivityForResult(settings, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int officialRequestCode, int resultCode, Intent data) {
        // resultCode is ignored; the grant is checked again through Settings.System. If it is now
        // held and a request is still pending, the storage-permission step runs next.
        if (officialRequestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Returned from settings with the right granted; continue with
                // the original request.
                if (pendingRequest != -1 && pendingPosition != -1) {
                    requestSoundPermission(pendingRequest, pendingPosition);
                }
            } else {
                // Returned from settings; permission still unavailable.
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(officialRequestCode, resultCode, data);
    }

    private void setStatusText(String statusText) {
        this.statusText = statusText;
        // The view is looked up only once; after onStop clears it, the next call looks it up
        // again.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private boolean hasPhoneHardware() {
        TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone hardware, so only a device that
        // reports PHONE_TYPE_NONE blocks ringtone setting.
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks whether external storage is mounted.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setSound(int position, int soundType) {
        // Ensure external media is available.
        if (isExternalStorageWritable()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(i);
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before the intent is sent, so the playlist the service
            // receives already points at the chosen track.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is read from the adapter rather than the playlist. Without an adapter or a
        // service nothing plays, although the index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            // A stored resume position of 0 or more is sent as SEEK_TO; a negative value means
            // nothing is stored.
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            titleView = null;

            // The play intent is also used to bind when no connection exists yet, so
            // audioConnection sets audioService once the service is up.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void startRefreshAnimation() {
        // The animation starts only once the menu item exists. Otherwise the request is deferred
        // through startProgressWhenReady until onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private String getSoundTypeLabel(int soundType) {
        int labelId;

        // Only types 1, 2 and 4 have labels. These are the values that the request-code mapping
        // hands to setSound, and any other value throws IllegalArgumentException.
        switch (soundType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(labelId);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast24909_PlaylistManager.class
        );

        // Builds a target playlist with the same path and settings as the non-expandable branch of
        // onCreate, but without fromResources. It is placed in the manager's static slot before
        // the EXPAND intent starts, so the manager works on this object.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24909/podcast_playlist_407387_214224_24909";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909_Episode";
        Playlist targetPlaylist = expander.build();
        Podcast24909_PlaylistManager.setCurrentPlaylist(targetPlaylist);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24909_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24909_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24909_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24909_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24909_playlist.json");
        // The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save and onStop skips saving during an expansion.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    private void updateAdapter() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter; later calls give it the new playlist and the cache,
        // when the cache is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast24909));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A startup auto-play index is used at most once; it is reset to -1 whether or not it
            // played. Playback starts only if the service is stopped, or paused on another
            // playlist, so a track already playing from this list is not restarted.
            if (autoPlayTrack >= 0) {
                boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !myPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !myPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Returns SEQUENTIAL.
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

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // Gates the previous/next service intents and every playback broadcast handled in
        // AudioServiceReceiver.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String fileName) {
        // Copied to a local, because CacheSyncTask calls this from a background thread while
        // onStop may clear the field on the main thread.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the current track
    // position when the service is already playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list matches the current playlist field, the index is left alone and
        // only the playback state is copied. When the service holds a different playlist, the
        // method returns without handing anything over. Otherwise the service's position is
        // carried into the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newPosition = currentList.getCurrentIndex();

                    // The service's index is kept only if the new list has the same item there.
                    // Example: the service is on index 3, but a new episode was inserted at the
                    // top, so the item is searched for again and found at 4. An item that cannot
                    // be found, by object or by URI, leaves the index unset.
                    if (newPosition == -1
                            || !AudioItem.areSame(newPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem listItem = audioService.getCurrentItem();
                        if (listItem != null) {
                            newPosition = newPlaylist.indexOf(listItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(listItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // With nothing saved, the list scrolls to row 0.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The result is -1 when no row is fully visible, for example when a single row is
            // taller than the list. In that case 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is stored by enum name together with the current
                        // index, alongside the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast24909_PlaylistManager.class
        );

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24909_playlist.json"
        );

        // The manager reads the playlist to save from its static slot, so it is set before the
        // SAVE intent starts.
        Podcast24909_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int index,
                                                 String title,
                                                 int requestCode)
    {
        // The requestCode must be unique per call, because PendingIntents whose request code and
        // intent are equal are shared by the system.
        return PendingIntent.getService(
                context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int index,
                                           String title)
    {
        // The intent carries the track index, player type 2, the playlist id, the manager's action
        // prefix and an optional title. It also carries a second PendingIntent, with its own
        // request code, that wraps the manager's load intent for this podcast's JSON file.
        Intent serviceIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null,
                context,
                AudioService.class
        );

        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        serviceIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24909_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent sourceIntent = Podcast24909_PlaylistManager.createLoadIntent(context, "Podcast24909_playlist.json");
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), sourceIntent, 0));

        return serviceIntent;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24909_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Send track index to display
        intent.putExtra("TRACK_INDEX", index);

        // Share the playlist
        Podcast24909_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen opens through the interstitial helper, which is given an
        // IntentLauncher for the prepared intent.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the menu for one row. Each entry's group id is its action, and its item id is the
        // row index, which onContextItemSelected reads back. Without a bound cache service, only
        // Share can be added.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch is for downloadable remote items that are not yet stored locally.
                // Everything else (local files, downloaded files, non-downloadable items) uses the
                // play/pause/stop/delete branch below.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (showDownloadOptions) {
                        // Offer downloads only if the file is not queued, downloading,
                        // downloaded or playing.
                        CacheItem.CacheStatus status;
                        // Download entries are offered only when the item is not QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. The status is assigned inside the
                        // first comparison and reused by the next ones. Download-and-play is also
                        // hidden while the item is STREAMING.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;

                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(
                                        11,
                                        index,
                                        0,
                                        R.string.audio_context_menu_download_and_play
                                );
                            }

                            menu.add(
                                    12,
                                    index,
                                    0,
                                    R.string.audio_context_menu_download
                            );
                        }
                    }

                    // If downloading, show option to cancel download
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(
                                13,
                                index,
                                0,
                                R.string.audio_context_menu_cancel_download
                        );
                    }

                    CacheItem.CacheStatus status;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if (canStream) {
                        menu.add(
                                14,
                                index,
                                0,
                                R.string.audio_context_menu_stream
                        );
                    }

                    boolean playingThis =
                            audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);

                    // Pause needs this row to be the service's current track and the service to be
                    // playing. Stop also allows a paused state. Rewind appears for the current
                    // track when its position is past 0, and for any other track when it has a
                    // stored resume position.
                    if (playingThis && audioService.isPlaying()) {
                        menu.add(
                                16,
                                index,
                                0,
                                R.string.audio_context_menu_pause
                        );
                    }

                    if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                17,
                                index,
                                0,
                                R.string.audio_context_menu_stop
                        );
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                    18,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(
                                18,
                                index,
                                0,
                                R.string.audio_context_menu_rewind
                        );
                    }
                } else {
                    // The play menu for items that need no download. This branch reads the
                    // playlist's stored playbackState instead of asking the service, and offers
                    // Play unless this row is the one currently Playing.
                    boolean playingThis =
                            audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);

                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!playingThis
                            || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(
                                15,
                                index,
                                0,
                                R.string.audio_context_menu_play
                        );
                    }

                    if (playingThis) {

                        // Pause covers Playing and Preparing; Stop covers every state except
                        // Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(
                                    16,
                                    index,
                                    0,
                                    R.string.audio_context_menu_pause
                            );
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    17,
                                    index,
                                    0,
                                    R.string.audio_context_menu_stop
                            );
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                    18,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(
                                18,
                                index,
                                0,
                                R.string.audio_context_menu_rewind
                        );
                    }

                    // Delete is offered only when the cache holds a local file for the URI.
                    if (item != null &&
                            (cacheService.hasLocalFile(item.uri))) {
                        menu.add(
                                19,
                                index,
                                0,
                                R.string.audio_context_menu_delete
                        );
                    }
                }
            }

            if (shareEnabled) {
                menu.add(
                        4,
                        index,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Reconciles each cache record with the files on storage and with the service's current item,
     * and reports whether any record changed. Records flagged available whose file is gone are
     * marked unavailable. DOWNLOADED records become available again if their file exists, or are
     * reset to NONE. A QUEUED download starts when downloads are allowed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService cacheService = Podcast24909.this.cacheService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean isCacheStorage = StorageUtils.isExternalStorageAvailable();
                boolean canStartDownloads = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    AudioItem currentItem;
                    boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item in the comparisons below.
                    currentItem = myPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.isCached(uri)) {
                                CacheItem cached = cacheService.getItem(uri);

                                if (cached.available) {
                                    // The downloaded file has gone missing
                                    if (!(isCacheStorage && isCachedFilePresent(cached.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isCacheStorage && isCachedFilePresent(cached.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Check if a queued download should start immediately
                                CacheItem.CacheStatus status = cached.status;
                                // A PLAYING or STREAMING mark left on a row that is not the
                                // service's current item is changed to STOPPED. The status was
                                // read before this pass's availability updates.
                                if (canStartDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!myPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the status unchanged.
                            if (myPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service isn't running, but cache service is.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (isCacheStorage && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isCacheStorage && isCachedFilePresent(cacheItem.fileName)) {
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
        protected final void onPostExecute(Object r) {
            // Unboxes the Boolean from doInBackground. A cancelled task does not touch the list.
            Boolean changed = (Boolean) r;
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The binder exposes the service through serviceRef. If the service already holds a non-empty
     * copy of this playlist, that instance replaces the local one, so cursor moves in the UI
     * affect the list the service plays. If it holds nothing, or an empty list, it receives this
     * playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService)binder.serviceRef.get());
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist shared = audioService.getPlaylist();
                if (shared != null && shared.size() != 0) {
                    // Use the service's instance of this playlist so that UI
                    // changes are made to that one.
                    if (playlist.isSamePlaylist(shared)) {
                        playlist = shared;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(shared);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                // A sync runs on every connection so that rows reflect the service's current
                // track.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Unlike updateAdapter, auto-play here starts without checking whether the service
                // is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The menu is invalidated so that "go to current" is checked again now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = ((AudioCacheService)binder.serviceRef.get());
            cacheServiceBound = true;

            // The shared cache file is selected first, then this podcast's own cache file is
            // merged in. The LOADED broadcast for either file name triggers another sync.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24909_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            // cacheService is not cleared here; only the adapter's cache view and the snapshot are
            // dropped.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot)null);
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI if the broadcast concerns this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar and the time label only while the seek
                // bar reference is set.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // A null message is ignored; otherwise the error replaces the status text in the
                // title view.
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change from the cache redraws every row, since the event does not say
            // which row changed.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted URI belongs to this playlist.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast24909.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen uses trigger a new sync and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24909_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing error messages show no toast.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24909.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Adopts the playlist the manager has just loaded into its static slot. It applies the
            // default repeat mode and shuffle mode, hands the list to the service, rebuilds the
            // adapter and saves the list back to JSON.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean myPlaylist = true;

                // && binds tighter than ||, so this reads: no service, or a service holding some
                // other non-null playlist. A service with no playlist still counts as playing this
                // one. The test runs before the playlist field is replaced, so it compares against
                // the old instance.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    myPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist shared = Podcast24909_PlaylistManager.getCurrentPlaylist();

                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    savePlaylist();

                    if (myPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from the feed.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but without the save, because the
                // expansion already saved through SAVE_AFTER_EXPANDING. The refresh animation
                // stops whether or not a playlist came back.
                boolean myPlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    myPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist shared = Podcast24909_PlaylistManager.getCurrentPlaylist();

                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (myPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name. valueOf throws for a name that is
                // not a constant. Only ERROR_EXPANDING stops the refresh animation.
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (status != null) {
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

}
