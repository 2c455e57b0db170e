/*
 * Shows one podcast's episode list and turns taps, buttons and menu choices into calls or
 * start-service intents for the playback service (AudioService) and the download cache service
 * (AudioCacheService). onStart binds both services and registers four local broadcast receivers;
 * onStop saves state, cancels the sync pass, unbinds and unregisters them, so most code checks the
 * service fields for null before use. The playlist is either built at once from resource arrays
 * or, when expandable, requested from the playlist manager service, whose broadcasts replace the
 * playlist field, hand it to the audio service and redraw the rows. CacheSyncTask reconciles each
 * episode's download and playback status with the files on disk whenever a service connects or a
 * cache file finishes loading. The track-info dialogs and the sound-setting permission flow keep
 * their progress in fields that are carried through the saved-instance bundle.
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
 * Rows call back into this activity through the adapter interfaces it implements; refreshList
 * passes this activity three times to the PlaylistAdapter constructor, so every row click, long
 * press and cache callback lands here.
 */
public class Podcast39494 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Handles playback broadcasts from the audio service, registered in onStart and removed in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service holds this activity's playlist, so
            // playback of another podcast cannot move this screen's seek bar or overwrite its
            // status text.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // A state change redraws every row through the adapter rather than one row, because
            // the broadcast does not say which row changed.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in SEEK_POSITION, defaulting to 0 when
                // absent; the same number drives both the seek bar and, through formatTime, the
                // elapsed-time label. Nothing happens while no seek bar is attached.
                if (seekBar != null) {
                    int offset = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(offset);
                    // The label is looked up once and kept in timeCurrentView, so later broadcasts
                    // and progressUpdater reuse it instead of searching the view tree each time.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(formatTime(offset));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // setStatusText both shows the error in the track title view and keeps it in
                // statusText, which onSaveInstanceState stores so the message survives recreation.
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Handles download-cache broadcasts. Unlike AudioServiceReceiver it does not check which
     * playlist the audio service holds, because cache status belongs to the episodes shown here
     * whatever is playing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change in the cache redraws all rows, since the broadcast is handled
            // without looking at which episode it concerns.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // An empty or missing FROM_URI is ignored; the toast appears only when indexOfUri
                // finds the deleted URI in this playlist, as it returns -1 for URIs it does not
                // hold.
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(Podcast39494.this, R.string.downloaded_file_deleted, duration).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // cacheConnection selects the shared audio_cache.dat and merges
                // Podcast39494_cache.dat into it, so a LOADED report for either name starts a new
                // sync pass that checks the freshly loaded entries against the disk; loads of
                // other file names are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39494_cache.dat"))) {
                    // Assigning the field drops the reference to any earlier pass; onStop cancels
                    // only the task the field holds at that moment.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as long toasts; a null or empty message shows nothing.
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(Podcast39494.this, error, duration).show();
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

    /**
     * Receives the playlist manager's results. A load or expand replaces the playlist field with
     * the manager's current playlist, resets repeat to OFF, reapplies the shuffle mode, hands the
     * list to the audio service and redraws; a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before the field is replaced, because afterwards
                // isSamePlaylist would compare against the new list. It is also true when the
                // service holds no playlist at all, so an idle service adopts the refreshed one
                // below.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // getCurrentPlaylist is the manager's static hand-off slot; when it is null the
                // old playlist, service and menu stay as they were.
                Playlist updatedList = Podcast39494_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist runs before refreshList so the playing track's index
                    // and the service's playback state are copied onto the new list before the
                    // rows are drawn.
                    updateServicePlaylist(playlist);

                    refreshList();

                    // Only the load path saves here; the expand path does not, because
                    // expandPlaylist already asks the manager to save after expanding
                    // (SAVE_AFTER_EXPANDING).
                    savePlaylist();

                    // Only a service that held this playlist or no playlist is switched to the new
                    // object, so another podcast that is playing keeps its own list.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = INTERNAL_PLAYER;
                    }

                    // The menu is rebuilt because goto_current_track's visibility depends on the
                    // playlist and its current index (see onPrepareOptionsMenu).
                    supportInvalidateOptionsMenu();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED answer falls back to expandPlaylist, which rebuilds the list from
                // the resource arrays and starts the refresh spinner.
                expandPlaylist();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the PLAYLIST_LOADED branch, but without savePlaylist, since
                // the expand request already asked the manager to save its result.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedList = Podcast39494_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = INTERNAL_PLAYER;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner started by expandPlaylist is stopped even when the manager delivered
                // no playlist, so the refresh action never stays stuck in progress on this path.
                stopRefreshAnimation();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string.
                String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        // Only an expand error needs handling here, to stop the spinner that
                        // expandPlaylist started; any other status leaves the screen unchanged.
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

    // Brings the cache status of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a worker thread. It stops at the next item once the task is cancelled, and it
         * reads cacheService once, as onStop clears it while a pass may run. Returns true when any
         * cache entry changed, so that onPostExecute redraws once.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            AudioCacheService cacheService = Podcast39494.this.cacheService;
            boolean updated = false;

            // With no playlist or no bound cache there is nothing to reconcile, and the pass
            // returns false so nothing is redrawn.
            if (playlist != null && cacheService != null) {
                // Storage state and the download setting are read once per pass. When storage is
                // not mounted, every available entry is treated as missing and every unavailable
                // DOWNLOADED entry is reset to NONE.
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                // Two loops follow: with the audio service present the pass also corrects playing
                // and streaming marks; without it only file presence is checked.
                if (audioService != null) {
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of that list's track, so a same-named episode in
                    // another podcast does not get this list's playing mark.
                    boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (currentList) ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            boolean currentItemMatches = audioItem.isSameAs(currentItem);

                            // Items the cache has no entry for skip the file checks, but the
                            // current track can still get its live status written further down.
                            if (cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                // An entry marked available whose file is missing is marked
                                // unavailable and counts as an update, so the row stops offering
                                // the local copy.
                                if (cacheItem.available) {
                                    boolean downloadReallyExists = mounted && hasCacheFile(cacheItem.fileName);
                                    if (!downloadReallyExists) {
                                        cacheService.setAvailable(fromUri, false);
                                        updated = true;
                                    }
                                } else {
                                    // An entry still marked DOWNLOADED but not available is
                                    // restored to available when its file is found, or reset to
                                    // NONE when it is not; NONE makes the context menu offer
                                    // Download again.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean downloadReallyExists = mounted && hasCacheFile(cacheItem.fileName);
                                        if (downloadReallyExists) {
                                            cacheService.setAvailable(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued entries start downloading only while downloads are
                                // allowed; live streams and non-remote items stay queued instead.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track of this list is stale and becomes
                                    // STOPPED. Example: the service moves from row 2 to row 3; on
                                    // the next pass row 2 is set to STOPPED.
                                    if (!currentList || !currentItemMatches) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track gets its live state written on every
                            // pass: STREAMING or PLAYING while playing, PAUSED when paused. Any
                            // other state leaves the stored status as it is.
                            if (currentList && currentItemMatches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service the pass cannot tell what is playing, so only file
                    // presence is reconciled and playing or streaming marks stay untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;

                            if (cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                if (cacheItem.available) {
                                    boolean downloadReallyExists = mounted && hasCacheFile(cacheItem.fileName);
                                    if (!downloadReallyExists) {
                                        cacheService.setAvailable(fromUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean downloadReallyExists = mounted && hasCacheFile(cacheItem.fileName);
                                        if (downloadReallyExists) {
                                            cacheService.setAvailable(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // onPostExecute runs on the UI thread, so the adapter can be notified here; a
            // cancelled pass or one that changed nothing does not redraw.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Binding callback for AudioService. The binder's serviceRef gives the service object itself,
     * so the activity calls its methods directly as well as sending it intents.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Until onCreate or a playlist broadcast fills playlist, the service is only stored;
            // those later paths hand the list over themselves.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // If the service already holds a non-empty list that is this same playlist, the
                // service's copy replaces the field so both sides share one object and one current
                // index. A non-empty list of another podcast is left alone.
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSamePlaylist(currentList)) {
                        playlist = currentList;
                        audioService.playerType = INTERNAL_PLAYER;
                        audioService.setActive(true);

                        // The adapter may still point at the activity's previous object, so it is
                        // repointed to the shared one.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    // An idle service, with no list or an empty one, adopts this playlist and is
                    // marked active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = INTERNAL_PLAYER;
                    audioService.setActive(true);
                }

                // Playback state is only known once the service is bound, so cache statuses are
                // reconciled again now.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An AutoPlayTrack index plays once the service is bound and is then cleared, so a
                // later rebind does not replay it; otherwise a pending refresh plays track 0. Both
                // requests clear pendingRefresh.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; serviceBindRequested stays true, so onStart does not
            // bind again while the existing binding waits to be reconnected.
            serviceBound = false;
        }
    };

    /**
     * cacheBindRequested is set when bindService is called and cacheBound when the connection
     * arrives; onStart checks both so a bind in flight is not repeated, and onStop resets both.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the cache service object, which is used directly from here on,
            // including from CacheSyncTask's worker thread.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this podcast's own file is merged into
            // it; AudioCacheServiceReceiver's LOADED branch reacts to either file name with
            // another sync pass.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39494_cache.dat");

            // The audio service is marked active only when it holds this podcast's list, so
            // connecting the cache does not take over another podcast's playback.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Rows get the cache so they can show each episode's download state;
            // onServiceDisconnected and onStop take it away again.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // A sync pass also starts now, without waiting for the load broadcast, so rows are
            // checked against the disk as soon as the cache is reachable.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On disconnect the adapter drops its cache; cacheService itself is cleared only in
            // onStop.
            cacheBound = false;
            cacheData = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Player-type code written to audioService.playerType and sent as PLAYER_TYPE with play and
     * start intents; what the number selects is up to AudioService.
     */
    private static final int INTERNAL_PLAYER = 2;

    /**
     * Ids of the two managed dialogs built in onCreateDialog: the track-info sheet and the spinner
     * shown while its data is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the modify-system-settings screen; onActivityResult resumes a pending sound
     * request when that screen returns.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Group ids double as permission request codes: requestStoragePermission passes the group as
     * requestCode and onRequestPermissionsResult switches on the same values, so they must stay
     * distinct small non-negative numbers.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * In every group the menu item id is the row's index in the playlist, which
     * onContextItemSelected reads back as itemId.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Static, so shared by all instances; when false the Download and Download-and-play entries
     * are left out of the context menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One gate object shared by all instances, consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * The list view and its layout manager, set up in onCreate; saveListPosition and
     * restoreListPosition work through the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * View references found lazily with findViewById; onStop clears seekBar and trackTitleView,
     * and playTrack clears trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Passed to AppUtils.getAppName when share text has to fall back to the app name.
     */
    int sourceId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode sourceType = PlayMode.STREAM;

    /**
     * The list shown on screen. audioConnection may replace it with the service's copy and
     * PlaylistManagerReceiver with the manager's, so code should read the field again rather than
     * keep an old reference across those callbacks.
     */
    private Playlist playlist;
    /**
     * Row to play once list and service are ready; -1 means none. Set from the AutoPlayTrack extra
     * in onCreate and reset to -1 after refreshList or onServiceConnected acts on it.
     */
    private int autoPlayIndex = -1;
    /**
     * When true, track 0 is played once the service is bound and the list is ready; onCreate sets
     * it false.
     */
    private boolean pendingRefresh;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It decides
     * between asking the manager and building the list directly, and whether onStop saves and
     * onRestart reloads the playlist.
     */
    private boolean playlistExpandable;

    /**
     * serviceBindRequested blocks a second bindService call while the first is pending; onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSnapshot cacheData;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent sync pass; onStop cancels it before the cache service is cleared.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh menu entry whose action view is expanded to show progress; null until the menu is
     * built or when the refresh entry was removed, in which case startRefreshAnimation defers
     * instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh starts before the menu exists; onCreateOptionsMenu starts the spinner
     * when it finds it set, and the flag is kept in the saved-instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh entry; onCreate sets it from playlistExpandable and the
     * bundle restores it.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * Last error text shown in the track title; saved and restored across recreation.
     */
    private String statusText;
    /**
     * One toast reused for repeat-mode messages, so quick taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int actionBarColor;

    /**
     * Sound request waiting for a permission answer: the group id and the row index, both -1 when
     * nothing is pending. Each answer path, grant, denial or cancel, resets them.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    /**
     * Episode whose info the progress dialog fetches. onPrepareDialog reads it to start the fetch,
     * and it is saved as a Parcelable so a recreated activity still knows it.
     */
    AudioItem pendingItem;

    /**
     * The sound-setting menu groups act only when the matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * canShare adds Share to every row's context menu and lets GROUP_SHARE run.
     */
    private boolean canShare = true;
    /**
     * Keeps the toolbar's share action, shown as an icon; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Text of the track-info sheet, filled by fillTrackInfo or the file-info listener and read by
     * onPrepareDialog; saved across recreation so a reopened sheet shows the same data. Empty
     * fields hide their section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the sheet's text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info sheet: read from the scroll view in onSaveInstanceState, reapplied
     * after the description is set, and 0 for a newly opened sheet.
     */
    int trackInfoScrollY;
    /**
     * True from showDialog until the sheet's OK or cancel; onPrepareDialog fills views only while
     * it is set, and onCreate then uses a cache age of 0 for the playlist load instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch, kept so the spinner's cancel listener and onDestroy can cancel it;
     * null when no fetch runs.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info page could not be read; onPrepareDialog skips the
     * download for that same URI and shows empty info instead.
     */
    volatile String lastBadHtml;

    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the elapsed-time label between visible and invisible, and titleBlinkOn holds
     * the phase for the next tick.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; the dialog-switching code posts through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service's position, shows it on the seek bar and label, and reposts itself every
     * 1000 ms while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, but the label reads 0:00
                    // instead of a formatted negative time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(formatTime(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    // The loop ends on its own once the service is not playing; starting it again
                    // needs a new post.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view and clears the deferred-start flag, so a menu built
     * later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to write the current playlist to Podcast39494_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.SAVE",
                null, this, Podcast39494_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39494_playlist.json");
        // The list itself goes through the manager's static slot, not the intent, so the slot is
        // filled before startService.
        Podcast39494_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent for startDownloadWithAutoplay. requestId keeps PendingIntents for
     * different rows apart, because PendingIntents that differ only in extras would otherwise be
     * the same one.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int index,
                                                 String title, int requestId) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id
     * when known, the manager's action prefix, an optional title, and a PendingIntent that starts
     * a load of this podcast's saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", INTERNAL_PLAYER);

        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39494_PlaylistManager.getActionPrefix());

        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // RequestCodes.next gives the load PendingIntent its own request code, so it does not
        // replace one created for another play intent.
        Intent loadIntent = Podcast39494_PlaylistManager.createLoadIntent(context, "Podcast39494_playlist.json");

        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    static String formatTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    /**
     * Builds share text: the title, then album, artist and formatted date in parentheses when
     * present, then the URI, all placed in the listening_to string. Example: title "Ep 1", no
     * album, artist "Choir", a date → "Ep 1 (Choir, date) uri". Without a title only the URI is
     * used.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String yearString = audioItem.date;

                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (yearString != null && yearString.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";

                    if (hasAlbum) {
                        description += albumName;
                        if (hasArtist) {
                            description += ", " + artistName;
                        }

                        if (hasYear) {
                            // DateParser.parse turns the item's date string into a value whose
                            // getTime gives milliseconds; formatDateTime then shows an abbreviated
                            // date without a time.
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(yearString).getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        description += artistName;
                        if (hasYear) {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(yearString).getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        description += DateUtils.formatDateTime(this, DateParser.parse(yearString).getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    description += ")";
                }

                // description still holds at least the title here, so a space always separates it
                // from the URI.
                if (description.length() > 0) {
                    description += " ";
                }

                description += audioItem.uri;
            } else {
                // An untitled item shares only its URI; a null or empty URI, or a null item,
                // leaves the listening_to argument empty.
                String mediaId = audioItem.uri;
                if (mediaId != null && mediaId.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMilliSecs through as given;
     * callers pass 0 or one day. The answer returns as a broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.LOAD",
                null, this, Podcast39494_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39494_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside goes to onCancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Swaps the spinner for the info sheet once fetched data is ready.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 info) {
        // Clearing infoTask first makes the spinner's cancel listener do nothing once results are
        // in, and clearing pendingItem stops a recreation from fetching again.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog swap is posted to handler so removeDialog and showDialog run on the UI
            // thread whatever thread the fetch callback used.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(audioItem, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the sheet for a live stream: the title, plus the stream's current song after a blank
     * line, and a block of listener statistics. Null info or the empty() instance keeps only the
     * title. Artist, album and year are always cleared, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String NL = System.getProperty("line.separator");

            trackTitle = audioItem.title;
            if (info.getSongTitle().length() > 0) {
                trackTitle += NL + NL + info.getSongTitle();
            }

            // online is treated as a flag: any non-zero value shows the online text, 0 the offline
            // text.
            trackShoutcast =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = audioItem.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * True only for a non-null URL that is not the last one whose page failed; a null URL gives
     * false.
     */
    private boolean differsFromLastBadHtml(String url) {
        boolean differs = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                differs = true;
            }
        }

        return differs;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE, and shows text in the reused toast when it is non-empty; menu callers pass null
     * to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }

        if (playlist != null) {
            playlist.repeatMode = rm;
        }

        // A named preferences file, separate from the activity's own preferences that hold the
        // list position; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", rm.name());
                prefsEd.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            if (text != null && text.length() > 0) {
                int duration = Toast.LENGTH_SHORT;
                if (toast == null) {
                    toast = Toast.makeText(this, "", duration);
                }

                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Checks whether a cached download's file exists on disk; null or empty names and an unbound
     * cache give false.
     */
    private boolean hasCacheFile(String fileName) {
        // cacheService is read once into a local because CacheSyncTask calls this from a worker
        // thread while onStop may clear the field.
        AudioCacheService cacheService = this.cacheService;
        if (cacheService == null || fileName == null || fileName.length() == 0) {
            return false;
        } else {
            String filePath = cacheService.getFilePath(fileName);
            File file = new File(filePath);
            return file.exists();
        }
    }

    // Hands the playlist that was just loaded to the audio service, keeping the track it is playing selected.
    private void updateServicePlaylist(Playlist updatedList) {
        if (audioService != null && updatedList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's, it is handed over only if
                // isSamePlaylist says the updated list is the same playlist; otherwise the method
                // returns and the service keeps its own list.
                if (!currentList.matches((Object) playlist)) {
                    if (!currentList.isSamePlaylist(updatedList)) {
                        return;
                    }

                    // The service's selected index is kept if the updated list has the same item
                    // there; otherwise the playing item is searched for, first with indexOf and
                    // then by URI. Example: row 3 plays and a refresh inserts one new episode
                    // first, so the URI lookup gives 4.
                    int selectedTrackIndex = currentList.getCurrentIndex();
                    if (selectedTrackIndex == -1 ||
                            !AudioItem.areSame(updatedList.getItem(selectedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedTrackIndex = updatedList.indexOf(currentItem);
                            if (selectedTrackIndex == -1) {
                                selectedTrackIndex = updatedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedTrackIndex = -1;
                        }
                    }

                    // Only an index the list accepts as valid is applied; when the item was not
                    // found the updated list keeps its own current index.
                    if (updatedList.isValidIndex(selectedTrackIndex)) {
                        updatedList.setCurrentIndex(selectedTrackIndex);
                    }
                }

                // Copying the service's playback state matters because the context menu reads
                // playlist.playbackState, not the service, when deciding which controls to offer.
                updatedList.playbackState = audioService.getState();
            }

            // Also reached when the service held no playlist, which then adopts the updated one.
            audioService.setPlaylist(updatedList);
            audioService.playerType = INTERNAL_PLAYER;
        }
    }

    /**
     * Stores the pending request, then runs it at once if WRITE_EXTERNAL_STORAGE is already
     * granted, or asks for the permission with the group id as request code;
     * onRequestPermissionsResult resumes from pendingItemId.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingRequestType = type;
        pendingItemId = itemId;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog comes first; only OK goes on to
            // the system prompt, and Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39494.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Only the three sound groups map to an action; any other type just clears the pending
            // fields.
            switch (type) {
                case GROUP_SET_RINGTONE:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_SET_NOTIFICATION:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_SET_ALARM:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after running, so a later permission answer cannot replay the same request.
            pendingRequestType = -1;
            pendingItemId = -1;
        }

    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, which is
     * looked up lazily; without that view only the field changes.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the user, through a confirm dialog, to open the system screen that grants permission to
     * modify system settings for this package; the outcome comes back through onActivityResult
     * with REQUEST_MODIFY_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingRequestType = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the platform's write-settings screen, available
                        // from API 23, the same level at which canWriteSettings starts checking.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, playlist present, row index valid, not a live
     * stream, and for ringtones a phone radio; each failed check shows a toast and stops. Getting
     * past all checks starts SetRingtoneService.
     */
    private void setItemAsSound(int itemId, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist,
                        duration).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            duration).show();
                } else {
                    // A ringtone needs telephony, while notification and alarm sounds are allowed
                    // on devices without it.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                duration).show();
                        return;
                    }

                    // The service gets the item, the playlist's folder and the RingtoneManager
                    // type; which file to use is left to it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    duration).show();
        }
    }

    /**
     * Selects the row, hands the playlist to the service and sends its play action with
     * TRACK_INDEX, plus SEEK_TO when the cache holds a saved position, so a partly heard episode
     * resumes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;

        // The item is taken from the adapter, so nothing plays before refreshList has created one,
        // and a bound service is also required.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = INTERNAL_PLAYER;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                // A negative progress means no saved position and sends no SEEK_TO; 0 is sent and
                // starts from the beginning.
                int seekOffset = cacheService.getProgress(selectedItem.uri);
                if (seekOffset >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekOffset);
                }
            }

            startService(intent);

            // trackTitleView is reset so the next status text looks the view up again.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same intent makes
            // onServiceConnected run later and sync the list.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int ringtoneNameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(ringtoneNameId);
    }

    /**
     * Asks the manager to expand this podcast's playlist from the four resource arrays and save
     * the result to the JSON file; the spinner starts now and stops on PLAYLIST_EXPANDED or an
     * expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.EXPAND",
                            null, getApplicationContext(), Podcast39494_PlaylistManager.class);

        // Unlike onCreate, no fromResources call is made here: the manager's slot gets a playlist
        // built only from path, source, shuffle, repeat and episode class, and the arrays travel
        // as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast39494/podcast_playlist_407387_214224_39494";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = Podcast39494_Episode.class.getCanonicalName();
        Podcast39494_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39494_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39494_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39494_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39494_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39494_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after startService, deferring through startProgressWhenReady when the menu is
        // not built yet.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise pushes the current playlist and cache
     * into it, restores the saved scroll position, then handles pending auto-play requests.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as listener and the row layout; later
        // calls only swap its data, and a null cacheService is not pushed.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast39494));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Scrolling happens before auto-play so playTrack's redraw starts at the saved position.
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play only starts when the service is stopped, or paused on another
                    // list; playing anything, or paused on this list, is not interrupted. Example:
                    // paused on another podcast with autoPlayIndex 2 → playTrack(2); while playing
                    // → nothing, and the index is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                        playTrack(autoPlayIndex);
                    }

                    autoPlayIndex = -1;
                } else {
                    if (pendingRefresh) {
                        boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                            playTrack(0);
                        }
                    } else {
                        // With neither request pending nothing more happens; pendingRefresh is
                        // already false.
                        return;
                    }
                }

                // Reached only with a bound service; without one both requests stay pending for
                // onServiceConnected.
                pendingRefresh = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode says = Playlist.ShuffleMode.SEQUENTIAL;

        if (says == null) {
            if (playlist != null) {
                says = playlist.shuffleMode;
            } else if (audioService != null) {
                says = audioService.getShuffleMode();
            } else {
                says = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return says;
    }

    /**
     * Scrolls to the row index saved by saveListPosition in the activity's own preferences, or to
     * row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current index
     * when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, e.g. an empty list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings is an install-time permission, so true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean deferStart = true;

        if (refreshItem != null) {
            deferStart = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        startProgressWhenReady = deferStart;
    }

    /**
     * Opens the episode screen for a tapped row, going through AdLoader's interstitial first;
     * negative indexes such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast39494_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an episode screen already in the task instead of
        // stacking another; the playlist travels through the manager's static slot and the row as
        // TRACK_INDEX.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast39494_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * A color of -1 is ignored and leaves actionBarColor unchanged.
     */
    @Override
    protected final void applyThemeColors(int color, int textColor) {
        if (color != -1) {
            this.actionBarColor = color;
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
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
        return getString(R.string.Podcast39494_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The banner goes into contentAdLayout; onCreate also loads one there directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Back from the write-settings screen: the answer is read from canWriteSettings rather than
     * resultCode, then the request continues to the storage-permission step or is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MODIFY_SETTINGS:
                if (canWriteSettings()) {
                    // Both pending values must still be set, so a request cancelled in the
                    // meantime is not resumed.
                    if (pendingRequestType != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingRequestType, pendingItemId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop go to the service by intent when it is bound;
     * previous and next drive the service only while it holds this playlist, and otherwise just
     * move this list's selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = INTERNAL_PLAYER;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 without a playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", INTERNAL_PLAYER);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast39494");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Without this playlist in the service, previous only moves the selection and does
                // not start playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleState = getShuffleMode();
                if (shuffleState == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleState = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleState = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast naming the new
                // mode; without a playlist it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a row's long-press menu from the item, its cache status and the service state; each
     * entry uses the row index as item id. Remote items without a local copy get download and
     * stream entries; other items get play and delete entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            // The remote branch applies only while no local copy exists; once the cache reports a
            // local file the row is handled like a local item.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.hasLocalFile(audioItem.uri)) {
                if (downloadsEnabled) {
                    CacheItem.CacheStatus downloadStatus = cacheService.getStatus(audioItem.uri);
                    // Download is offered unless the item is already queued, downloading,
                    // downloaded or playing; Download and play is also hidden while it is
                    // streaming.
                    boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED &&
                            downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            downloadStatus != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel download is offered only while the cache reports DOWNLOADING.
                if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus = cacheService.getStatus(audioItem.uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                }

                // controllable means this row is the current track of the list the service holds;
                // only then do Pause, Stop and rewind act on live playback.
                boolean controllable = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                if (controllable && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }

                // Stop appears while playing or paused, and rewind when the service position is
                // above 0; for any other row rewind appears only when the cache stored progress
                // above 0.
                if (controllable && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean controllable = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                // The local branch reads playback state from playlist.playbackState, which
                // updateServicePlaylist copies from the service, instead of asking the service.
                AudioService.PlaybackState status = playlist.playbackState;
                // Play is offered on every row except the current track while it plays.
                if (!controllable || status != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }

                if (controllable) {
                    if (status == AudioService.PlaybackState.Playing ||
                            status == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (status != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds a local file for the item.
                if (audioItem != null && cacheService.hasLocalFile(audioItem.uri)) {
                    menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (canShare) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * itemId is the row index set when the menu was built; -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case GROUP_SET_RINGTONE:
                // A sound action asks for the write-settings permission first when it is missing,
                // then for storage permission, and only then calls setItemAsSound.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, itemId);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case GROUP_SET_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM, itemId);
                    }
                }
                break;
            case GROUP_SHARE:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // When describeTrack gives an empty text, the share falls back to
                            // listening_to with the app name.
                            String message = describeTrack(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    duration).show();
                        }
                    } else {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.error_no_playlist,
                                duration).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // pendingItem is set before showDialog because onPrepareDialog for the
                        // spinner reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this row's autoplay PendingIntent from
                        // replacing one made for another row.
                        int pendingRequestId = RequestCodes.next();
                        PendingIntent autoplayIntent = createPendingPlayIntent(this, playlist, itemId,
                                audioItem.title, pendingRequestId);
                        if (autoplayIntent != null) {
                            // With a bound cache the download starts directly; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                            // extras, which also starts the service if needed.
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(audioItem.uri, false, true,
                                        autoplayIntent);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }

                            Analytics.logEvent("Podcast", "Play", "Podcast39494");
                        } else {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    duration).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_STREAM:
            // Stream and Play both go through playTrack, which resumes at any saved cache
            // position.
            case GROUP_PLAY:
                playTrack(itemId);

                Analytics.logEvent("Podcast", "Play", "Podcast39494");
                break;
            case GROUP_PAUSE:
                // Pause and stop act only on the current track of the list the service holds, the
                // same rule that decided whether the menu offered them.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = INTERNAL_PLAYER;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = INTERNAL_PLAYER;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the current track the service seeks to 0 and the saved progress is
                    // reset; for any other row only the saved progress is reset, so its next
                    // playTrack sends SEEK_TO 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = INTERNAL_PLAYER;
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
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // With a bound cache the item is deleted directly; otherwise a DELETE
                        // intent carries the URI to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, then obtains the
     * playlist: expandable playlists are requested from the manager unless it is already busy, and
     * others are built at once from resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39494_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its rows do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingItems = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // An info fetch in progress survives recreation; pendingItems then makes the playlist
            // load below use a cache age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingItems = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once both list and service are ready; -1 when
            // absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Podcast39494_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39494_track_types,
                    R.array.Podcast39494_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved playlist up to one day old normally, and uses age 0
                // while an info sheet is open or being fetched.
                long maxCacheAgeMillis = 0;
                if (!showingTrackInfo && !pendingItems) {
                    maxCacheAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                requestPlaylistLoad(maxCacheAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast39494/podcast_playlist_407387_214224_39494";
                // fromResources returns the expander to use, so its result replaces the local
                // before the remaining settings are applied.
                expander = expander.fromResources(this,
                        R.array.Podcast39494_track_files,
                        R.array.Podcast39494_track_titles,
                        R.array.Podcast39494_track_descriptions,
                        R.array.Podcast39494_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = Podcast39494_Episode.class.getCanonicalName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start computes expandability
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39494_track_types,
                        R.array.Podcast39494_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If an expand is running, the spinner restarts, deferred until the menu exists.
            if (Podcast39494_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: the info sheet, whose view is kept in trackInfoView for
     * onPrepareDialog, and an indeterminate spinner whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflner = LayoutInflater.from(this);
                trackInfoView = inflner.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreation
                                // neither reopens nor refills the sheet.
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
            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The fetch is cancelled and the spinner discarded only when a fetch is
                        // running; with infoTask null the listener does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share action is forced to an always-shown icon when kept, and refresh is kept only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so a spinner deferred before the menu existed can start
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running info fetch and drops the pending episode and the audio service
     * reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; branches that set intent are started in one place after the
     * switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // The scroll position is saved before expanding so refreshList can restore it when the
            // new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast39494");
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // While the service is active, the text is its now-playing text, unless it is the
                // no_track placeholder, followed by the current item's URI; otherwise the
                // playlist's current item is described. An empty result falls back to the app
                // name.
                if (audioService != null && audioService.isActive()) {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0) {
                        if (!currentText.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, currentText);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Opens the episode screen at the current index only when the service holds this list
            // and an index is selected; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean currentPlaylist = false;
                int currentTrackIndex = -1;
                if (playlist != null && audioService != null) {
                    currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }

                if (currentPlaylist && currentTrackIndex != -1) {
                    intent = new Intent(this, Podcast39494_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast39494_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.no_current_track, duration).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                break;
        }

        // Any intent set above is started here and counts as handled, so preferences needs no
        // handled flag of its own.
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, so a later refreshList or relaunch restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Fills a managed dialog just before it is shown, and for the spinner starts the fetch that
     * will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String titleText = trackTitle;
                        // A missing or empty title shows the track_has_no_title text rather than a
                        // blank line.
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }

                        tv.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist, album, year, statistics and description, shows its
                    // heading, divider and text when the field is non-empty, and all three are
                    // hidden with GONE otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackArtist);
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
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackYear);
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
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post so it runs after the new text
                            // has been laid out; scrolling at once could be limited to the old
                            // content height.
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
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Runs each time the spinner is shown; with a pending item the fetch starts here and
            // its callback swaps the spinner for the info sheet.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                // Live streams fetch their status page with Downloader, unless this URI's page
                // failed last time, in which case the sheet opens with empty info at once.
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A page that could not be read gives null.
                                boolean bad = info == null;
                                String url = audioItem.uri;
                                if (bad) {
                                    // Remembering the failing URI makes the next request for the
                                    // same stream skip the download.
                                    lastBadHtml = url;
                                }

                                showTrackInfoDialog(audioItem, (!bad) ? info : TrackInfo2.empty());
                            }
                        };

                        Downloader downloader = new Downloader(listener);
                        infoTask = downloader;
                        downloader.execute(audioItem.uri);
                        return;
                    }

                    showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    return;
                }

                pendingItem = audioItem;
                // For file items the listener fills album, artist and year from the fetched info,
                // falling back to empty strings, and takes the description from the item.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        String album = trackInfo != null ? trackInfo.album : null;
                        String artist = trackInfo != null ? trackInfo.artist : null;
                        String year = trackInfo != null ? trackInfo.year : null;
                        String description = null;
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        trackTitle = audioItem.title;
                        trackAlbum = (album != null) ? album : "";
                        trackArtist = (artist != null) ? artist : "";
                        trackYear = (year != null) ? year : "";
                        // description is null at this point, so the item's own description is
                        // used.
                        trackDescription = (description != null && description.length() > 0)
                                ? description : audioItem.description;
                        trackShoutcast = "";

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Bundled assets are opened through a file descriptor, with the playlist folder
                // prefixed when set. Example: folder "audio" and uri "ep1.mp3" open
                // "audio/ep1.mp3"; an empty folder opens "ep1.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String source = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                        assetTask.execute(getAssets().openFd(source));
                        return;
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    fillTrackInfo(audioItem, TrackInfo2.empty());

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is fetched by its URI with RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
                return;
            }

            // With no pending item there is nothing to fetch; the removal is posted because
            // onPrepareDialog runs before the spinner is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this list and the list has a
     * current index; supportInvalidateOptionsMenu calls elsewhere make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean currentPlaylist = false;
            int currentTrackIndex = -1;

            if (playlist != null && audioService != null) {
                currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
            }

            currentTrackItem.setVisible(currentPlaylist && currentTrackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound group ids. A grant runs the stored row and a denial does
     * nothing, and the pending fields are cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                // An empty grantResults, as for an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed: expanded again when the
     * manager's last status is EXPANDED, or reloaded with a one-day age limit when it is SAVED;
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus playlistStatus = Podcast39494_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, the info scroll offset, the refresh flags and the status text;
     * onCreate reads the same keys, so the names on both sides must stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // The scroll offset is taken from the live scroll view only while the sheet is showing;
        // otherwise no offset is stored and onCreate defaults it to 0.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View vTmp = trackInfoView.findViewById(R.id.scrollview);
            if (vTmp != null) {
                trackInfoScrollY = vTmp.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the services and registers the broadcast receivers each time the activity becomes
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The play mode is read again here, so a change made on the preferences screen applies
        // when this screen returns.
        sourceType = PodcastPreferences.getPlayMode(this);

        // Each service is bound only when it is neither bound nor already requested, so repeated
        // onStart calls do not stack bindings.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", INTERNAL_PLAYER);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it is not destroyed when onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39494_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null and onStop nulls it after
        // unregistering, so a receiver is never registered twice.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in order: save the playlist, cancel the sync pass, unbind audio, detach the cache
     * from the adapter, request a cache save, unbind the cache and clear cacheService, unregister
     * the receivers and drop view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding; an expand saves
        // when it finishes (SAVE_AFTER_EXPANDING).
        if (playlistExpandable && !Podcast39494_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The sync pass is cancelled before cacheService is cleared below; the pass itself
            // holds its own copy of the reference.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter loses the cache before the cache is unbound, so rows drawn later do not read
        // an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // requestSaveCache runs while cacheService still holds the bound instance; when the cache
        // never connected it receives null.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // View references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

}
