/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services, AudioService and AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop unbinds and unregisters them, so any code touching
 * audioService or audioCacheService must allow for null between those calls. The episode list is
 * either built straight from resource arrays or comes from Podcast24788_PlaylistManager, a service
 * that loads, expands and saves it and answers with broadcasts handled by PlaylistManagerReceiver.
 * CacheSyncTask reconciles each episode's cache status with the files on disk and with the playing
 * track, and the adapter is redrawn after each such change.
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

public class Podcast24788 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Receives the playlist manager service's results. LOADED and EXPANDED both adopt the
     * manager's current playlist, force repeat OFF, apply the shuffle mode from getShuffleMode and
     * hand the list to the audio service. LOADED also saves the list again, while EXPANDED also
     * collapses the refresh spinner. NOT_LOADED falls back to a fresh expansion through
     * refreshPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The saved podcast episode list has been loaded.
                boolean svcIsActiveForThisPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static slot rather than in the
                // intent. A null result means there is nothing to adopt, and the broadcast then
                // changes nothing.
                Playlist newPlaylist = Podcast24788_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so that the new list already
                    // carries the service's current index and playback state when the adapter
                    // draws it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // savePlaylist also stores this object as the manager's current playlist
                    // before the SAVE action starts.
                    savePlaylist();
                    // The service is re-pointed only when it was idle or already on this list, so
                    // playback of a different podcast is left alone.
                    if (svcIsActiveForThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    }
                    // Rebuilds the options menu so that goto_current_track visibility follows the
                    // new list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved podcast episode list was not loaded.
                refreshPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving, because the expand request
                // built in refreshPlaylist sets SAVE_AFTER_EXPANDING and the manager saves the
                // result itself.
                boolean svcIsActiveForThisPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast24788_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (svcIsActiveForThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Called whether or not a playlist came back, so the spinner collapses once the
                // expansion has finished.
                hideRefreshSpinner();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds the name of a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for any name that is not one of its constants.
                String filename = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (filename != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(filename);
                    switch (status) {
                    // Only a failed expansion needs handling here: the spinner started by
                    // refreshPlaylist is collapsed. Other error statuses are ignored.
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
     * Mirrors audio service events on this screen. Every broadcast is dropped unless the service's
     * playlist is this screen's playlist, so playback of another podcast never moves this seek bar
     * or redraws this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // A state change can alter the status icon of any row, so the whole adapter is
                // redrawn rather than one item.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while no seek bar is attached. The elapsed-time
                // label is looked up on first use and cached in timeCurrentView.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                        timeCurrentView =
                            (TextView) findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.format(position));
                }
            }
            else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text through showStatus, which also keeps
                // the text so onSaveInstanceState can restore it.
                String text = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (text != null)
                    showStatus(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list, and deleting a file that
     * belongs to this playlist shows a toast. A LOADED broadcast for either of this screen's cache
     * files starts a new CacheSyncTask and redraws the list, and error text is shown as a long
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else 
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only when the deleted URI is one of this playlist's items,
                    // so deletions for other podcasts that share the cache are silent.
                    if (playlist != null &&
                        playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24788.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // LOADED is reported per cache file. Only the shared store and this podcast's
                // record file trigger a resync, as those are the two files that onStart and the
                // cache connection select and merge.
                if (filename != null &&
                    (filename.equals(CACHE_STORE_FILENAME) ||
                     filename.equals(CACHE_RECORD_FILENAME))) {
                    // An AsyncTask instance can execute only once, so each sync needs a new task
                    // object; the field keeps the latest so onStop can cancel it.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast24788.this,
                        errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background pass over every playlist item that corrects the cache service's state for each
     * URI. An available flag is dropped when its file is gone, and a DOWNLOADED entry is either
     * marked available or reset to NONE. Queued items are started when auto-download is allowed,
     * and PLAYING, STREAMING and PAUSED follow the audio service. doInBackground returns whether
     * anything changed, and onPostExecute then redraws the adapter on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dataChanged = false;
            // The service is read once, so onStop clearing the field cannot affect this run.
            final AudioCacheService audioCacheService = Podcast24788.this.audioCacheService;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the task reports no change.
            if (playlist != null && audioCacheService != null) {
                // Both flags are read once per pass. When localAllowed is false, every cached file
                // is treated as missing, so available entries are cleared and DOWNLOADED entries
                // drop to NONE.
                boolean localAllowed = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                // With the audio service bound, play states are reconciled as well. The else
                // branch below corrects file availability only.
                if (audioService != null) {
                    boolean playlistIsPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the one playing, curTrack is AudioItem.empty().
                    // The checks below also test playlistIsPlaying, so in that case no row is
                    // treated as the current track.
                    AudioItem curTrack = playlistIsPlaying ?
                        audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();

                    // isCancelled is tested before each item so that onStop's cancel(true) ends
                    // the loop early. Null entries are skipped.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isSameTrack = item.isSameAs(curTrack);

                        // If the item has been cached, make sure the cache status 
                        // is correct.
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // Examples: an entry marked available whose file was deleted gets
                            // setAvailable(false). An entry with available false, status
                            // DOWNLOADED and its file present gets setAvailable(true). The same
                            // entry with its file missing is reset to NONE. Each correction sets
                            // dataChanged.
                            if (cacheItem.available) {
                                if (!(localAllowed &&
                                      isLocalFileAvailable(Podcast24788.this, cacheItem.fileName))) {
                                    audioCacheService.setAvailable(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // The file has been downloaded, but is not available.
                                // Either set the status to available,
                                // or set the status to NONE.
                                if (localAllowed &&
                                    isLocalFileAvailable(Podcast24788.this, cacheItem.fileName))
                                    audioCacheService.setAvailable(uri, true);
                                else
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                dataChanged = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // A QUEUED item is started only when downloads are allowed and the
                            // item is downloadable and not a live stream. The false argument
                            // matches the one the download-only menu action passes.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    audioCacheService.startDownload(item.uri, false);
                            }
                            else 
                            if (status == CacheItem.CacheStatus.PLAYING ||
                                status == CacheItem.CacheStatus.STREAMING) {
                                // An item that is not the one being played
                                // is set to STOPPED.
                                if (!playlistIsPlaying || !isSameTrack) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        if (playlistIsPlaying && isSameTrack) {
                            // This is the track that is playing or paused
                            // Set its status to PLAYING/PAUSED/STREAMING
                            if (audioService.isPlaying()) {
                                // Streaming is told apart from local playback so the row shows
                                // STREAMING rather than PLAYING. When the service is neither
                                // playing nor paused, the status is left as it is.
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                else
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                dataChanged = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only file availability is corrected. Play states
                    // are left untouched until the service connects and starts another sync.
                    int numItems = playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // The continue skips the shared dataChanged assignment further down
                            // when the file is still there, so unchanged items do not force a
                            // redraw.
                            if (cacheItem.available) {
                                if (localAllowed &&
                                    isLocalFileAvailable(Podcast24788.this, cacheItem.fileName))
                                    continue;
                                audioCacheService.setAvailable(uri, false);
                            }
                            else {
                                // Entries that are neither available nor DOWNLOADED need no file
                                // check, so they are skipped.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;
                                if (localAllowed &&
                                    isLocalFileAvailable(Podcast24788.this, cacheItem.fileName))
                                    audioCacheService.setAvailable(uri, true);
                                else
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            dataChanged = true;
                        }
                    }
                }
            }
            else if (playlist != null) {
                // The cache service is unavailable.
            }

            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task, as cancelled by onStop, leaves the list untouched even when it had
            // found changes.
            if (!isCancelled()) {
                if (updated) {
                    if (episodeList != null) {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Callback for StreamInfoTask on live streams. Both outcomes end on the main thread with
     * DIALOG_GETTING_TRACK_INFO removed and DIALOG_TRACK_INFO shown. The track is captured at
     * construction, so the dialog describes the item that was requested even if pendingTrack
     * changes in the meantime.
     */
    private class TrackInfoListener
                    implements Downloader.DownloadListener2 {
        private AudioItem track;

        TrackInfoListener(AudioItem track) {
            this.track = track;
        }

        @Override
        public void onTrackInfo(TrackInfo2 result) {
            // A missing result falls back to TrackInfo2.empty(), which showTrackInfo treats as
            // having no stream stats.
            final TrackInfo2 trackInfo2 = (result != null) ? result : TrackInfo2.empty();
            showTrackInfo(track, trackInfo2);
        }

        @Override
        public void onError(String urlString, int errorCode) {
            // The pending fields are cleared at once so onSaveInstanceState no longer stores a
            // lookup that has ended. The dialog work is posted to the handler, which was created
            // on the main thread, so showDialog and removeDialog run there.
            final AudioItem failedTrack = track;
            pendingTask = null;
            pendingTrack = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // On failure the dialog still opens with the item's own title and
                        // description, and with every metadata field blank so those sections are
                        // hidden.
                        trackInfoTitle = failedTrack.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = failedTrack.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasNewHtml(failedTrack.uri);
                    }
                });
            }
        }
    }

    /**
     * Initial value of playerType, used until onStart reads the play mode from PodcastPreferences.
     */
    static final private PlayMode DEFAULT_PLAYER_TYPE =
        PlayMode.STREAM;
    /**
     * Written to the audio service's playerType and to the PLAYER_TYPE extra whenever this screen
     * hands the service a playlist or a play command.
     */
    static final private int PLAYER_TYPE_SOUNDBOARD = 2;
    /**
     * File under which the playlist manager saves and loads this podcast's list. The same name
     * goes into the reload PendingIntent attached to play intents.
     */
    static final private String PLAYLIST_FILENAME = "Podcast24788_playlist.json";
    /**
     * The shared cache store and this podcast's own record file. onStart and the cache connection
     * select the first and merge the second, and AudioCacheServiceReceiver resyncs when either
     * finishes loading.
     */
    static final private String CACHE_STORE_FILENAME = "audio_cache.dat";
    static final private String CACHE_RECORD_FILENAME = "Podcast24788_cache.dat";
    /**
     * Ids for the showDialog and onCreateDialog mechanism. DIALOG_GETTING_TRACK_INFO shows
     * progress while metadata loads and is then replaced by DIALOG_TRACK_INFO.
     */
    static final private int DIALOG_GETTING_TRACK_INFO = 3;
    static final private int DIALOG_TRACK_INFO = 2;

    /**
     * Context menu group ids. onCreateItemContextMenu adds entries with one of these as the group
     * and the list index as the item id, and onContextItemSelected switches on the group to choose
     * the action.
     */
    static final private int MENUGRP_SET_RINGTONE = 1;
    static final private int MENUGRP_SET_NOTIFICATION_SOUND = 2;
    static final private int MENUGRP_SET_ALARM_SOUND = 3;
    static final private int MENUGRP_SHARE = 4;
    static final private int MENUGRP_TRACK_INFO = 6;
    static final private int MENUGRP_PLAY_AND_DOWNLOAD = 11;
    static final private int MENUGRP_DOWNLOAD_ONLY = 12;
    static final private int MENUGRP_CANCEL_DOWNLOAD = 13;
    static final private int MENUGRP_STREAM_ONLY = 14;
    static final private int MENUGRP_PLAY = 15;
    static final private int MENUGRP_AUDIO_PAUSE = 16;
    static final private int MENUGRP_AUDIO_STOP = 17;
    static final private int MENUGRP_AUDIO_REWIND = 18;
    static final private int MENUGRP_DELETE = 19;

    /**
     * Request codes for the storage permission request, which also select the sound type
     * setAsSound applies once permission is granted. REQUESTCODE_WRITE_SETTINGS_PERMISSION is used
     * only for the system write-settings screen.
     */
    static final private int REQUESTCODE_SET_RINGTONE = 1;
    static final private int REQUESTCODE_SET_NOTIFICATION_SOUND = 2;
    static final private int REQUESTCODE_SET_ALARM_SOUND = 3;
    static final private int REQUESTCODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Launch intent extra naming the track index to start once the audio service is ready; -1 when
     * absent.
     */
    static final private String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Bundle keys under which onSaveInstanceState stores the track-info dialog, status text and
     * refresh state, and under which onCreate reads them back.
     */
    static final private String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final private String KEY_LAST_BAD_HTML = "LastBad7Html";
    static final private String KEY_TRACK_INFO_PENDING_TRACK = "GettingTrackInfo";
    static final private String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final private String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final private String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final private String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final private String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final private String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final private String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final private String KEY_STATUS_TEXT = "StatusText";
    static final private String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final private String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final private String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Last position passed to onPositionChanged; reports of -1 leave it unchanged.
     */
    private int seekPosition;

    private int pendingSeekMs = -536870913;

    private int lastSeekMs = -536870913;

    private boolean configurationRetained;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * audioBound becomes true only when the connection reports connected, and audioBindRequested
     * stops onStart from binding a second time while a bind is pending. onStop resets both after
     * unbinding.
     */
    private ServiceConnection audioServiceConnection;
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBindRequested;

    /**
     * Same pairing as for the audio service: cacheBound follows the connection and
     * cacheBindRequested prevents a second bind request from onStart.
     */
    private ServiceConnection cacheServiceConnection;
    private AudioCacheService audioCacheService;
    private CacheSnapshot cacheState;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    /**
     * The most recently started cache sync. onStop cancels it; each new sync overwrites this
     * field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the playlist can be expanded. It decides whether onCreateOptionsMenu keeps the
     * refresh item, and it survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the menu exists. onCreateOptionsMenu
     * expands the spinner once refreshMenuItem is available, and hideRefreshSpinner clears the
     * request.
     */
    private boolean progressWhenReady;

    /**
     * Gate the set-as-ringtone action in onContextItemSelected; the notification and alarm flags
     * below gate their actions the same way.
     */
    private boolean ringtoneAllowed = false;
    private static AdGate settingsHelper = new AdGate();

    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Static switch checked before download entries are added to an item's context menu.
     */
    private static boolean downloadMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Content view of DIALOG_TRACK_INFO, inflated in onCreateDialog and filled by onPrepareDialog
     * from the trackInfo fields each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * The track-info dialog's contents are kept in fields so onSaveInstanceState can store them
     * and onPrepareDialog can rebuild the dialog after recreation. showingTrackInfo is true while
     * that dialog is open.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Compared by hasNewHtml: a live stream whose URL equals this value skips the network lookup
     * and gets a dialog without stream stats.
     */
    volatile String lastBadHtml;
    /**
     * Item and task of the metadata lookup in progress. Both are cleared when the lookup ends or
     * is cancelled, and pendingTrack is saved in the instance state so a recreated activity
     * reopens the progress dialog.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;

    /**
     * The list shown on screen. When the audio service already holds the same playlist,
     * onServiceConnected replaces this with the service's object so both share one current index
     * and playback state.
     */
    private Playlist playlist;
    private boolean statusVisible = false;
    private String statusText; // the current status text
    private BlinkTimer statusBlinker;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Passed to AppUtils.getAppName when a share message needs the app name as its fallback text.
     */
    int selectedIndex = -1;

    /**
     * Remember which sound action and which list index wait on a permission; -1 means nothing is
     * pending. They carry across the write-settings screen and the runtime permission dialog, and
     * each outcome resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private int displayRotation = -1;

    /**
     * Request to start the first track once the service is ready; cleared by onServiceConnected or
     * refreshList when served.
     */
    private boolean autoPlayOnReady;

    /**
     * Index read from the launch intent in onCreate. It is played once both the service and the
     * playlist are present, then reset to -1 so a reconnect does not restart it.
     */
    private int autoPlayTrack = -1;

    /**
     * The user's play mode, reloaded from PodcastPreferences in every onStart.
     */
    private PlayMode playerType = DEFAULT_PLAYER_TYPE;

    /**
     * Reused for repeat-mode messages so rapid taps replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Builds the callbacks in the constructor so they exist before onStart binds the services or
     * posts any updates.
     */
    public Podcast24788() {
        // Refreshes the seek bar and elapsed time from the service. It reposts itself every second
        // only while isPlaying is true, so it stops on pause or stop and must be posted again to
        // resume. A position of -1 shows 0:00.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView)
                                findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView)
                                findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service object is taken from the binder's serviceRef and kept in the
                // audioService field.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                audioBound = true;

                // Three outcomes: a service with no playlist or an empty one receives this
                // playlist; a service already holding the same playlist gives its object to this
                // screen; a service busy with another playlist is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null ||
                        svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                        audioService.setActive(true);
                    }
                    else
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's object instead of pushing this one keeps the
                        // service's current index and playback state, which the adapter then
                        // shows.
                        playlist = svcPlaylist;
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                    // A sync starts here because play states can be reconciled only once the audio
                    // service is known.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    // An explicit track index from the launch intent wins over autoPlayOnReady.
                    // Both requests are cleared so a later reconnect does not start playback
                    // again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnReady = false;
                    }
                    else if (autoPlayOnReady) {
                        playTrackAt(0);
                        autoPlayOnReady = false;
                    }
                }

                // Rebuilds the menu so goto_current_track can appear now that the service is
                // known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioBound = false;
            }
        };
        audioBound = false;
        audioBindRequested = false;

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // Selects the shared store and merges this podcast's record file before statuses
                // are read. AudioCacheServiceReceiver starts a further sync once the files report
                // LOADED.
                audioCacheService.selectCache(CACHE_STORE_FILENAME);
                audioCacheService.loadAndMerge(CACHE_RECORD_FILENAME);
                
                // The audio service is marked active only when it is already playing this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
                // Handing the service to the adapter lets rows show download state. episodeList is
                // assigned in onCreate, before onStart requests any binding.
                PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                if (adapter != null)
                    adapter.setCache(audioCacheService);

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The adapter's cache reference is cleared so rows stop reading from the lost
                // service.
                cacheBound = false;
                cacheState = null;
                PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                if (adapter != null)
                    adapter.setCache((CacheSnapshot)null);
            }
        };
        cacheBound = false;
        cacheBindRequested = false;

        // Each tick applies statusVisible to the track title and then inverts it, so consecutive
        // ticks alternate between VISIBLE and INVISIBLE.
        statusBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (trackTitleView != null) {
                    if (statusVisible)
                        trackTitleView.setVisibility(View.VISIBLE);
                    else
                        trackTitleView.setVisibility(View.INVISIBLE);
                    statusVisible = !statusVisible;
                }
            }
        });
    }

    /**
     * Collapses the refresh item's action view and clears progressWhenReady, so a spinner
     * requested before the menu existed does not appear later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * The intent carries only the file name; the list itself reaches the manager through
     * setCurrentPlaylist just before the SAVE action starts. Results arrive as PLAYLIST_SAVED or
     * ERROR broadcasts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.action.SAVE",
            null, this, Podcast24788_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Podcast24788_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. With those flags, an existing
     * PendingIntent with the same request code and an equal intent would be returned unchanged, so
     * callers pass a fresh RequestCodes.next() value.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int trackIndex, 
                                                String trackTitle,
                                                int requestCode) {
        return PendingIntent.getService(context, requestCode,
            buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the AudioService PLAY command with track index, player type, playlist id and the
     * manager's action prefix. It also attaches a PendingIntent that, when sent, starts the
     * manager loading PLAYLIST_FILENAME. The title extra is added only when it is non-empty, and
     * the playlist id only when a playlist is given.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist, int trackIndex,
                                          String trackTitle) {
        Intent result = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
            null, context, AudioService.class);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_SOUNDBOARD);
        if (playlist != null)
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast24788_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty())
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);

        Intent loadPlaylistIntent =
            Podcast24788_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", 
                        PendingIntent.getService(context, RequestCodes.next(),
                                loadPlaylistIntent, 0));

        return result;
    }

    /**
     * Builds share text of the form title (album, artist, date) uri, leaving out parts that are
     * empty, and wraps it in R.string.listening_to. Example: title T, artist A, a date and no
     * album give T (A, date) followed by the URI. With no title only the URI is used; with
     * neither, listening_to receives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear) {
                            // The date text is parsed by DateParser and rendered by DateUtils with
                            // abbreviated month and weekday names in the device's date style.
                            Date date = DateParser.parse(year);
                            title += ", " +
                                DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += ", " +
                                    DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasYear) {
                            Date date = DateParser.parse(year);
                            title +=
                                DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
                result = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Asks the manager to LOAD the saved playlist file, passing maxAgeMilliSeconds as
     * MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
     * passes 0 when the track-info dialog is being restored and one day otherwise, and onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent(
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.action.LOAD",
            null, this, Podcast24788_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped index. Only the index travels in the intent, so the
     * playlist is published through the manager's static slot first. The launch goes through
     * AdLoader.showInterstitial with an IntentLauncher, and negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast24788_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast24788_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this,
                    new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds the menu for one row, using the list index as each entry's item id and the group id
     * to pick the action. Without a bound cache service only the share entry can be added. Remote
     * downloadable items not yet stored locally get download, stream and transport entries; all
     * other items get play, pause, stop, rewind and delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            boolean hasLocalFile;

            if (audioCacheService != null) {
                if (item != null &&
                    item.isDownloadable() &&
                    !item.isLocalFile() &&
                    !audioCacheService.hasLocalFile(item.uri)) {

                    // Download entries are offered only while the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is also hidden while the item
                    // streams.
                    boolean downloadAllowed = downloadMenuEnabled && 
                        audioCacheService != null;
                    String uri = item.uri;
                    if (downloadAllowed) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                        downloadAllowed = 
                            status != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                        if (downloadAllowed) {
                            if (audioCacheService.getStatus(item.uri) != 
                                        CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENUGRP_PLAY_AND_DOWNLOAD, itemIndex, 0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENUGRP_DOWNLOAD_ONLY, itemIndex, 0,
                                     R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the item's status is DOWNLOADING.
                    boolean cancelDownloadAllowed =
                        audioCacheService != null ? 
                            audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING :
                            false;

                    if (cancelDownloadAllowed) {
                        menu.add(MENUGRP_CANCEL_DOWNLOAD, itemIndex, 0,
                                 R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamAllowed = audioCacheService != null;
                    if (streamAllowed) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                        if (status == CacheItem.CacheStatus.STREAMING ||
                            status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED ||
                            status == CacheItem.CacheStatus.PLAYING)
                            streamAllowed = false;
                    }

                    if (streamAllowed) {
                        menu.add(MENUGRP_STREAM_ONLY, itemIndex, 0,
                                 R.string.audio_context_menu_stream);
                    }

                    // The row counts as playing only when the service holds this playlist and the
                    // row is its current index.
                    boolean playingThisTrack = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex);

                    // Pause needs active playback, while stop also accepts paused. Rewind goes
                    // with stop when the service position is above 0; otherwise it appears when
                    // the cache holds a saved progress above 0 for the item.
                    boolean canPause = playingThisTrack && audioService.isPlaying();
                    boolean canStop = playingThisTrack && (audioService.isPlaying() || audioService.isPaused());
                    if (canPause) {
                        menu.add(MENUGRP_AUDIO_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (canStop) {
                        menu.add(MENUGRP_AUDIO_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENUGRP_AUDIO_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENUGRP_AUDIO_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Here the playback state stored on the playlist decides: Play unless this row
                    // is the one playing, Pause while Playing or Preparing, Stop unless Stopped.
                    // Rewind uses the live position for the current row and the cached progress
                    // for any other.
                    boolean playingThisTrack = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex);

                    boolean canPlay = !playingThisTrack || playlist.playbackState != AudioService.PlaybackState.Playing;
                    boolean canPause = playingThisTrack && (playlist.playbackState == AudioService.PlaybackState.Playing || playlist.playbackState == AudioService.PlaybackState.Preparing);
                    boolean canStop = playingThisTrack && playlist.playbackState != AudioService.PlaybackState.Stopped;
                    // Example: a row that is not current and has saved progress gets Play and
                    // Rewind. The current row in state Paused gets Play and Stop, plus Rewind when
                    // the service position is above 0.
                    boolean canRewind = playingThisTrack ?
                            audioService != null ? audioService.getPosition() > 0 : false :
                        audioCacheService.getProgress(item.uri) > 0;
                    if (canPlay)
                        menu.add(MENUGRP_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
                    if (canPause) {
                        menu.add(MENUGRP_AUDIO_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (canStop) {
                        menu.add(MENUGRP_AUDIO_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (canRewind) {
                            menu.add(MENUGRP_AUDIO_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    if (canRewind) {
                        menu.add(MENUGRP_AUDIO_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null) {
                        // Delete is offered only when the cache reports a local file for the item.
                        hasLocalFile = audioCacheService.hasLocalFile(item.uri);
                        if (hasLocalFile)
                            menu.add(MENUGRP_DELETE, itemIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENUGRP_SHARE,
                    itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ends a metadata lookup: clears the pending fields at once, then on the main thread swaps the
     * progress dialog for DIALOG_TRACK_INFO. Stream stats are built only when the result is not
     * the instance returned by TrackInfo2.empty(), compared by reference. A song title in the
     * result is appended to the item title after two line separators.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        final AudioItem finalItem = item;
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    trackInfoTitle = finalItem.title;
                    String shoutcastInfo = "";
                    if (trackInfo != null && 
                        trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle +=
                                    lineSep + lineSep + trackInfo.getSongTitle();

                        // Each stat ends with the platform line separator except the bitrate, so
                        // the text has no trailing empty line.
                        shoutcastInfo +=
                                getString(trackInfo.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSep;
                        shoutcastInfo +=
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + lineSep;
                        shoutcastInfo +=
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineSep;
                        shoutcastInfo +=
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lineSep;
                        shoutcastInfo +=
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set blank here, so onPrepareDialog hides those
                    // sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(finalItem.uri);
                }
            });
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL counts as not new.
     */
    private boolean hasNewHtml(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. cancelListener handles dismissal by back press or touch
     * outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
    }

    /**
     * Static so CacheSyncTask can pass in the outer activity. It reads pane.audioCacheService
     * afresh, so it returns false once onStop has cleared that field. A null or empty key also
     * gives false without touching the disk.
     */
    static boolean isLocalFileAvailable(Podcast24788 pane, String cacheKey) {
        AudioCacheService service = pane.audioCacheService;
        boolean result = service != null &&
                         cacheKey != null && cacheKey.length() > 0 &&
                         new File(service.getFilePath(cacheKey)).exists();
        return result;
    }

    /**
     * Ignores -1, the value the progress updater also treats as having no position.
     */
    @Override
    protected final void onPositionChanged(int position, int duration) {
        if (position != -1)
            seekPosition = position;
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24788_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return settingsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Adds the banner to contentAdLayout after the base class has done its own ad setup.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the write-settings screen is handled here. Permission is re-checked with
     * canWriteSettings rather than taken from resultCode: when granted, the remembered action
     * moves on to the storage permission step; when not, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    ensureStoragePermission(pendingRequestCode, pendingItemId);
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons by sending action intents to the audio service. Prev and next
     * go to the service only when it plays this playlist; otherwise they move the playlist's own
     * current index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play first hands this playlist to the service and then starts the current
                    // index, or 0 without a playlist, so tapping play takes the service over from
                    // any other podcast.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        PLAYER_TYPE_SOUNDBOARD);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24788");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(Podcast24788.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(Podcast24788.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                {
                    break;
                }

            case R.id.indicator_repeat:
                {
                    // A null playlist counts as OFF, so the first tap then selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist accepts the
     * service's playlist. Whatever getPlaylist returns, null included, is passed straight to
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Keeps the text for onSaveInstanceState and writes it into the track title view. The view is
     * looked up again when needed, because onStop and playTrackAt clear the cached reference.
     */
    private void showStatus(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Second step of the set-as-sound chain, after write-settings access. It remembers the action
     * and then asks for WRITE_EXTERNAL_STORAGE, through a confirmation dialog first when the
     * system says a rationale is due; the answer arrives in onRequestPermissionsResult. If storage
     * permission is already held, setAsSound runs straight away and the pending state is cleared.
     */
    private void ensureStoragePermission(int requestCode, int pane) {
        pendingRequestCode = requestCode;
        pendingItemId = pane;

        int hasWriteStoragePermission =
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int choice) {
                                    switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // The dialog answer arrives later, so the request code
                                            // is read from pendingRequestCode, which holds the
                                            // value stored at the start of this method unless
                                            // another request replaced it.
                                            ActivityCompat.requestPermissions(Podcast24788.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                            break;
                                        }

                                    // default shares the negative branch, so any other button
                                    // value also drops the pending action.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        {
                                            pendingRequestCode = -1;
                                            pendingItemId = -1;
                                            break;
                                        }
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                }
                            });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
        }
        else {
            // Example: REQUESTCODE_SET_ALARM_SOUND with pendingItemId 4 calls setAsSound(4,
            // TYPE_ALARM). Other request codes apply nothing but still clear the pending state
            // below.
            switch (requestCode) {
            case REQUESTCODE_SET_RINGTONE:
                setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUESTCODE_SET_NOTIFICATION_SOUND:
                setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUESTCODE_SET_ALARM_SOUND:
                setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * First step when write-settings access is missing. After confirmation it opens the system
     * manage-write-settings screen for this package with REQUESTCODE_WRITE_SETTINGS_PERMISSION,
     * and onActivityResult continues the chain on return. Refusing or cancelling clears the
     * pending action.
     */
    private void requestWriteSettings(int requestCode, int pane) {
        pendingRequestCode = requestCode;
        pendingItemId = pane;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                    startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS_PERMISSION);
                                    break;
                                }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
    }

    private boolean isWifiOnlyDevice() {
        TelephonyManager manager =
                   (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result = manager == null ||
                         manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                   Environment.getExternalStorageState());
    }

    /**
     * Checks before delegating to SetRingtoneService: external storage must be mounted, a playlist
     * must exist, the index must be valid and the item must not be a live stream, and each failure
     * shows a long toast. Ringtone requests also depend on isWifiOnlyDevice. The service receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ?
                    playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message =
                            getString(R.string.unable_to_set_live_stream,
                                soundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean wifiOnly = isWifiOnlyDevice();
                        if (wifiOnly || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            String message =
                                getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    String message =
                        getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String message =
                    getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes index current and, when the adapter has an item there and the service is bound, hands
     * the playlist to the service and sends PLAY with that index. A cached progress of 0 or more
     * goes along as SEEK_TO so playback resumes where it stopped. If the connection has dropped,
     * the same intent is used to bind again.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            }
            startService(intent);
            // Cleared so the next showStatus looks the title view up again.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers may pass only these three types.
     */
    private String soundTypeName(int soundType) {
        int id;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Expands the podcast again from its resource arrays. A playlist built by PlaylistExpander
     * with path, shuffle, repeat and item class is published through the manager's static slot,
     * then the EXPAND action starts with the resource ids and SAVE_AFTER_EXPANDING. The spinner
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast24788_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24788/" +
                       "podcast_playlist_407387_214224_24788";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788_Episode";
        Playlist loadedPlaylist = expander.build();
        Podcast24788_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast24788_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast24788_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast24788_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast24788_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call; later calls only point it at the current playlist
     * and, when bound, the cache. It then restores the saved scroll position and, with both
     * playlist and service present, serves any pending auto-play request.
     */
    private void refreshList() {
        if (episodeList != null) {
            if (episodeList.getAdapter() == null) {
                episodeList.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast24788
                    ));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                        adapter.setCache(audioCacheService);
                }
            }

            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // We have a request to start playing this list at a given
                    // track.
                    boolean playlistIsPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist; when paused on this list the user resumes it. Either way the
                    // request is consumed.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsPlaying))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (autoPlayOnReady) {
                    boolean playlistIsPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsPlaying))
                        playTrackAt(0);
                }
                else {
                    // No auto-play is pending, so the method returns before the reset below.
                    return;
                }

                autoPlayOnReady = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL on every call, since result starts with that value; every playlist built
     * or adopted here therefore gets sequential shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's private preferences, or to
     * the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex =
                preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playback state name and current index. commit writes synchronously. It runs on every pause
     * and before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Applies the mode to both the service and the playlist, stores its name under REPEAT_MODE in
     * a shared preferences file, and shows message through the reused toast. Menu choices pass
     * null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Remember this change!
        SharedPreferences preferences =
            getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Hands the new playlist to the audio service, carrying over the
    // service's current track and playback state where it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the current playlist field the index step is
                // skipped. When it is a different podcast entirely, the method returns without
                // touching the service.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Make sure the new playlist reflects the position
                    // of the current track.
                    int idx = svcPlaylist.getCurrentIndex();
                    // The service's index is kept only if the new list has the service's current
                    // item at that index; otherwise the item is searched by identity and then by
                    // URI. Example: if the current item moved from index 3 to 5 after a refresh,
                    // indexOf finds 5 and that becomes current. If nothing is found, idx stays -1
                    // and the current index is left as it was.
                    if (idx == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(idx),
                            audioService.getCurrentItem())) {
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null) {
                            idx = newPlaylist.indexOf(curTrack);
                            if (idx == -1)
                                idx = newPlaylist.indexOfUri(curTrack.uri);
                        }
                        else
                            idx = -1;
                    }
                    if (newPlaylist.isValidIndex(idx))
                        newPlaylist.setCurrentIndex(idx);
                }
                // The playback state is copied whenever the service holds a playlist, so the
                // adapter shows the live state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
        }
    }

    /**
     * Dispatches context menu choices by group id, with the list index as the item id. An item id
     * of -1 or an unknown group goes to the base class; each group handled here reports true even
     * when its guard fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int listItem = item.getItemId();
        if (listItem != -1) {
            result = true;
            switch (item.getGroupId()) {
            case MENUGRP_SET_RINGTONE:
                // Sound actions first need write-settings access through requestWriteSettings and
                // then storage through ensureStoragePermission. Each step stores the request code
                // and index in the pending fields.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        ensureStoragePermission(REQUESTCODE_SET_RINGTONE, listItem);
                    else
                        requestWriteSettings(REQUESTCODE_SET_RINGTONE, listItem);
                }
                break;

            case MENUGRP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        ensureStoragePermission(REQUESTCODE_SET_NOTIFICATION_SOUND, listItem);
                    else
                        requestWriteSettings(REQUESTCODE_SET_NOTIFICATION_SOUND, listItem);
                }
                break;

            case MENUGRP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        ensureStoragePermission(REQUESTCODE_SET_ALARM_SOUND, listItem);
                    else
                        requestWriteSettings(REQUESTCODE_SET_ALARM_SOUND, listItem);
                }
                break;

            case MENUGRP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup and removes the dialog when it is null.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Play and stream-only share the same playTrackAt call and analytics event.
            case MENUGRP_PLAY:
            case MENUGRP_STREAM_ONLY:
                playTrackAt(listItem);
                Analytics.logEvent("Podcast", "Play", "Podcast24788");
                break;

            case MENUGRP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion is sent as a DELETE intent to
                        // AudioCacheService instead.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.uri);
                        else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENUGRP_AUDIO_PAUSE:
                // Pause and stop act only if the row is still the service's current track on this
                // playlist, because playback may have moved on since the menu was built.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(listItem)) {
                    audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENUGRP_AUDIO_STOP:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(listItem)) {
                    audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENUGRP_AUDIO_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listItem)) {
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                        audioService.setActive(true);
                        // For the current track the player seeks to 0 and the cached progress is
                        // zeroed too, so a later playTrackAt does not pass the old position as
                        // SEEK_TO.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(listItem), 0);
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        // The track isn't playing; only its saved position is reset.
                        audioCacheService.setProgress(playlist.getUri(listItem), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case MENUGRP_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from play
                        // PendingIntents built for other tracks.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                            buildPlayPendingIntent(this, playlist, listItem,
                                audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // The play PendingIntent goes to the cache service together with
                                // the download request. Without a bound service the same
                                // PendingIntent travels as the AUTOPLAY_INTENT extra of a DOWNLOAD
                                // intent.
                                audioCacheService.startDownloadWithAutoplay(
                                    audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24788");
                        }
                        else {
                            Toast.makeText(Podcast24788.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENUGRP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                audioItem.uri, false);
                        }
                        else {
                            Intent intent = new Intent(
                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENUGRP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENUGRP_SHARE:
                {
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listItem);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, selectedIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                String errorMessage =
                                    getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            String errorMessage =
                                getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the list and restores dialog state, then chooses the playlist source. While the
     * manager is already loading or expanding, the screen waits for its broadcast. Otherwise an
     * expandable podcast loads its saved file, and a fixed one is built from resource arrays and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showTrackInfoNeeded = false;

        Intent intent = null;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24788_activity_title);

        // episodeList is assigned before any service can connect, since the connection callbacks
        // read its adapter.
        episodeList = (RecyclerView)findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // A restored open dialog or a pending lookup both mark the track-info dialog as
            // needed; this decides the age argument passed to loadPlaylist below.
            showTrackInfoNeeded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(KEY_TRACK_INFO_PENDING_TRACK);
            if (pendingTrack != null)
                showTrackInfoNeeded = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                showStatus(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        intent = getIntent();
        if (intent != null) {
            // Auto-play index from the launch intent, consumed by onServiceConnected or
            // refreshList.
            autoPlayTrack =
                intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnReady = false;

        if (Podcast24788_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is recomputed only on a fresh start; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Podcast24788_track_types,
                                R.array.Podcast24788_track_files);
                refreshNeeded = playlistExpandable;
            }
                                
            // If an expansion is already running, the spinner is shown, or deferred until the menu
            // exists.
            if (Podcast24788_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Podcast24788_track_types,
                                    R.array.Podcast24788_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age argument is 0 when the track-info dialog is being restored and one day
                // otherwise.
                loadPlaylist(showingTrackInfo ||
                             showTrackInfoNeeded ? 0 : 24 * 3600000L);
            }
            else {
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24788/" +
                              "podcast_playlist_407387_214224_24788";
                Playlist.PlaylistExpander expander =
                    builder.fromResources(
                        this,
                        R.array.Podcast24788_track_files,
                        R.array.Podcast24788_track_titles,
                        R.array.Podcast24788_track_descriptions,
                        R.array.Podcast24788_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788_Episode";
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Creates each dialog once per id; its content is filled on every show in onPrepareDialog.
     * Both OK and cancel on the info dialog clear showingTrackInfo, so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView =
                inflater.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running lookup and removes the dialog,
                // so the next request builds a new one. Nothing happens here when no task is
                // pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * Keeps or removes the share and refresh items. When refresh is kept its item is stored so
     * showRefreshSpinner can expand it, and a spinner requested earlier through progressWhenReady
     * is shown now. The final call goes to the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Expands the refresh item's action view, or, when the menu does not exist yet, sets
     * progressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Cancels any metadata lookup and drops the service reference; unbinding and receiver removal
     * happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: jump to the current track's episode screen when the service plays
     * this list, stop, preferences, repeat modes, refresh and share. Unhandled items, and repeat
     * choices made without a playlist, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            {
                int idx = -1;
                boolean isSamePlaylist = playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (isSamePlaylist)
                    idx = playlist.getCurrentIndex();
                if (isSamePlaylist && idx != -1) {
                    intent = new Intent(this, Podcast24788_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", idx);
                    Podcast24788_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else
                    Toast.makeText(Podcast24788.this, R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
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
            {
            }
            break;

        case R.id.shuffle_mode_on:
            {
            }
            break;

        // The scroll position is saved before refreshing so refreshList can restore it when the
        // expanded list arrives.
        case R.id.refresh:
            saveScrollPosition();
            refreshPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24788");
            handled = true;
            break;

        // With an active service the text is the now-playing text, unless it equals
        // R.string.no_track, followed by the current item's URI. Otherwise describeTrack of the
        // playlist's current item is used, and as a last resort the app name inside listening_to.
        case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                        AppUtils.getAppName(this, selectedIndex));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
            }
            break;

        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so returning to the list keeps its place.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configurationRetained = false;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills each section from the trackInfo
     * fields and hides the heading, divider and text of any empty one. For the progress dialog it
     * starts the lookup for pendingTrack: StreamInfoTask for live streams, AssetInfoTask on an
     * asset file descriptor for bundled items, RemoteInfoTask for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String trackInfo = trackInfoTitle;
                    if (trackInfo == null || trackInfo.length() == 0)
                        trackInfo = getString(R.string.track_has_no_title);
                    title.setText(trackInfo);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is applied in a post so it runs after the dialog's views are
                        // laid out; trackInfoScrollY comes from the saved state or is 0 for a new
                        // lookup.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            if (pendingTrack != null) {
                final AudioItem itemToShow = pendingTrack;
                if (itemToShow.type.isLiveStream()) {
                    // A stream whose URL equals lastBadHtml skips the network lookup and opens the
                    // dialog without stream stats.
                    if (hasNewHtml(itemToShow.uri)) {
                        pendingTrack = itemToShow;
                        TrackInfoListener listener = new TrackInfoListener(itemToShow);
                        StreamInfoTask metadataTask = new StreamInfoTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(itemToShow.uri);
                    }
                    else {
                        showTrackInfo(itemToShow, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrack = itemToShow;
                    TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener() {
                            private AudioItem track = itemToShow;

                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                TrackInfo2 trackInfo2 =
                                    result != null ? result : TrackInfo2.empty();
                                showTrackInfo(track, trackInfo2);
                            }
                        };
                    if (itemToShow.isAsset()) {
                        AssetInfoTask assetMetadata = new AssetInfoTask(listener);
                        pendingTask = assetMetadata;
                        try {
                            String assetPath = itemToShow.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist's folder when one is set:
                            // folder f and uri a.mp3 give f/a.mp3.
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetMetadata.execute(afd);
                        }
                        catch (IOException error) {
                            // If the asset cannot be opened, the dialog still shows with the
                            // item's title and description, as in TrackInfoListener.onError.
                            error.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                final AudioItem finalItem = itemToShow;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = finalItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = finalItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        hasNewHtml(finalItem.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask metadataTask = new RemoteInfoTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(itemToShow.uri);
                    }
                }
            }
            else {
                // Without a pending track there is nothing to look up, so the progress dialog is
                // removed on the next turn of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingTask = null;
                            pendingTrack = null;
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Shows goto_current_track only while the service plays this playlist and has a current index.
     * The supportInvalidateOptionsMenu calls after connection and playlist changes make this run
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isSamePlaylist = playlist != null && audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
            int idx = isSamePlaylist ? playlist.getCurrentIndex() : -1;
            item.setVisible(isSamePlaylist && idx != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs setAsSound for the remembered index when the first result is a grant; an empty results
     * array counts as a refusal. The pending state is cleared on every outcome, unrelated request
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] results) {
        switch (requestCode) {
        case REQUESTCODE_SET_RINGTONE:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUESTCODE_SET_NOTIFICATION_SOUND:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUESTCODE_SET_ALARM_SOUND:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable podcasts this resets ad state and follows the manager's last status: after
     * EXPANDED the list is expanded again, after SAVED it is reloaded with a one-day maximum age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24788_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info, pending lookup, refresh and status state that onCreate reads back. The
     * dialog's scroll offset is read from its ScrollView only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable(KEY_TRACK_INFO_PENDING_TRACK, pendingTrack);

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the play mode, binds the audio service and starts and binds the cache service, each
     * unless it is already bound or requested. If the cache service is still bound, its files are
     * selected and merged again. Then the four local receivers are registered, each only when its
     * field is null, so onStop must null them for the next onStart.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                                   PLAYER_TYPE_SOUNDBOARD);
            // bindService with BIND_AUTO_CREATE creates the audio service if needed, but without a
            // start call the binding alone does not keep it running after onStop unbinds.
            bindService(serviceIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache(CACHE_STORE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_RECORD_FILENAME);
        }

        if (audioCacheReceiver == null) {
            final String[] actions = new String[] {
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED",
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE",
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE",
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED",
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED",
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED",
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR",
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int index = 1; index < actions.length; index++) {
                filter.addAction(actions[index]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            final String[] actions = new String[] {
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED",
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED",
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED",
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR",
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int index = 1; index < actions.length; index++) {
                filter.addAction(actions[index]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final String[] actions = new String[] {
                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET",
                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR",
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int index = 1; index < actions.length; index++) {
                filter.addAction(actions[index]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        
        if (playlistManagerReceiver == null) {
            final String[] actions = new String[] {
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788.PlaylistManager.broadcast.ERROR",
            };
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int index = 1; index < actions.length; index++) {
                filter.addAction(actions[index]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds the audio service, detaches the adapter from the
     * cache, asks the cache service to save, unbinds it, unregisters every receiver and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Podcast24788_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot)null);

        // The save request is made before unbinding, while audioCacheService may still hold the
        // bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // View references are dropped so later uses look the views up again with findViewById.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
