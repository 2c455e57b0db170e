/*
 * Shows one podcast's episode list and drives playback, downloads, sharing and sound setting for
 * it through two bound services: an audio player service and an audio cache service. The playlist
 * is either built straight from resource arrays or loaded and expanded by a playlist manager
 * service. The manager reports back through local broadcasts that replace the playlist field and
 * resync it with the player. onStart binds both services and registers four receivers, and onStop
 * saves state, cancels the background cache check, unbinds and unregisters, so service fields can
 * be null outside that window. A background task reconciles cache records with storage and player
 * state after each bind or cache load, while the context and options menus turn user choices into
 * calls or intents for the services.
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
 * Implements the adapter's click, context menu and cache callbacks, so the PlaylistAdapter created
 * in refreshList reports row events straight back to this activity.
 */
public class Podcast24701 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so it is shared by every instance; when false the download entries are left out of
     * the row context menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static gate consulted by shouldShowAds with the fixed key "none".
     */
    private static AndromoActivity.AdGate adConfig = new AndromoActivity.AdGate();
    /**
     * Last status or error text; saved across recreation and shown again through setStatusText in
     * onCreate.
     */
    private String statusText;
    /**
     * Passed to AppUtils.getActivityName when share text falls back to the screen's name.
     */
    int sourceId = -1;
    /**
     * When set, the first track starts once the player is bound; onCreate clears it, and it is
     * reset after any auto-start in refreshList or the player connection.
     */
    private boolean playFirstOnResume;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; consumed once
     * by the player connection or refreshList, which both reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Context menu group ids. Each entry added in onCreateItemContextMenu uses one of these as its
     * group id and the row position as its item id, and onContextItemSelected splits them apart
     * again.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Request codes for the storage permission; each one also selects which RingtoneManager sound
     * type is applied once permission arrives.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Pending permission request and its row, kept across the settings screen and the permission
     * dialog callbacks; both go back to -1 when the flow finishes, is declined or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * One reusable toast for repeat mode messages, so quick taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int unsetMarker = -536870913;
    private int unsetSeekPosition = -536870913;
    /**
     * serviceBinding marks a player bind request in flight so onStart and playTrack don't bind
     * twice; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The same pair for the cache service: cacheStarting blocks a second start and bind until
     * onStop resets it.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    /**
     * Gates for the ringtone, notification, alarm and share actions checked in
     * onContextItemSelected and onCreateItemContextMenu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * True when the playlist is expandable, so the options menu keeps the refresh item; saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu acts on it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist comes through the playlist manager rather than fixed resources; it
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Content of the track info dialog is kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can bring an open dialog back after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; while non-null the fetching dialog is up, and it is saved
     * with the instance state so the fetch starts again after recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch returned nothing; a later request for the same
     * uri skips the fetch and shows empty info. Written from the fetch listener, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    private AudioService audioService;
    /**
     * Connection to the audio player service. On connect it reconciles this screen's playlist with
     * the player's, starts the cache check and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service, read through serviceRef.get() and
            // cast to the player type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Nothing is reconciled until a playlist exists, but the options menu is refreshed
            // either way so the player-dependent items update.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle player with no playlist, or an empty one, takes this activity's list and
                // becomes active.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A new task each time, since an AsyncTask can execute only once; the player's
                // current item is now known for the cache check.
                playlistCacheTask = new PlaylistCacheTask();
                if (playlistCacheTask != null) {
                    playlistCacheTask.execute();
                }
                // An explicit track from the launching intent wins over starting the first track;
                // both requests are cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnResume = false;
                } else if (playFirstOnResume) {
                    playTrack(0);
                    playFirstOnResume = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Background pass over every playlist item that repairs cache records against storage and
     * marks the item the player is on; it returns whether any record changed so the list redraws
     * only then.
     */
    final class PlaylistCacheTask extends AsyncTask {

        public PlaylistCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a record is changed and handed to onPostExecute as a Boolean.
            boolean modified = false;
            // Read once into a local, so a change of the field during the pass does not switch
            // services mid-loop.
            AudioCacheService audioCacheService = Podcast24701.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Storage and download conditions are read once per pass rather than once per
                // item.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean networkConnected = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Playing states only apply when the player holds this same playlist;
                    // otherwise each item is compared with AudioItem.empty() instead of the
                    // player's current item.
                    boolean isSelectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem selectedItem;
                    if (isSelectedPlaying) {
                        selectedItem = audioService.getCurrentItem();
                    } else {
                        selectedItem = AudioItem.empty();
                    }
                    int numTracks = playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String trackUri = playlistItem.uri;
                            boolean isTrackPlaying = playlistItem.isSameAs(selectedItem);
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem item = audioCacheService.getItem(trackUri);
                                // A record flagged available whose file is gone, or whose storage
                                // is not mounted, is marked unavailable.
                                if (item.available) {
                                    boolean fileAvailable = storageMounted && isCachedFileAvailable(item.fileName);
                                    if (!fileAvailable) {
                                        audioCacheService.setAvailable(trackUri, false);
                                        modified = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileAvailable = storageMounted && isCachedFileAvailable(item.fileName);
                                    if (fileAvailable) {
                                        audioCacheService.setAvailable(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheStatus playlistTrackState = item.status;
                                // A queued download is restarted only while downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (networkConnected && playlistTrackState == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(playlistItem.uri, false);
                                    }
                                } else if (playlistTrackState == CacheItem.CacheStatus.PLAYING || playlistTrackState == CacheItem.CacheStatus.STREAMING) {
                                    if (!(isSelectedPlaying && isTrackPlaying)) {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            CacheItem.CacheStatus newTrackState;
                            // The player's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if (isSelectedPlaying && isTrackPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newTrackState = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newTrackState = CacheItem.CacheStatus.PLAYING;
                                    }
                                    audioCacheService.setStatus(trackUri, newTrackState);
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the storage checks run, so playing states are
                    // not touched.
                    int numTracks = playlist.size();
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String trackUri = playlistItem.uri;
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem item = audioCacheService.getItem(trackUri);
                                if (item.available) {
                                    boolean inStorage = storageMounted && isCachedFileAvailable(item.fileName);
                                    if (!inStorage) {
                                        audioCacheService.setAvailable(trackUri, false);
                                        modified = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean inStorage = storageMounted && isCachedFileAvailable(item.fileName);
                                    if (inStorage) {
                                        audioCacheService.setAvailable(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                audioCacheService = Podcast24701.this.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws the list only when the pass changed a record, was not
         * cancelled and the view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Bound cache service; null until the bind completes and again after onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared on cache disconnect and then given to the adapter, which detaches the adapter from
     * the cache.
     */
    private CacheSnapshot currentSelection;
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Connection to the cache service: selects the shared cache file, merges this podcast's own
     * cache file into it, hands the cache to the adapter and starts a cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before this podcast's file is merged into it, so the
            // merge lands in the right cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24701_cache.dat");
            // Reactivates the player when it already plays this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // recyclerView is set in onCreate, which runs before the bind in onStart, so it exists
            // when the connection completes.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            playlistCacheTask = new PlaylistCacheTask();
            if (playlistCacheTask != null) {
                playlistCacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Drops the adapter's cache so rows stop reading from the lost service.
            cacheBound = false;
            currentSelection = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(currentSelection);
            }
        }
    };

    /**
     * Handles cache broadcasts registered in onStart; status changes, deletions, loads and errors
     * update the screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String trackUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(trackUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted toast is shown only when the uri belongs to this playlist.
                String trackUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(trackUri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast24701.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // A load of either cache file used by this screen re-runs the cache check and
                // redraws the list.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24701_cache.dat"))) {
                    playlistCacheTask = new PlaylistCacheTask();
                    if (playlistCacheTask != null) {
                        playlistCacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty error text from the cache is shown as a long toast.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24701.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: adopts a loaded or expanded playlist, asks for expansion
     * when nothing was loaded, and stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // save old playlist info
                boolean wasStreaming = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // wasStreaming, taken above before the field is replaced, is true when the player
                // has no playlist or holds the old one; only then is the player handed the new
                // list below.
                Playlist currentPlaylist = Podcast24701_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist replaces the field with repeat reset to OFF and this
                    // screen's shuffle mode, then the player is synced before the list redraws and
                    // the result is saved to the playlist file.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasStreaming) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loaded, so the playlist is rebuilt by expanding it from resources.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // save old playlist info
                boolean wasStreaming = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast24701_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // An expanded list is not saved here; the expand request already asked the
                    // manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasStreaming) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion has finished, so the spinner stops even when no playlist came back.
                stopProgressAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        // Only an expansion failure needs handling here: it ends the spinner
                        // started by expandPlaylist.
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Player broadcasts are ignored unless the player holds this activity's playlist, so playback
     * of another list doesn't move this screen's seek bar or rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // A state change redraws the rows so their play and pause markers follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, which onStop clears.
                if (seekBar == null) {
                    return;
                }
                int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                // The seek position goes to the bar and, formatted by TimeFormatter, to the
                // current time label, which is looked up lazily and then cached.
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Player errors replace the track title text through setStatusText.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so registration happens once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the framework retains an instance across a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; showTrackInfo
     * uses it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    // toggles the visibility of the current time label
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label between visible and invisible, which gives a blink when
            // BlinkTimer repeats it.
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Copies the player's position to the seek bar and time label and reposts itself every 1000 ms
     * while the player is playing; once playback stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 is written to the bar as is, but the label shows 0:00
                    // instead of a formatted -1.
                    if (currentTime == -1) {
                        // no track loaded
                        seekBar.setProgress(currentTime);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    } else {
                        seekBar.setProgress(currentTime);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentTime));
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Set in onCreate; most callbacks read its adapter without first checking the view for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The playlist on screen; manager broadcasts and the player connection can swap in another
     * instance, so code should read the field again after those events.
     */
    private Playlist playlist;
    /**
     * Last non-negative position reported through onPositionChanged.
     */
    private int trackIndex;

    /**
     * Collapses the refresh item's action view, which hides the spinner, and drops any deferred
     * request to show it.
     */
    private void stopProgressAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Opens the episode screen for a row behind an interstitial ad, ignoring negative indexes. The
     * playlist travels through the manager's static current playlist rather than the intent, so
     * the episode screen sees this same object.
     */
    @Override
    public final void onItemClick(int episodeIndex) {
        if (episodeIndex < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast24701_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the back stack, closing the
        // screens above it, instead of stacking another.
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", episodeIndex);
        Podcast24701_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
    }

    /**
     * A position of -1 leaves the stored index unchanged.
     */
    @Override
    protected final void onPositionChanged(int trackIndex, int clickType) {
        if (trackIndex != -1) {
            this.trackIndex = trackIndex;
        }
    }

    /**
     * Builds the per-row menu from the item's cache status and the player state. Remote items
     * without a local copy get download, cancel and stream choices; local or cached items get play
     * and delete; both get pause, stop and rewind for the player's current track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The item title heads the menu, with a generic title for a null item.
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache only the share entry can appear.
            if (audioCacheService != null) {
                // Remote branch: the item is remote, not a local file, and the cache has no local
                // copy of it.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheStatus downloadState;
                        // Download is offered unless the record is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while streaming. Example:
                        // status NONE gives both entries, STREAMING gives only Download.
                        boolean canDownload = audioCacheService != null
                                && (downloadState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && downloadState != CacheItem.CacheStatus.DOWNLOADING
                                && downloadState != CacheItem.CacheStatus.DOWNLOADED
                                && downloadState != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is running.
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamState;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING
                            && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind apply only when the player holds this playlist and
                    // this row is its current index.
                    boolean isSelectedAndExists = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isSelectedAndExists && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the track playing or paused, and rewind also needs a position
                    // above zero. On any other row rewind appears when the cache holds saved
                    // progress above zero.
                    if (isSelectedAndExists && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or cached items. The state is read from the playlist's playbackState,
                    // which syncServicePlaylist copies from the player.
                    boolean isSelectedAndExists = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is hidden only when this row is the current one and already Playing.
                    if (!isSelectedAndExists || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isSelectedAndExists) {
                        // Pause shows while Playing or Preparing; stop shows in any state but
                        // Stopped.
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete removes a cached download and is offered only when the cache has a
                    // local file for the uri.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added to any valid row, with or without the cache.
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands the playlist to the manager's static setter first, then asks the manager service to
     * write it to the playlist file, so the service saves this list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.action.SAVE", null, this, Podcast24701_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24701_playlist.json");
        Podcast24701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Wraps the play intent for later delivery to the player service; download-and-play uses it as
     * the action fired after a download. Callers pass a fresh request code, because pending
     * intents that differ only in extras count as equal and would be reused.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int playTrackIndex, String title, int requestCode) {
        Intent streamIntent = createPlayIntent(context, playlist, playTrackIndex, title);
        return PendingIntent.getService(context, requestCode, streamIntent, 0);
    }

    /**
     * Builds a PLAY request for the player carrying track index, player type, playlist id, manager
     * prefix and an optional title, plus a pending intent that reloads this podcast's saved
     * playlist file for the player.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int playTrackIndex, String title) {
        Intent streamIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playTrackIndex);
        streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24701_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent playlistIntent = Podcast24701_PlaylistManager.createLoadIntent(context, "Podcast24701_playlist.json");
        // RequestCodes.next() gives the reload pending intent its own request code, for the same
        // reuse reason.
        streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));
        return streamIntent;
    }

    /**
     * Builds share text: title, then artist, album and formatted date in parentheses, then the
     * uri, all inside the listening_to string. Example: title "T", artist "A", no album or date,
     * uri "u" gives "T (A) u". Without a title only the uri is used, and a null item leaves it
     * empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            // Dates are parsed by DateParser and shown in the device's abbreviated
                            // date format.
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    description += ")";
                }
                // The title is always present here, so a space separates it from the uri that
                // follows.
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format even when it is empty.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as the MAX_AGE_MILLISECS
     * extra; callers use one day or zero.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.action.LOAD", null, this, Podcast24701_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24701_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Before API 23 system settings can be written without a grant; from API 23 the user must
     * allow it, which Settings.System.canWrite reports.
     */
    private boolean isWriteAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or
     * tapping outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Takes a fetch result, clears the pending fetch, then on the main thread closes the progress
     * dialog, fills the dialog fields and shows the info dialog. With null or empty info only the
     * item title is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String shoutcastText = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A song title reported by the stream follows the item title after a blank
                        // line.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // Stream status lines: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        shoutcastText = getString(
                                info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + newLine
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last one whose fetch failed.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * False when the cache is unbound or the path is null or empty; otherwise checks that the file
     * the cache maps the path to exists.
     */
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService cache = audioCacheService;
        return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
    }

    /**
     * Applies a repeat mode to the player and the playlist, stores its name under REPEAT_MODE, and
     * shows the given text, if any, through the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String newRepeatModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum constant's name is stored, and commit writes it before returning.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((newRepeatModeText != null) && (newRepeatModeText.length() > 0)) {
            if (newRepeatModeText != null && newRepeatModeText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(newRepeatModeText);
                    toast.show();
                }
            }
        }
    }

    // check if this is the same playlist, even if the content has changed
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a bound player and a given playlist. If the player's playlist differs in
        // content but is the same playlist, the new list's current index moves to the player's
        // current item; a different playlist makes it return without touching the player.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Lookup order: the player's index when the new list has the same item there,
                    // then the item by equality, then by uri. Example: the player is on index 3
                    // and a new episode was inserted first; index 3 now holds another item,
                    // indexOf finds it at 4, and 4 becomes current.
                    int nowPlayingIndex = servicePlaylist.getCurrentIndex();
                    if (nowPlayingIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            nowPlayingIndex = newPlaylist.indexOf(item);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }
                    // A track that is not found leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // The player's state is copied so the rows and context menu reflect it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the player had no playlist, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use or feeds it the current playlist and cache, restores the
     * saved scroll position, then performs any pending auto-start once the player is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as its click, context menu and cache listener, the
            // playlist, the cache (still null before the bind) and the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast24701));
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

        // restore current selection
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-start only replaces playback when the player is stopped, or paused on
                // another playlist; anything playing, or a paused track of this playlist, is left
                // alone, yet autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack); // bound new playlist and reset player
                }
                autoPlayTrack = -1;
            } else if (playFirstOnResume) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0); // bound new playlist and reset player
                }
            } else {
                // With no request pending, playFirstOnResume is left as it is.
                return;
            }
            playFirstOnResume = false;
        }
    }

    /**
     * Supplies the shuffle mode given to each playlist this screen builds, adopts or expands; the
     * local starts at SEQUENTIAL and that value is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the row saved under listIndex in this activity's private preferences, or row 0
     * when none is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences; called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Keeps the text for saving across recreation and shows it in the title view, which is looked
     * up once and cached; playTrack and onStop clear the cached view so it is found again.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Runs the sound change at once when write access to external storage is held, or asks for it,
     * first explaining in a dialog when the platform says a rationale is due. The code and row are
     * kept in fields so onRequestPermissionsResult can finish the job.
     */
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24701.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Declining or cancelling the explanation clears the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the request code picks the sound type, then the pending
            // request is cleared.
            switch (requestCode) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Explains, then opens the system screen where the user lets this package change system
     * settings; the answer comes back to onActivityResult under request code 50, which resumes
     * with the storage step for the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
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

    /**
     * Sends the chosen track to the ringtone service as ringtone, notification or alarm. It
     * refuses with a toast when external storage isn't mounted, there is no playlist or valid
     * item, the item is a live stream, or a ringtone is asked for while isNotGsmPhone returns
     * false.
     */
    private void setAsSound(int trackIndex, int setAsSound) {
        if (externalStorageReady()) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    playlistItem = playlist.getItem(trackIndex);
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setAsSound)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isNotGsmPhone() && setAsSound == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the sound type.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", playlistItem);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", setAsSound);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setAsSound)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the given track current, hands the playlist to the player and asks it to play that
     * track from any saved progress. It needs the adapter to return an item at that index and a
     * bound player; otherwise only the playlist's current index changes.
     */
    private void playTrack(int playTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playTrackIndex);
        }
        AudioItem playTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playTrack = (AudioItem) adapter.getItem(playTrackIndex);
        }
        if ((playTrack != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent streamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playTrackIndex);
            // resume track if part played
            if (audioCacheService != null) {
                // Progress of 0 or more is sent as SEEK_TO. Example: saved progress 90000 starts
                // playback there, while a negative value sends no seek.
                int trackProgress = audioCacheService.getProgress(playTrack.uri);
                if (trackProgress >= 0) {
                    streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", trackProgress);
                }
            }
            startService(streamIntent);
            // Clears the cached title view so setStatusText looks it up again.
            trackTitleView = null;
            // An unbound player is bound with the same intent that was just used to start it.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(streamIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True when the player is bound and holds this activity's playlist, as judged by
     * isSamePlaylist.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when no telephony service is returned or the device reports a phone type other than
     * NONE.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so a read-only mount is not ready.
     */
    private static boolean externalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item into its spinner, or, when the options menu has not been built yet,
     * sets startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards, after setting a playlist built from the expander settings as the manager's
     * current one. The spinner starts, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24701_PlaylistManager.class);
        // The local playlist shadows the field, so the activity's own playlist is not changed
        // here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24701/podcast_playlist_407387_214224_24701";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701_Episode";
        Playlist playlist = expander.build();
        Podcast24701_PlaylistManager.setCurrentPlaylist(playlist);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24701_track_files);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24701_track_titles);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24701_track_descriptions);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24701_track_types);

        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24701_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        showRefreshAction();
    }

    /**
     * Handles the transport buttons and the repeat indicator; null views are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // service might exist, but playlist not be correct
                    Intent streamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playTrackIndex);
                    streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(streamIntent);
                    // analytics
                    Analytics.logEvent("Podcast", "Play", "Podcast24701");
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to whatever the player holds, even another playlist.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the player only when it plays this playlist;
                // otherwise only the list's current index moves and the rows redraw, without
                // starting playback.
                if (isCurrentPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode. Without a playlist it starts from OFF, so the first tap
                // selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Decodes a context menu choice: the group id names the action and the item id is the row
     * position, as set in onCreateItemContextMenu. Item id -1 and unknown groups go to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info opens the progress dialog, and onPrepareDialog starts the fetch for
            // pendingAudioItem.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        pendingAudioItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            // Sound actions first need write-settings permission on API 23 and up, then storage
            // permission; each step keeps the request code and row.
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (canSetRingtone) {
                    if (isWriteAllowed()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION:
                if (canSetNotification) {
                    if (isWriteAllowed()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_SET_AS_ALARM:
                if (canSetAlarm) {
                    if (isWriteAllowed()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (canShare) {
                    // Exactly one of message and intent ends up set: a toast for a missing
                    // playlist or item, otherwise a plain text send intent.
                    int message = 0;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String listeningTo = buildTrackDescription(playlistItem);
                            // Falls back to the screen's name when the description is empty.
                            if (listeningTo.length() == 0) {
                                String activityName = AppUtils.getActivityName(this, sourceId);
                                listeningTo = getString(R.string.listening_to, activityName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            message = R.string.error_could_not_get_selected_item;
                        }

                    } else {
                        message = R.string.error_no_playlist;
                    }
                    if (message != 0) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play attaches a pending play intent, with a fresh request code, for the
            // cache to fire after the download. A bound cache takes a direct call; otherwise the
            // request goes to the cache service as a DOWNLOAD intent.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                        int startActivityCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, position, playlistItem.title, startActivityCode);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(playlistItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            // analytics
                            Analytics.logEvent("Podcast", "Play", "Podcast24701");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download through the bound cache or, when unbound, a DOWNLOAD intent with
            // AUTOPLAY false; local items and live streams are skipped.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(playlistItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache; there is no intent path.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack.
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                playTrack(position);
                // analytics
                Analytics.logEvent("Podcast", "Play", "Podcast24701");
                break;
            // Pause and stop act only on the row that is the player's current track in this
            // playlist; player type and the active flag are set first.
            case CONTEXT_MENU_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    boolean isSelectedAndExists = (
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isSelectedAndExists) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean isSelectedAndExists = (
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isSelectedAndExists) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinding the current track seeks the player to 0 and clears its saved progress; on
            // any other row it only clears saved progress, which needs the cache. Either change
            // redraws the list.
            case CONTEXT_MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isSelectedAndExists = (
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isSelectedAndExists) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound cache or a DELETE intent; the DELETED broadcast then
            // shows a toast.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlistItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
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
        return getString(R.string.Podcast24701_activity_title);
    }

    /**
     * Ads depend on the shared AdGate's verdict for the key none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adConfig.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base ads, a banner is loaded into contentAdLayout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettingsPermission. If the
     * grant is now held and a request is pending, the storage permission step continues; otherwise
     * the pending request is dropped. The grant is checked directly instead of through resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (isWriteAllowed()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {

                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle and reads any
     * auto-play track. The playlist is then built at once from resources when not expandable,
     * loaded by the manager when expandable, or left to a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24701_activity_title);
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasPlaying = false;
        if (savedInstanceState != null) {
            // wasPlaying becomes true when an info dialog was open or a fetch was pending; either
            // makes the load below pass zero instead of a day.
            wasPlaying = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasPlaying;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                wasPlaying = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text again.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnResume = false;

        // When the manager is not busy, this screen decides how to obtain its playlist.
        if (Podcast24701_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24701_track_types, R.array.Podcast24701_track_files);
            if (playlistExpandable == false) {
                // Fixed playlist: built synchronously from the four track arrays with a manual
                // source, repeat OFF and this screen's shuffle mode, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24701/podcast_playlist_407387_214224_24701";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Podcast24701_track_files,
                        R.array.Podcast24701_track_titles,
                        R.array.Podcast24701_track_descriptions,
                        R.array.Podcast24701_track_types);

                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701_Episode";
                playlist = trackExpander.build();
                refreshList();
            } else {
                // Expandable playlist: the refresh item is kept and the saved file is loaded with
                // a one-day max age, or zero when restoring an info dialog; the manager answers
                // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !wasPlaying ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        } else {
            // A manager job is running: on a fresh start expandability is computed here, and the
            // spinner shows while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24701_track_types, R.array.Podcast24701_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast24701_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) Podcast24701.this.getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = manager.getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs; their content is filled each time they are shown, in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so it is not restarted after recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel stops a recreated
                                // activity from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = alertDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, pins or removes the share item and keeps the refresh item only when
     * needRefreshAction is set, showing a spinner requested before the menu existed;
     * refreshMenuItem is null whenever refresh is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any info fetch and drops the pending item and player reference before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles stop, preferences, share, refresh, the repeat modes and the jump to the current
     * track; unhandled items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.preferences:
                Intent prefActivity = new Intent(this, PodcastPreferences.class);
                startActivity(prefActivity);
                result = true;
                break;
            case R.id.share:
                String activityName = "";
                // Share text prefers the active player's now-playing text, unless it equals the
                // no_track text, followed by the player item's uri; next the current playlist
                // item's description; last the screen's name. Example: now-playing "Ep 5" and uri
                // "u" give the listening_to text for "Ep 5", a space and "u".
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        activityName = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null) {
                        if (activityName.length() > 0) {
                            activityName += " ";
                        }
                        activityName += playerItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    activityName = buildTrackDescription(playlistItem);
                }
                if (activityName.length() == 0) {
                    activityName = AppUtils.getActivityName(this, sourceId);
                    activityName = getString(R.string.listening_to, activityName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, activityName);
                startActivity(shareIntent);

                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list can return to it.
                savePlaybackState();
                expandPlaylist();
                // analytics
                Analytics.logEvent("Podcast", "Refresh", "Podcast24701");
                result = true;
                break;
            case R.id.shuffle_mode_on:
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.repeat_mode_off:
                // The repeat menu entries change the mode without a toast, and only when a
                // playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                // Opens the episode screen on the player's current track when the player holds
                // this playlist; the break inside the check skips the no-current-track toast.
                if (playlist != null && audioService != null) {
                    boolean isSelectedAndExists = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (isSelectedAndExists && position != -1) {
                        Intent episodeIntent = new Intent(this, Podcast24701_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", position);
                        Podcast24701_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the stored fields, or for the progress dialog starts the fetch
     * that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Artist, album, year, stream and description rows each show heading, divider and
                // text only when their field is non-empty, and are set to GONE otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            // An empty or null title shows the no-title text.
                            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, once the text
                                    // height is known, and restores the offset saved with the
                                    // instance state.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // Item to fetch; when null the progress dialog is removed on a later pass of the
                // main loop.
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    // Live streams: stream info is fetched unless this uri failed last time; a
                    // null result records the uri in lastBadHtml and shows empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingAudioItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                        info = TrackInfo2.empty();
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            trackInfoTask = new ShoutcastInfoTask(listener);
                            trackInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingAudioItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Assets are opened from the app's assets, prefixed with the playlist
                        // folder when that is non-empty. Example: folder "p" and uri "a.mp3" open
                        // "p/a.mp3".
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                trackInfoTask.execute(afd);
                            } catch (IOException e) {
                                // An asset that can't be opened shows empty info instead of a
                                // fetch.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item has its info fetched from its uri.
                            trackInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The jump to current track is visible only when the player holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSelectedAndExists = (playlist.isSamePlaylist(audioService.getPlaylist()));
                int position = playlist.getCurrentIndex();
                if (isSelectedAndExists && position != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the sound change for the stored row when the first result is a grant. The pending
     * request is cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When a stopped screen with an expandable playlist comes back, ads are reset and the list
     * follows the manager's status: expand again after an expansion, reload with a one-day max age
     * after a save; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast24701_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and fetch state, the refresh flags and the status text; onCreate reads
     * them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise onCreate falls back
        // to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player, starts and binds the cache, and registers the four local receivers. When
     * the cache is already bound, its files are selected and merged again, as in the connection
     * callback.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        // The START intent binds the player with auto create; playlist setup happens in
        // playerConnection once it connects.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT lifts the service's priority to this screen's level while bound.
        if ((cacheBound == false) && (cacheStarting == false)) {
            cacheStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((cacheBound == true) && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24701_cache.dat");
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache check and unbinds the player. It then detaches the cache from the adapter,
     * asks for the cache to be saved, unbinds it, unregisters the receivers and clears cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast24701_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache check is cancelled before the cache is unbound, so its loop stops calling the
        // service.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Saving is requested while the cache reference is still set; it is cleared just below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // Views are cleared so the next start looks them up again, and any spinner is stopped.
        trackTitleView = null;
        seekBar = null;
        stopProgressAnimation();
    }

}
