/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * track-info dialogs and system-sound setting for those episodes. Playback goes through a bound
 * AudioService and downloads through a bound AudioCacheService; both are also reached by
 * startService intents, and their replies come back as local broadcasts handled by the inner
 * receivers. The playlist either comes from Podcast24889_PlaylistManager, which loads, expands and
 * saves a JSON file and hands results over through its static current playlist, or is built at
 * once from resource arrays when no expansion is needed. onStart binds the services and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so every service call must
 * tolerate a null service reference. Context menu entries encode the action in the group id and
 * the track position in the item id, which onContextItemSelected decodes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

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
 * Acts as its own click listener for the player buttons and as the adapter's item-click,
 * context-menu and cache callbacks, so all list interaction lands in this class.
 */
public class Podcast24889 extends AndromoActivity
    implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Set to -1 by the instance initializer and passed to AppUtils.getAppName when a share needs
     * fallback text naming the app.
     */
    int sourceId;
    /**
     * Static gate checked before the download entries are added to a track's context menu.
     */
    private static boolean downloadAllowed = true;
    /**
     * Shared by every instance; shouldShowAds asks it whether ads may appear, passing the key
     * "none".
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
    private String statusText;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1 means
     * nothing is pending, and every grant, denial or cancel resets it to -1.
     */
    private int pendingRequestCode;
    /**
     * Track index that goes with pendingRequestCode; onRequestPermissionsResult reads it to finish
     * the job, and it is reset to -1 together with the code.
     */
    private int pendingTrackIndex;
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in each onStart; starts as PlayMode.STREAM from the instance
     * initializer.
     */
    private PlayMode playerType;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment bindService is called for the cache service until onStop, so onStart
     * does not bind a second time while a connection is still on its way.
     */
    private boolean audioCacheBinding;
    /**
     * Set by the cache connection callback and cleared in onStop or on disconnect; when already
     * true, onStart just reselects the cache files.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast;
    /**
     * Last started cache reconciliation task; onStop cancels it so its result does not redraw a
     * stopped screen.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    private int lastSeekPosition;
    private int lastProgress;
    /**
     * Last non-negative position passed to applyThemeColors; -1 leaves it unchanged.
     */
    private int lastKnownPosition;
    /**
     * Mirrors audioCacheBinding for the AudioService: true once bindService is requested, cleared
     * only in onStop.
     */
    private boolean serviceBinding;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * Gate for context group 1; the instance initializer sets it, like the notification and alarm
     * gates below, to false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * Gate for the share context entry (group 4) and its handler; true from the initializer.
     */
    private boolean shareAllowed;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible icon; when false the
     * item is removed.
     */
    private boolean showShareAction;
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Created in the instance initializer, so it posts to the thread that constructs the activity;
     * task callbacks use it to remove or show dialogs from there.
     */
    private final Handler handler;

    /**
     * Vertical scroll of the description in the track-info dialog, saved in the bundle and
     * reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, filled by setTrackInfo and saved in the bundle so the
     * dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(3) because onPrepareDialog for that
     * dialog reads it to start the task, and non-null in saved state means a fetch was in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the loading dialog is cancelled or the activity is
     * destroyed, and cleared when a result or failure arrives.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose info fetch failed or came back empty; volatile so a write
     * from a task callback is visible to the UI thread, and hasNewBadHtml compares against it to
     * avoid refetching the same stream.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager; it enables the
     * refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate resets it to
     * false and the adapter refresh and service connection clear it after acting.
     */
    private boolean autoPlayPending;
    private int lastRotation;
    /**
     * Track index from the launching intent to play automatically; -1 means none, and it is reset
     * to -1 once acted on.
     */
    private int autoPlayTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, marking a
     * configuration change.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not built yet or has no refresh entry; its
     * action view is expanded and collapsed as the refresh spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was wanted before the menu item existed, so
     * onCreateOptionsMenu can start it later; also saved in the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh entry; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; its buttons and cancel reset it,
     * and onPrepareDialog only fills the view when it is true.
     */
    boolean showingTrackInfo;
    /**
     * Current playlist; it may be swapped for the service's own instance on connect or for the
     * manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSnapshot cacheSource;

    /**
     * Handles the player bar buttons; each playback command is an intent sent with startService to
     * the bound service's own class, so nothing happens for play, pause or stop until the service
     * has connected.
     */
    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }
        switch (target.getId()) {
            case R.id.pause:
                if (audioService != null) {
                    // The action string comes from the service instance and the component from its
                    // class, so the intent is delivered to that same service.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.play:
                if (audioService != null) {
                    // Gives the service this playlist before asking it to play, so the play
                    // intent's index refers to this list.
                    audioService.setPlaylist(playlist);
                    // Uses 2 as every play path in this class does, matching the PLAYER_TYPE extra
                    // sent with the intent.
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Defaults to the first track when no playlist has loaded yet.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24889");
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist the service moves tracks itself;
                // isPlaylistPlaying returning true also means audioService is non-null.
                if (isPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    // Otherwise only the local cursor moves, and the adapter is refreshed so the
                    // highlighted row follows it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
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
                break;
            case R.id.indicator_repeat: {
                // Cycles repeat modes in the order ALL_TRACKS to OFF to ONE_TRACK and back to
                // ALL_TRACKS; with no playlist getRepeatMode yields OFF, so the first tap selects
                // ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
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
                break;
            }
            case R.id.indicator_shuffle: {
                break;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        // start new activity
        if (position < 0) {
            return;
        }
        // Only the index travels in the intent, so the playlist itself is handed over through the
        // manager's static current playlist before launch.
        final Intent intent = new Intent(this, Podcast24889_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task stack instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24889_PlaylistManager.setCurrentPlaylist(playlist);
        // The interstitial is shown first and the IntentLauncher starts the episode activity
        // afterwards.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds a track's context menu; the group id is the action code and the item id is the track
     * position, which onContextItemSelected reads back (11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // An invalid position adds nothing, not even a header, so the menu has no entries.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Without a bound cache service no playback or download entries are offered, only
                // share.
                if (audioCacheService != null) {
                    // Remote items that are neither local files nor cached take this branch;
                    // everything else falls to the cached-item branch below.
                    if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                        // item is not cached locally

                        if (downloadAllowed) {
                            CacheItem.CacheStatus downloadStatus;
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; e.g. NONE offers both download entries, while
                            // STREAMING offers plain download but not download and play.
                            boolean canDownload = audioCacheService != null
                                    && (downloadStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                    && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                    && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                    && downloadStatus != CacheItem.CacheStatus.PLAYING;
                            if (canDownload) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }

                        // Cancel appears only while a download is actually running.
                        if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }

                        CacheItem.CacheStatus streamStatus;
                        // Stream is offered unless already streaming, downloading, downloaded or
                        // playing, so a QUEUED item can still be streamed.
                        boolean canStream = audioCacheService != null
                                && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                                && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                                && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                                && streamStatus != CacheItem.CacheStatus.PLAYING;
                        if (canStream) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }

                        // For the service's current item the entries follow the live player: Pause
                        // only while playing, Stop while playing or paused, and Rewind when the
                        // position is past zero.
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                            if (audioService.isPlaying()) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (audioService.isPlaying() || audioService.isPaused()) {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                                if (audioService != null && audioService.getPosition() > 0) {
                                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                                }
                            } else if (audioCacheService.getProgress(item.uri) > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // item is cached locally
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
                        boolean isCurrentItem = isPlaylistPlaying() && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            playbackState = playlist.playbackState;
                        }

                        // Play is offered unless this exact item is playing; e.g. a paused current
                        // item gets Play, Stop and, past position zero, Rewind.
                        if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentItem) {
                            // Preparing counts as playing for Pause, so playback can be paused
                            // before it has started.
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }

                        // Delete is offered only when the cache really holds the file.
                        if (item != null && audioCacheService.isCached(item.uri)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Share is added for any valid position regardless of cache state.
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Only the position is kept; -1 leaves the last known position in place.
     */
    @Override
    protected final void applyThemeColors(int position, int offset) {
        if (position != -1) {
            lastKnownPosition = position;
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
        return getString(R.string.Podcast24889_activity_title);
    }

    /**
     * Ad display is decided by the shared AdGate rather than per activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission; the result code is ignored and the permission is rechecked
     * directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With permission now granted the pending job moves on to the storage-permission
                // step; without it the pending job is dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermissionCheck(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track position set when the menu was built; -1 marks entries not tied to
     * a track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 need two permissions in turn: first write-settings (via the system
            // screen when missing), then storage inside setSoundAfterPermissionCheck; the allowed
            // flag must be true for either step.
            case 1: // set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermissionCheck(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermissionCheck(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermissionCheck(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share builds a plain-text send intent from the chosen item; a missing item
                    // or playlist shows an error toast and sends nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // When the formatted text is empty the app name stands in, so the
                            // share is never blank.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6: // get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3), because preparing that
                        // dialog reads it to start the info fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download and play applies only to remote, non-live items; live streams have
                    // no file to cache.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, since the
                        // platform returns an existing one for the same code and equal intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the download starts directly with
                                // autoplay; otherwise a DOWNLOAD intent carries the same URI and
                                // autoplay PendingIntent so the service can start without a
                                // binding.
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24889");
                        } else {
                            // A null PendingIntent means playback could not be arranged, reported
                            // as an audio-service error.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same remote, non-live rule as above, but without autoplay, using the
                            // bound service or a DOWNLOAD intent.
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Stream and play both call playTrackAt; the menu label is the only difference between
            // them here.
            case 14: // stream
            case 15: {
                // play
                playTrackAt(trackIndex);
                Analytics.logEvent("Podcast", "Play", "Podcast24889");
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // rewind
                if (audioService != null && playlist != null) {
                    // intOrExt becomes true whenever progress was reset, which triggers a list
                    // redraw so progress bars update.
                    boolean intOrExt = false;
                    if (isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // Seeking to zero and clearing the cached progress together keep
                        // playTrackAt from seeking back to the old spot later.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        intOrExt = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            intOrExt = true;
                        }
                    }
                    if (intOrExt) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes directly through the bound cache service or, when unbound,
                        // through a DELETE intent carrying the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event consumed so the superclass does not act on it too.
        return true;
    }

    /**
     * Second permission gate for setting a system sound: it records the job, asks for storage
     * permission if needed, and otherwise sets the sound at once; the request code doubles as the
     * permission request code so onRequestPermissionsResult can finish the same job.
     */
    private void setSoundAfterPermissionCheck(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests an explanation, a confirm dialog is shown first; OK
            // launches the request with the stored code, while Cancel, other buttons or dismissing
            // clear the pending job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // launch the permission request
                                    ActivityCompat.requestPermissions(Podcast24889.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No explanation needed: the request is made directly and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // permission has been granted
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The job is done, so the pending pair is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets up the list, restores saved state, reads the autoplay request and then obtains the
     * playlist, either asynchronously through the manager or synchronously from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24889_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // restoringTrackInfo also turns true when a fetch was in progress, which changes the
            // maximum age requested for the saved playlist below.
            restoringTrackInfo = savedInstanceState.getBoolean(KeyShowingTrackInfo);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KeyLastBad7Html);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KeyGettingTrackInfo);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KeyTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(KeyTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(KeyTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(KeyTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(KeyTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(KeyTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(KeyTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(KeyStatusText);
            // Restored status text is written to the title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Refresh flags are restored so the menu and spinner match the state before
            // recreation.
            refreshInProgress = savedInstanceState.getBoolean(KeyStartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(KeyNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(KeyPlaylistIsExpandable);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no autoplay track.
            autoPlayTrack = intent.getIntExtra(KeyAutoPlayTrack, -1);
            intent.getBooleanExtra(KeyFromNotification, false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Podcast24889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24889_track_types, R.array.Podcast24889_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start asks for a saved playlist at most one day old; when track info is
                // being shown or restored the value passed is 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFile(maxAge);
            } else {
                // Non-expandable playlists are built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24889/podcast_playlist_407387_214224_24889";
                expander = expander.fromResources(this, R.array.Podcast24889_track_files, R.array.Podcast24889_track_titles, R.array.Podcast24889_track_descriptions, R.array.Podcast24889_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Without a saved bundle the flags were never restored, so they are recomputed from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24889_track_types, R.array.Podcast24889_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner now or, if the menu is not
            // built, once it is.
            if (Podcast24889_PlaylistManager.isExpanding(this)) {
                setRefreshInProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Current screen rotation is kept in lastRotation.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates dialog 2 (track details) and dialog 3 (indeterminate loading); other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {    // view track info dialog
                LayoutInflater factory = LayoutInflater.from(Podcast24889.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Podcast24889.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // refilled or restored after recreation.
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
            }
            case 3: {    // loading dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the loading dialog cancels the running fetch, forgets the requested
                // item and removes the dialog so the next showDialog(3) creates it anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the podcast menu, then keeps or removes the share and refresh entries according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item reference is stored for the spinner; if a refresh began before the menu
        // existed, the spinner starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                setRefreshInProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops any info fetch and drops the service reference; unbinding itself has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu actions; anything not marked handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat choices from the menu apply only when a playlist exists and show no toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // Stop counts as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Opens the episode screen for the current track only when the service is playing this
            // playlist and a current index is set; otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track: {
                boolean shown = false;
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (playing && track != -1) {
                        intent = new Intent(this, Podcast24889_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);
                        Podcast24889_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        shown = true;
                    }
                }
                if (!shown) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Share text prefers the active service's now-playing text plus the current item's
            // URI, then the playlist's current item, then the app name.
            case R.id.share: {
                String noTrackText = getString(R.string.no_track);
                String nowPlayingText = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the placeholder no_track text is ignored; e.g. a title "Ep
                    // 1" and item URI "u" give the listening_to text for "Ep 1", a space, then
                    // "u".
                    if (title != null && title.length() > 0 && !title.equals(noTrackText)) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            // The list position is saved first so refreshAdapter can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24889");

                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the visible list position and playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown, so it fills dialog 2 from the stored fields and
     * starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // view track info dialog
                // Each section's heading, underline and text are shown only when its field is
                // non-empty; setTrackInfo sets artist, album and year to empty, so those sections
                // are hidden for dialogs it fills.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle.setText(trackInfoTitle);
                        } else {
                            trackTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View hLabelArtist = trackInfoView.findViewById(R.id.artist_heading);
                    View hLabelArtistUnderline = trackInfoView.findViewById(R.id.artist_line);
                    TextView labelArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hLabelArtist != null) {
                            hLabelArtist.setVisibility(View.VISIBLE);
                        }
                        if (hLabelArtistUnderline != null) {
                            hLabelArtistUnderline.setVisibility(View.VISIBLE);
                        }
                        if (labelArtist != null) {
                            labelArtist.setText(trackInfoArtist);
                            labelArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hLabelArtist != null) {
                            hLabelArtist.setVisibility(View.GONE);
                        }
                        if (hLabelArtistUnderline != null) {
                            hLabelArtistUnderline.setVisibility(View.GONE);
                        }
                        if (labelArtist != null) {
                            labelArtist.setVisibility(View.GONE);
                        }
                    }

                    View hLabelAlbum = trackInfoView.findViewById(R.id.album_heading);
                    View hLabelAlbumUnderline = trackInfoView.findViewById(R.id.album_line);
                    TextView labelAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hLabelAlbum != null) {
                            hLabelAlbum.setVisibility(View.VISIBLE);
                        }
                        if (hLabelAlbumUnderline != null) {
                            hLabelAlbumUnderline.setVisibility(View.VISIBLE);
                        }
                        if (labelAlbum != null) {
                            labelAlbum.setText(trackInfoAlbum);
                            labelAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hLabelAlbum != null) {
                            hLabelAlbum.setVisibility(View.GONE);
                        }
                        if (hLabelAlbumUnderline != null) {
                            hLabelAlbumUnderline.setVisibility(View.GONE);
                        }
                        if (labelAlbum != null) {
                            labelAlbum.setVisibility(View.GONE);
                        }
                    }

                    View hLabelYear = trackInfoView.findViewById(R.id.year_heading);
                    View hLabelYearUnderline = trackInfoView.findViewById(R.id.year_line);
                    TextView labelYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hLabelYear != null) {
                            hLabelYear.setVisibility(View.VISIBLE);
                        }
                        if (hLabelYearUnderline != null) {
                            hLabelYearUnderline.setVisibility(View.VISIBLE);
                        }
                        if (labelYear != null) {
                            labelYear.setText(trackInfoYear);
                            labelYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hLabelYear != null) {
                            hLabelYear.setVisibility(View.GONE);
                        }
                        if (hLabelYearUnderline != null) {
                            hLabelYearUnderline.setVisibility(View.GONE);
                        }
                        if (labelYear != null) {
                            labelYear.setVisibility(View.GONE);
                        }
                    }

                    View hLabelShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View hLabelShoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView labelShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hLabelShoutcast != null) {
                            hLabelShoutcast.setVisibility(View.VISIBLE);
                        }
                        if (hLabelShoutcastUnderline != null) {
                            hLabelShoutcastUnderline.setVisibility(View.VISIBLE);
                        }
                        if (labelShoutcast != null) {
                            labelShoutcast.setText(trackInfoShoutcast);
                            labelShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hLabelShoutcast != null) {
                            hLabelShoutcast.setVisibility(View.GONE);
                        }
                        if (hLabelShoutcastUnderline != null) {
                            hLabelShoutcastUnderline.setVisibility(View.GONE);
                        }
                        if (labelShoutcast != null) {
                            labelShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View hLabelDescription = trackInfoView.findViewById(R.id.description_heading);
                    View hLabelDescriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                    TextView labelDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hLabelDescription != null) {
                            hLabelDescription.setVisibility(View.VISIBLE);
                        }
                        if (hLabelDescriptionUnderline != null) {
                            hLabelDescriptionUnderline.setVisibility(View.VISIBLE);
                        }
                        if (labelDescription != null) {
                            labelDescription.setText(trackInfoDescription);
                            labelDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the newly filled text is laid
                            // out, restoring the saved offset.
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
                        if (hLabelDescription != null) {
                            hLabelDescription.setVisibility(View.GONE);
                        }
                        if (hLabelDescriptionUnderline != null) {
                            hLabelDescriptionUnderline.setVisibility(View.GONE);
                        }
                        if (labelDescription != null) {
                            labelDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Dialog 3 starts the fetch for pendingItem, choosing the task by item kind.
            case 3: { // getting track info dialog
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    // Live streams are fetched only when their URI differs from the last failure;
                    // a repeat of a failed URI shows the dialog with empty info at once.
                    if (requestedItem.type.isLiveStream()) {
                        // live stream
                        if (hasNewBadHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // A null or empty result is handled as a failure, which
                                    // records the URI in lastBadHtml so the next request skips the
                                    // network.
                                    if (info != null && info != TrackInfo2.empty()) {
                                        showTrackInfoDialog(requestedItem, info);
                                    } else {
                                        onDownloadFailed();
                                    }
                                }

                                public void onDownloadFailed() {
                                    currentTask = null;
                                    pendingItem = null;
                                    lastBadHtml = requestedItem.uri;
                                    // The loading dialog is removed through the handler so the
                                    // removal runs on the handler's thread whichever thread
                                    // reports the failure.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                            Downloader task = new Downloader(callbacks);
                            currentTask = task;
                            task.execute(requestedItem.uri);
                        } else {
                            showTrackInfoDialog(requestedItem, TrackInfo2.empty());
                        }
                    } else {
                        // could just be a track
                        pendingItem = requestedItem;
                        TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfoDialog(requestedItem, info);
                            }

                            public void onDownloadFailed() {
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        if (requestedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            currentTask = task;
                            try {
                                String assetName = requestedItem.uri;
                                // Assets sit under the playlist folder when one is set; e.g.
                                // folder "podcast" and URI "ep1.mp3" open "podcast/ep1.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callbacks);
                            currentTask = task;
                            task.execute(requestedItem.uri);
                        }
                    }
                } else {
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
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and a
     * current index is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isCurrent = false;
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (!isCurrent || trackIndex == -1) {
                    isCurrent = false;
                } else {
                    isCurrent = true;
                }
            }
            gotoCurrentTrackMenuItem.setVisible(isCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the job begun in setSoundAfterPermissionCheck, whose request codes 1 to 3 map to
     * sound types 1, 2 and 4; an empty result array counts as denial, and the pending pair is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // has ringtone permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2: // has notification permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3: // has alarm permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to an expandable playlist the ad state is reset and the playlist refreshed by
     * its saved status: an expanded one is expanded again, a saved one only reloaded with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24889_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // don't expand, just load
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back; pendingItem is stored only when
     * a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KeyGettingTrackInfo, pendingItem);
        }
        outState.putString(KeyLastBad7Html, lastBadHtml);
        outState.putBoolean(KeyShowingTrackInfo, showingTrackInfo);
        // The description scroll offset is taken from the live dialog view so recreation reopens
        // it at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KeyTrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(KeyTrackInfoTitle, trackInfoTitle);
        outState.putString(KeyTrackInfoAlbum, trackInfoAlbum);
        outState.putString(KeyTrackInfoArtist, trackInfoArtist);
        outState.putString(KeyTrackInfoYear, trackInfoYear);
        outState.putString(KeyTrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(KeyTrackInfoDescription, trackInfoDescription);
        outState.putBoolean(KeyStartProgressWhenActionReady, refreshInProgress);
        outState.putBoolean(KeyNeedRefreshAction, needRefreshAction);
        outState.putBoolean(KeyPlaylistIsExpandable, playlistExpandable);
        outState.putString(KeyStatusText, statusText);
    }

    /**
     * Reads the play mode, binds both services unless bound or binding, and registers the four
     * local receivers that are null, in that order.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent carries player type 2, matching the value used for every other play
            // request.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so its lifetime does not depend only
            // on this binding.
            startService(intent);
            // BIND_ADJUST_WITH_ACTIVITY lets the service's process priority follow this activity's
            // visibility.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (audioCacheBound && audioCacheService != null) {
            // When already bound, the shared cache file is selected and this podcast's cache
            // merged in, exactly as the connection callback does on first bind.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24889_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts from inside this app's
        // process reach them.
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist if the manager is idle, cancels the cache task,
     * unbinds both services and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast24889_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter's cache is detached before the service reference is dropped, so the list
        // stops querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The save request is made before audioCacheService is nulled, so it receives the live
        // reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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

        // Cached views are dropped so later calls look them up afresh.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally does nothing
    }

    /**
     * Background reconciliation of cache records with files on storage and with the service's
     * playback state for this playlist; its result says whether the list must be redrawn.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The field is copied once, so the loop keeps a single reference even if onStop nulls
            // the field meanwhile.
            AudioCacheService audioCacheService = Podcast24889.this.audioCacheService;
            // find tracks for which the cache status needs to be adjusted
            boolean needViewRefresh = false;

            if (playlist != null && audioCacheService != null) {
                // Storage and download availability are checked once per run rather than per
                // track.
                final boolean canUseExternalStorage = StorageUtils.isExternalStorageAvailable();
                final boolean isNetworkAvailable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item is compared instead of
                    // the service's current item.
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                // An available record whose file is gone, or whose storage is
                                // unavailable, is marked unavailable.
                                if (item.available) {
                                    if (!(canUseExternalStorage && isCachedFile(item.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        needViewRefresh = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canUseExternalStorage && isCachedFile(item.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needViewRefresh = true;
                                }

                                CacheItem.CacheStatus downloadState = item.status;
                                // Queued downloads are restarted when downloads are allowed, but
                                // only for remote, non-live items.
                                if (isNetworkAvailable && downloadState == CacheItem.CacheStatus.QUEUED) {
                                    // restart queued download
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((downloadState == CacheItem.CacheStatus.PLAYING || downloadState == CacheItem.CacheStatus.STREAMING)
                                        && (!playing || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    needViewRefresh = true;
                                }
                            }
                            // mirror the service state on the current item
                            if (playing && isCurrentItem) {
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
                                audioCacheService.setStatus(uri, status);
                                needViewRefresh = true;
                            }
                        }
                    }
                } else {
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.available) {
                                    if (canUseExternalStorage && isCachedFile(item.fileName)) {
                                        // An available record whose file still exists needs no
                                        // change and does not trigger a redraw.
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseExternalStorage && isCachedFile(item.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                needViewRefresh = true;
                            }
                        }
                    }
                }
            }

            return needViewRefresh;
        }

        @Override
        protected void onPostExecute(Boolean needViewRefresh) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && needViewRefresh && recyclerView != null) {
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
     * Collapses the refresh action view and clears the deferred-spinner flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The manager receives the playlist through its static current playlist and writes it to the
     * shared JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.action.SAVE", null, this, Podcast24889_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24889_playlist.json");
        Podcast24889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Formats share text as the title, then artist, album and formatted date in parentheses when
     * present, then the URI, all wrapped in the listening_to string; e.g. title "Ep 1" with album
     * "S" only gives "Ep 1 (S) " plus the URI. An untitled item contributes only its URI, and a
     * null item an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemDate = item.date;
                final boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                final boolean hasDate = itemDate != null && itemDate.length() > 0;
                String titleText = itemTitle;
                if (hasArtist || hasAlbum || hasDate) {
                    titleText = itemTitle + " (";
                    if (hasArtist) {
                        titleText = titleText + itemArtist;
                        if (hasAlbum) {
                            titleText = titleText + ", " + itemAlbum;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(itemDate);
                            // Dates are shown with abbreviated month and no time.
                            titleText = titleText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasAlbum) {
                            titleText = titleText + itemAlbum;
                            if (hasDate) {
                                Date date = DateParser.parse(itemDate);
                                titleText = titleText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(itemDate);
                            titleText = titleText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    titleText = titleText + ")";
                }
                if (titleText.length() > 0) {
                    titleText = titleText + " ";
                }
                nowPlayingText = titleText + item.uri;
            } else {
                String eventUri = item.uri;
                if (eventUri != null && eventUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code, so the
     * cache service can start playback after a download.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with track index, player type, playlist id, the
     * manager's action prefix and an optional title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24889_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // A PendingIntent that starts the manager's load of this podcast's JSON file is attached
        // as well, under its own fresh request code.
        Intent loadIntent = Podcast24889_PlaylistManager.createLoadIntent(context, "Podcast24889_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads
     * PlaylistManagerReceiver to expand the playlist instead.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.action.LOAD", null, this, Podcast24889_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24889_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message);
        builder
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the task and pending item at once, then removes the loading dialog and shows the
     * details on the handler's thread, since callers may report from a task.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        // dismiss loading dialog and close task
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // show info dialog
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name in the shared
     * preferences file and shows the optional text in a single reused toast, so quick taps replace
     * the message instead of queueing several.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and any fetched info.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String titleWithArtist;
        String shoutcastInfo;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            // With a song title the dialog title becomes the item title, two line separators, then
            // the song title; e.g. "Station" and "Song" give "Station", a blank line and "Song".
            if (trackInfo.getSongTitle().length() > 0) {
                titleWithArtist = item.title + newline + newline + trackInfo.getSongTitle();
            } else {
                titleWithArtist = item.title;
            }
            // Online status comes from online being non-zero; the remaining lines list current and
            // unique, peak and maximum listeners and bitrate, each on its own line.
            shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            // Without info, only the item title is shown and the stats section is empty, which
            // hides it.
            titleWithArtist = item.title;
            shoutcastInfo = "";
        }
        trackInfoTitle = titleWithArtist;
        trackInfoShoutcast = shoutcastInfo;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null URI differing from the last failed one, so a null URI never
     * triggers a fetch.
     */
    private boolean hasNewBadHtml(String pageHtml) {
        return pageHtml != null && !pageHtml.equals(lastBadHtml);
    }

    /**
     * Checks that the cached file really exists on disk; false when the cache service is unbound
     * or the name is null or empty.
     */
    private boolean isCachedFile(final String fromUri) {
        AudioCacheService audioCacheService = this.audioCacheService;
        boolean result = false;
        if (audioCacheService != null && fromUri != null && fromUri.length() > 0) {
            final String path = audioCacheService.getFilePath(fromUri);
            File file = new File(path);
            result = file.exists();
        }
        return result;
    }

    /**
     * Asks the user to grant write-settings; OK opens the system screen for this package with
     * request code 50, which onActivityResult picks up, while Cancel or dismissing clears the
     * pending job.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // open the system screen that manages the write settings permission
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Sets a track as a system sound through SetRingtoneService after checking mounted storage, a
     * playlist, a valid index and a non-live item, each failure showing its own toast.
     */
    private void setAsSound(int trackIndex, int ringtone) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // see if it's a live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isNonPhoneDevice() && ringtone == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the sound
                            // type (1, 2 or 4).
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtone);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text for saved state and shows it in the title view, looking the view up only
     * when none is cached.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Gives a new playlist to the service while keeping the service's current track; if the
     * service holds a different playlist altogether, the service is left untouched.
     */
    private void applyPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.matches((Object) this.playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The current index is kept if the same item sits there in the new list;
                    // otherwise it is looked up by item and then by URI, e.g. if a new episode is
                    // added at the top the playing item moves from 3 to 4 and indexOf finds 4.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the rows show it
                // correctly.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes the position current, then plays it through the service when the adapter has an item
     * there and the service is bound.
     */
    private void playTrackAt(int position) {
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
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // Saved progress from the cache is sent as SEEK_TO when non-negative, so playback
                // resumes where it stopped.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            titleView = null;

            // If the binding was lost, the same play intent is used to bind again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
     * Receives the manager's results and swaps in its playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; true when the service has no list or the same one.
                boolean retainPlayState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Settings are reapplied because the manager's playlist does not carry this
                // screen's repeat and shuffle choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist current = Podcast24889_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (retainPlayState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but without saving, and the refresh
                // spinner stops once it is in place.
                boolean retainPlayState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist current = Podcast24889_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshAdapter();
                    if (retainPlayState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Keeps the list in step with the cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The deletion toast appears only when the deleted URI belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0) {
                    // confirm the deletion if the file belongs to this playlist
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24889.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // a cache file was loaded; recheck the cache states and refresh the list
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen uses trigger a status recheck and redraw.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast24889_cache.dat"))) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // cancelled download; do nothing
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // show error message in toast
                String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast24889.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the player views from the service's broadcasts, but only while the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // playlist not playing; don't pay any attention to broadcasts
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, which onStop sets to null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Supplies SEQUENTIAL, which onCreate, expandPlaylist and the playlist receiver apply to every
     * playlist they build or adopt.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            // use playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // use service
                shuffleMode = audioService.getShuffleMode();
            } else {
                // default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF; used for playlists adopted from the manager and for the repeat toggle when no
     * playlist exists.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist and cache,
     * restores the scroll position, then handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24889);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean intOrExt = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays only if the service is stopped, or paused on a
                // different playlist; e.g. a service paused on this same playlist is left paused
                // and the request is still consumed.
                if ((audioService.isStopped() || (audioService.isPaused() && !intOrExt))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track, track 0 plays only when autoplay is pending.
                if (!autoPlayPending) {
                    return;
                }
                boolean intOrExt = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !intOrExt))) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds a playlist with this screen's settings, publishes it through the manager's static
     * playlist, then sends the resource ids of the track arrays; the manager saves the JSON after
     * expanding and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24889_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24889/podcast_playlist_407387_214224_24889";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889_Episode";
        Playlist playlist = expander.build();
        Podcast24889_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24889_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24889_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24889_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24889_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24889_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshInProgress();
    }

    /**
     * Starts the spinner now when the menu item exists; otherwise the flag asks
     * onCreateOptionsMenu to start it.
     */
    private void setRefreshInProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is, together with the playlist's
     * playback state and current track, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
     * Scrolls to the saved row, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A new task is created on every call because an AsyncTask can be executed only once.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtone) {
        int resId = 0;
        switch (ringtone) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtone)));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonPhoneDevice() {
        // check telephone ability
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the bound service holds this playlist, whether or not audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the time view up once and reuses it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * On connect the service adopts this playlist if it has none or an empty one; if it already
     * holds the same playlist, that instance becomes this screen's playlist so both share state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                if (oldList == null || oldList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(oldList)) {
                        playlist = oldList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }
                // Once the service is known, cache states are reconciled and any pending autoplay
                // runs.
                startCacheStatusTask();
                if (Podcast24889.this.autoPlayTrack >= 0) {
                    playTrackAt(Podcast24889.this.autoPlayTrack);
                    Podcast24889.this.autoPlayTrack = -1;
                    Podcast24889.this.autoPlayPending = false;
                } else if (Podcast24889.this.autoPlayPending) {
                    playTrackAt(0);
                    Podcast24889.this.autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the shared cache file is selected and this podcast's cache merged in, the adapter
     * gets the cache and cache states are reconciled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24889_cache.dat");

            // The service is activated only when it is playing this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnect detaches the cache from the adapter so rows stop reading it.
            audioCacheBound = false;
            cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String KeyShowingTrackInfo = "ShowingTrackInfo";
    private static final String KeyGettingTrackInfo = "GettingTrackInfo";
    private static final String KeyLastBad7Html = "LastBad7Html";
    /**
     * Name of the shared preferences file where setRepeatMode stores the repeat mode.
     */
    private static final String PREFERENCES_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity";
    private static final String KeyTrackInfoTitle = "TrackInfoTitle";
    private static final String KeyTrackInfoAlbum = "TrackInfoAlbum";
    private static final String KeyTrackInfoArtist = "TrackInfoArtist";
    private static final String KeyTrackInfoYear = "TrackInfoYear";
    private static final String KeyTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String KeyTrackInfoDescription = "TrackInfoDescription";
    private static final String KeyTrackInfoScrollY = "TrackInfoScrollY";
    private static final String KeyStartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String KeyNeedRefreshAction = "NeedRefreshAction";
    private static final String KeyPlaylistIsExpandable = "PlaylistIsExpandable";
    /**
     * Intent extra holding the track to play on launch.
     */
    private static final String KeyAutoPlayTrack = "AutoPlayTrack";
    private static final String KeyFromNotification = "fromNotification";
    private static final String KeyStatusText = "StatusText";

    private static final String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";

    {
        sourceId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayMode.STREAM;
        toast = null;
        lastSeekPosition = -536870913;
        lastProgress = -536870913;
        serviceBinding = false;
        serviceBound = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Each tick toggles the current-time label's visibility, making it blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label from the service; a position of -1 shows 0:00, and it
     * reschedules itself every 1000 ms only while the service is playing, stopping when the seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // update seek time
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update again in a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
