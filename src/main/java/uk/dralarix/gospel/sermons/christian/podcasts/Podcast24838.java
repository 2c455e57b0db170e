/*
 * Shows a podcast's episode list and keeps it in step with a background audio player and a
 * download cache. On create, the list comes from one of two places: a saved playlist loaded by the
 * playlist manager service, or one built directly from resource arrays. onStart binds the audio
 * and cache services and registers four local broadcast receivers. The receivers and the two
 * service connections swap in new `playlist` instances, push them to the player, rebind the
 * adapter and launch a background CacheRefreshTask that reconciles cache records with files on
 * disk. The fields `playlist`, `audioService` and `cacheService` are read by the receivers, the
 * task, the menus and the click handlers. onStop saves, unbinds and unregisters in reverse.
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
 * The one instance serves as the list's row-click and context-menu listener and as the adapter's
 * click and cache listener, so every row event comes back into this activity's shared fields.
 */
public class Podcast24838 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Handles local broadcasts from the playlist manager. LOADED and EXPANDED adopt the manager's
     * current playlist; NOT_LOADED falls back to a fresh expansion; ERROR stops the refresh
     * spinner only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying ends up true only when the service exists and either holds no
                // playlist or holds one that `isSamePlaylist` accepts. For example, a bound
                // service playing a different podcast gives false, so that service is not switched
                // to this list.
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }
                // The loaded playlist's own modes are overwritten: repeat always resets to OFF and
                // shuffle to whatever currentShuffleMode yields. A repeat choice therefore does
                // not survive a reload unless it is set again.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands over its result through a static holder rather than the
                // broadcast. A null there means nothing to adopt, and in that case the list, the
                // player and the menu are all left untouched.
                final Playlist saved_pl = Podcast24838_PlaylistManager.getCurrentPlaylist();
                if (saved_pl != null) {
                    playlist = saved_pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before setupAdapter so that the current index and playback
                    // state copied from the service are in place when the rows are first bound.
                    syncAudioServicePlaylist(playlist);

                    setupAdapter();

                    // We are just re-saving the playlist that was loaded
                    savePlaylist();

                    // Only a service that was already on this playlist is pointed at the new
                    // instance. Player type 2 is the same value every other path in this class
                    // sets when it hands the service a playlist.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu is rebuilt so that onPrepareOptionsMenu can re-evaluate
                    // whether "go to current track" should be visible for the new playlist.
                    supportInvalidateOptionsMenu();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Having no saved playlist is not an error: the list is rebuilt from the bundled
                // resource arrays, and that path also starts the refresh spinner.
                expandPlaylist();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED branch, except nothing is re-saved here, because the
                // expand request already asked the manager to save after expanding.
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist saved_pl = Podcast24838_PlaylistManager.getCurrentPlaylist();
                if (saved_pl != null) {
                    playlist = saved_pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);

                    setupAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when the holder was empty, so a failed adoption
                // cannot leave it running.
                stopRefreshAnimation();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries an enum constant name. `valueOf` throws
                // IllegalArgumentException for a name PlaylistStatus does not define, and a
                // missing extra is skipped.
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only a failed expansion needs a reaction here, because only expansion
                        // starts the refresh spinner.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }

    }



    /**
     * Handles playback broadcasts from the audio service, and only while that service is on this
     * activity's playlist, as checked by isPlayingThisPlaylist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts for a playlist other than ours
            if (!isPlayingThisPlaylist())
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // A state change can alter the icons of any row (previous and new track), so the
                // whole adapter is redrawn instead of a single item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the seek bar when one is attached. A missing extra
                // reads as 0 and is shown as the formatted time of 0.
                if (progressBar != null) {
                    final int curPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(curPosition);
                    setCurrentTimeText(TimeFormatter.format(curPosition));
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors go into the track title view through setStatusText, which also stores
                    // the text so that onCreate can restore it after recreation.
                    setStatusText(errorMessage);
                }
            }
        }

    }


    /**
     * Handles local broadcasts from the download cache service: redraws rows on status changes,
     * warns when a file of this playlist is deleted, and reconciles again once a cache file has
     * loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Cache status drives each row's download and play indicators, so any change redraws
            // the list.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String from_uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(from_uri);
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String du = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist. A deletion
                // of another podcast's file gives index -1 and stays silent.
                if (du != null && du.length() > 0 && playlist != null &&
                        playlist.indexOfUri(du) != -1) {
                    Toast.makeText(Podcast24838.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this activity selects and merges (in onStart and
                // cacheConnection) count. After either one loads, a fresh refresh pass makes the
                // availability flags match the files on storage.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24838_cache.dat"))) {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Empty or missing messages are dropped, so the user is never shown a blank toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24838.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }


    /**
     * Receives the ringtone service's result broadcasts. onStart registers it for both actions and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }


    /**
     * Background pass over the playlist that makes cache records agree with the files on storage
     * and with the player's live state. It returns true when it changed any record, and only then
     * does onPostExecute redraw the list. onStop cancels it with interruption, and each loop
     * checks isCancelled before touching the next item.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The service is copied into a local once, so the whole pass uses one instance even if
            // onStop clears the field partway through.
            AudioCacheService cacheService = Podcast24838.this.cacheService;
            boolean result = false;

            if (playlist != null && cacheService != null) {
                // Both flags are read once per pass. Without external storage, every "available"
                // record is treated as having no file.
                boolean saveOfflineFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item. Every use of isSameItem below is also gated by samePlaylist,
                    // so no row of this list is treated as playing.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem item;
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        item = playlist.getItem(i);
                        if (item != null) {
                            final String from_uri = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(from_uri)) {
                                CacheItem dfi = cacheService.getItem(from_uri);
                                // Reconciliation rules: an available record whose file is gone (or
                                // whose storage is unavailable) becomes unavailable. An
                                // unavailable DOWNLOADED record becomes available again if its
                                // file exists; otherwise it is reset to NONE. Example: a
                                // downloaded episode whose file was removed by hand turns from
                                // DOWNLOADED into NONE, and the row offers downloading again.
                                if (dfi.available) {
                                    if (!(saveOfflineFiles && isCachedFile(Podcast24838.this, dfi.fileName))) {
                                        cacheService.setAvailable(from_uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (dfi.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (saveOfflineFiles && isCachedFile(Podcast24838.this, dfi.fileName)) {
                                            cacheService.setAvailable(from_uri, true);
                                        } else {
                                            cacheService.setStatus(from_uri, CacheItem.CacheStatus.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheStatus status = dfi.status;
                                // Queued items start downloading only when downloading is allowed,
                                // and only if they are remote and not a live stream, since a live
                                // stream has no end to download.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean isPlayable = item.isRemote() && !item.type.isLiveStream();
                                    if (isPlayable) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else
                                if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!(samePlaylist && isSameItem)) {
                                        cacheService.setStatus(from_uri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's status is taken from the live player: playing
                            // becomes STREAMING or PLAYING depending on the source, and paused
                            // becomes PAUSED. A stopped player leaves the record as it was. This
                            // runs even when the URI had no cache record.
                            if (samePlaylist && isSameItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(from_uri, audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(from_uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    AudioItem item;
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        item = playlist.getItem(i);
                        if (item != null) {
                            final String from_uri = item.uri;
                            if (cacheService.isCached(from_uri)) {
                                CacheItem dfi = cacheService.getItem(from_uri);
                                if (dfi.available) {
                                    if (!(saveOfflineFiles && isCachedFile(Podcast24838.this, dfi.fileName))) {
                                        cacheService.setAvailable(from_uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (dfi.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (saveOfflineFiles && isCachedFile(Podcast24838.this, dfi.fileName)) {
                                            cacheService.setAvailable(from_uri, true);
                                        } else {
                                            cacheService.setStatus(from_uri, CacheItem.CacheStatus.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            return result;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or a pass with no changes causes no redraw, and neither does a
            // missing view.
            if (!isCancelled() && result && recyclerView != null) {
                // update the items that have now been loaded
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared across every instance of this activity. shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Static switch that gates the "download" and "download and play" entries in the row context
     * menu.
     */
    private static boolean showDownloadOptions = true;

    private static boolean isAudioEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Last status text shown in the title view. It is saved in instance state and shown again in
     * onCreate.
     */
    private String statusText;

    private CacheRefreshTask cacheTask;

    @Override
    protected void onUserLeaveHint() {
    }

    // Clicking on an item in the RecyclerView
    @Override
    public final void onItemClick(int position) {
        // Negative positions (RecyclerView reports -1 when a row has no position) are ignored.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast24838_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen is given the track index only; the playlist itself travels through
        // the manager's static holder, which is set just before launch. The launch goes through
        // AdLoader with an IntentLauncher wrapping the intent.
        Podcast24838_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    // Context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        final Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            final AudioCacheService acs = this.cacheService;
            if (acs != null) {
                // "Remote" requires both isRemote and not isLocalFile, plus no downloaded copy
                // known to the cache. A downloaded remote episode therefore gets the local-style
                // menu with delete.
                if (item != null && item.isRemote() && !item.isLocalFile() && !acs.hasLocalFile(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status = acs.getStatus(item.uri);
                        // Example: status NONE gives both "download and play" and "download".
                        // STREAMING gives only "download", because the episode is already playing
                        // from the network.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (acs.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a transfer is actually running, not while the
                    // item is QUEUED.
                    if (acs.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = acs.getStatus(item.uri);
                    // Streaming is hidden while the item is already streaming, downloading,
                    // downloaded or playing, since each of these already has its own audio path.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service is on this same playlist and
                    // this index is the playlist's current index. Matching the index alone could
                    // point at another podcast's track.
                    final boolean isCurrent = this.audioService != null &&
                            playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for a playing or paused current row. Rewind needs a position
                    // past 0; for other rows, rewind appears when the cache has stored progress
                    // above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (acs.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean isCurrent = this.audioService != null &&
                            playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    // This branch reads the playback state copied onto the playlist (by
                    // syncAudioServicePlaylist), not the live service state used in the remote
                    // branch.
                    final AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact row is current and Playing, so a paused
                    // current row shows play again.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (acs.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache reports a local copy for the URI.
                    if (item != null && acs.hasLocalFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added whether or not a cache service is bound, for any valid index.
            if (showShareAction) {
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wraps the play intent as a pending service intent so that the cache can start playback once
     * a download finishes. Callers pass a fresh request code each time, because PendingIntent
     * matching ignores extras and two requests for different tracks would otherwise share one
     * pending intent.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int position, String media_title, final int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, position, media_title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, playlist id when
     * known, the manager's action prefix and an optional non-empty title. It also embeds a pending
     * LOAD intent for the same playlist file, made with its own fresh request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String media_title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24838_PlaylistManager.getActionPrefix());
        if (media_title != null && !media_title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", media_title);
        }

        Intent load_intent = Podcast24838_PlaylistManager.createLoadIntent(context, "Podcast24838_playlist.json");
        PendingIntent pload_intent = PendingIntent.getService(context, RequestCodes.next(), load_intent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pload_intent);

        return intent;
    }

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Podcast24838.AudioServiceReceiver audioReceiver;
    private Podcast24838.SetRingtoneReceiver ringtoneReceiver;

    /**
     * The intent carries only the file name, so the playlist to save has to be published in the
     * manager's static holder before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.action.SAVE",
                null, this, Podcast24838_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24838_playlist.json");
        Podcast24838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24838_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad gate decides; this activity always asks it with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads the banner in addition to whatever the base class loads; onCreate also loads one
        // into the same layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A single Toast is reused by setRepeatMode so that quick repeated taps update one message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * These track-info strings feed the info dialog's sections and are saved in instance state. An
     * empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Root view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoDialogView;
    private LocalBroadcastManager localBroadcastManager;

    private int previousFlags = -536870913;
    private int savedFlags = -536870913;

    /**
     * cacheServiceStarting stops onStart from binding a second time while a bind is still pending.
     * onStop clears both flags together.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    private AudioCacheService cacheService;
    private boolean audioBound = false;
    /**
     * URL of the last live stream whose info fetch failed with code -3 or -1. It is kept across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Records that a refresh spinner was requested before the menu's refresh item existed, so that
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is shown at all. It is set when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. Only then
     * are saving on stop and reloading on restart done.
     */
    private boolean playlistExpandable;
    /**
     * Item whose info is being fetched. A non-null value in saved state tells onCreate that a
     * fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * Also clears the pending flag, so a menu built later will not restart a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes an empty shell playlist (path, MANUAL source, modes, episode class) as the
     * manager's current playlist, then asks the manager to fill it from the four resource arrays
     * and save the result. The receiver's EXPANDED or ERROR branch later stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24838_PlaylistManager.class);
        Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
        px.path = "Podcast24838/podcast_playlist_407387_214224_24838";
        px.source = Playlist.PlaylistSource.MANUAL;
        px.shuffleMode = currentShuffleMode();
        px.repeatMode = Playlist.RepeatMode.OFF;
        px.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838_Episode";
        Podcast24838_PlaylistManager.setCurrentPlaylist(px.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24838_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24838_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24838_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24838_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24838_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Before the options menu exists, refreshItem is null, so the request is only remembered and
     * onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Checks are done in order: external storage mounted, playlist present, item found, not a live
     * stream, and for ringtones (type 1) a phone radio. Only then is the item handed to
     * SetRingtoneService with the playlist folder and the type. Each failed check shows a toast
     * and stops.
     */
    private void setAsSound(int position, int soundType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            // An out-of-range position gives a null item and the "could not get selected item"
            // toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without a phone.
                if (!hasPhone() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the sound type to its display name: 1 ringtone, 2 notification, 4 alarm. Any other
     * value throws, so callers must translate action code 3 to type 4 before calling.
     */
    private String getSoundTypeName(int type) {
        int typeNameRes;
        switch (type) {
            case 1:
                typeNameRes = R.string.ringtone;
                break;
            case 2:
                typeNameRes = R.string.notification_sound;
                break;
            case 4:
                typeNameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeNameRes);
    }

    /**
     * A null TelephonyManager counts as having a phone, so the ringtone check passes in that case.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds share text of the form "Title (artist, album, date) uri", keeping only the parts that
     * are present, and wraps it in the listening_to string. Example: title "Ep 1", artist "A",
     * album "B", no date gives "Ep 1 (A, B) " followed by the URI. With no title, only the URI is
     * used, or an empty description if that is empty too.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.date;

                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_album = album != null && album.length() > 0;
                boolean has_date = date != null && date.length() > 0;
                if (has_artist || has_album || has_date) {
                    title += " (";
                    if (has_artist) {
                        title += artist;
                        if (has_album) {
                            title += ", " + album;
                        }
                        if (has_date) {
                            // Dates are parsed from the item's string and formatted with
                            // abbreviated names for the device locale.
                            final Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (has_album) {
                        title += album;
                        if (has_date) {
                            final Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (has_date) {
                        final Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }

                // The title is non-empty on this path, so a single space always separates it from
                // the URI.
                desc = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * The same listener serves both buttons, so it must switch on `which`. The cancel listener
     * covers dismissing by back or by touching outside.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancel_listener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create().show();
    }

    /**
     * Before API 23, writing system settings needed no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * The action code (1 ringtone, 2 notification, 3 alarm) and the row are remembered across
     * permission dialogs and the settings screen. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackId = -1;
    /**
     * If storage writing is already granted, the sound is set at once. Otherwise a rationale
     * dialog or the system prompt is shown, and onRequestPermissionsResult finishes the job using
     * the same code.
     */
    private void requestDownloadPermission(final int requestCode, final int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackId = trackId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                          case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackId = -1;
                          } break;
                          case DialogInterface.BUTTON_POSITIVE: {
                            // The remembered code is reused as the permission request code, so
                            // onRequestPermissionsResult's cases 1 to 3 line up with the action.
                            ActivityCompat.requestPermissions(Podcast24838.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                          } break;
                          default: {
                            pendingRequestCode = -1;
                            pendingTrackId = -1;
                          }
                        }
                    }
                    }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                });
            } else {
                // With no rationale needed, the system prompt is shown directly with the action
                // code as its request code.
                ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // Action code 3 (alarm) maps to sound type 4; codes 1 and 2 map to types of the same
            // number.
            switch (requestCode) {
              case 1:
                  setAsSound(trackId, 1);
                  break;
              case 2:
                  setAsSound(trackId, 2);
                  break;
              case 3:
                  setAsSound(trackId, 4);
                  break;
            }

            pendingRequestCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Shows a rationale, then opens the system "modify system settings" screen for this package
     * with request code 50. onActivityResult picks up from there using the pending fields.
     */
    private void requestSettingsPermission(int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackId = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingTrackId = -1;
                } break;
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                    startActivityForResult(intent, 50);
                } break;
                default: {
                    pendingRequestCode = -1;
                    pendingTrackId = -1;
                }
            }
          }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Once settings access is granted, the storage permission step follows with the saved
            // action and row. A refusal clears both pending values.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackId != -1) {
                    requestDownloadPermission(pendingRequestCode, pendingTrackId);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array (an interrupted request) counts as a denial. Pending values
        // are cleared whatever the outcome, so a later permission result cannot reuse a stale row.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackId, 1);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackId, 2);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackId, 4);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created with the activity, so tasks posted to it run on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;

    // Toggles the current time view on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position. -1 means no position, so 0:00 is shown. While the service
     * reports playing, the runnable posts itself again on the seek bar every 1000 ms; once
     * playback stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * The view is looked up lazily and cached, so calls made before the layout has the view are
     * skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a new task and keeps only the newest in cacheTask, and onStop cancels only
     * that one.
     */
    private void startCacheRefresh() {
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Yields SEQUENTIAL, which every caller stores as the shuffle mode of a playlist it builds or
     * adopts.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * Scrolls to the row index stored by saveScrollState under "listIndex"; with nothing stored,
     * the list opens at row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int list_index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(list_index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). Also stores the
     * playback state name and current track. commit writes synchronously, so the values are on
     * disk before a refresh rebuilds the list.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int first_visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first_visible == -1) {
                first_visible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first_visible);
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
     * Creates the adapter the first time, and later only swaps in the current playlist and cache.
     * It then restores the scroll position and handles pending autoplay. Autoplay is left
     * untouched while the playlist or the service is missing, so onServiceConnected can carry it
     * out later.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast24838);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Autoplay of a specific track starts only if the service is stopped, or paused on a
            // different playlist. A paused track of this same playlist is left alone. The index is
            // reset to -1 in every case, so the request fires at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request the method returns before clearing autoPlayPending;
                // when one is pending, it plays from track 0 under the same stopped or paused
                // rule.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores the enum name under
     * "REPEAT_MODE" in the preferences file named in the call. A null or empty message means no
     * toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    /**
     * Reconciles a new playlist instance with the one the service holds. If the service holds a
     * different playlist, nothing changes and the service keeps its own. Otherwise the current
     * track is found again in the new instance and playback state is copied. The instance is then
     * handed to the service, as it also is when the service held none.
     */
    private void syncAudioServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist service_pl = audioService.getPlaylist();
            if (service_pl != null) {
                Playlist.prepare();
                // Note that the comparison uses the field `this.playlist`, while the index lookup
                // below uses the parameter; every caller passes the field.
                if (!service_pl.matches((Object) this.playlist)) {
                    if (!service_pl.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = service_pl.getCurrentIndex();
                    // Example: the service's current index is 3, but the new instance has a
                    // different item at 3 after an expansion. The item is then searched by
                    // identity, then by URI, and found at 5, so the playlist's current index
                    // becomes 5. If the service has no current item, the index is -1 and is not
                    // applied.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Set before binding and cleared on unbind, so onStart and playTrack do not issue a second
     * bind while one is pending.
     */
    private boolean audioBindRequested = false;
    /**
     * When the service already holds a non-empty playlist that counts as the same, its instance
     * replaces ours so that both share one object. An empty or missing service playlist is given
     * ours instead. A different non-empty playlist is left in place. In all cases a cache refresh
     * follows, then any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                final Playlist service_pl = audioService.getPlaylist();
                if (service_pl != null && service_pl.size() != 0) {
                    if (playlist.isSamePlaylist(service_pl)) {
                        playlist = service_pl;
                        audioService.playerType = 2;
                        audioService.setActive(isAudioEnabled());

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isAudioEnabled());
                }

                startCacheRefresh();

                // Unlike setupAdapter, autoplay here does not check whether the service is stopped
                // or paused; it starts the requested track (or track 0) directly.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            Podcast24838.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Marks the index as current, then, when both the adapter item and the service are available,
     * gives the service this playlist and sends its play action with the index. trackTitleView is
     * cleared so that the next status text looks the view up again. The bind at the end runs only
     * when no connection exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Saved progress from the cache becomes a SEEK_TO extra, so a partly heard episode
                // resumes where it stopped. Only non-negative values are sent.
                final int rp = cacheService.getProgress(item.uri);
                if (rp >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", rp);
                }
            }
            startService(intent);
            trackTitleView = null;

            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * On connect, this selects the shared "audio_cache.dat" and merges in this podcast's file. The
     * resulting LOADED broadcasts trigger a further refresh in the cache receiver. On disconnect,
     * the adapter's cache is set to null so rows stop reading from a dead service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24838_cache.dat");

            // The player is activated only when it is already on this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Track to start once the list and the player are ready, taken from the launching intent's
     * "AutoPlayTrack" extra. -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    private boolean autoPlayPending;

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    /**
     * Sets up the list, restores the track-info and spinner state, reads autoplay from the intent
     * and then obtains the playlist. If the manager is idle, an expandable playlist is loaded in
     * the background; otherwise one is built at once from resources. If the manager is busy, a
     * broadcast will deliver the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24838_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts from the saved "dialog showing" flag and also turns true
            // when an item whose info was being fetched was saved.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These three flags are restored together so that onCreateOptionsMenu shows the
            // refresh item, and the spinner if one was running, the same way as before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Podcast24838_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24838_track_types,
                    R.array.Podcast24838_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day (86,400,000 ms) normally and 0 while the track-info
                // dialog is showing or its info is being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L); // will release icon when finished
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the same path, source, modes and episode class as expandPlaylist, so the
                // list appears without any broadcast.
                Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
                px.path = "Podcast24838/podcast_playlist_407387_214224_24838";
                Playlist.PlaylistExpander tracks = px.fromResources(this, R.array.Podcast24838_track_files,
                        R.array.Podcast24838_track_titles,
                        R.array.Podcast24838_track_descriptions,
                        R.array.Podcast24838_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838_Episode";
                playlist = tracks.build();

                setupAdapter();
            }
        } else {
            // After recreation, the flags already came from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24838_track_types, R.array.Podcast24838_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Playlist is being loaded or expanded in background.
            // Switch on the refresh icon and wait for loading to finish.
            if (Podcast24838_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The playlist receiver handles the outcome.
     */
    private void loadPlaylist(long max_age) {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.action.LOAD",
                null, this, Podcast24838_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24838_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }

    /**
     * Dialog 2 holds the track-info view; dismissing it with OK or by cancelling clears
     * showingTrackInfo, so it is not restored after rotation. Dialog 3 is an indeterminate
     * progress dialog; cancelling it stops the fetch and removes the dialog, so a later showDialog
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so coming back or reloading restores the
        // last visible row.
        saveScrollState();
        retainingConfig = false;
    }

    /**
     * Re-reads the play-mode preference. It binds the audio service with a START action unless a
     * bind exists or is pending. The cache service is started before binding, so it keeps running
     * after onStop unbinds. All four receivers are registered; the null checks pair each
     * registration with onStop's unregistration.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // With the cache already bound, the cache files are selected and merged again, as in
            // cacheConnection, so that records changed while stopped are picked up.
            if (cacheServiceBound && cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24838_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast24838.AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast24838.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast24838.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding. It cancels the
     * refresh task, unbinds the player and resets its flags so that onStart binds again. The cache
     * is detached from the adapter before the service reference is cleared, and a cache save is
     * requested before unbinding. Then the receivers are unregistered, cached views are dropped
     * and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24838_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Requested while cacheService still refers to the bound instance, which is cleared a few
        // lines below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);

            // Leave it running in background for background downloads
            cacheServiceBound = false;
            cacheServiceStarting = false;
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

        // Dropped so that the next lookup finds the views of the current layout.
        this.trackTitleView = null;
        this.progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so that its callback cannot try to show a dialog on a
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror those read in onCreate. The info dialog's scroll offset is captured only while
     * that dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View sv = infoDialogView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Pins the share action to the toolbar when allowed and removes it otherwise. The refresh item
     * is kept only when the playlist can be expanded; if a spinner was requested before the menu
     * existed, it starts now. The base class finishes building the menu with the same inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareIcon) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only when the service is on this playlist and it has a
        // current index.
        MenuItem goto_current = menu.findItem(R.id.goto_current_track);
        if (goto_current != null) {
            final Playlist playlist = this.playlist;
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isSamePlaylist && index != -1) {
                    enable = true;
                }
            }
            goto_current.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled when it consumed the item; anything unhandled goes to the base class.
     * Repeat-mode items do nothing without a playlist, so they also fall through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        } break;

        case R.id.goto_current_track: {
            Playlist playlist = this.playlist;
            // The episode screen opens on the current index only when the service is on this
            // playlist. Otherwise a "no current track" toast is shown, and the item still counts
            // as handled.
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isSamePlaylist && index != -1) {
                    Intent intent = new Intent(this, Podcast24838_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast24838_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                }
            }

            if (!handled) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        } break;

        case R.id.refresh: {
            // Save current scroll position to preferences
            saveScrollState();

            // Refresh playlist
            expandPlaylist();

            Analytics.logEvent("Podcast", "Refresh", "Podcast24838");

            handled = true;
        } break;

        case R.id.share: {
            String desc = "";
            // An active service supplies the now-playing text (unless it is the "no track"
            // placeholder) followed by the current URI. Otherwise the playlist's current item is
            // described, and finally the app name is used.
            if (audioService != null && audioService.isActive()) {
                final String t = audioService.getNowPlayingText();
                if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, t);
                }

                AudioItem current = audioService.getCurrentItem();
                if (current != null) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                desc = describeItem(playlist.getCurrentItem());
            }

            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AppUtils.getAppName(this, sourceTitleId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(sendIntent);
            handled = true;
        } break;

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } break;

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } break;

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } break;

        case R.id.shuffle_mode_off: {
        } break;

        case R.id.shuffle_mode_on: {
        } break;

        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row index and the group id is the action code, both set in
     * onCreateItemContextMenu. An id of -1 did not come from that menu and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int group_id = item.getGroupId();
        switch (group_id) {
            case 6: { // show track info
                // Stores the item, then showDialog(3) starts the fetch in onPrepareDialog.
                if (playlist != null) {
                    final AudioItem info_item = playlist.getItem(index);
                    if (info_item != null) {
                        trackInfoItem = info_item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            } break;

            case 1: { // ringtone
                // Every sound action runs the same chain: settings permission if needed, then
                // storage permission, then setAsSound. Action codes 1, 2 and 3 become sound types
                // 1, 2 and 4. Nothing happens while the matching allowed flag is false.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
            } break;

            case 2: { // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
            } break;

            case 3: { // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
            } break;

            case 4: { // share
                // The shared text comes from describeItem for the chosen row; missing playlists or
                // items show a toast instead of a share sheet.
                if (showShareAction) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem share_item = playlist.getItem(index);
                        if (share_item != null) {
                            String desc = describeItem(share_item);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppUtils.getAppName(this, sourceTitleId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            } break;

            case 11: { // download and play
                // Only remote, non-live items are accepted. The pending play intent gets a fresh
                // request code. With the cache bound, the download starts with autoplay at once;
                // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and the pending
                // intent to the cache service.
                final Playlist playlist = this.playlist;
                if (playlist != null) {
                    final AudioItem item_to_play = playlist.getItem(index);
                    if (item_to_play != null && item_to_play.isRemote() && !item_to_play.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        PendingIntent pi = buildPendingPlayIntent(this, playlist, index,
                                item_to_play.title, requestCode);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(item_to_play.uri, false, true, pi);
                            } else {
                                Intent download_intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item_to_play.uri);
                                download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
                                startService(download_intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24838");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            case 12: { // download
                // Follows the same two routes as download-and-play, but with autoplay off and no
                // pending play intent.
                if (playlist != null) {
                    final AudioItem download_item = playlist.getItem(index);
                    if (download_item != null && download_item.isRemote() && !download_item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent download_intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", download_item.uri);
                            download_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(download_intent);
                        } else {
                            cacheService.startDownload(download_item.uri, false);
                        }
                    }
                }
            } break;

            case 13: { // cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem cancel_item = playlist.getItem(index);
                    if (cancel_item != null) {
                        cacheService.cancelDownload(cancel_item.uri);
                    }
                }
            } break;

            // Stream and play both go through playTrack, which lets the service decide between the
            // network and a local copy.
            case 14: // stream
            case 15: { // play
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast24838");
            } break;

            case 16: { // pause
                // Pause and stop are sent only when the row is the service's current item on this
                // playlist, so a stale menu cannot pause another podcast.
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;

            case 17: { // stop
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;

            case 18: { // rewind to start
                // For the current row, the player seeks to 0 and the cache's saved progress is
                // reset. For any other row, only the saved progress is reset, which needs a bound
                // cache. The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean seek_attempted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        seek_attempted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        seek_attempted = true;
                    }
                    if (seek_attempted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            case 19: { // delete
                // Deletion goes straight to the bound cache, or else through a DELETE intent with
                // the URI. The DELETED broadcast then triggers the toast in the cache receiver.
                if (playlist != null) {
                    final AudioItem delete_item = playlist.getItem(index);
                    if (delete_item != null) {
                        if (cacheService == null) {
                            Intent delete_intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", delete_item.uri);
                            startService(delete_intent);
                        } else {
                            cacheService.deleteItem(delete_item.uri);
                        }
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The text is stored first, so it survives recreation even when the title view is not
     * available yet.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * While these stay false, context actions 1 to 3 (ringtone, notification and alarm) do
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean showShareAction = true;
    private boolean showShareIcon = true;

    /**
     * Only expandable playlists are refreshed when coming back from the stopped state. An EXPANDED
     * status triggers a fresh expansion, SAVED reloads the file with a one-day maximum age, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            final PlaylistStatus status = Podcast24838_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * True only when the service's playlist counts as the same as ours. The audio receiver and the
     * prev/next buttons depend on this to avoid acting on another podcast.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * For dialog 2, this fills each section and hides any section whose text is empty, together
     * with its heading and divider. For dialog 3, it starts the fetch that suits the item: a
     * stream download for live streams, asset tags for bundled files, a remote fetch otherwise.
     * With no item, an error is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                final TextView title_text = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (title_text != null) {
                    title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                final View artist_heading = infoDialogView.findViewById(R.id.artist_heading);
                final View artist_line = infoDialogView.findViewById(R.id.artist_line);
                final TextView artist_text = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) artist_heading.setVisibility(View.GONE);
                    if (artist_line != null) artist_line.setVisibility(View.GONE);
                    if (artist_text != null) artist_text.setVisibility(View.GONE);
                }

                final View album_heading = infoDialogView.findViewById(R.id.album_heading);
                final View album_line = infoDialogView.findViewById(R.id.album_line);
                final TextView album_text = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null) album_line.setVisibility(View.VISIBLE);
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) album_heading.setVisibility(View.GONE);
                    if (album_line != null) album_line.setVisibility(View.GONE);
                    if (album_text != null) album_text.setVisibility(View.GONE);
                }

                final View year_heading = infoDialogView.findViewById(R.id.year_heading);
                final View year_line = infoDialogView.findViewById(R.id.year_line);
                final TextView year_text = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null) year_line.setVisibility(View.VISIBLE);
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) year_heading.setVisibility(View.GONE);
                    if (year_line != null) year_line.setVisibility(View.GONE);
                    if (year_text != null) year_text.setVisibility(View.GONE);
                }

                final View shoutcast_heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                final View shoutcast_line = infoDialogView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast_text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast_text != null) shoutcast_text.setVisibility(View.GONE);
                }

                final View description_heading = infoDialogView.findViewById(R.id.description_heading);
                final View description_line = infoDialogView.findViewById(R.id.description_line);
                final TextView description_text = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null) description_line.setVisibility(View.VISIBLE);
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so that it runs after the dialog has
                            // laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null) description_heading.setVisibility(View.GONE);
                    if (description_line != null) description_line.setVisibility(View.GONE);
                    if (description_text != null) description_text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml skips the network and shows empty
                    // info right away. Example: a stream that failed with -1 before gets the basic
                    // dialog directly the next time.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final TrackInfoListener listener = new TrackInfoListener(this, item);
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = item;
                final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask aitask = new AssetInfoTask(callback);
                    trackInfoTask = aitask;
                    try {
                        String track_url = item.uri;
                        String playlist_folder = playlist != null ? playlist.folder : null;
                        // Example: folder "f" with URI "a.mp3" opens asset "f/a.mp3". A null or
                        // empty folder opens "a.mp3" as it is.
                        String asset_path = playlist_folder != null && !"".equals(playlist_folder)
                                ? playlist_folder + "/" + track_url : track_url;
                        aitask.execute(getAssets().openFd(asset_path));
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                    }
                    return;
                }

                RemoteInfoTask ritask = new RemoteInfoTask(callback);
                trackInfoTask = ritask;
                ritask.execute(item.uri);
                return;
            }

            if (handler != null) {
                handler.post(new ShowTrackInfoErrorTask(this));
            }
        }
    }

    /* package */ void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The empty sentinel is compared by identity. Otherwise the title gains the stream's song
     * title after a blank line, and the stream block lists status, listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always cleared, so those sections stay
     * hidden for streams.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

            shoutcast =
                    getString(info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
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
     * A null or empty path, or no bound cache, counts as not cached. The service maps the stored
     * name to a full path, and the file must exist there.
     */
    static boolean isCachedFile(Podcast24838 activity, String path) {
        AudioCacheService service = activity.cacheService;
        if ((service == null) || (path == null)) {
            return false;
        }
        if (path.length() <= 0) {
            return false;
        }

        return (new File(service.getFilePath(path))).exists();
    }

    /**
     * True for any non-null URL other than the last one that failed; null is never new.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }
    /**
     * Managed dialog ids: 2 is the info dialog and 3 the "getting info" progress dialog.
     * onPrepareDialog treats each one differently.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Saved scroll offset of the info dialog's text, restored when dialog 2 is prepared.
     */
    int trackInfoScrollY;

    private Playlist playlist;
    private AudioService audioService;

    /**
     * Passed to AppUtils.getAppName when the share text needs a fallback.
     */
    int sourceTitleId = -1;

    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Play starts the playlist's current index (0 without a playlist). Prev and next go to the
     * service when it is on this playlist; otherwise they only move the local cursor and redraw.
     * The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
     * toast at each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewTag = v.getId();
            if (viewTag == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24838");
                }
            } else if (viewTag == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewTag == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewTag == R.id.prev) {
                /* Skip to the previous song */
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewTag == R.id.next) {
                /* Skip to the next song */
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewTag == R.id.indicator_shuffle) {
            } else if (viewTag == R.id.indicator_repeat) {
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                } break;
                default:
                    break;
                }
            }
        }
    }

    private CacheSnapshot cacheListener;

    @Override
    protected final void onPositionChanged(int resultCode, int requestCode) {
        // A result code of -1 is ignored, so the last other code is kept.
        if (resultCode != -1) {
            pendingResultCode = resultCode;
        }
    }

    private int pendingResultCode;

    /**
     * Listener for the live-stream info download. Error codes -3 and -1 record the URL in
     * lastBadHtml, so later requests for it skip the network. Received info goes to showTrackInfo.
     */
    static final class TrackInfoListener implements Downloader.DownloadListener2
    {
        final Podcast24838 podcast;
        final AudioItem item;

        TrackInfoListener(Podcast24838 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String url, int seconds)
        {
            if (seconds == -3 || seconds == -1)
                podcast.lastBadHtml = url;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo)
        {
            podcast.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Fallback used when an asset cannot be opened: it replaces the progress dialog with an info
     * dialog that shows only the title and description.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Podcast24838 podcast;
        final AudioItem item;

        ShowTrackInfoTask(Podcast24838 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_GET_TRACK_INFO);
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
                podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fills the track info fields from a file's tags and shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {
        final Podcast24838 podcast;
        final AudioItem item;

        TrackInfoCallback(Podcast24838 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            // Unlike showTrackInfo, this runs the dialog swap directly, without posting to the
            // handler. A null result leaves artist, album and year empty so those sections are
            // hidden, and the scroll offset resets so the description starts at the top.
            podcast.removeDialog(DIALOG_GET_TRACK_INFO);
            podcast.trackInfoTitle = item.title;
            if (info != null) {
                podcast.trackInfoArtist = info.artist;
                podcast.trackInfoAlbum = info.album;
                podcast.trackInfoYear = info.year;
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
