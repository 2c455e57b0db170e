/*
 * Runs a podcast episode-list screen. The playlist is either built directly from bundled resource
 * arrays or loaded and expanded by a separate playlist manager service. The list is shown in a
 * RecyclerView, playback goes through a bound audio service, and downloads go through a bound
 * audio cache service. Local broadcasts from those three services reach inner receivers, which
 * swap in new playlists, redraw rows, show errors and move the seek bar. Connections and receivers
 * are set up in onStart and torn down in onStop, while a background task reconciles each episode's
 * cache status with files on disk and the player's state. Per-row context menus route download,
 * stream, playback, share, track-info and set-as-sound actions; the last of these passes through
 * storage and system-settings permission flows whose pending request lives in two fields.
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
 * The activity implements the row click, context menu and adapter listener interfaces itself, and
 * refreshList passes it to the PlaylistAdapter three times, so row taps land in onItemClick and
 * long presses land in onCreateItemContextMenu. Menu choices then come back through
 * onContextItemSelected, where the menu item id carries the playlist index.
 */
public class Podcast24857 extends AndromoActivity
    implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so one value is shared by every instance of this screen. When it is false,
     * onCreateItemContextMenu leaves out the download-and-play and download entries but still
     * offers cancel, stream, playback and rewind for the same row.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * The index file this screen keeps in the audio cache. Both on connect and on each later
     * onStart, the shared "audio_cache.dat" is selected first and this file is merged into it. A
     * LOADED broadcast naming either of the two files starts a new cache sync.
     */
    private static final String CACHE_FILENAME = "Podcast24857_cache.dat";

    /**
     * A static ad gate shared by all instances; shouldShowAds asks it with the key "none" whether
     * ads may be shown.
     */
    private static AndromoActivity.AdGate prefsHelper = new AndromoActivity.AdGate();

    /**
     * The last error text put in the title view by showStatusText. It is saved under
     * KEY_STATUS_TEXT and shown again from onCreate when the activity is recreated, so a playback
     * error survives rotation.
     */
    private String statusText;
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Obtained once in onCreate. Every receiver registered in onStart and unregistered in onStop
     * goes through it, so those receivers only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the audio service connects and cleared in onDestroy. It is null until the bind
     * completes, which is why nearly every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBinding turns true as soon as the bind is requested, so a second onStart before
     * the connection callback does not bind twice. cacheServiceBound turns true once the service
     * is connected, and onStop clears both flags.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist this screen shows. It is replaced as a whole when the manager reports a loaded
     * or expanded list, and it is swapped for the audio service's own instance when the service
     * already holds a matching list.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    /**
     * Holds the most recently started sync task, so that onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Codes 1 to 3 are used both as runtime-permission request codes and as the keys that choose
     * ringtone, notification or alarm. Code 50 marks the return from the system write-settings
     * screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1,
                             REQUEST_SET_NOTIFICATION = 2,
                             REQUEST_SET_ALARM = 3,
                             REQUEST_WRITE_SETTINGS = 50;
    /**
     * A value of -1 means no request is pending. handleSetSoundPermission stores a track index in
     * the second field. Every grant result, refusal, dialog cancel or settings check that fails
     * resets both fields to -1.
     */
    private int pendingPermissionRequestCode = -1, pendingPermissionTrackType = -1;

    /**
     * Inflated in onCreateDialog and read again in onPrepareDialog and onSaveInstanceState, which
     * takes the dialog's scroll offset from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The text sections of the track info dialog. prepareTrackInfo fills them, and they are saved
     * and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key must be the
     * same on both sides, or the value comes back as null, false or 0.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo" ,
    KEY_GETTING_TRACK_INFO = "GettingTrackInfo" ,
    KEY_LAST_BAD_HTML = "LastBad7Html" ,
    KEY_TRACKINFO_TITLE = "TrackInfoTitle" ,
    KEY_TRACKINFO_ALBUM = "TrackInfoAlbum" ,
    KEY_TRACKINFO_ARTIST = "TrackInfoArtist" ,
    KEY_TRACKINFO_YEAR = "TrackInfoYear" ,
    KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast" ,
    KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription" ,
    KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * The item whose details are being fetched while the progress dialog is up. It is saved as a
     * parcelable, so a recreated activity treats the dialog as still in use. pendingTrackInfoTask
     * is the running fetch, and it is cancelled by the dialog's cancel and by onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingTrackInfoTask;
    /**
     * The uri of the last live stream whose page yielded no track info. isNewHtml compares against
     * it so that stream is not fetched again. It is volatile, so a write from a task callback is
     * visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the playlist comes through the manager service (load, expand, save) rather than
     * being built in place from resources. It decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * When true, whichever of refreshList or the audio service connection first has both a
     * playlist and a service starts track 0. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set in onCreate, before any service is bound or receiver registered in onStart, so the
     * callbacks that call getAdapter on it without a null check find it in place.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager recyclerLayoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has kept the refresh entry.
     * refreshInProgress remembers a spinner request made before the menu existed.
     * needRefreshAction decides whether the refresh entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress,
        needRefreshAction;

    private static final String KEY_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady" ,
                                KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * True while the track info dialog should be showing; its OK button and its cancel clear it.
     * After recreation it makes onCreate pass a maximum age of 0 instead of one day to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Passed to AppUtils.getAppName when building the fallback share text; this class never
     * changes it from -1.
     */
    int lastTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    protected PlayMode streamMode = PlayMode.STREAM;

    /**
     * Switches for context-menu actions. Groups 1, 2 and 3 act only when their flag is true, and
     * group 4 (share) only when shareMenuEnabled is true. showShareAction makes
     * onCreateOptionsMenu pin share to the action bar instead of removing it.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Read from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Handles audio cache broadcasts registered in onStart. A status change redraws the rows.
     * Deleting a file from this playlist shows a toast. Loading either index file this screen uses
     * starts a sync. An error shows its message.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            // The broadcast does not say which row changed, so the whole list is redrawn. The
            // adapter can still be null before the first refreshList.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast24857.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename;
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and a missing or empty message shows nothing.
                String errorMessage;

                errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast24857.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Drops every broadcast unless this screen's playlist is the one loaded in the audio service,
     * so playback on another screen does not redraw these rows or move this seek bar.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter;

                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar == null)
                    return;
                position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                // The elapsed-time view is looked up lazily and then cached in the field.
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.format(position));
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage;
                // Service errors go to the title view through showStatusText, which also keeps the
                // text so it survives recreation.
                errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    showStatusText(errorMessage);
            }
        }

    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: adopts a loaded or expanded list, falls back to expanding
     * when nothing was loaded, and stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentPlaylistPlaying;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist updatedPlaylist;

                // Computed against the old playlist before it is replaced. Example: the service is
                // playing the old list, so this is true, and the new list is handed to the service
                // below. If the service is on another screen's list, this is false and the
                // service's list is left as it is.
                currentPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Every reload resets repeat to OFF and takes the shuffle mode from
                // getShuffleMode, whatever the previous list held.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // the updated playlist may no longer match the one playing in the audio service, so that is updated too
                updatedPlaylist = Podcast24857_PlaylistManager.getCurrentPlaylist();
                // The manager holds no current list, so the old one stays on screen and nothing is
                // saved.
                if (updatedPlaylist == null)
                    return;
                playlist = updatedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // The service playlist is synced first, so the current index is carried over
                // before the rows are rebuilt. The new list is then saved back through the
                // manager.
                syncServicePlaylist(playlist);
                refreshList();
                savePlaylist();
                if (currentPlaylistPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so goto_current_track is shown or hidden for the new
                // list.
                supportInvalidateOptionsMenu();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no saved list, so the playlist is expanded from resources
                // instead; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylistPlaying;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist updatedPlaylist;

                currentPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // the updated playlist may no longer match the one playing in the audio service, so that is updated too
                updatedPlaylist = Podcast24857_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName;

                // The status arrives as an enum name. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not in the enum. Only
                // ERROR_EXPANDING stops the spinner.
                statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Blinks the elapsed time view
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible holds the state to apply on this run and is then flipped, so each
                // run toggles the elapsed-time view between shown and hidden.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Copies the service's position into the seek bar and the elapsed-time label, then reposts
     * itself after 1000 ms for as long as the service reports playing, so the loop ends by itself
     * once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position;

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
                } else {
                    // A position of -1 means there is none. ProgressBar clamps a negative progress
                    // to its minimum, so the bar shows empty, and the label is reset to "0:00".
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;

    /**
     * Created when the activity is constructed on the main thread, so the dialog and track-info
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single toast is reused by setRepeatMode, so repeated taps replace its text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Updated by onPositionChanged whenever the change id is not -1.
     */
    private int selectedIndex;
    private int lastSeekPosition = -536870913,
            lastDurationPosition = -536870913;

    /**
     * serviceBound is true from connection until onStop or disconnect. serviceBindRequested stops
     * onStart from binding again while an earlier bind is still pending.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Three cases. If the service holds a non-empty list that matches ours, its instance
            // is adopted so both share one current index and state. If it holds a non-empty
            // different list, the service is left alone. If its list is null or empty, ours is
            // pushed to it.
            if (playlist != null && audioService != null) {
                Playlist rootPlaylist;

                rootPlaylist = audioService.getPlaylist();
                if (rootPlaylist != null && rootPlaylist.size() != 0) {
                    if (playlist.matches(rootPlaylist)) {
                        playlist = rootPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter;
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(rootPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Runs once the playlist is settled. An explicit autoPlayTrackIndex from the
                // starting intent wins over autoPlayPending, and both are cleared so autoplay
                // happens once.
                startCacheSync();
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache is selected before this screen's index is merged into it, the same
            // order onStart uses when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            // Marks the player active only when it is already playing this screen's list.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);
            // The sync needs the cache service, which has only just become available.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The snapshot is dropped and the adapter loses its cache, so rows stop querying a
            // service that has gone away.
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    /**
     * Read from the starting intent's "AutoPlayTrack" extra; -1 means no track is requested. It is
     * consumed by the service connection or refreshList, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    Intent playIntent;

                    // Play pushes this list into the service first, so the service plays this
                    // screen's list even if another was loaded. It starts at the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24857");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent;
                    pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent;
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // Previous and next go to the service only when it is playing this list. Otherwise
                // they just move the local cursor and redraw the rows without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent;
                    previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        RecyclerView.Adapter adapter;

                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent;
                    nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        RecyclerView.Adapter adapter;

                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle: {

                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode newRepeatMode;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null playlist
                // counts as OFF, so the first tap picks ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE
     * in a named preferences file. commit writes synchronously. Menu callers pass a null message,
     * so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor;
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Shuffle is always sequential here; the fallbacks are never reached
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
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
        return getString(R.string.Podcast24857_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision is delegated to the static gate with the key "none".
        return prefsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24857_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        // restoringTrackInfo becomes true when the dialog was showing or a fetch was pending.
        // Either case makes the load below pass a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                showStatusText(statusText);
            refreshInProgress = savedInstanceState.getBoolean(KEY_REFRESH_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        {
            Intent startingIntent;
            startingIntent = getIntent();
            if (startingIntent != null) {
                // An intent without "AutoPlayTrack" leaves autoPlayTrackIndex at -1, so nothing
                // plays automatically.
                autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
                startingIntent.getBooleanExtra("fromNotification", false);
            }
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is requested through loadPlaylist with a
        // maximum age of one day (86,400,000 ms). Otherwise the list is built from the four
        // resource arrays and shown at once. When the manager is busy, the list arrives later by
        // broadcast.
        if (!Podcast24857_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24857_track_types, R.array.Podcast24857_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24857/podcast_playlist_407387_214224_24857";
                expander = expander.fromResources(this, R.array.Podcast24857_track_files,
                        R.array.Podcast24857_track_titles,
                        R.array.Podcast24857_track_descriptions,
                        R.array.Podcast24857_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they were
            // already restored from the bundle. The spinner is shown only while the manager is
            // expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24857_track_types, R.array.Podcast24857_track_files);
            }
            if (Podcast24857_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        {
            Display display;
            // Stored in displayRotation, which nothing else in this class reads.
            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
                displayRotation = display.getRotation();
        }

    }

    /**
     * If the refresh menu item exists, its action view is expanded and no pending flag is kept.
     * Example: called from onCreate before the menu exists, refreshMenuItem is null, so
     * refreshInProgress becomes true; onCreateOptionsMenu later sees the flag and calls this again
     * to start the spinner.
     */
    private void showRefreshProgress() {
        boolean startingAction;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startingAction = false;
        } else
            startingAction = true;
        refreshInProgress = startingAction;
    }

    /**
     * Saves the first fully visible row, writing 0 when none is fully visible (the layout manager
     * returns -1, as for an empty list). Also saves the playback state name and the current index,
     * all in the activity's own preferences.
     */
    private void saveScrollPosition() {
        if (recyclerLayoutManager != null) {
            int firstPosition;

            firstPosition = recyclerLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1)
                firstPosition = 0;
            SharedPreferences preferences;
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor;
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * Scrolls back to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index;
            index = preferences.getInt("listIndex", 0);
            if (recyclerLayoutManager != null)
                recyclerLayoutManager.scrollToPosition(index);
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * The track info view is inflated anew each time the dialog is created. OK and cancel both
     * clear showingTrackInfo, so a later recreation does not show the dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog;

                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item.
                // removeDialog, unlike dismiss, makes the next showDialog build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. An EXPANDED status re-expands, a SAVED
        // status reloads with a one-day maximum age, and any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24857_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Fills the dialog only when it is meant to show and its view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText;
                View headingView, lineView;

                trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null)
                    trackInfoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line and text) is shown only when its
                // text is non-empty. Otherwise it is set to GONE, so it takes no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out. The offset comes from onSaveInstanceState and is
                        // reset to 0 by prepareTrackInfo.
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
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            // Without a pending item there is nothing to fetch, and the dialog removal is posted
            // rather than done inside the prepare callback.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }
            // A live stream's page is fetched only when its uri differs from lastBadHtml. Example:
            // stream X fails once, so lastBadHtml becomes X, and the next request for X goes
            // straight to empty info, while another stream Y is still fetched.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener;

                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 trackInfo) {
                            if (trackInfo == null) {
                                lastBadHtml = item.uri;
                                prepareTrackInfo(item, TrackInfo2.empty());
                                return;
                            }
                            prepareTrackInfo(item, trackInfo);
                        }
                    };
                    Downloader downloader;

                    downloader = new Downloader(listener);
                    pendingTrackInfoTask = downloader;
                    downloader.execute(item.uri);
                } else {
                    prepareTrackInfo(item, TrackInfo2.empty());
                }
            } else {
                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final TrackInfo2 trackInfo) {
                        if (trackInfo == null) {
                            prepareTrackInfo(item, TrackInfo2.empty());
                            return;
                        }
                        prepareTrackInfo(item, trackInfo);
                    }
                };
                // The asset path is prefixed with the playlist folder when the folder is
                // non-empty. Example: folder "f" and uri "a.mp3" give "f/a.mp3". If openFd throws,
                // the pending state is cleared and the dialog falls back to the item's own title
                // and description.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask;
                    assetInfoTask = new AssetInfoTask(listener);
                    pendingTrackInfoTask = assetInfoTask;
                    try {
                        AssetFileDescriptor afd;
                        String fullAssetName;
                        fullAssetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            fullAssetName = folder + "/" + fullAssetName;
                        afd = getAssets().openFd(fullAssetName);
                        assetInfoTask.execute(afd);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    prepareTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read over the network by RemoteInfoTask.
                    RemoteInfoTask networkTask;
                    networkTask = new RemoteInfoTask(listener);
                    pendingTrackInfoTask = networkTask;
                    networkTask.execute(item.uri);
                }
            }
        }
    }

    private boolean isNewHtml(String source) {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch first, so onSaveInstanceState no longer saves the item. The dialog
     * work is posted to the main-thread handler. Example: item title "Ep" with song title "Song"
     * gives "Ep", two line separators, then "Song".
     */
    private void prepareTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String systemLineSeparator;
                    String description;

                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // The result is compared by reference with the shared empty instance. A real
                    // result also fills a five-line stream status block: online state, current and
                    // unique listeners, peak, maximum and bitrate.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        systemLineSeparator = System.getProperty("line.separator");
                        description = trackInfo.getSongTitle();
                        if (description.length() > 0)
                            trackInfoTitle = item.title + systemLineSeparator + systemLineSeparator + description;
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                systemLineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                systemLineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                systemLineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                systemLineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so their sections are hidden, and the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false when the cache service is gone, the file name is null or empty, or the file is
     * not at the path the service gives. This is static and takes the activity so the background
     * sync task can call it.
     */
    static boolean canUseCachedFile(Podcast24857 activity, String cachedFileName) {
        AudioCacheService audioCacheService = activity.audioCacheService;
        return audioCacheService != null && cachedFileName != null && cachedFileName.length() > 0
                && new File(audioCacheService.getFilePath(cachedFileName)).exists();
    }

    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    // Keeps the audio service's playlist in step with a reloaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Reached when the service's list does not match the current one. If the service
                // holds an unrelated list, it is left untouched and not replaced.
                if (!servicePlaylist.matches(playlist)) {
                    int index;

                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keeps the service's index when the new list has the same item there;
                    // otherwise it searches by item, then by uri. Example: the service is at index
                    // 3 playing episode X, and the new list inserted one episode at the top;
                    // getItem(3) differs, indexOf finds X at 4, so the current index becomes 4.
                    index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem;
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the new list before handing it over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        // The start intent carries player type 2, matching the type set wherever this screen hands
        // a list to the service.
        if (!serviceBound && !serviceBindRequested) {
            Intent startIntent;

            serviceBindRequested = true;
            startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises the service's priority while this screen is bound.
        if (!cacheServiceBound && !cacheServiceBinding) {
            Intent startIntent;

            cacheServiceBinding = true;
            startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // Already bound, for example when onStart runs again before onStop unbound: the
            // indexes are reloaded in the same order as on connect.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge(CACHE_FILENAME);
            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start and stop pair registers it once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding; expansion
        // saves its own result.
        if (playlistExpandable && !Podcast24857_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the services from a background thread, so it is cancelled before
        // they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        {
            // The adapter drops the cache before the service is unbound, so row redraws do not
            // query it afterwards.
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }

        // Asks the cache service to save the cache before this screen unbinds from it.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        // The views are nulled so they are looked up again after restart. The audio receiver's
        // null check on seekBar then skips position updates.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshInProgress.
        stopRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, playback state and current index are saved on every pause;
        // refreshList restores the scroll.
        saveScrollPosition();
        retainingInstance = false;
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
    protected void onUserLeaveHint() {
    }

    /**
     * Keeps the text in statusText for the saved-state bundle and shows it in the track title
     * view, which is looked up lazily.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    protected final void onPositionChanged(int changeId, int flags) {
        // A change id of -1 leaves the selection unchanged.
        if (changeId != -1) {
            selectedIndex = changeId;
        }
    }

    /**
     * True only when both exist and this list matches the service's list; the receivers, the prev
     * and next buttons and the menus rely on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds a row's menu with the row index as item id. Groups: 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
     * share. An invalid index shows no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        AudioItem item;

        if (playlist == null)
            return;
        if (!playlist.isValidIndex(playlistIndex))
            return;
        item = playlist.getItem(playlistIndex);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service, the only entry added is share.
        if (audioCacheService != null) {
            boolean currentTrack = true;

            // First branch: the item can be downloaded, is remote and has no local copy yet.
            if (item != null &&
                    item.isDownloadable() &&
                    !item.isLocalFile() &&
                    !audioCacheService.hasLocalFile(item.uri)) {

                if (downloadMenuEnabled) {
                    String url;
                    CacheItem.CacheStatus status;
                    boolean canDownload;

                    url = item.uri;
                    // Download entries are offered unless the item is queued, downloading,
                    // downloaded or playing. Download-and-play is also hidden while the item is
                    // streaming.
                    canDownload = audioCacheService != null &&
                            (status = audioCacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, playlistIndex, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_download);
                    }
                }

                {
                    String url;
                    boolean downloading;

                    url = item.uri;
                    downloading = audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, playlistIndex,
                                Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                }
                {
                    String url;
                    CacheItem.CacheStatus status;
                    boolean canStream;

                    url = item.uri;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = audioCacheService != null &&
                            (status = audioCacheService.getStatus(url)) != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_stream);
                    }
                }
                {
                    boolean currentPlaylist;

                    currentPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                    // currentTrack holds only when the service plays this list and this row is its
                    // current index.
                    if (!currentPlaylist || !playlist.isCurrentIndex(playlistIndex))
                        currentTrack = false;
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_pause);
                    }
                    // Rewind shows for the current track when it is past position 0. For any other
                    // track it shows when saved progress is above 0.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Second branch, for local, already cached or non-downloadable items: playback
                // entries follow the playlist's recorded state, and delete is offered when a local
                // file exists.
                boolean currentPlaylist;

                currentPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                if (!currentPlaylist || !playlist.isCurrentIndex(playlistIndex))
                    currentTrack = false;
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is the current track and is playing. Pause is
                // offered while playing or preparing, and stop unless stopped.
                if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, playlistIndex,
                        Menu.NONE, R.string.audio_context_menu_play);
                }
                if (currentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, playlistIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, playlistIndex, Menu.NONE,
                        R.string.audio_context_menu_rewind);
                }
                if (item != null && audioCacheService.hasLocalFile(item.uri))
                    menu.add(19, playlistIndex, Menu.NONE,
                        R.string.audio_context_menu_delete);
            }
        }

        if (shareMenuEnabled)
            menu.add(4, playlistIndex, Menu.NONE,
                R.string.audio_context_menu_share);
    }

    /**
     * The intent carries only the file name; the list itself is handed over through the manager's
     * static current playlist, set just before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent;
        saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.action.SAVE",
                null, this, Podcast24857_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24857_playlist.json");
        Podcast24857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a PLAY intent for the audio service with the track index, player type 2, playlist id
     * and manager prefix, adding a title when one is given. It also embeds a PendingIntent for the
     * manager's load intent on the same playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String fileTitle) {
        Intent intent;

        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24857_PlaylistManager.getActionPrefix());
        if (fileTitle != null && !fileTitle.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", fileTitle);
        {
            Intent loadIntent;
            loadIntent = Podcast24857_PlaylistManager.createLoadIntent(context, "Podcast24857_playlist.json");
            // RequestCodes.next() gives each PendingIntent its own request code, so a later one
            // does not replace an earlier one with different extras.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        }
        return intent;
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String fileTitle, int code) {
        return PendingIntent.getService(context, code, createPlayIntent(context, playlist, trackIndex, fileTitle), 0);
    }

    // Builds the share text: title (artist, album, date) followed by the URL
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Builds the bracketed details part. Examples: artist "A", album "B" and a date
                // give "T (A, B, date)"; album only gives "T (B)"; date only gives "T (date)";
                // none of the three gives just "T".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    Date parsedDate;
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasDate) {
                            parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            parsedDate = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a space separates it from the uri, as in "T (A)
                // uri". Without a title only the uri is used, or "" when that is empty, and the
                // result is wrapped in the listening_to string.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on first use and updates it afterwards, then restores the scroll. It is
     * also a point where autoplay fires once both the playlist and the service exist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24857));
        } else {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean currentPlaylist;
            if (autoPlayTrackIndex >= 0) {
                currentPlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or is paused on another list.
                // Example: paused on this list, nothing starts; stopped, the requested track
                // starts. The index is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request, it returns before autoplay is considered.
                if (!autoPlayPending)
                    return;
                currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS; the
     * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadNetworkIntent;

        loadNetworkIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.action.LOAD", null,
                this, Podcast24857_PlaylistManager.class);
        loadNetworkIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24857_playlist.json");
        loadNetworkIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadNetworkIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent;
        Playlist.PlaylistExpander expander;

        expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24857_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24857/podcast_playlist_407387_214224_24857";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857_Episode";
        // A fresh list carrying this screen's path, modes and item class is placed in the manager
        // before the service starts. The resource array ids in the intent tell the manager what to
        // expand it from.
        Podcast24857_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24857_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24857_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24857_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24857_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24857_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * The checks run in order: external storage must be mounted, the index must be valid, the item
     * must not be a live stream, and a ringtone needs phone service. Only then does
     * SetRingtoneService get the item, folder and type.
     */
    private void setAsSound(int trackIndex, int type) {
        String message;

        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item;
            Intent setRingtoneIntent;

            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            else
                item = null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so this is always
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Opens the episode screen for the tapped row. CLEAR_TOP reuses an episode screen already in
     * the stack. The playlist is shared through the manager's static field, and the launch goes
     * through an interstitial ad helper.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        Intent episodeIntent;
        episodeIntent = new Intent(this, Podcast24857_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast24857_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
    }

    /**
     * The current index is set before the item is read from the adapter. Playback resumes at the
     * saved progress when it is 0 or more, and the service is bound if it is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        else
            item = null;
        if (item != null && audioService != null) {
            Intent playIntent;

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTo;

                seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            }
            startService(playIntent);
            // Nulled so the title view is looked up again when the next status text arrives.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        int groupId;

        // The menu item id is the playlist index given in onCreateItemContextMenu; -1 means the
        // item came from elsewhere and goes to the base class.
        index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        groupId = item.getGroupId();
        // Group 6 shows the progress dialog, whose onPrepareDialog starts the fetch for the item
        // stored here.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem;
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // For ringtone, notification and alarm, a missing write-settings grant is
                // requested first. Otherwise the storage permission check in
                // handleSetSoundPermission runs.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        handleSetSoundPermission(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        handleSetSoundPermission(REQUEST_SET_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        handleSetSoundPermission(REQUEST_SET_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description;
                            description = describeTrack(audioItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, lastTrackIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent playPendingIntent;
                        int requestCode;
                        // A fresh request code keeps this auto-play PendingIntent apart from
                        // others. With the service bound the download starts directly; otherwise
                        // an intent carrying the same autoplay extras is sent.
                        requestCode = RequestCodes.next();
                        playPendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playPendingIntent);
                            else {
                                Intent downloadIntent;
                                downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24857");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, the download is requested through an
                        // intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent downloadIntent;
                            downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                            audioCacheService.startDownload(audioItem.uri, false);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast24857");
                break;
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    Intent pauseIntent;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    Intent stopIntent;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needProgressReset;
                    needProgressReset = false;
                    // For the current track, rewind seeks the player to 0 and also resets the
                    // saved progress. For any other track, only the saved progress is reset. The
                    // rows are redrawn so they show the reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        needProgressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needProgressReset = true;
                    }
                    if (needProgressReset) {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service, the deletion is requested through a
                        // DELETE intent; either way, the DELETED broadcast triggers the toast in
                        // the cache receiver.
                        if (audioCacheService == null) {
                            Intent removeIntent;
                            removeIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(removeIntent);
                        }
                        else
                            audioCacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The same listener handles both buttons, told apart by the which argument. A separate cancel
     * listener covers back presses.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs off the main thread and reconciles each playlist item's cache entry with the files on
     * disk, the download allowance and the player's state. It returns whether anything changed, so
     * the rows are redrawn only then.
     */
    final class CacheSyncTask
            extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] arguments) {
            AudioCacheService audioCacheService = Podcast24857.this.audioCacheService;
            boolean changed = false;
            int count;
            if (playlist != null && audioCacheService != null) {
                boolean cachePreviousDownloads, resumeQueued;
                boolean currentPlaylistPlaying;
                AudioItem currentAudioItem;
                // Cached files count as usable only while external storage is available, and
                // queued downloads resume only when downloading is allowed.
                cachePreviousDownloads = StorageUtils.isExternalStorageAvailable();
                resumeQueued = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                    // When the service is on another list, an empty item stands in as the current
                    // one for the isSameAs check below.
                    currentAudioItem = currentPlaylistPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem;
                        String url;
                        boolean isCurrent;
                        CacheItem.CacheStatus status;
                        audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        url = audioItem.uri;
                        isCurrent = audioItem.isSameAs(currentAudioItem);
                        if (audioCacheService.isCached(url)) {
                            CacheItem item;
                            item = audioCacheService.getItem(url);
                            // An available entry whose file is missing, or whose storage is
                            // unavailable, is marked unavailable. A DOWNLOADED entry that is not
                            // available is made available again if its file is usable, and
                            // otherwise reset to NONE.
                            if (item.available) {
                                if (!(cachePreviousDownloads && canUseCachedFile(Podcast24857.this, item.fileName))) {
                                    audioCacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (cachePreviousDownloads && canUseCachedFile(Podcast24857.this, item.fileName))
                                    audioCacheService.setAvailable(url, true);
                                else
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                changed = true;
                            }
                            status = item.status;
                            // A queued download restarts when allowed. A PLAYING or STREAMING
                            // entry that is not this list's current track becomes STOPPED.
                            if (resumeQueued && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    audioCacheService.startDownload(audioItem.uri, false);
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!currentPlaylistPlaying || !isCurrent)) {
                                audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. If it is neither, the loop skips
                        // ahead without marking a change.
                        if (currentPlaylistPlaying && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                if (!audioService.isPaused())
                                    continue;
                                audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service, only the availability reconciliation runs;
                    // playback statuses are left alone.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem;
                        String url;
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (audioCacheService.isCached(url)) {
                                CacheItem item;
                                item = audioCacheService.getItem(url);
                                if (item.available) {
                                    if (cachePreviousDownloads && canUseCachedFile(Podcast24857.this, item.fileName))
                                        continue;
                                    audioCacheService.setAvailable(url, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (cachePreviousDownloads && canUseCachedFile(Podcast24857.this, item.fileName))
                                        audioCacheService.setAvailable(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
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
        protected void onPostExecute(Object result) {
            // Runs on the main thread after the background work; the adapter is notified only when
            // the task was not cancelled and reported a change.
            if (!isCancelled() && ((Boolean) result).booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed;
        Intent propertiesIntent;
        consumed = false;
        switch (menuItem.getItemId()) {
            // The scroll position is saved before re-expanding, so the rebuilt list can return to
            // the same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24857");
                consumed = true;
                break;
            case R.id.goto_current_track: {
                boolean shown = false;
                // The episode screen opens only when the service plays this list and a current
                // index exists; otherwise a toast reports no current track.
                if (playlist != null && audioService != null) {
                    boolean currentPlaylist;
                    int currentTrackIndex;
                    currentPlaylist = playlist.matches(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentPlaylist && currentTrackIndex != -1) {
                        Intent showIntent;
                        showIntent = new Intent(this, Podcast24857_Episode.class);
                        showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        showIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast24857_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(showIntent);
                        shown = true;
                    }
                }
                if (!shown)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.preferences:
                propertiesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(propertiesIntent);
                consumed = true;
                break;
            case R.id.share: {
                String description = "";
                // Prefers the service's now-playing text, unless it equals the no_track string,
                // followed by the item's uri. Otherwise it describes the playlist's current item.
                // An empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle;
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem;
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (description.length() > 0)
                            description += " ";
                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                String trackDescription;
                if (description.length() == 0)
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex));
                else
                    trackDescription = description;
                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            // These entries set the mode without a toast; the repeat button in onClick shows one.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent;
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            default:
                break;
        }
        // Any unhandled item, including the two shuffle entries, is passed to the base class.
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // Shows goto_current_track only when the service plays this list and the list has a
        // current index. Calls to supportInvalidateOptionsMenu after connects and reloads re-run
        // this.
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible;
            visible = false;
            if (playlist != null && audioService != null) {
                boolean currentPlaylist;
                int currentTrackIndex;
                currentPlaylist = playlist.matches(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
                if (currentPlaylist && currentTrackIndex != -1)
                    visible = true;
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so onCreate treats the track info as still in use after
        // recreation.
        if (pendingTrackInfoItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's live scroll offset is read only while it is showing; otherwise the last
        // stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when showShareAction is true, and
        // removed from the menu otherwise.
        if (showShareAction) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh entry is kept only for expandable lists. A spinner request made before the
        // menu existed is honoured here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels a fetch still running so its callback does not post dialogs for a destroyed
        // activity.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stored track index is used only when the first result is a grant; an empty result
        // array counts as refusal. The pending fields are reset in every case.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackType = -1;
    }

    /**
     * Stores the request code and track index, then checks the storage permission. If it is
     * already granted, the sound is set at once. If not, a rationale dialog comes first when the
     * system asks for one; otherwise the permission request goes out directly.
     */
    private void handleSetSoundPermission(int requestCode, int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackType = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so the grant comes back to
                                // onRequestPermissionsResult under the same code.
                                ActivityCompat.requestPermissions(Podcast24857.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                                break;
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps codes 1, 2 and 3 to ringtone, notification and alarm.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackType = -1;
        }
    }

    /**
     * Shows a confirmation dialog first. OK opens the system write-settings screen for this
     * package, and the answer is checked in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackType) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackType = trackType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(permissionsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener,
            cancelListener);
    }

    private String soundTypeName(int soundType) {
        int soundTypeNameResource;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException naming it.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameResource = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(soundTypeNameResource);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen does not mean a grant, so canWriteSettings is checked
        // again. If it is granted and a request is still pending, the storage permission step runs
        // next.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackType = -1;
            }
            else if (pendingPermissionRequestCode != -1 && pendingPermissionTrackType != -1) {
                handleSetSoundPermission(pendingPermissionRequestCode, pendingPermissionTrackType);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        // True only for the mounted state; read-only and other states count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
