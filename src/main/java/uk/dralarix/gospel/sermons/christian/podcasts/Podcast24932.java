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
 * Passes itself three times to the PlaylistAdapter it creates in refreshList, so row taps and
 * context-menu requests come back here as playlist indices.
 */
public class Podcast24932 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
     * the download and download-and-play entries but still offers streaming.
     */
    private static boolean downloadOptionsEnabled = true;

    // Private stuff
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Last message passed to showStatus; it is written to the saved state and shown again by
     * onCreate after the activity is recreated.
     */
    private String statusText;

    // Member variables
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from playerConnection.onServiceConnected until onStop unbinds or the service
     * disconnects; together with serviceStarting it stops onStart and playTrack from binding a
     * second time.
     */
    private boolean serviceBound = false;

    /**
     * Taken from the binder in playerConnection and set to null in onDestroy; it stays null until
     * the first connection.
     */
    private AudioService playerService;
    /**
     * Registered in onStart and unregistered and set to null in onStop; the null check in onStart
     * means it is registered once per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set as soon as a bind is requested, before the connection callback arrives, so a second
     * onStart or playTrack does not issue another bind; onStop clears it along with serviceBound.
     */
    private boolean serviceStarting = false;

    /**
     * Set by cacheConnection and cleared in onStop after unbinding; until then menus, playTrack
     * and the adapter go without cache data or fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Listens for download, delete, load and error broadcasts from the cache service; its lifetime
     * matches audioReceiver.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Listens for the ringtone service's result broadcasts; same registration cycle as the other
     * receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives load, expand, save and error broadcasts from the playlist manager and installs the
     * resulting playlist.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Passed to AppUtils.getAppName when building the default share text, used when no track
     * description is available.
     */
    int fallbackId = -1;
    /**
     * The playlist shown in the list. It is replaced by the player's own instance when both
     * describe the same playlist (playerConnection), and by the manager's playlist after a load or
     * expand broadcast.
     */
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * Holds the most recently started CacheRefreshTask; onStop cancels whichever task it holds so
     * the background loop stops between items.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Inflated once per creation of dialog 2 in onCreateDialog and filled again on every showing
     * by onPrepareDialog; it is also read in onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is captured from the live scroll view in
     * onSaveInstanceState, restored in onCreate, reapplied after the description is set, and reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays; they survive recreation through the saved
     * state, and an empty or null value hides the matching row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched: set by context-menu group 6 before dialog 3 is
     * shown, and cleared when the info arrives, the fetch fails or the progress dialog is
     * cancelled. It is saved as a Parcelable, and a restored value makes onCreate treat track info
     * as active.
     */
    AudioItem pendingItem;
    /**
     * Fetch task for pendingItem, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it is compared in isNewHtml; saved and restored under the key
     * "LastBad7Html". A live stream whose uri equals it gets empty track info without a fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must load or expand; it
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit auto-play index is set, refreshList or the player connection
     * starts track 0; onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true; while it is null,
     * showRefreshSpinner records a request instead of animating.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request that arrived before the menu existed; onCreateOptionsMenu honours it once
     * refreshItem is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be visible; both of that dialog's OK and cancel
     * handlers clear it, and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Pending ringtone request: the kind is 1, 2 or 3 for ringtone, notification or alarm, and the
     * type holds the playlist index. -1 in either field means nothing is pending. The pair must
     * survive the trip through the write-settings screen and the permission dialog.
     */
    private int pendingPermissionKind = -1;
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * One toast is reused so quick repeat-mode changes replace the shown text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    private int sentinelX = -536870913;
    private int sentinelY = -536870913;

    // Controller stuff
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last position reported through onPositionChanged; reports of -1 leave it unchanged.
     */
    private int lastSeekPosition;

    /**
     * Each flag gates its group (1, 2 or 3) in onContextItemSelected; a disabled group breaks out
     * without doing anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry (group 4) in the context menu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is pinned as an icon or
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Cache-service counterparts of serviceBound and serviceStarting, cleared together in onStop.
     */
    private boolean cacheBound;
    private boolean cacheStarting;

    /**
     * Created when the activity is constructed on the UI thread, so runnables posted from task
     * callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    // Fields for adjusting for configuration changes
    private int lastRotation = -1;

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored. The playlist is published through the manager's static
        // setter so the episode screen opens on the same instance, and the launch is handed to the
        // interstitial loader instead of starting directly.
        if(index < 0) return;
        Intent intent = new Intent(this, Podcast24932_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24932_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // With no playlist or an out-of-range index the menu is left empty, with no header and no
        // share entry.
        if(playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        // A null item still gets a generic header, and every later entry that reads the item
        // checks it first.
        if(item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service none of the play or download entries can be decided, so
        // only share may be added.
        if(cacheService != null) {
            // This first branch is for remote episodes that have no local copy yet; local files
            // and already cached episodes use the play/pause/stop branch below.
            if(item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                if(downloadOptionsEnabled) {
                    CacheItem.CacheStatus downloadStatus = cacheService.getStatus(item.uri);
                    // Download is offered only when nothing is queued, running, finished or
                    // playing for this uri; a STREAMING item can still be downloaded, but
                    // download-and-play is hidden for it.
                    boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheStatus.PLAYING;
                    if(canDownload) {
                        if(cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                if(cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                // Streaming is hidden while streaming, downloading, downloaded or playing; for
                // example, a QUEUED item still offers both Stream and Cancel-free Download options
                // except Download itself.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if(canStream) {
                    menu.add(14, index, 0, R.string.audio_context_menu_stream);
                }
                // Active means the player holds this same playlist and this index is its current
                // track; pause, stop and the player-based rewind depend on it.
                boolean isActive = playerService != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
                if(isActive && playerService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                // Rewind is offered when the player is past position 0, or, for an inactive item,
                // when the cache has a saved progress above 0 that playTrack would otherwise
                // resume from.
                if(isActive && (playerService.isPlaying() || playerService.isPaused())) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if(playerService != null && playerService.getPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if(cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // For local or cached items the decision uses the playlist's recorded
                // playbackState instead of querying the player, which addPlaylistToPlayer copies
                // in from the service.
                boolean isActive = playerService != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered unless this exact item is active and Playing, so an active but
                // paused item gets Play, Stop and possibly Rewind.
                if(!isActive || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                if(isActive) {
                    if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Any active state except Stopped, including Preparing and Paused, offers
                    // Stop.
                    if(playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    if(playerService != null && playerService.getPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if(cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache reports a local file for the uri.
                if(item != null && cacheService.hasLocalFile(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if(shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // Hands the playlist to the player, keeping the player's current track selected when it is the same list
    private void addPlaylistToPlayer(Playlist localPlaylist) {
        // Nothing happens without a player or a playlist; with a player that has no playlist yet,
        // the local one is installed directly.
        if(playerService != null && localPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if(playerPlaylist != null) {
                Playlist.prepare();
                if(!playerPlaylist.matches((Object) playlist)) {
                    // A player busy with a different playlist keeps it: the method returns before
                    // setPlaylist, so another podcast's playback is not replaced.
                    if(!playerPlaylist.isSamePlaylist(localPlaylist)) return;
                    // The player's index is trusted only if the local item at that index is the
                    // same as the player's current item; otherwise the current item is looked up
                    // by identity and then by uri. For example, if the player says 4 but the item
                    // now sits at 6 after a feed refresh, indexOf finds 6; if it is gone from the
                    // new list, the result is -1.
                    int trackIndex = playerPlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(localPlaylist.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = localPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = localPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so an unmatched track leaves the local
                    // playlist's current index as it was.
                    if(localPlaylist.isValidIndex(trackIndex)) {
                        localPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the player's state so context menus built from playlist.playbackState
                // match what the service is doing.
                localPlaylist.playbackState = playerService.getState();
            }
            playerService.setPlaylist(localPlaylist);
            // Player type 2 is the value used throughout for this screen's playback, in service
            // intents as well as on the service field.
            playerService.playerType = 2;
        }
    }

    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Wraps the play intent as a service PendingIntent under the caller's request code; group
        // 11 hands it to the cache service so playback starts after the download.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Sent to AudioService with the PLAY action; track index, player type 2 and the playlist
        // manager's action prefix are always included, the playlist id only when a playlist
        // exists, and the title only when non-empty.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24932_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // Also embeds a PendingIntent for the manager's load request of this podcast's playlist
        // file; RequestCodes.next() gives it its own request code, so it does not reuse a
        // PendingIntent for an intent that differs only in extras.
        Intent loadIntent = Podcast24932_PlaylistManager.createLoadIntent(context, "Podcast24932_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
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
        return getString(R.string.Podcast24932_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ad display is decided by the shared static gate with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Adds the banner into contentAdLayout after the superclass's own ad loading; onCreate
        // also loads the same banner directly.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///
    /// Activity Callbacks
    ///

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission was granted and a ringtone request is still pending, the flow continues to
        // the storage-permission step; if it was refused, the pending request is dropped.
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingPermissionKind != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionKind, pendingPermissionType);
                    }
                } else {
                    pendingPermissionKind = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each branch returns once handled. Play, pause and stop do nothing without a bound
        // player, because their checks fall through to ids that do not match.
        if(view == null) return;
        int id = view.getId();
        if(id == R.id.play) {
            if(playerService != null) {
                // The playlist is handed to the player before the PLAY intent so the index in the
                // intent refers to this list; without a playlist the index sent is 0.
                playerService.setPlaylist(playlist);
                playerService.playerType = 2;
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24932");
                return;
            }
        }
        if(id == R.id.pause) {
            if(playerService != null) {
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                return;
            }
        }
        if(id == R.id.stop) {
            if(playerService != null) {
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                return;
            }
        }
        if(id == R.id.prev) {
            // When the player holds this playlist the service changes track; otherwise only the
            // list's current index moves and the rows are redrawn, and nothing plays.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                return;
            }
            if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                return;
            }
            if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(id == R.id.indicator_shuffle) {
            return;
        }
        if(id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast at
            // each step; with no playlist the mode counts as OFF, so the first tap selects
            // ONE_TRACK.
            Playlist.RepeatMode curMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(curMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index stored by onCreateItemContextMenu, and the group id
        // selects the action; -1 or an unknown group goes to the superclass.
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
                case 1:
                    if(!ringtoneAllowed) break;
                    // Write-settings access (needed only from Android M on) comes first, then the
                    // storage permission, and only then setRingtone; each step records the kind
                    // and index so the next one can resume.
                    if(canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if(!notificationAllowed) break;
                    if(canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if(!alarmAllowed) break;
                    if(canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if(!shareEnabled) break;
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if(selectedItem != null) {
                            String text = describeItem(selectedItem);
                            // When describeItem yields empty text, the share falls back to the app
                            // name.
                            if(text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) startActivity(intent);
                    break;
                case 12:{
                    if(playlist == null) break;
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only remote, non-live items can be downloaded; a live stream or a local item
                    // leaves the menu closed without action.
                    if(selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream()) break;
                    // Without a bound cache service the request travels as a DOWNLOAD intent that
                    // also starts the service; AUTOPLAY false means the file is only stored.
                    if(cacheService == null) {
                        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    } else {
                        cacheService.startDownload(selectedItem.uri, false);
                    }
                    break;
                }
                case 11:{
                    if(playlist == null) break;
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream()) break;

                    // A fresh request code keeps this play PendingIntent distinct from earlier
                    // ones, so a later download-and-play does not pick up an older index or title.
                    int reqCode = RequestCodes.next();
                    PendingIntent playPendingIntent = buildPendingPlayIntent(this, playlist, itemId, selectedItem.title, reqCode);
                    if(playPendingIntent != null) {
                        // The bound service and the intent path carry the same data: the uri,
                        // autoplay set to true, and the PendingIntent to fire once the download
                        // completes.
                        if(cacheService != null) {
                            cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        Analytics.logEvent("Podcast", "Play", "Podcast24932");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 13:{
                    // Cancelling needs the bound service; with no connection the selection is
                    // consumed silently.
                    if(playlist == null || cacheService == null) break;
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem == null) break;
                    cacheService.cancelDownload(selectedItem.uri);
                    break;
                }
                case 6:{
                    if(playlist == null) break;
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem == null) break;
                    // Only records the item; showing dialog 3 triggers onPrepareDialog, which
                    // chooses and starts the fetch for it.
                    pendingItem = selectedItem;
                    showDialog(3);
                    break;
                }
                case 14:
                case 15:{
                    // Stream and Play both go through playTrack, which resumes from any progress
                    // the cache has saved.
                    playTrack(itemId);
                    Analytics.logEvent("Podcast", "Play", "Podcast24932");
                    break;
                }
                case 16:{
                    // Pause acts only on the player's current track in this same playlist; any
                    // other index is consumed without effect.
                    if(playerService == null || playlist == null || !playlist.isSamePlaylist(playerService.getPlaylist()) || !playlist.isCurrentIndex(itemId))
                        break;
                    playerService.playerType = 2;
                    playerService.setActive(true);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    break;
                }
                case 17:{
                    if(playerService == null || playlist == null || !playlist.isSamePlaylist(playerService.getPlaylist()) || !playlist.isCurrentIndex(itemId))
                        break;
                    playerService.playerType = 2;
                    playerService.setActive(true);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    break;
                }
                case 18:{
                    if(playerService == null || playlist == null) break;
                    boolean isTrackRewound = false;
                    // For the current track the player seeks to 0 and the saved progress is
                    // cleared; for any other track only the saved progress is cleared, so the next
                    // playTrack sends SEEK_TO 0.
                    if(playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.playerType = 2;
                        playerService.setActive(true);
                        playerService.seekTo(0);
                        if(cacheService != null) cacheService.setProgress(playlist.getUri(itemId), 0);
                        isTrackRewound = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        isTrackRewound = true;
                    }
                    // Redraws the rows so progress indicators reflect the reset.
                    if(isTrackRewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 19:{
                    if(playlist == null) break;
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Deletes through the bound service, or with a DELETE intent when the service
                    // is not connected.
                    if(cacheService != null && selectedItem != null) {
                        cacheService.deleteItem(selectedItem.uri);
                    } else if(selectedItem != null) {
                        Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void playTrack(int index) {
        // The current index is set even when nothing can play, so the list shows the selection.
        if(playlist != null) playlist.setCurrentIndex(index);
        AudioItem startItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so nothing plays before refreshList has created an
        // adapter, and nothing plays without a bound player either.
        if(adapter != null) startItem = (AudioItem) adapter.getItem(index);
        if(startItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 2;
            playerService.setActive(true);
            Intent startIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if(cacheService != null) {
                // A saved progress of 0 or more is sent as SEEK_TO; for example, a saved value of
                // 90000 resumes at 90000, and a negative value lets the player start at its
                // default.
                int seekPos = cacheService.getProgress(startItem.uri);
                if(seekPos >= 0) {
                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
                }
            }
            startService(startIntent);
            // Clearing the cached view makes the next showStatus look up the title view again.
            trackTitleView = null;
            // Binds after starting when no connection exists yet, marking serviceStarting so
            // onStart does not bind again.
            if(!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24932_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoActive;

        // Restores what onSaveInstanceState wrote, using the same keys; statusText is shown again
        // right away.
        if(savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was interrupted, so track info counts
            // as active for the playlist load below.
            if(pendingItem != null) trackInfoActive = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) showStatus(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // An AutoPlayTrack extra of 0 or more is kept until the playlist and the player are
            // both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its result
        // arrives through playlistReceiver.
        if(!Podcast24932_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24932_track_types, R.array.Podcast24932_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are loaded with a one-day maximum age, or with 0 when the
                // track-info dialog was showing or pending.
                long maxAge = !showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with manual source, repeat off and the episode activity as item class, then
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24932/podcast_playlist_407387_214224_24932";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Podcast24932_track_files, R.array.Podcast24932_track_titles, R.array.Podcast24932_track_descriptions, R.array.Podcast24932_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932_Episode";
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // On a fresh start the flags are computed here, because the branch above was
                // skipped; after recreation they were already restored from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24932_track_types, R.array.Podcast24932_track_files);
            }
            if(Podcast24932_PlaylistManager.isExpanding(this)) showRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while
        // info is fetched; other ids go to the superclass.
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Clearing the flag keeps the dialog from being treated as showing
                                // after a recreation.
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
            case 3:
                final ProgressDialog dialogD = new ProgressDialog(this);
                dialog = dialogD;
                dialogD.setMessage(getString(R.string.getting_track_info));
                dialogD.setIndeterminate(true);
                dialogD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the fetch, drops the pending item
                        // and removes the dialog, so the next showDialog(3) creates it again.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When enabled, the share item is pinned as an always-visible icon; otherwise it is
        // removed from the menu.
        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        // Keeps the refresh item only when needed and starts a spinner requested before the menu
        // existed; without it refreshItem is null and spinner calls are recorded instead.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight track-info fetch so its listener does not post work after
        // destruction; the service binding itself was already released in onStop.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledHere = false;
        switch(item.getItemId()) {
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handledHere = true;
                break;
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    // Menu-driven repeat changes pass a null message, so no toast appears; without
                    // a playlist the item is not handled here and goes to the superclass.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledHere = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledHere = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledHere = true;
                }
                break;
            case R.id.goto_current_track: {
                Intent intent = null;
                // Uses the same test as onPrepareOptionsMenu for the item's visibility; when it
                // fails, a toast says there is no current track.
                if(playlist != null && playerService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if(playingThisPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast24932_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24932_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if(intent != null) {
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handledHere = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // While the player is active, the text is the listening-to string for the
                // now-playing text, followed by a space and the current item's uri; a now-playing
                // text equal to the no-track string is skipped, leaving only the uri.
                if(playerService != null && playerService.isActive()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if(currentItem != null) {
                        if(text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if(text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handledHere = true;
                break;
            }
            case R.id.refresh:
                // Saves the scroll position first so refreshList can restore it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24932");
                handledHere = true;
                break;
            case R.id.stop:
                if(playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handledHere = true;
                break;
        }
        // Items not handled above, including repeat items when there is no playlist, go to the
        // superclass.
        return handledHere || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the scroll position survives leaving the screen, not only a refresh.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View labelLine;
        View labelView;
        // Dialog 2 fills its rows from the track strings; dialog 3 starts the fetch for
        // pendingItem.
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // The title row is always shown, with a placeholder when the title is empty.
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                labelLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row shows or hides its heading, divider line and text together, so
                // an empty artist leaves no orphan heading; album, year, shoutcast and description
                // follow the same pattern below.
                if(trackArtist != null && trackArtist.length() > 0) {
                    if(labelView != null) labelView.setVisibility(View.VISIBLE);
                    if(labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) labelView.setVisibility(View.GONE);
                    if(labelLine != null) labelLine.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                labelLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0) {
                    if(labelView != null) labelView.setVisibility(View.VISIBLE);
                    if(labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) labelView.setVisibility(View.GONE);
                    if(labelLine != null) labelLine.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                labelLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0) {
                    if(labelView != null) labelView.setVisibility(View.VISIBLE);
                    if(labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) labelView.setVisibility(View.GONE);
                    if(labelLine != null) labelLine.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(labelView != null) labelView.setVisibility(View.VISIBLE);
                    if(labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) labelView.setVisibility(View.GONE);
                    if(labelLine != null) labelLine.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                labelLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0) {
                    if(labelView != null) labelView.setVisibility(View.VISIBLE);
                    if(labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the freshly set description has been
                            // laid out; scrolling before layout would stop at the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(labelView != null) labelView.setVisibility(View.GONE);
                    if(labelLine != null) labelLine.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem pending = pendingItem;
            if(pending != null) {
                // A live stream is fetched with Downloader unless its uri equals lastBadHtml, in
                // which case empty info is shown at once without a network request.
                if(pending.type.isLiveStream()) {
                    if(isNewHtml(pending.uri)) {
                        pendingItem = pending;
                        TrackInfoTask.Listener trackInfoTaskListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(pending, info);
                            }
                        };
                        Downloader task = new Downloader(trackInfoTaskListener);
                        pendingTask = task;
                        task.execute(pending.uri);
                        return;
                    }

                    showTrackInfo(pending, TrackInfo2.empty());
                    return;
                }
                pendingItem = pending;
                TrackInfoTask.Listener trackInfoTaskListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(pending, info);
                    }
                };
                // Asset items are opened from the APK assets, prefixed with the playlist folder
                // when one is set; for example, folder "Podcast24932" and uri "a.mp3" give the
                // path "Podcast24932/a.mp3".
                if(pending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackInfoTaskListener);
                    pendingTask = task;
                    try {
                        String path = pending.uri;
                        String parent = playlist != null ? playlist.folder : null;
                        if(parent != null && !"".equals(parent)) path = parent + "/" + path;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showStatus(pending.uri);
                            }
                        });
                        return;
                    }
                }
                // Every other item is fetched remotely by its uri.
                RemoteInfoTask task = new RemoteInfoTask(trackInfoTaskListener);
                pendingTask = task;
                task.execute(pending.uri);
                return;
            }
            // With no pending item, the dialog is removed on the next handler turn, after this
            // prepare call has returned.
            if(handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // False for null and for the last recorded value, so the same uri is not fetched again.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem ai, final TrackInfo2 ti) {
        // Pending references are cleared at once, because this may run from a task callback; the
        // UI work is posted to the handler.
        pendingTask = null;
        pendingItem = null;
        if(handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String nl = System.getProperty("line.separator");
                // Missing or empty info (compared by identity with the shared empty instance)
                // gives just the item title, and an empty shoutcast string hides that row.
                if(ti == null || ti == TrackInfo2.empty()) {
                    trackTitle = ai.title;
                    trackShoutcast = "";
                } else {
                    // Otherwise the title becomes the item title, two line breaks and the song
                    // title, and the shoutcast row lists the online status, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate on five lines.
                    trackTitle = ti.getSongTitle().length() > 0 ? ai.title + nl + nl + ti.getSongTitle() : ai.title;
                    trackShoutcast =
                            getString(ti.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                    getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + nl +
                                    getString(R.string.metadata_peak_listeners, ti.peakListeners) + nl +
                                    getString(R.string.metadata_max_listeners, ti.maxListeners) + nl +
                                    getString(R.string.metadata_bitrate, ti.bitrate);
                }
                // Artist, album and year are blanked so that rows left over from an earlier item
                // stay hidden.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = ai.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                // dialog views.
                showDialog(2);
                isNewHtml(ai.uri);
            }
        });
    }

    private void showStatus(String status) {
        // Stored before the view lookup so the text is saved even when the title view is not in
        // the layout.
        statusText = status;
        if(trackTitleView == null) {
            // The view is looked up once and cached; playTrack and onStop reset the cache.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) trackTitleView.setText(status);
    }

    private void showCurrentTime(String time) {
        if(currentTimeView == null) {
            // Same lazy lookup as the title view; it is also read by the blink runnable.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) currentTimeView.setText(time);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if(gotoItem != null) {
            boolean visible = false;
            // The jump-to-current-track item is visible only when the player holds this playlist
            // and it has a current index; supportInvalidateOptionsMenu after a connection or load
            // re-runs this.
            if(playlist != null && playerService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if(playingThisPlaylist && trackIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the pending kinds 1 to 3 set by requestStoragePermission, and
        // pendingPermissionType still holds the item index; a denial or an empty result array sets
        // nothing.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingPermissionKind = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart: an EXPANDED status re-expands, a
        // SAVED status reloads with a one-day maximum age, and any other status does nothing.
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast24932_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in flight, so its presence alone tells
        // onCreate a fetch was interrupted.
        if(pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so a change made in PodcastPreferences applies on return.
        streamMode = PodcastPreferences.getPlayMode(this);

        // The player is bound only, with the START action and auto-create; playback later starts
        // it through startService intents.
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound && !cacheStarting) {
            cacheStarting = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if(cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24932_cache.dat");
        }

        // The four receivers are registered with the local broadcast manager only while the
        // activity is started, so no UI update arrives after onStop; the null checks prevent
        // double registration.
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the same file.
        if(playlistExpandable && !Podcast24932_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the refresh loop at its next isCancelled check, before the cache
        // service reference is dropped below.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The adapter releases its cache reference before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null) adapter.setCache((CacheSnapshot) null);

        // The save request comes before unbinding so it receives the still-bound service reference
        // rather than null.
        AudioCacheService.requestSaveCache(this, cacheService);

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }

        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopProgressSpinner();
    }

    private void expandPlaylist() {
        // The manager expands the feed from the resource ids and saves the result to the playlist
        // file afterwards, as SAVE_AFTER_EXPANDING asks.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24932_PlaylistManager.class);
        // A template built without track data but with the same path, source, modes and item class
        // is published first, so the manager has the settings for the playlist it expands.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
        template.path = "Podcast24932/podcast_playlist_407387_214224_24932";
        template.source = Playlist.PlaylistSource.MANUAL;
        template.shuffleMode = currentShuffleMode();
        template.repeatMode = Playlist.RepeatMode.OFF;
        template.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932_Episode";
        Podcast24932_PlaylistManager.setCurrentPlaylist(template.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24932_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24932_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24932_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24932_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24932_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when an EXPANDED or an ERROR_EXPANDING broadcast arrives.
        showRefreshSpinner();
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode ret = Playlist.ShuffleMode.SEQUENTIAL;
        if(ret == null) {
            if(playlist != null) {
                ret = playlist.shuffleMode;
            } else if (playerService != null) {
                ret = playerService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    private void refreshList() {
        // The adapter is created on the first call and reused after that; later calls swap in the
        // current playlist and, when bound, the cache service.
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24932));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(cacheService != null) adapter.setCache(cacheService);
            }
        }
        restoreListPosition();

        // Auto-play needs both a playlist and a bound player; otherwise it waits for the player
        // connection, which checks the same requests.
        if(playlist == null || playerService == null) return;
        if(autoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
            // This reads as stopped, or paused on a different playlist; for example, a player
            // paused on this same playlist is resumed by the user instead of restarted. The
            // requested index is cleared either way.
            if(playerService.isStopped() || playerService.isPaused() && !sameList) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if(autoPlayPending) {
            boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
            if(playerService.isStopped() || playerService.isPaused() && !sameList) {
                playTrack(0);
            }
        } else return;
        autoPlayPending = false;
    }

    private void loadPlaylist(long maxPlaylistAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // playlistReceiver expand the feed instead.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.action.LOAD", null, this, Podcast24932_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24932_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    private void showRefreshSpinner() {
        // With no refresh item yet, the request is recorded so onCreateOptionsMenu can start the
        // spinner later.
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgressSpinner() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected final void onPositionChanged(int position, int playerType) {
        // -1 reports are ignored, so the last valid position is kept.
        if(position != -1) lastSeekPosition = position;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the player holds this same playlist, whether or not it is currently
        // playing.
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Below Android M there is no write-settings permission to grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
        // having none, which setRingtone uses to refuse phone ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileOnDisk(String fileName) {
        // Reads the field once into a local, because CacheRefreshTask calls this off the UI thread
        // while onStop may set the field to null.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettings(final int ringtoneType, final int audioItemIndex) {
        // Stores the request before leaving for the system screen; onActivityResult with code 50
        // picks it up again.
        pendingPermissionKind = ringtoneType;
        pendingPermissionType = audioItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package; the result returns
                        // through onActivityResult.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining, or any other button, drops the pending request.
                        pendingPermissionKind = -1;
                        pendingPermissionType = -1;
                        break;
                    default:
                        pendingPermissionKind = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionKind = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private void requestStoragePermission(final int ringtoneType, final int audioItemIndex) {
        pendingPermissionKind = ringtoneType;
        pendingPermissionType = audioItemIndex;
        // Without the storage permission, a rationale dialog appears first when the system asks
        // for one; otherwise the permission is requested directly, using the kind as request code.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24932.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionKind);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionKind = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingPermissionKind = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionKind = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionKind);
            }
        } else {
            // With the permission already granted, setRingtone runs at once, mapping kinds 1, 2
            // and 3 to ringtone, notification and alarm.
            switch(ringtoneType) {
                case 1:
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                default: break;
            }
            pendingPermissionKind = -1;
            pendingPermissionType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, so callers switch on the button argument; dismissing
        // the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the player and to the playlist so they agree whichever one is
        // consulted next.
        if(playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persists the mode name under REPEAT_MODE in that shared preferences file with a
        // synchronous commit.
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message means a silent change, as used by the options menu.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRingtone(int audioItemIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // a phone radio (ringtone only); each failure shows its own toast.
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;
            if(selectedItem != null) {
                if(selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if(!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service gets the item, the playlist folder and the RingtoneManager type;
                    // its outcome is broadcast to ringtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if(item != null) {
            String title = item.title;
            // With a title, the details go in parentheses after it; for example, title "T", album
            // "A", artist "B" and no date give "T (A, B) " followed by the uri.
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            // Dates are parsed from the item's date string and shown in
                            // abbreviated date form; the year only follows a comma when album or
                            // artist came first.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if(title.length() > 0) title += " ";
                trackDescription = title + item.uri;
            } else {
                String path = item.uri;
                if(path != null && path.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.action.SAVE", null, this, Podcast24932_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24932_playlist.json");
        // The playlist is published to the manager before the SAVE intent so the service saves
        // this instance.
        Podcast24932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Scrolls to the saved first row, defaulting to 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if(layoutManager == null) return;
        // NO_POSITION (no row fully visible) is stored as 0; the playback state name and current
        // track are saved with it when a playlist exists.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit(); if(editor == null) return;
            editor.putInt("listIndex", listIndex);
            if(playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }
    /**
     * Index from the AutoPlayTrack extra, or -1 for none; refreshList or the player connection
     * uses and resets it, whichever has a playlist and a player first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes through the binder's serviceRef.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if(playlist != null && playerService != null) {

                Playlist playerPlaylist = playerService.getPlaylist();
                // An empty player receives this playlist. When both hold the same playlist, the
                // player's instance is adopted here and in the adapter so current index and state
                // come from the service. A different playlist is left alone.
                if(playerPlaylist == null || playerPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                    playerService.setActive(true);
                } else if(playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    playerService.playerType = 2;
                    playerService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) adapter.setPlaylist(playerPlaylist);
                }

                // Each connection starts a cache refresh so row status reflects what the player is
                // doing now.
                cacheTask = new CacheRefreshTask();
                if(cacheTask != null) cacheTask.execute();

                // An auto-play deferred from refreshList runs here; an explicit index wins over
                // the track-0 request, and both are cleared.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Re-runs onPrepareOptionsMenu so the jump-to-current-track item reflects the new
            // connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playerService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then the podcast's own cache file is merged
            // in; the LOADED broadcast for either file triggers a further refresh.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24932_cache.dat");

            // Marks the player active again when it is already playing this playlist.
            if(playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())) {
                playerService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setCache(cacheService);

            cacheTask = new CacheRefreshTask();
            if(cacheTask != null) cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Row status indicators are removed with the cache until the next connection.
            cacheBound = false;

            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setCache((CacheSnapshot) null);
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView == null) return;
            // Each tick flips the time display between visible and invisible; it does nothing
            // before the view has been looked up.
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    private boolean blinkOn = false;

    // Moves the seek bar and time display along while the player is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself on the seek bar every 1000 ms only while the player is playing;
            // pausing or stopping ends the loop until it is posted again.
            if(playerService == null) return;
            if(seekBar == null) return;
            int position = playerService.getPosition();
            if(position != -1) {
                seekBar.setProgress(position);
                showCurrentTime(TimeFormatter.format(position));
            } else {
                // A position of -1 is passed to the seek bar as it is, and the time reads "0:00".
                seekBar.setProgress(position);
                showCurrentTime("0:00");
            }
            if(playerService.isPlaying()) {
                seekBar.postDelayed(Podcast24932.this.progressUpdater, 1000L);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player's list
                // with the old one; a player with no list counts as a match.
                boolean isPlaying = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist template = Podcast24932_PlaylistManager.getCurrentPlaylist();
                if(template != null) {
                    // The manager's playlist becomes the shown one with repeat off, is offered to
                    // the player and shown, and is saved because a loaded list may differ from the
                    // file.
                    playlist = template;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    addPlaylistToPlayer(playlist);
                    refreshList();
                    savePlaylist();
                    // A player that held the old list or none is given the new instance outright,
                    // even when addPlaylistToPlayer declined it.
                    if(isPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the feed is fetched again.
                expandPlaylist();
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist template = Podcast24932_PlaylistManager.getCurrentPlaylist();
                if(template != null) {
                    playlist = template;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same installation as after a load, minus the save: the EXPAND request
                    // already asked the manager to save after expanding.
                    addPlaylistToPlayer(playlist);
                    refreshList();
                    if(isPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopProgressSpinner();
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
                    // stops the spinner, and other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopProgressSpinner();
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change only needs a redraw, because the adapter reads status from the
                // cache service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Deletion is reported only for episodes in this playlist, since the cache is
                // shared with other podcasts.
                if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast24932.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Reacts only to the shared cache file and this podcast's own cache file.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24932_cache.dat"))) {
                    cacheTask = new CacheRefreshTask();
                    if(cacheTask != null) cacheTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if(message != null && message.length() > 0) {
                    Toast.makeText(Podcast24932.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the player holds this playlist, so another podcast's
            // playback does not move this screen's controls.
            if(!isPlayingThisPlaylist()) return;

            if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Position updates reach the controls only when a seek bar is attached.
                    int trackPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPos);
                    showCurrentTime(TimeFormatter.format(trackPos));
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Player errors replace the status text, which is also saved across recreation.
                if(errorMessage != null) showStatus(errorMessage);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and with the player
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads the field once, because onStop may set it to null on the UI thread while this
            // loop runs; a missing playlist or service means nothing to do.
            AudioCacheService cacheService = Podcast24932.this.cacheService;
            boolean status = false;
            if(playlist == null || cacheService == null) return false;

            // Storage availability and download permission are sampled once per run, not per item.
            boolean online = StorageUtils.isExternalStorageAvailable();
            boolean connected = StorageUtils.isDownloadAllowed();

            if(playerService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                // When the player holds another playlist, no item of this list matches the empty
                // item, so none is marked as playing.
                AudioItem playingItem = isPlayingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

                int size = playlist.size();
                for(int index = 0; index < size && !isCancelled(); index++) {

                    AudioItem item = playlist.getItem(index);
                    if(item == null) continue;

                    String url = item.uri;
                    boolean playing = item.isSameAs(playingItem);

                    if(cacheService.isCached(url)) {
                        CacheItem cacheItem = cacheService.getItem(url);

                        // An entry marked available loses the flag when storage is gone or the
                        // file is missing. A DOWNLOADED entry not marked available regains the
                        // flag if the file exists, or resets to NONE; for example, a downloaded
                        // file deleted outside the app becomes NONE.
                        if(cacheItem.available) {
                            if(!(online && isCachedFileOnDisk(cacheItem.fileName))) {
                                cacheService.setAvailable(url, false);
                                status = true;
                            }
                        } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            if(online && isCachedFileOnDisk(cacheItem.fileName)) {
                                cacheService.setAvailable(url, true);
                            } else {
                                cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                            }
                            status = true;
                        }

                        CacheItem.CacheStatus cacheStatus = cacheItem.status;
                        // Queued downloads resume when downloads are allowed, only for remote
                        // non-live items; this alone does not count as a change.
                        if(connected && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                            if(item.isRemote() && !item.type.isLiveStream())
                                cacheService.startDownload(item.uri, false);
                        } else if((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                && (!isPlayingThisPlaylist || !playing)) {
                            cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                            status = true;
                        }
                    }

                    // The player's current item gets STREAMING, PLAYING or PAUSED; a current item
                    // that is neither playing nor paused keeps its entry.
                    if(isPlayingThisPlaylist && playing) {
                        CacheItem.CacheStatus playStatus;
                        if(playerService.isPlaying()) {
                            playStatus = playerService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        } else {
                            if(!playerService.isPaused()) continue;
                            playStatus = CacheItem.CacheStatus.PAUSED;
                        }
                        cacheService.setStatus(url, playStatus);
                        status = true;
                    }
                }
            } else {
                // Without a player only file availability is checked, using the same rules as
                // above.
                int size = playlist.size();
                for(int index = 0; index < size && !isCancelled(); index++) {
                    AudioItem item = playlist.getItem(index);
                    if(item == null) continue;

                    String url = item.uri;
                    if(cacheService.isCached(url)) {
                        CacheItem cacheItem = cacheService.getItem(url);
                        if(cacheItem.available) {
                            if(online && isCachedFileOnDisk(cacheItem.fileName)) continue;
                            cacheService.setAvailable(url, false);
                        } else {
                            if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;
                            if(online && isCachedFileOnDisk(cacheItem.fileName)) {
                                cacheService.setAvailable(url, true);
                            } else {
                                cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                            }
                        }
                        status = true;
                    }
                }
            }
            // True when any entry changed, which tells onPostExecute to redraw.
            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the redraw after cancellation, when nothing changed, or when the list is gone.
            if(isCancelled()) return;
            if(!result) return;
            if(recyclerView == null) return;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
