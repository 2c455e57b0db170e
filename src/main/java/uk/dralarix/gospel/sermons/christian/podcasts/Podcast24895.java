/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, delete and
 * share episodes, or set them as system sounds. The activity binds to AudioService for playback
 * and to AudioCacheService for downloads, and keeps both in step with its own Playlist. It either
 * hands its playlist to the audio service or adopts the service's copy, and a background
 * PlaylistCacheTask matches cache records against files on disk and against what the service is
 * playing. Playlists are loaded, saved and expanded by Podcast24895_PlaylistManager: the Playlist
 * object travels through that manager's static current-playlist slot, and results come back as
 * local broadcasts. Services are bound and receivers registered in onStart and released in onStop,
 * and track info is fetched through a progress dialog whose preparation starts the lookup task.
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

/**
 * The Activity Page for displaying the Podcast Episodes.
 */
public class Podcast24895 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so its value is shared by every instance of this activity; onCreateItemContextMenu
     * offers the Download and Download-and-play entries only while it is true.
     */
    private static boolean cacheDownloadAllowed = true;

    /**
     * The episode list. Several handlers call recyclerView.getAdapter() without a null check, so
     * it must be assigned in onCreate before any service connection or receiver can run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Written only by applyThemeColors, which skips RecyclerView.NO_POSITION, so it keeps the last
     * real position it was given.
     */
    private int lastPosition;
    /**
     * Set in onCreateOptionsMenu when the refresh action is kept, otherwise null;
     * startRefreshProgress and stopRefreshProgress expand or collapse its action view through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Obtained in onCreate; every receiver registered in onStart goes through it, so these
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean retainingInstance;                  // True while the instance is being retained across a configuration change.
    /**
     * Saved under "StartProgressWhenActionReady" and restored in onCreate, so a refresh indicator
     * requested before a recreation is started again once onCreateOptionsMenu finds the refresh
     * item.
     */
    private boolean progressPending;                    // True if we're supposed to be showing the progress bar when the action view is ready.
    private boolean needsRefreshAction;                 // True if we need/should have a refresh action.
    /**
     * Chooses between loading or expanding through the playlist manager and building the playlist
     * directly from resource arrays; it also decides whether onStop saves and whether onRestart
     * resumes a manager job.
     */
    private boolean playlistExpandable;                 // True if the playlist is auto-expandable using a PlaylistManager.
    private boolean autoPlayFirst;                      // True if the first track should auto-play when the activity is loaded.

    /**
     * Set just before the track info dialog is shown and cleared by its OK and cancel handlers;
     * onCreate passes a zero max age to loadPlaylist when a restored value is true.
     */
    boolean showingTrackInfo;                           // True if the track info dialog is currently displayed.
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and reused by
     * onPrepareDialog to fill the fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Static gate asked by shouldShowAds with this activity and the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Request code for the system write-settings screen; onActivityResult matches it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as runtime-permission request codes and as values of
     * pendingPermissionType, so ensureStorageForRingtone and onRequestPermissionsResult can map
     * each one back to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_STORAGE_ALARM = 3;
    /**
     * A value of -1 in either pending field means no sound request is waiting; the paths that
     * finish or abandon a request reset both fields to -1.
     */
    private int pendingPermissionType = -1;             // The type we're waiting to get storage permission to set as (Ringtone, Notification, or Alarm)
    private int pendingPermissionTrack = -1;            // The track we're waiting to get storage permission to set as a sound.

    /**
     * A group id names the action of a context menu entry while the entry's item id carries the
     * track index, so onContextItemSelected reads the action from getGroupId and the track from
     * getItemId.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs opened with showDialog; onCreateDialog builds each one once, and
     * onPrepareDialog fills it or starts work for it each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_CANCELABLE_PROGRESS = 3;

    // Used to track the orientation of the display
    private int displayRotation = -1;

    /**
     * This reference is replaced by the service's copy in onServiceConnected and by the manager's
     * loaded or expanded playlist in PlaylistManagerReceiver, so code should not keep an older
     * reference to it.
     */
    private Playlist playlist;
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int shareTitleIndex = -1;

    /**
     * File name given to the playlist manager for saving, loading and expanding, and to
     * buildLoadIntent when a play intent is built.
     */
    private static final String SAVED_FILENAME = "Podcast24895_playlist.json";
    /**
     * Per-activity cache file merged into the shared "audio_cache.dat" cache each time the cache
     * service connects and on each later onStart while bound.
     */
    private static final String CACHE_FILENAME = "Podcast24895_cache.dat";

    /**
     * Read from the "AutoPlayTrack" extra in onCreate; -1 means none, and it is reset to -1 once
     * onServiceConnected or refreshAdapter has handled it.
     */
    private int autoPlayTrack = -1;             // Has an initial track been specified for auto-play upon activity launch?

    /**
     * Last status or error text; saved with the instance state and shown again through
     * setStatusText after recreation.
     */
    private String statusText;
    /**
     * Null until the audio service connects and again after onDestroy, so most uses check it
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheConnecting keep onStart from binding to the cache twice; onStop clears
     * both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences.getPlayMode on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created on first use by setRepeatMode and then reused, so quick repeat-mode changes replace
     * the shown text instead of queueing a new toast each time.
     */
    private Toast toast = null;
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects; serviceBinding marks a bind already requested, so onStart and playTrack do not
     * request a second one.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound flags gate their cases in onContextItemSelected; shareAllowed also decides
     * whether onCreateItemContextMenu adds the Share entry.
     */
    private boolean setRingtoneAllowed = false;
    private boolean setNotificationAllowed = false;
    private boolean setAlarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * showShareAction set to false will prevent the display of the share button in the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Chooses the visibility that blinkTask applies on its next run, after which it is inverted.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, on the main thread, so track info callbacks
     * post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Binding callback for AudioService: on connection it reconciles this activity's playlist with
     * the service's, starts a cache scan and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; get() can return null, which is
            // why the block below also checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty playlist is only taken over when that
                // playlist is the same as this one, so playback started from another list is left
                // running.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of this playlist if it's the same one.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means changes the service makes to the
                        // current index and playback state appear directly in this list.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is filled with this activity's playlist
                    // so that play, next and previous have something to act on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Scans again now that audioService is known, so the scan branch that syncs
                // PLAYING, STREAMING and PAUSED statuses can run.
                startCacheTask();

                // A requested track takes priority over autoPlayFirst, and both are cleared so a
                // later reconnect or refreshAdapter does not start playback again. Example:
                // launched with AutoPlayTrack 4, playTrack(4) runs here and autoPlayTrack becomes
                // -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: it hands the live cache to the list adapter and
     * triggers a new reconciliation scan.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected first and the per-activity file merged into it; onStart
            // repeats the same two calls when already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);

            // Marks the audio service active only when it is playing this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // A fresh scan is needed because the cache contents were just loaded and merged.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the snapshot and detaches the adapter from the cache, so rows stop reading
            // cache state from a service that is gone.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Because the flag is inverted after it is applied, visible and invisible
                // alternate on successive runs.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position from the service; -1 is treated as no position and shown as
            // "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posts itself again one second later only while the service is playing, so
                    // the loop ends on its own when playback pauses or stops and has to be posted
                    // again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The go-to-current-track item is visible only when the service holds this activity's playlist
     * and that playlist has a current index; onOptionsItemSelected repeats the same test before
     * acting.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enable = false;

            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (isCurrentPlaylist && currentTrack != -1) {
                    enable = true;
                }
            }
            menuItem.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Collapses the refresh action view if the menu item exists and always clears progressPending,
     * so a later menu creation does not restart the indicator.
     */
    private void stopRefreshProgress() {
        // Stop showing the refresh progress if it is showing.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * When the options menu has not been created yet, progressPending records the request and
     * onCreateOptionsMenu calls this method again once refreshMenuItem has been found.
     */
    private void startRefreshProgress() {
        // Start showing the refresh progress, or remember to once the menu item exists.
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than in the
     * intent, so setCurrentPlaylist has to run before startService; the resulting PLAYLIST_SAVED
     * broadcast is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {

        Intent savePlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.action.SAVE", null,
                this, Podcast24895_PlaylistManager.class);

        savePlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", SAVED_FILENAME);
        Podcast24895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the manager to read SAVED_FILENAME, passing oldestTime as the max-age extra; callers
     * pass 24*60*60*1000 = 86,400,000 ms (one day) or 0. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second of these starts an expansion.
     */
    private void loadPlaylist(long oldestTime) {

        Intent loadPlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.action.LOAD", null,
                this, Podcast24895_PlaylistManager.class);

        loadPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", SAVED_FILENAME);
        loadPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestTime);
        startService(loadPlaylistIntent);
    }

    /**
     * One listener serves both buttons, so it has to switch on the button id it receives;
     * onCancelListener covers the dialog being dismissed without a button, such as by the back
     * key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Stores the pending sound type and track before showing the dialog, because the answer
     * arrives later in onActivityResult, which resumes with ensureStorageForRingtone.
     */
    private void ensureWriteSettingsPermission(int type, int track) {
        // Ask the user to grant the 'Write Settings' permission.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package;
                                // onActivityResult checks canWriteSettings afterwards because the
                                // screen's result code is not used.
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            // Any button other than OK, like cancelling the dialog below, abandons
                            // the request by resetting both pending values.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the file system
     * and, when the audio service is known, with playback; it returns whether anything changed so
     * that onPostExecute redraws the list at most once.
     */
    final class PlaylistCacheTask extends AsyncTask {
        public PlaylistCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Copies the field into a local, so onStop clearing the field during the scan does not
            // affect this run.
            AudioCacheService cacheService = Podcast24895.this.cacheService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // Storage and network availability are each read once per run, not once per item.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean networkAvailable = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, so no item in this list counts as current.
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();

                    // Checking isCancelled on each pass lets cancel(true) from onStop end the scan
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            // Do we have a cache item?
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // Does the cache item match the file available status, and is the file still available?
                                if (cacheItem.available) {
                                    // A record marked available whose file is gone, or whose
                                    // storage is not mounted, is flipped to unavailable. Example:
                                    // a downloaded episode removed by a file manager still has
                                    // available true, but file.exists() returns false, so
                                    // setAvailable(url, false) runs and changed becomes true.
                                    boolean available = false;

                                    if (storageAvailable) {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(cacheService.getFilePath(cacheItem.fileName));

                                            available = file.exists();
                                        }
                                    }

                                    // If the file isn't available any more, mark it as not available.
                                    if (!available) {
                                        cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (storageAvailable) {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(cacheService.getFilePath(cacheItem.fileName));

                                            fileExists = file.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // A QUEUED download is started once downloading is allowed, except
                                // for live streams and items that are not downloadable.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    // If the item is queued, and network is now available, start the download.
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.startDownload(item.uri, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // If the item says it's playing or streaming, but we're not playing or current, mark it as stopped.
                                    if (!currentPlaylist || !current) {
                                        // Only the current item of the service's playlist may stay
                                        // PLAYING or STREAMING; records left in those states from
                                        // earlier playback are set to STOPPED.
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If the item is a) the current playlist and b) the current track, mark the status accordingly.
                            if (currentPlaylist && current) {
                                // The current track's status follows the service: streaming or
                                // playing while it plays, PAUSED while paused, and unchanged
                                // otherwise.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-availability checks run, and playback
                    // statuses are left as they are.
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            // Do we have a cache item?
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // Does the cache item match the file available status, and is the file still available?
                                if (cacheItem.available) {
                                    boolean fileExits = false;

                                    if (storageAvailable) {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(cacheService.getFilePath(cacheItem.fileName));

                                            fileExits = file.exists();
                                        }
                                    }

                                    // If the file isn't available any more, mark it as not available.
                                    if (!fileExits) {
                                        cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExits = false;

                                    if (storageAvailable) {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(cacheService.getFilePath(cacheItem.fileName));

                                            fileExits = file.exists();
                                        }
                                    }

                                    if (fileExits) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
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

        /**
         * Runs on the main thread; a cancelled task or a false result skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean changed = (Boolean) taskResult;

            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Holds the most recently started scan, which onStop cancels.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Called when either service connects and when a cache file has finished loading; each call
     * starts a new AsyncTask.
     */
    private void startCacheTask() {
        cacheTask = new PlaylistCacheTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Cancels an unfinished track info lookup so that its listener has no task left to report to,
     * then drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {

        // Make sure the task has been cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the named preferences file; commit writes synchronously. A null or empty
     * message, as passed by the options menu, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the audio service and the playlist (if these exist) with the selected repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Store this repeat mode in the preferences.
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display the corresponding toast to show what repeat mode has been set.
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
     * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to skip the
     * stream lookup for the URL stored there and report empty info at once.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * requestCode is both the pending sound type and the runtime-permission request code. With
     * permission the sound is set at once; otherwise WRITE_EXTERNAL_STORAGE is requested, after an
     * explanation dialog when the platform asks for one, and onRequestPermissionsResult finishes
     * the job.
     */
    private void ensureStorageForRingtone(int requestCode, final int track) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = track;

        // Do we have write storage permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't. Do we need to show why the app needs the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes. Show the reason why and then request permission or cancel.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // On OK, pendingPermissionType is used as the request code; it
                                    // equals requestCode unless another request has overwritten it
                                    // in the meantime.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission.
                                        ActivityCompat.requestPermissions(Podcast24895.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel everything.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No. Request permission.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // We have permission - get going!
            switch (requestCode) {
                // Maps the request code to the RingtoneManager type; an unknown code sets nothing
                // but the pending state below is still cleared.
                case REQUEST_CODE_STORAGE_RINGTONE:     setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);       break;
                case REQUEST_CODE_STORAGE_NOTIFICATION: setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);   break;
                case REQUEST_CODE_STORAGE_ALARM:        setAsRingtone(track, RingtoneManager.TYPE_ALARM);          break;
                default:                                                                                            break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Returns the localized name of a ringtone, notification or alarm type for use in toast text;
     * any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:     resId = R.string.ringtone;          break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound;break;
            case RingtoneManager.TYPE_ALARM:        resId = R.string.alarm_sound;       break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and for ringtones that the device has a phone radio;
     * each failure shows its own toast. On success SetRingtoneService receives the item, the
     * playlist's folder and the type. Example: on a device reporting PHONE_TYPE_NONE,
     * TYPE_RINGTONE shows unable_to_set_ringtone_on_wifi while TYPE_ALARM goes on to the service.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Don't allow setting of a live stream URL as the ringtone.
                    if (!item.type.isLiveStream()) {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    } else {
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id, the manager's action prefix and the title when it is non-empty. It also carries, under
     * PLAYLIST_LOAD_INTENT, a PendingIntent that starts the manager's load of SAVED_FILENAME for
     * the receiver to use.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24895_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent playlistLoadIntent = Podcast24895_PlaylistManager.buildLoadIntent(context, SAVED_FILENAME);

        // Each call takes a new request code from RequestCodes.next(); with flags 0,
        // PendingIntent.getService returns an existing PendingIntent when both the request code
        // and the intent match.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Wraps the play intent so it can be fired later; the download-and-play action hands it to the
     * cache service with autoplay enabled.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);

        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);

        return pendingIntent;
    }

    /**
     * Moves the playlist cursor first, then asks the service to play the index through an intent,
     * resuming at the position stored in the cache when there is one. When the adapter has no item
     * at the index or the service is not connected, only the cursor moves.
     */
    private void playTrack(int index) {
        // Playback preparation
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Send the track_index via Intent, in case the playlist hasn't been loaded in time.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                // getProgress returns the stored resume position and a negative value means none.
                // Example: 90000 adds SEEK_TO 90000, while the 0 left by a rewind adds SEEK_TO 0,
                // so playback starts from the beginning.
                int seekPosition = cacheService.getProgress(item.uri);

                if (seekPosition >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);
            // Clearing the cached view makes setStatusText look up R.id.track_title again on its
            // next call.
            trackTitleView = null;

            // startService alone does not bind, so a bind is requested here if the activity is not
            // bound yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * From API 23 (M), changing system sounds needs the special write-settings grant that
     * Settings.System.canWrite reports; on earlier versions this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check that we have write settings permission to set any sound as default
            return Settings.System.canWrite(this);
        } else {
            // We always have permission to change ringtones etc. on older devices.
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against the value of Environment.MEDIA_MOUNTED, so read-only or unmounted storage
     * gives false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With a title the text is "title (album, artist, date) uri", leaving out empty parts and the
     * brackets when all three are empty; without a title the URI alone is used, and a null item
     * gives empty text. The result is formatted into R.string.listening_to. Example: title
     * "Grace", no album, artist "Choir", no date gives "Grace (Choir) " followed by the URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device locale.
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                // text is non-empty here because the title was, so a single space always separates
                // the details from the URI.
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            } else {
                text = "";

                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track it was on
     * and its playback state. When the service holds a different playlist, the method returns
     * without changing the service.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // See if we need to update the audio player service with this new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign playlist = newPlaylist first, so this compares the service's copy
                // with the new data; when they match, no re-indexing is needed.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept if the new playlist has the same item there; otherwise
                    // the playing item is searched for by id and then by URI. Example: the service
                    // plays index 3, a refresh adds a newer episode at the top, getItem(3) now
                    // differs, and indexOf finds the same item at 4, which becomes current.
                    int index = servicePlaylist.getCurrentIndex();

                    // Make sure the current item in the old playlist matches the current item in the new playlist.
                    // If not, see if the new playlist has the item anywhere and make that item be the current one.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // We have a current item in the old playlist - see if the new playlist has this item.
                            index = newPlaylist.indexOf(item); // Match by ID.

                            // If we didn't find a matching ID, try to match by URL.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            // The old playlist has no current item set, so there's no current item to match in the new playlist.
                            index = -1;
                        }
                    }

                    // If the current item in the old playlist matches one in the new playlist,
                    // set the current item in the new playlist to be the one from the old playlist.
                    if (newPlaylist.isValidIndex(index)) {
                        // An index of -1 or one outside the new list leaves the new playlist's
                        // current index as it was built.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Update the new playlist status to be the same as the old one
                // so the music keeps playing if it is playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Update the audio player service with the new or updated version of the playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Podcast24895_PlaylistManager; loaded and expanded playlists are read
     * from the manager's static current-playlist slot, not from the broadcast itself.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds this activity's previous one, and only then is the service switched to the
                // new object below.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always gets repeat mode OFF and the shuffle mode from
                // getShuffleMode, whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Podcast24895_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // Set the repeat and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Update the view.
                    refreshAdapter();

                    // Save the updated playlist.
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist wasn't loaded. Expand it.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which expandPlaylist already
                // asked for through SAVE_AFTER_EXPANDING; the refresh indicator is stopped
                // afterwards even when no playlist arrived.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Podcast24895_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // Set the repeat and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Update the view.
                    refreshAdapter();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.ERROR".equals(action)) {
                String temp = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (temp != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, ending the
                    // refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(temp);

                    switch (playlistStatus) {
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

    /**
     * Keeps the list in step with cache changes: status changes and finished cache loads redraw
     * it, deletion of a file from this playlist shows a toast, and cache errors are shown as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change redraws every row, since the broadcast is not matched to a single
            // position here.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(url);

                        // The deleted toast appears only for URIs that belong to this playlist.
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast24895.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (filename != null) {
                    // Reacts to either the shared cache or this activity's cache file, rescanning
                    // before the redraw.
                    if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME)) {
                        startCacheTask();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // Empty or missing error messages are ignored.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24895.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist, so playback
     * of another list does not move this seek bar or redraw these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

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
                    // The service's SEEK_POSITION drives both the bar and the time text; a missing
                    // extra reads as 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error message replaces the status line and is kept in statusText so it is
                // restored after recreation.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * These fields hold the contents of the track info dialog: onTrackInfoReady fills them,
     * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; it is set before the progress dialog is shown, saved
     * under "GettingTrackInfo", and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write is visible to any thread that reads it afterwards; onCreate
     * restores it from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Called from the lookup task's listener; it clears the task state at once and posts the
     * dialog swap to the handler, which runs it on the main thread.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the Progress Dialog.
                    removeDialog(DIALOG_CANCELABLE_PROGRESS);

                    // With real info, the stream's current song is added to the title after a
                    // blank line (e.g. "Morning Service" and "Hymn 5"), and trackShoutcast gets
                    // five lines: online state, current and unique listeners, peak, maximum and
                    // bitrate.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Use the title and description from the track info.
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // when info comes through this path.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly shown dialog starts at the top of its description.
                    trackInfoScrollY = 0;

                    // Display the Track Info dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the service is connected and, by isSamePlaylist, holds the same playlist as
     * this activity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The text is stored before the view lookup, so it survives even when the title view cannot be
     * found; the view is looked up on first use and then cached.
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

    /**
     * Looks up the time view on first use and caches it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24895_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared adGate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Besides what the base class loads, a banner is placed in contentAdLayout; onCreate loads one
     * there as well.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * When the activity comes back after onStop, an interrupted manager job is resumed from its
     * stored status: EXPANDED starts a new expansion and SAVED reloads with a one-day (86,400,000
     * ms) max age.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            // Restart the expansion process if it had been interrupted.
            PlaylistStatus status = Podcast24895_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Binds both services and registers the four local receivers; each step has a guard, so a
     * repeated onStart without an onStop neither binds nor registers twice, and onStop undoes each
     * step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // serviceBinding stays true until onStop finds the service bound, so a bind still pending
        // here is not requested again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent is only used for binding; unlike the cache service, the audio
            // service is not started here.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Make sure the cache service starts running so it won't be killed when we become unbound.
            startService(intent);

            // Bind to the cache service and use it to manage the cache.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already bound, so the shared cache is selected again and the per-activity file
            // merged again, as in onServiceConnected.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Each receiver field doubles as a registration flag; onStop unregisters the receiver and
        // sets the field back to null.
        if (cacheReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in this order: save the playlist if no manager job is running, cancel the
     * scan, unbind audio, detach the adapter from the cache, ask the cache to save, unbind the
     * cache, unregister the receivers and forget cached views.
     */
    @Override
    public void onStop() {

        super.onStop();

        // No save is requested while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast24895_PlaylistManager.isSavingOrExpanding(this)) {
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

        // The adapter is detached before the cache unbinds, so rows stop reading from a service
        // that is about to be released.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // Runs before cacheService is cleared below, so the save request receives the live service
        // reference.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting these views makes setStatusText and setCurrentTimeText look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        // If we're showing refresh progress, stop.
        stopRefreshProgress();
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, then obtains a
     * playlist. An expandable playlist is loaded through the manager unless the manager is already
     * busy; any other playlist is built directly from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24895_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state data.
        //
        // This will be null if we're being created for the first time.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingTrackItem means a lookup was running when the state was saved; the
            // flag changes the load age below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shown again through setStatusText, which finds the title view itself.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no auto-play; the value is handled later by whichever of onServiceConnected
            // or refreshAdapter finds both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously and the list
        // appears when PLAYLIST_LOADED arrives; a max age of 0 is passed when the track info
        // dialog was showing or its lookup was running, one day otherwise.
        if (!Podcast24895_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24895_track_types, R.array.Podcast24895_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with MANUAL source, repeat OFF and the shuffle mode from getShuffleMode.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Podcast24895/podcast_playlist_407387_214224_24895";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this,
                        R.array.Podcast24895_track_files,
                        R.array.Podcast24895_track_titles,
                        R.array.Podcast24895_track_descriptions,
                        R.array.Podcast24895_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895_Episode";
                // refreshAdapter creates the adapter for this playlist and handles auto-play if
                // the audio service is already bound.
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so no new job is started; the flags are computed only on first
            // creation because a restored bundle already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24895_track_types, R.array.Podcast24895_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Podcast24895_PlaylistManager.isExpanding(this)) {
                // Shows the indicator now, or defers it through progressPending until the menu
                // exists.
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the orientation of the display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Handles the player buttons: play, pause and stop go through the service, while previous and
     * next move this playlist's own cursor when the service is on another list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist index 0 is sent; with one, getCurrentIndex is sent
                    // unchanged, -1 included.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    // The play event is logged only when the service exists and the play intent
                    // was sent.
                    Analytics.logEvent("Podcast", "Play", "Podcast24895");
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
                    // Moves only this playlist's cursor and redraws the list; nothing starts
                    // playing.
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
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step; with no playlist it starts from OFF, so the first tap
                // selects ONE_TRACK and still saves it in preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                int toastTextResId;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastTextResId = R.string.repeating_current_song;
                        setRepeatMode(repeatMode, getString(toastTextResId));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastTextResId = R.string.repeating_all_songs;
                        setRepeatMode(repeatMode, getString(toastTextResId));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastTextResId = R.string.repeat_is_off;
                        setRepeatMode(repeatMode, getString(toastTextResId));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    /**
     * Opens the episode screen for a non-negative track, passing the playlist through the
     * manager's static slot and the row as TRACK_INDEX; the launch is handed to
     * AdLoader.showInterstitial wrapped in an IntentLauncher.
     */
    @Override
    public final void onItemClick(int track) {
        if (track < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24895_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", track);
        Podcast24895_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the per-track menu only for a valid index; each entry uses the action as group id and
     * the track as item id. Without a cache service only the header and Share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {

        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean currentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

                // This branch covers remote, downloadable items with no local copy yet; every
                // other item goes to the play and delete branch below.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (cacheDownloadAllowed) {
                        boolean downloadAvailable = false;

                        {
                            String url = item.uri;
                            boolean available = false;

                            if (cacheService != null) {
                                CacheItem.CacheStatus status = cacheService.getStatus(url);

                                // Download is offered unless the item is already queued,
                                // downloading, downloaded or playing; Download-and-play is also
                                // withheld while it is streaming.
                                available = status != CacheItem.CacheStatus.QUEUED &&
                                        status != CacheItem.CacheStatus.DOWNLOADING &&
                                        status != CacheItem.CacheStatus.DOWNLOADED &&
                                        status != CacheItem.CacheStatus.PLAYING;
                            }
                            downloadAvailable = available;
                        }

                        if (downloadAvailable) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, track, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, track, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    String url = item.uri;
                    boolean downloading = false;

                    if (cacheService != null) {
                        downloading = cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
                    }

                    if (downloading) {
                        // Cancel is offered only while a download is in progress.
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, track, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    String itemUri = item.uri;
                    boolean streamingAvailable = false;

                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(itemUri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        streamingAvailable = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (streamingAvailable) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, track, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // playing means this row is the current track of the service's playlist,
                    // whatever the player state; the checks below ask the service for that state.
                    boolean playing = currentPlaylist && playlist.isCurrentIndex(track);

                    // Pause appears while the service plays, Stop while it plays or is paused, and
                    // Rewind only when the live position is past 0.
                    if (playing && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, track, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, track, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, track, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a row that is not current, Rewind depends on the resume position
                        // stored in the cache.
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, track, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {

                    boolean playing = currentPlaylist && playlist.isCurrentIndex(track);
                    // This branch reads the playlist's own playbackState instead of asking the
                    // service: Play unless this row is current and Playing, Pause for Playing or
                    // Preparing, Stop for any state but Stopped.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!playing || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, track, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (playing) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, track, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, track, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, track, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, track, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null) {
                        // Delete appears only when the cache holds a local file for the URI.
                        if (cacheService.hasLocalFile(item.uri)) {
                            menu.add(CONTEXT_MENU_GROUP_DELETE, track, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            if (shareAllowed) {
                // Share is added for every valid row when shareAllowed is set, whether or not the
                // cache service is bound.
                menu.add(CONTEXT_MENU_GROUP_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only records the position; RecyclerView.NO_POSITION is ignored.
     */
    @Override
    protected final void applyThemeColors(int position, int offset) {
        // Make sure we have an item.
        if (position != RecyclerView.NO_POSITION) {
            lastPosition = position;
        }
    }

    /**
     * Recovers the track from the item id and the action from the group id; NO_POSITION and
     * unknown groups are passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int track = item.getItemId();

        if (track != RecyclerView.NO_POSITION) {
            AudioItem audioItem;

            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // then starts the lookup for pendingTrackItem.
                case CONTEXT_MENU_GROUP_GET_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(track);

                        if (audioItem != null) {
                            pendingTrackItem = audioItem;

                            showDialog(DIALOG_CANCELABLE_PROGRESS);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        String shareText = "";
                        Intent intent = null;
                        int toastTextResId = 0;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(track);

                            if (selectedItem != null) {
                                // The share text describes the selected item and is sent through a
                                // plain-text ACTION_SEND chooser-less intent.
                                shareText = buildNowPlayingText(selectedItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, shareTitleIndex));
                                }

                                intent = new Intent (Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                toastTextResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, toastTextResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            toastTextResId = R.string.error_no_playlist;
                            Toast.makeText(this, toastTextResId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (setRingtoneAllowed) {
                        // A sound action needs the write-settings grant first and storage
                        // permission second; without the grant it goes through
                        // ensureWriteSettingsPermission, which continues from onActivityResult.
                        if (canWriteSettings()) {
                            ensureStorageForRingtone(REQUEST_CODE_STORAGE_RINGTONE, track);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_CODE_STORAGE_RINGTONE, track);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (setNotificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageForRingtone(REQUEST_CODE_STORAGE_NOTIFICATION, track);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_CODE_STORAGE_NOTIFICATION, track);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    if (setAlarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageForRingtone(REQUEST_CODE_STORAGE_ALARM, track);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_CODE_STORAGE_ALARM, track);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(track);
                        // Live streams and items that are not downloadable are ignored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play PendingIntent is created before the download starts so it
                            // can be handed to the cache with autoplay enabled.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, track, audioItem.title, requestCode);

                            if (pendingIntent != null) {
                                // Play using a service so the player keeps running when the app closes.
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // When the cache service is not bound, the same request goes
                                    // out as a DOWNLOAD intent so the service starts and handles
                                    // it itself.
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24895");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // A plain download, with no autoplay.
                                cacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(track);

                        if (audioItem != null) {
                            // Cancelling goes only through the bound cache; when it is not bound
                            // nothing is sent.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STREAM:
                case CONTEXT_MENU_GROUP_PLAY:
                    // Stream and Play share one path; playTrack adds SEEK_TO when the cache has a
                    // stored position.
                    playTrack(track);
                    Analytics.logEvent("Podcast", "Play", "Podcast24895");
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and Stop act only when the row is the current track of the service's
                    // playlist, so an older menu cannot affect another list's playback.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean ok = false;

                        // For the current track both the player and the stored progress are reset;
                        // for any other track only the stored progress, so the next playTrack
                        // sends SEEK_TO 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(track), 0);
                            }
                            ok = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                            ok = true;
                        }

                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);

                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound cache, or as a DELETE intent
                                // when it is not bound; the resulting DELETED broadcast shows a
                                // toast if the URI belongs to this playlist.
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Stores the track info dialog state, the status text and the refresh flags that onCreate
     * reads back. The scroll offset is read from the dialog only while it is showing; otherwise no
     * offset is stored and onCreate falls back to 0.
     */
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
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on each pause, so restoreScrollPosition can return to it the next
     * time the adapter is refreshed.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveScrollPosition();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is retained across a configuration change.
        retainingInstance = false;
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
     * Items not handled here, including both shuffle items, leave handled false and are passed to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            // Uses the same test as onPrepareOptionsMenu; the episode screen receives the playlist
            // through the manager's static slot.
            case R.id.goto_current_track: {
                boolean ok = false;
                int currentTrack  = -1;

                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    currentTrack = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrack != -1) {
                        ok = true;
                    }
                }

                if (ok) {
                    intent = new Intent(this, Podcast24895_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast24895_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.refresh: {
                // The position is saved first so refreshAdapter can restore it when the expanded
                // playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24895");
            }
            break;
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;
            case R.id.shuffle_mode_off: {
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                handled = false;
            }
            break;

            // The menu's repeat items set the mode without a toast and are handled only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String shareText = "";
                int toastTextResId = 0;

                // With an active service, the share text is its now-playing text unless that
                // equals the no_track placeholder, followed by the current item's URI. Example:
                // now playing "Sermon 3" gives the listening_to text for "Sermon 3", a space, then
                // the URI.
                if (audioService != null && audioService.isActive()) {
                    // We have a playing item.
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        toastTextResId = R.string.listening_to;
                        shareText = getString(toastTextResId, nowPlaying);
                    }

                    // Use the file URL of the currently-playing item.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    // We are not currently playing a track.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without an active service, the playlist's current item is described
                        // instead.
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // When nothing was found, the app name from AppUtils.getAppName fills the
                // listening_to text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, shareTitleIndex));
                }

                intent = new Intent (Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        // The base class is asked only for items this method did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The share item is shown permanently as an action with its icon, or removed when
     * showShareAction is false. The refresh item is kept only when needsRefreshAction is set, and
     * a pending progress request is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    // Always show the share action and set its icon.
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // With the item removed, refreshMenuItem stays null and startRefreshProgress can only
            // record a pending request.
            menu.removeItem(R.id.refresh);

        }
        // The base class's createOptionsMenu receives the same inflater and menu, and its result
        // is the return value.
        handled = super.createOptionsMenu(inflater, menu) || handled;
        return handled;
    }

    /**
     * Builds each managed dialog once; its contents are set in onPrepareDialog each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's views through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a later save from
                                // restoring the dialog as open.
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
            }
            break;

            case DIALOG_CANCELABLE_PROGRESS: {
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup, clears the pending item and removes the dialog, so
                // a later showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel the task in progress.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            //Remove the dialog.
                            removeDialog(DIALOG_CANCELABLE_PROGRESS);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, five sections are filled from the stored fields and the heading,
     * divider and text of any empty one are hidden. For the progress dialog, the lookup for
     * pendingTrackItem is started with a stream, asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View descriptionLineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;

                    // An empty or missing title is replaced by track_has_no_title.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Set the text, or hide this view if the text is blank
                if (trackArtist != null && trackArtist.length() > 0) {
                    // Each section follows the same pattern: shown with its text when the value is
                    // non-empty, otherwise heading, divider and text are all set to GONE.
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                // Set the text, or hide this view if the text is blank
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                // Set the text, or hide this view if the text is blank
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // Set the text, or hide this view if the text is blank
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                // Set the text, or hide this view if the text is blank
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out,
                            // restoring the offset saved across recreation.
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
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_CANCELABLE_PROGRESS) {
            // Copied into a final local so the listener callbacks below report the item this
            // lookup started with.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams are queried by URL unless isNewHtml rejects it, in which case empty
                // info is reported at once and the dialog shows only the title and description.
                if (item.type.isLiveStream()) {
                    // This is a live stream. Get the track info from the stream.
                    String streamUrl = item.uri;

                    if (isNewHtml(streamUrl)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            // On error the progress dialog is removed on the main thread and the
                            // current status text is shown again.
                            public void onError() {
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Remove the Progress Dialog.
                                            removeDialog(DIALOG_CANCELABLE_PROGRESS);

                                            // Display the error message.
                                            if (statusText != null) {
                                                setStatusText(statusText);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // Report that we got the track info.
                                onTrackInfoReady(item, info);
                            }

                            // The running task can check this to stop early once cancel has been
                            // called on it.
                            public boolean isCancelled() {
                                return trackInfoTask != null && trackInfoTask.isCancelled();
                            }

                            // Progress messages from the task go straight to the status line.
                            public void onStatus(String status) {
                                setStatusText(status);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(streamUrl);
                    } else {
                        // We already know this returned bad HTML, so don't bother trying it again.
                        onTrackInfoReady(item, TrackInfo2.empty());
                    }
                } else {
                    // This is a file. Read the tags and report what's stored there.
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onError() {
                        }

                        public boolean isCancelled() {
                            return trackInfoTask != null && trackInfoTask.isCancelled();
                        }

                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            // Report that we got the track info.
                            onTrackInfoReady(item, info);
                        }
                    };
                    // Bundled assets are opened as file descriptors under the playlist folder,
                    // e.g. folder "sermons" and URI "a.mp3" give "sermons/a.mp3"; a null or empty
                    // folder uses the URI as it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            // An asset that cannot be opened ends the lookup: the task state is
                            // cleared and, on the main thread, the dialog is removed and an error
                            // toast shown.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Show an error message.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_CANCELABLE_PROGRESS);
                                        Toast.makeText(Podcast24895.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is not an asset is read by RemoteInfoTask from its URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // Nothing to get track info for.
                if (handler != null) {
                    // With no pending item, the removal is posted so it runs after the current
                    // show call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_CANCELABLE_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the write-settings request is handled; its result code is ignored and canWriteSettings
     * is checked instead, continuing with storage permission when a sound request is still
     * pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both pending values must still be set, as ensureWriteSettingsPermission left
                    // them.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        // Now check for storage permission and set the ringtone/sound.
                        ensureStorageForRingtone(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    // No write settings permission. Cancel everything.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // The base class is called for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant runs setAsRingtone for pendingPermissionTrack with the type implied by the request
     * code; a denial or an empty result, as from an interrupted request, sets nothing. Both
     * pending values are reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;

        switch (requestCode) {
            case REQUEST_CODE_STORAGE_RINGTONE:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the current item as the ringtone
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_STORAGE_NOTIFICATION:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the current item as the notification sound
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_STORAGE_ALARM:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the current item as the alarm sound
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        if (!handled) {
            // Request codes not listed above are left to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Either way, cancel everything.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Hands the manager a base playlist built with the same settings as onCreate, through its
     * static slot, plus the resource ids of the track arrays and the save file. PLAYLIST_EXPANDED,
     * or ERROR with ERROR_EXPANDING, ends the indicator started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24895_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Podcast24895/podcast_playlist_407387_214224_24895";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895_Episode";
        Podcast24895_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24895_track_files);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24895_track_titles);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24895_track_descriptions);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24895_track_types);
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", SAVED_FILENAME);
        // Asks the manager to save the result to SAVED_FILENAME once it has expanded.
        expandPlaylistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist and cache, restores the
     * saved scroll position, then performs a pending auto-play. Unlike onServiceConnected, it
     * plays only when the service is stopped or paused on a different playlist, so current
     * playback is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // cacheService may still be null here; cacheConnection hands the cache to the adapter
            // once it connects.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24895));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean currentPlaylist;

            // Auto-play a particular track if it's specified.
            if (autoPlayTrack >= 0) {
                currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // If the audio service is stopped, or is paused on a different playlist, play the selected track.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // If the audio service is stopped, or is paused on a different playlist, play the first track.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns before autoPlayFirst is reset.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list to that row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position;

            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's playback state
     * name and current index; e.g. with row 7 fully visible at the top, restoreScrollPosition
     * later scrolls back to 7.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, 0 is stored instead of NO_POSITION.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playbackState must be non-null here, since its name is stored.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
