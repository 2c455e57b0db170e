/*
 * Shows one podcast's episode list and connects it to a playback service (AudioService) and a
 * download cache service (AudioCacheService). onCreate either asks the playlist manager service to
 * load or expand the playlist, or builds it at once from resource arrays. onStart binds both
 * services and registers local broadcast receivers, and onStop saves state, cancels work, unbinds
 * and unregisters, so each start is paired with a stop. Replies from the services and the playlist
 * manager arrive as broadcasts. Those replies, the service connections and CacheRefreshTask all
 * update the shared playlist field and redraw the adapter. A per-row context menu offers download,
 * stream, play, pause, stop, rewind, delete and share, and a managed dialog shows track details
 * fetched in the background.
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
 * The list adapter calls back into this activity through the listener interfaces for row taps and
 * context menus. Playback and cache state is read from the bound services whenever a row or menu
 * is built.
 */
public class Podcast24698 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the track info
     * dialog, its scroll offset, the status text and the refresh flags survive recreation;
     * AUDIO_ITEM holds a track whose info fetch was still running.
     */
    private final static String AUDIO_ITEM = "GettingTrackInfo";
    private final static String TRACK_TITLE = "TrackInfoTitle";
    private final static String TRACK_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_ARTIST = "TrackInfoArtist";
    private final static String TRACK_YEAR = "TrackInfoYear";
    private final static String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private final static String STATUS_TEXT = "StatusText";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String REFRESH_NEEDED = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Keys in the activity's private preferences: saveScrollPosition writes all three, and
     * restoreScrollPosition reads only LIST_INDEX.
     */
    private final static String LIST_INDEX = "listIndex";
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    /**
     * Static switch read in onCreateItemContextMenu; when false, the download and
     * download-and-play entries are never added.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy; null until the
     * bind completes, so every use is null-checked.
     */
    private AudioService audioService;
    private boolean retainingConfig;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The Bound flag is true between connect and unbind, and the Binding flag is true from
     * bindService until onStop; onStart checks both so it never binds twice.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recent task started by startCacheRefresh, and that is the task onStop
     * cancels.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Last status text passed to showStatus, kept so it can be saved under STATUS_TEXT and shown
     * again after recreation.
     */
    private String trackTitle;
    private View trackInfoView;
    /**
     * Content of track info dialog 2. It is filled by setTrackInfo or by the file-tag listener in
     * onPrepareDialog, read each time the dialog is prepared, and saved in the instance bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details progress dialog 3 is fetching; non-null while a fetch is in flight. It is
     * set before showDialog(3) and cleared when results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status lookup gave empty info; onPrepareDialog skips
     * fetching that uri again. volatile makes a write from the task callback visible to reads on
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * selects the load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList plays index 0 if the service is idle,
     * then resets it to false.
     */
    private boolean resumePending;

    /**
     * The sound type code (1 ringtone, 2 notification, 3 alarm) and the list index waiting on a
     * permission step; -1 means nothing is pending. The type code also serves as the permission
     * request code.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    private PlayMode playerType;
    /**
     * One reused Toast, so that quick repeat-mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast;
    private int ringtoneOffset;
    private int notificationOffset;

    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Visibility phase of the current-time view, flipped on each blinkTask tick.
     */
    private boolean timeBlinkState;
    /**
     * Created in the constructor, so it posts to the main thread's looper; task callbacks use it
     * to run dialog calls on the UI thread.
     */
    private final Handler handler;

    /**
     * List index from the launching intent's AutoPlayTrack extra, or -1. It is played once by the
     * service connection or by refreshList, then reset to -1.
     */
    private int autoPlayTrack;
    private int lastRotation;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view acts as the spinner; null before the menu exists or
     * when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; onCreate sets it
     * to playlistExpandable.
     */
    private boolean refreshNeeded;

    /**
     * Shared gate that shouldShowAds consults on every call.
     */
    private static AndromoActivity.AdGate lifecycleHelper = new AndromoActivity.AdGate();

    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot selectedTrack;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last valid position from onPositionChanged; a report of -1 leaves it unchanged.
     */
    private int pendingSeekPosition;
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text can be
     * built.
     */
    int selectedPosition = -1;
    /**
     * These gate context menu groups 1, 2 and 3 in onContextItemSelected. They start false here.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;

    /**
     * Sets the defaults the lifecycle relies on: -1 means no pending autoplay and no rotation
     * recorded, and both binding flags start false so onStart binds the services.
     */
    public Podcast24698() {
        playerType = PlayMode.STREAM;
        toast = null;
        ringtoneOffset = -536870913;
        notificationOffset = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareEnabled = true;
        shareMenuVisible = true;
        timeBlinkState = false;
        handler = new Handler();
        autoPlayTrack = -1;
        lastRotation = -1;
    }

    /**
     * Runs the base ad loading, then puts a banner into contentAdLayout from the audio_main
     * layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared AdGate allows them for the key "none".
        return lifecycleHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // audio_main holds the recycler, track_title, time_current and contentAdLayout views that
        // other methods look up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Copies the service's playback position to the seek bar and time text. It posts itself again
     * after one second only while the service is playing, so the loop ends on its own once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the bar gets that value and
                    // the text shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final void onPositionChanged(int position, int duration) {
        // Keeps the last real position, so a -1 report from a stopped player does not erase it.
        if (position != -1) {
            pendingSeekPosition = position;
        }
    }

    /**
     * Reacts to playback broadcasts from AudioService. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so a different podcast playing elsewhere does
     * not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws the whole list, so each row's play or pause indicator matches
            // the service.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text only while a seek bar is
                // attached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, telling the user about deletions and
     * errors, and reconciling statuses after a cache file loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            // A status change of any cached item can alter any row's badge, so the whole adapter
            // is redrawn.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The deletion toast appears only when the deleted uri belongs to this playlist,
                // not for files of other podcasts.
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast24698.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files that this activity selects and merges on connect are
                // handled. Once one has loaded, the statuses are reconciled against the files on
                // disk and the list is redrawn.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24698_cache.dat"))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24698.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the replies from Podcast24698_PlaylistManager. A loaded or expanded playlist
     * replaces the current one; a failed load falls back to expanding from resources; an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying;
            Playlist.RepeatMode savedRepeatMode;
            Playlist.ShuffleMode savedShuffleMode;
            Playlist loadedPlaylist;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the comparison uses the list
                // the service was given earlier. A service that has no playlist yet counts as
                // playing this one.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The new list always starts with repeat off and with the shuffle mode from
                // currentShuffleMode; the modes stored with the loaded list are overwritten.
                savedRepeatMode = Playlist.RepeatMode.OFF;
                savedShuffleMode = currentShuffleMode();
                loadedPlaylist = Podcast24698_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Syncing comes before refreshList, so the first redraw already shows the
                    // service's current track and state.
                    syncPlaylistToService(playlist);
                    refreshList();
                    // Only the loaded path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not produce a list falls back to a full expansion from the
                // resource arrays, which also shows the spinner.
                requestPlaylistExpand();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                savedRepeatMode = Playlist.RepeatMode.OFF;
                savedShuffleMode = currentShuffleMode();
                loadedPlaylist = Podcast24698_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion finishes.
                hideRefreshSpinner();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binding to the playback service. On connect the activity and the service are made to share
     * one playlist object, and any pending autoplay or resume starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, the
                // service's instance is adopted so both sides see one current index and state. A
                // different non-empty playlist in the service is left alone, and only an empty or
                // missing one is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Now that the current item is known, the cache statuses are recomputed so the
                // playing row shows PLAYING or STREAMING.
                startCacheRefresh();
                // A pending autoplay wins over a resume; both are consumed here so refreshList
                // does not start the same track a second time.
                if (autoPlayTrack >= 0) {
                    playEpisode(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playEpisode(0);
                    resumePending = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again, which shows or hides Go to Current Track
            // now that the service state is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it selects the shared cache file, then merges this
     * podcast's own cache file into it, gives the adapter the cache so rows can show download
     * state, and reconciles the statuses.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24698_cache.dat");
            // If the service is already playing this list, it is marked active again.
            if (audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Once the cache is gone the adapter must stop reading from it, so its cache is set to
            // null.
            audioCacheBound = false;
            selectedTrack = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Blinks the current-time text: each tick flips between visible and invisible, and the phase
     * advances only while the view exists.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Applies a repeat mode in three places (the service, the local playlist, and REPEAT_MODE in a
     * named preferences file) and shows the message if one is given. commit() writes
     * synchronously. Menu callers pass null and get no toast; the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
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

    /**
     * The storage permission step before setting a sound. If the permission is already granted it
     * acts at once and clears the pending values. Otherwise the type code is the request code, so
     * onRequestPermissionsResult knows which sound to set; a rationale dialog comes first when the
     * system says one is due. Example: type 2 and item 5 with the permission granted call
     * setAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestRingtonePermission(int settingType, int pendingItem) {
        pendingPermissionGroup = settingType;
        pendingPermissionItem = pendingItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24698.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the pending
                                        // request so a later permission result cannot act on it.
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingType);
            }
        } else {
            // Maps the type code to the matching RingtoneManager constant; any other code sets
            // nothing but still clears the pending values.
            switch (settingType) {
                case 1:
                    setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the user to grant write-settings access in the system screen. Result code 50 comes back
     * to onActivityResult, which continues with the stored pending values.
     */
    private void requestWriteSettings(int settingType, int pendingItem) {
        pendingPermissionGroup = settingType;
        pendingPermissionItem = pendingItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package.
                                permissionIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Builds the share text for an item as its title, then album, artist and formatted date in
     * brackets, then its uri. Example: title "Sermon 1", album "Vol 2", no artist and no date
     * gives "Sermon 1 (Vol 2) " plus the uri. With no title only the uri is used, and with neither
     * the template gets an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String message = "";
        if (item != null) {
            String itemUri = item.uri;
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail exists, and the details are
                // separated by commas after the first one.
                if (hasAlbum || hasArtist || hasYear) {
                    Date date;
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            // The date field is parsed and then formatted in the device locale
                            // with abbreviated names and no time.
                            date = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(Podcast24698.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(Podcast24698.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(year);
                        details += DateUtils.formatDateTime(Podcast24698.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                message = "";
                if (title.length() > 0) {
                    message = title + " ";
                }
                message = message + itemUri;
            } else {
                if (itemUri != null && itemUri.length() > 0) {
                    message = itemUri;
                }
            }
        }
        // Every outcome is wrapped in the listening_to string template.
        return getString(R.string.listening_to, message);
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxSavedAge as the age
     * limit. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxSavedAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.action.LOAD", null, this,
                Podcast24698_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24698_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.action.SAVE", null, this,
                Podcast24698_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24698_playlist.json");
        Podcast24698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; a back-press or
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Clears the pending fetch, then posts the dialog work to the main thread, because callers may
     * be task callbacks. The progress dialog is removed before the info dialog is shown, and the
     * scroll offset is reset so the new content starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real info the title gains the current song
     * and the trackInfoShoutcast text lists online state, listeners, peak, maximum and bitrate on
     * separate lines; with empty info only the item title is used. Artist, album and year are
     * always cleared here, and the description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity, so only that exact instance counts as no
        // info.
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // info.online is non-zero for online; the listener values are passed into string
            // templates.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null or for the uri of the last stream that gave empty info, so onPrepareDialog
     * skips a fetch known to give nothing.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the field once into a local, so the background task is not affected if onStop clears
     * it mid-call. A missing cache service or an empty name gives false; otherwise the cache turns
     * the name into a path that is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        final AudioCacheService cache = audioCacheService;
        return cache != null && path != null && path.length() > 0
                && new File(cache.getFilePath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Keeps the text for saving and looks the view up lazily. playEpisode and onStop reset the
     * cached view to null, so the next call finds it again in the current layout.
     */
    void showStatus(String message) {
        trackTitle = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Lazily finds and caches the current-time view, and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Adopts the service's current track and state when the service plays the same playlist. */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Does nothing before the service is bound. A service with no playlist simply gets the new
        // list.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            if (!serviceList.matches((Object) playlist)) {
                // When the service's list matches neither the current list nor the new one, the
                // method returns without handing the new list to the service.
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int idx = serviceList.getCurrentIndex();
                // The service's index is kept only when the new list holds the same item there.
                // Otherwise the service's current item is looked up by identity and then by uri.
                // Example: the service is at 3, but a refresh moved that episode to 4; the check
                // at 3 fails and indexOf returns 4.
                if (idx == -1 || !AudioItem.areSame(newPlaylist.getItem(idx), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        idx = newPlaylist.indexOf(currentItem);
                        if (idx == -1) {
                            idx = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        idx = -1;
                    }
                }
                // An index that was not found (-1) leaves the new list's current index as it was.
                if (newPlaylist.isValidIndex(idx)) {
                    newPlaylist.setCurrentIndex(idx);
                }
            }
            // The playback state is copied whenever the service has a list, even if the index
            // could not be matched.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    private boolean canWriteSettings() {
        boolean isGranted = true;
        // Below API 23 write-settings access is granted at install, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        }
        return isGranted;
    }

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

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's playback state and current
     * index. NO_POSITION, returned for instance for an empty list, is stored as 0 so
     * restoreScrollPosition always gets a valid index.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False until the service is bound and a playlist exists; otherwise playlist identity is
     * compared, not object equality.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false only when a TelephonyManager exists and reports no phone radio; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }
        return available;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and, for
     * the ringtone type only, a phone radio. Only then does it hand the item, the playlist folder
     * and the type to SetRingtoneService; every failed check shows a matching toast.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; the callers
     * pass only the three constants in the switch.
     */
    private String soundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resourceId);
    }

    /**
     * Starts a full expansion from the resource arrays. A playlist built from the expander
     * settings is published as the manager's current playlist, and the four array resource ids
     * tell the manager where the file, title, description and type entries are. The manager saves
     * after expanding and replies with PLAYLIST_EXPANDED or ERROR, and either reply stops the
     * spinner.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24698_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast24698/podcast_playlist_407387_214224_24698";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698_Episode";
        Podcast24698_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24698_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24698_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24698_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24698_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24698_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist and cache. It
     * then restores the saved scroll row and starts any pending autoplay or resume. Returns at
     * once while onCreate has not yet set up the recycler.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24698));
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
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: service stopped, or service paused on a
                // different playlist; a track paused in this same list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playEpisode(autoPlayTrack);
                }
                // The autoplay index is consumed whether or not it was played.
                autoPlayTrack = -1;
            } else {
                if (!resumePending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playEpisode(0);
                }
            }
            resumePending = false;
        }
    }

    private void startCacheRefresh() {
        // A new AsyncTask each time, since an AsyncTask can run only once; the callers are
        // receivers and service callbacks, which run on the main thread as execute requires.
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Builds the PLAY intent for AudioService with the index, player type, playlist id, the
     * manager's action prefix and an optional title. It also attaches a PendingIntent that reloads
     * the saved playlist file, so the service can rebuild the list. RequestCodes.next() gives that
     * PendingIntent its own request code, so the system does not merge it with earlier ones.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24698_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24698_PlaylistManager.createLoadIntent(context, "Podcast24698_playlist.json");
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return intent;
    }

    /**
     * Used for download-and-play: the cache service gets this PendingIntent and can start playback
     * of the index once the file is ready.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Marks the index as current even if nothing can be played. The item is read from the adapter,
     * so without an adapter or bound service nothing starts. Saved cache progress is sent as
     * SEEK_TO so playback resumes where it stopped, and the same intent is used to bind if the
     * service is not yet bound.
     */
    private void playEpisode(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24698.this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets a flag that
     * onCreateOptionsMenu acts on once the item is created.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed does not
     * appear later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Opens the episode screen for the tapped row. CLEAR_TOP reuses an episode screen already in
     * the task. The playlist goes through the manager's static current playlist, and the launch
     * waits for the interstitial ad helper.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(Podcast24698.this, Podcast24698_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24698_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row's menu. The group id is the action and the item id is the row index, which
     * onContextItemSelected reads back. Without a bound cache service only Share can appear. The
     * first branch covers remote downloadable items with no local file; the second covers local,
     * downloaded or non-downloadable items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.isLocalFile() && !audioCacheService.hasLocalFile(selectedItem.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(selectedItem.uri);
                        // Download is hidden while the item is queued, downloading, downloaded or
                        // playing. Download-and-play is also hidden while the item is streaming.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(selectedItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(selectedItem.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // The row is current only when the service holds this playlist and this index
                    // is its current one; pause, stop and rewind for the current row use the live
                    // service state.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index));
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean sameItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index));
                    // This branch reads the state stored on the playlist, which
                    // syncPlaylistToService copies from the service, instead of asking the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the current one and is playing.
                    if (!sameItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (sameItem) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a local file for the item.
                    if (selectedItem != null && audioCacheService.hasLocalFile(selectedItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of screen classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24698_activity_title);
    }

    /**
     * Reconciles the cache records with the files on disk and with what the service is playing,
     * off the UI thread. It returns whether any record changed, and onPostExecute redraws only in
     * that case. isCancelled() is checked on each item, so the cancel in onStop ends the loop
     * early.
     */
    final class CacheRefreshTask extends AsyncTask<Object, String, Object> {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Read once, so onStop clearing the field cannot change it during this pass.
            final AudioCacheService audioCacheService = Podcast24698.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // With storage unavailable every cached file counts as missing. The second flag
                // decides whether queued downloads are started again.
                boolean availableOffline = StorageUtils.isExternalStorageAvailable();
                boolean allowCancel = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean currentItemInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays a different list, the empty item is used, so no row
                    // matches as current.
                    AudioItem currentItem = currentItemInPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                // An item marked available whose file is gone, or whose storage is
                                // unmounted, is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(availableOffline && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (availableOffline && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(itemUri, true);
                                    } else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are restarted when downloads are allowed, except
                                // live streams and items that are not downloadable.
                                if (allowCancel && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!currentItemInPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is then set from the service, whether or
                            // not it was cached: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (currentItemInPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file availability is reconciled; continue skips items
                    // that need no write, so changed is set only after a real update.
                    for (int i = 0, len = playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                if (cacheItem.available) {
                                    if (availableOffline && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(itemUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (availableOffline && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(itemUri, true);
                                    } else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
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
            // doInBackground returns a Boolean in both paths, so the cast and the unboxing are
            // sound.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched. Each is built once and reused by showDialog until removeDialog discards it,
     * which is why dialog 3 is removed after every fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later state save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and drops the pending
                        // item, so a late result cannot open the info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For id 2 it copies the saved fields into the
     * views and hides each heading, divider and text whose value is empty. For id 3 it starts the
     * fetch that ends in showDialog(2).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;
        View line;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the new text has been laid
                                // out; scrolling before layout would have no height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem trackItem = pendingTrack;
                if (trackItem != null) {
                    // A live stream's details come from its status page, unless this same uri
                    // already gave empty info.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrack = trackItem;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // A null result is treated as the empty instance, so the
                                    // identity check below works.
                                    TrackInfo2 trackInfo = info != null ? info : TrackInfo2.empty();
                                    // remember the stream whose status page gave nothing, so it is not fetched again
                                    if (trackInfo == TrackInfo2.empty()) {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, trackInfo);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(streamListener);
                            pendingTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            // The stream is known to give nothing, so the dialog opens at once
                            // with only the item's title and description.
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        // For files, tags are read from the app's assets for bundled tracks and
                        // from the uri for anything else.
                        pendingTrack = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // The file's tags; a file without a title tag shows the tapped
                                // item's title, so the dialog always has a title.
                                final TrackInfo2 details = info != null ? info : TrackInfo2.empty();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = details.title.length() > 0 ? details.title : trackItem.title;
                                            // Album, artist and year are copied as the tags give
                                            // them; the stream status text is cleared because
                                            // files have none.
                                            trackInfoAlbum = details.album;
                                            trackInfoArtist = details.artist;
                                            trackInfoYear = details.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled tracks are opened as asset file descriptors, with the playlist
                        // folder as a prefix when there is one. Example: folder "audio" and uri
                        // "ep1.mp3" open "audio/ep1.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String assetPath = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // No pending item, for example after recreation with nothing saved; the
                    // progress dialog is removed on a later pass, after the current show has
                    // finished.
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
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the dialog content and flags for onCreate. The scroll offset is read from the live
     * view, so the reopened dialog starts where the user left it. A saved pending item makes
     * onCreate treat the dialog as open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(AUDIO_ITEM, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE, trackInfoTitle);
        outState.putString(TRACK_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_ARTIST, trackInfoArtist);
        outState.putString(TRACK_YEAR, trackInfoYear);
        outState.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, trackTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings.
        switch (requestCode) {
            case 50:
                // After the settings screen, a grant continues to the storage permission step with
                // the stored type and item; a refusal drops them.
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        requestRingtonePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;

            default:
                break;
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type code from requestRingtonePermission. An empty or denied
     * result sets nothing. The pending values are cleared after every result, but only after
     * setAsSound has read the stored item.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The recycler and its layout manager are set up before anything below calls refreshList,
        // which returns early without them.
        super.onCreate(savedInstanceState);

        final String AUTO_PLAY_TRACK = "AutoPlayTrack";
        Display display;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24698_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was open or a fetch was running, either of which means this is
        // a recreation rather than a fresh start.
        boolean wasShowingTrackInfo;
        if (savedInstanceState != null) {

            wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrack = (AudioItem)savedInstanceState.getParcelable(AUDIO_ITEM);
            if (pendingTrack != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION, 0);
            trackTitle = savedInstanceState.getString(STATUS_TEXT);
            if (trackTitle != null) {
                showStatus(trackTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            wasShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher asked for no autoplay.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        // While the manager is already loading or expanding, no second request is made; its
        // broadcast is caught by the receiver that onStart registers.
        if (!Podcast24698_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24698_track_types, R.array.Podcast24698_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean isFreshStart = !showingTrackInfo && !wasShowingTrackInfo;
                // On a fresh start a saved playlist up to a day old is accepted; when a dialog is
                // being restored 0 is passed instead.
                loadPlaylist(isFreshStart ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist not marked expandable is built at once from the four resource arrays
                // and drawn without the manager, using the same path and item class as
                // requestPlaylistExpand.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24698/podcast_playlist_407387_214224_24698";
                expander = expander.fromResources(this, R.array.Podcast24698_track_files,
                        R.array.Podcast24698_track_titles,
                        R.array.Podcast24698_track_descriptions,
                        R.array.Podcast24698_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On recreation the flags were already restored from the bundle, so they are only
            // computed on first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24698_track_types, R.array.Podcast24698_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast24698_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Player controls. Play, pause and stop are sent to the service when it is bound; play uses
     * the playlist's current index, or 0 without a playlist. Previous and next go through the
     * service only when it plays this list; otherwise they just move the local current index and
     * redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
     * for each mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24698");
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

    /**
     * Carries out context menu choices. The item id is the row index and the group id the action,
     * as set in onCreateItemContextMenu; id -1 and unknown groups go to the base class. Most
     * actions call the bound cache service directly and fall back to an intent to the cache
     * service when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch.
                        pendingTrack = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // The write-settings permission is asked for first (API 23 and up), then storage;
                // the type code 1, 2 or 3 is passed through both steps.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String message = buildListeningText(selectedItem);
                            // If the built text is empty, the app name from AppUtils is shared
                            // instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, selectedPosition));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each download-and-play request gets a fresh request code, so its
                        // PendingIntent stays separate from earlier ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, selectedItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache the same request goes as a DOWNLOAD
                                // intent, with the autoplay flag and the PendingIntent as extras.
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24698");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download, with no autoplay; like the case above, the intent
                            // fallback covers an unbound cache.
                            audioCacheService.startDownload(selectedItem.uri, false);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play and Stream both go through playEpisode, which resumes from saved cache
                // progress.
                playEpisode(index);
                Analytics.logEvent("Podcast", "Play", "Podcast24698");
                break;

            case 16:
                // Pause and stop act only when this row is the service's current item of this
                // playlist; a stale menu for another row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, Podcast24698.this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, Podcast24698.this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the current row, the service seeks to 0 and the saved progress is reset;
                    // for any other row only the saved progress is reset, which needs the cache.
                    // The list is redrawn only if one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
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

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes through the cache; the DELETED broadcast then shows
                            // the toast in AudioCacheServiceReceiver.
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu. Share is always an action button when visible. The refresh item
     * is kept only when a refresh is possible, and any spinner requested before the menu existed
     * starts now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Show "Go to Current Track" only when the currently playing track is in this playlist */
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A current index of -1 also hides the item.
                int idx = playlist.getCurrentIndex();
                enabled = inPlaylist && idx != -1;
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles option items and returns true for those it handles; repeat items with no playlist,
     * and the shuffle items, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // With an active service the share text is its now-playing text plus the current
                // item's uri, skipping the no_track placeholder; otherwise it is built from the
                // playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        String uri = currentItem.uri;
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, selectedPosition));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                isHandled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                isHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the redraw after expansion can return to
                // the same row.
                saveScrollPosition();
                requestPlaylistExpand();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24698");
                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast24698.this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen only when the service is playing this list and it has a
                // current index; otherwise a toast explains that there is no current track.
                if (playlist != null && (audioService != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1)) {
                    intent = new Intent(this, Podcast24698_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    Podcast24698_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Menu callers pass no message, so these changes show no toast.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            default:
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row, the playback state and the current index each time the screen
        // leaves the foreground.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Stops any running info fetch and drops references, so no callback reaches a destroyed
        // activity's dialogs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        /* Save the expandable playlist when stopped */
        if (playlistExpandable && !Podcast24698_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling sets the task's cancelled flag, so its loop exits and onPostExecute skips the
        // redraw.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops the cache before the cache service is unbound, so rows stop reading a
        // service that is going away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(Podcast24698.this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled, so onStart registers a new one; onStart and
        // onStop stay paired.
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are forgotten so the next lookup finds them afresh; hiding the spinner also clears
        // the deferred start flag.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded here. A manager status of EXPANDED triggers a
        // new expansion, SAVED reloads the file if it is under a day old, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24698_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the play mode preference again on each start, so a change made in the preferences
        // screen takes effect.
        playerType = PodcastPreferences.getPlayMode(this);
        // Binds with a START intent only when neither bound nor already binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            Intent bootstrapIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(bootstrapIntent);
            bindService(bootstrapIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24698_cache.dat");
        }
        // Each receiver is created and registered only when absent, and onStop unregisters it. The
        // filters list exactly the actions that the matching onReceive handles.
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
