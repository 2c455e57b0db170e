/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * delete or share it. The screen binds to AudioService for playback and to AudioCacheService for
 * downloads and saved positions. It listens for local broadcasts from the player, the file
 * downloader and the cache, and keeps the play and pause buttons, seek bar, time labels, status
 * text and menu items in step with them. The shared state is the playlist, trackIndex (the episode
 * shown) and the two service references. onStart fetches the playlist, shows the track, binds both
 * services and registers the receivers; onStop saves the cache, unbinds, unregisters and forgets
 * the cached seek bar and status views.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Screen hooks such as getActivityClasses, shouldShowAds, setContentLayout and applyThemeColors
 * are overridden at the end of the class. AndromoActivity calls them to build the common frame
 * around the episode view.
 */
public class Podcast24854_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * onCreateContextMenu adds these ids only through addMenuItem, and onContextItemSelected
     * dispatches on them. Each value must stay distinct, or one switch case would take another's
     * item.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;
    
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * The ad gate is static, so every instance of this screen shares it. shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * This item is only set once onCreateOptionsMenu has run. Until then it is null, so
     * updateGotoItem and onPrepareOptionsMenu check it first.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    
    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    
    /**
     * Static and false unless set elsewhere. When it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean canDownload;
    
    /**
     * -1 means not yet resolved. onCreate looks it up by the podcast's class name, and showTrack
     * uses it to name the podcast in its analytics event.
     */
    int podcastId = -1;
    
    /**
     * -1 means no episode is shown. Only showTrack changes it, and only to an index the playlist
     * returns an item for. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    
    /**
     * Flipped by the blink runnable on each tick, so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean timeTextVisible;

    private boolean showShareItem = true;
    
    /**
     * Replaced from PodcastPreferences in every onStart. For a downloadable episode with no local
     * file, playTrack streams it in STREAM mode and downloads it otherwise.
     */
    private PlayMode playMode = PlayMode.STREAM;
    
    /**
     * Created on the UI thread with the activity. It runs the delayed status refresh that follows
     * a DELETED broadcast from the cache.
     */
    private final Handler handler = new Handler();
    /**
     * This starting value stays in use only until applyThemeColor resolves a theme colour or is
     * given one explicitly.
     */
    private int toolbarColor = 0xDFFFFFFF;

    private int layoutBackgroundColor;

    /**
     * One instance of each listener is created and shared. updateControls swaps the listener on
     * the buttons container, so a tap there pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    final class PauseClickListener implements View.OnClickListener {
    
        @Override public final void onClick(final View v) {
            pausePlayback();
        }
    }
    
    final class PlayClickListener implements View.OnClickListener {
    
        @Override public final void onClick(final View v) {
            // Plays with the current playMode, so whether a non-local episode streams or downloads
            // depends on the preference read in onStart.
            playTrack(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24854");
        }
    }
    
    /**
     * audioServiceConnected is true between onServiceConnected and onStop or disconnection.
     * audioBindPending is set just before bindService, so that onStart and startAndBind do not
     * bind a second time while a bind is in flight. onStop clears both.
     */
    private boolean audioServiceConnected;
    
    private boolean audioBindPending;
    
    private AudioService audioService;
    
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder holds a reference to the service. If that reference yields null, the
            // callback returns before marking the connection, and no further setup is done.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
    		audioServiceConnected = true;
    		
    		// Runs before the playlist is reconciled below, so the seek bar first reflects
    		// whatever playlist this screen already had.
    		refreshPlayback();
    		
    		// Switch to playlist played by Audio Service, if any, or new one if not
    		if (playlist != null) {
                // Three outcomes follow. If the service has no playlist, it takes this screen's
                // playlist. If both are the same playlist, the screen adopts the service's
                // instance so both see one current index and state. If they differ, the service
                // switches only when its own playlist is not preparing, playing or paused.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Audio Service has no playlist to offer. Initialise it with newly opened playlist
                    audioService.setPlaylist(playlist);
                    // Player type used by this screen
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Same playlist: switch to the one held by Audio Service
                    playlist = activePlaylist;
                } else if (activePlaylist.playbackState != PlaybackState.Preparing
                        && activePlaylist.playbackState != PlaybackState.Playing
                        && activePlaylist.playbackState != PlaybackState.Paused) {
                    // Initialise Audio Service with new playlist unless the other one is active
                    audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
                }
                // The goto-current-track item depends on which playlist the service holds, so the
                // menu is rebuilt after the reconciliation above.
                supportInvalidateOptionsMenu();
                // check if current position is the one that is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && 
                        audioService.state == PlaybackState.Paused) {
                    // Blinking resumes only when the paused item is the very item the service
                    // holds. Reopening the screen on a paused episode then shows the blinking
                    // time, and any other episode does not blink.
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                    	startBlinking();
                    }
                }
            } else {
                // Switch to playlist as playing in Audio Service, if any
                Playlist activePlaylist = audioService.getPlaylist();
                // This screen opened without a playlist. It takes the service's playlist only when
                // that playlist is non-empty, was started with player type 2, and belongs to this
                // screen.
                if (activePlaylist != null && activePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String activityClass = Podcast24854_Episode.this.getClass().getName(); 
                    // Ownership matches either on the exact class name stored in the playlist or
                    // when this class name contains the playlist's owner name. The second test
                    // also lets subclasses match.
                    if (activityClass.equals(activePlaylist.activityClassName)
                            || activityClass.contains(activePlaylist.ownerName)) {
                        // The loaded playlist comes from the same activity or subclass
                        playlist = activePlaylist;
                        // Show the playlist's current track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
    		// The service went away without an unbind. Clearing the reference makes every
    		// audioService null check fall back to the idle display.
    		audioServiceConnected = false;
    		audioService = null;
        }
    };
    
    /**
     * These mirror the audio service flags: bound from onServiceConnected until onStop, pending
     * from bindService until then.
     */
    private boolean cacheServiceBound;

    private boolean cacheBindPending;

    private AudioCacheService audioCacheService;
    
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The bound flag is set before the null check, so onStop still unbinds even when the
            // binder yielded no service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		cacheServiceBound = true;
    		
            if (audioCacheService != null) {
        		// The shared cache file is selected first, then this podcast's own file is merged
        		// into it. onStart repeats the same pair when the service is already bound.
        		audioCacheService.selectCache("audio_cache.dat");
        		audioCacheService.loadAndMerge("Podcast24854_cache.dat");
        		
        		if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
                	    refreshCacheStatus(audioItem.uri);	
                
                		// The saved position is restored only when the player is not on this very
                		// track. Otherwise refreshPlayback and progressUpdater put the live
                		// position on the seek bar.
                		if (audioService == null || 
                		                ! playlist.isSamePlaylist(audioService.getPlaylist()) ||
                		                audioService.trackIndex != trackIndex) {
                	        restoreProgress(audioItem.uri);
                		}
            		}
            		updateMenuItems();
            	}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
        	// Clearing the reference turns the cache-dependent menu items off at the next
        	// updateMenuItems or onPrepareOptionsMenu.
        	cacheServiceBound = false;
        	audioCacheService = null;
        }
    };

    // Toggles the current time text on each tick to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // The visibility applied is the value before the flip. Starting from false, the first
            // tick hides the label and the second shows it.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = ! timeTextVisible;
            }
        }
    });
    
    /**
     * Posts itself to the seek bar every 1000 ms while the service reports playing. It stops
     * reposting as soon as a tick finds the player paused or stopped, and refreshPlayback starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (seekBar != null && audioService != null) {
              if (audioService.isPlaying() || audioService.isPaused()) {
                  boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
                  boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;
                  // Other tracks or playlists may be playing. Only this screen's track moves the
                  // seek bar; the timer still reposts so it resumes once this track plays.
                  if (isCurrentTrack) {
                      int position = audioService.getPosition();
                      if (position > 0) {
                          seekBar.setProgress(position);
                          showCurrentTime(TimeFormatter.format(position));
                      } else {
                          seekBar.setProgress(0);
                          showCurrentTime("0:00");
                      }
                  }
                  boolean isPlaying = audioService.isPlaying();
                  if (isPlaying) {
                      seekBar.postDelayed(progressUpdater, 1000);
                } 
            }   
          }
        }
    };

    /**
     * Handles the player broadcasts registered in onStart: state changes, position changes, track
     * changes and errors. Each one is matched against the shown episode before it touches the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state broadcast counts as this screen's only if it comes from player type 2,
                // the playlist's current index is the shown track, and the broadcast item is the
                // playlist's current item.
                if (playerType == 2 && playlist != null &&
                        item != null && playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) { // Current track broadcasting
                    // valueOf needs the STATE extra to name a PlaybackState constant exactly. A
                    // null or unknown string throws.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updateControls(playbackState == PlaybackState.Playing);

                    CacheStatus cacheStatus;
                    
                    // Update seekbar if current track is being played. Cater for the case when
                    // current track is changed behind the scene
                    if (playbackState == PlaybackState.Playing) {
                        refreshPlayback();
                        stopBlinking();
                        String fileUrl = getCurrentFileUrl();
                        // The cache status is shown when it knows the file, for example
                        // DOWNLOADED. PLAYING is shown only when the cache reports NONE or is
                        // unbound.
                        cacheStatus = resolveCacheStatus(fileUrl, CacheStatus.PLAYING);
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        cacheStatus = CacheStatus.PAUSED;
                    } else if (playbackState == PlaybackState.Stopped) {
                        // A stop rewinds the display to 0:00 and stops any pause blinking before
                        // the status is chosen.
                        resetProgress();
                        stopBlinking();
                        String fileUrl = getCurrentFileUrl();
                        cacheStatus = resolveCacheStatus(fileUrl, CacheStatus.STOPPED);
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (audioCacheService == null || ! audioCacheService.hasLocalFile(audioItem.uri)) {
                                    String buffering = getString(R.string.buffering);
                                    showStatusText(buffering);
                                }
                            }
                        }
                        // Returns early so the buffering text is not replaced by showCacheStatus
                        // below. The text only appears when the episode has no local file.
                        return;
                    } else {
                        // Any other state changes nothing beyond the button update above.
                        return;
                    }
                    showCacheStatus(cacheStatus);
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else { // NOT current track broadcasting
                    // Another track or player is active, so this screen shows its episode as idle:
                    // seek bar at 0, play button shown, no blinking.
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are matched by file URL rather than track index. The new
                // position is also written to the cache so it can be restored after the screen or
                // app is reopened.
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field. When the service moves to another track of this
                // playlist, the screen follows and shows the new episode.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlayingThisPlaylist() && trackIndex != Podcast24854_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while bound to the service, and always as the
                // generic ERROR status.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }
    
    /**
     * Handles downloader progress, cancel and error broadcasts, but only for the file of the shown
     * episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && 
                        fileUrl.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A known total shows "x of y" text and a determinate bar. An unknown total
                    // (0) shows only the bytes so far and leaves the bar as it is.
                    if (totalBytes > 0) {
                        String template = context.getString(R.string.downloading_x_of_y_bytesize);
                        String progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, template);
                        showStatusText(progressText);

                        // Both byte counts pass through the same conversion so they fit the
                        // ProgressBar's int range. The bar hides itself once progress reaches the
                        // total, for example when both convert to the same value at the end of a
                        // download.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int duration = TimeFormatter.toProgressUnits(totalBytes);
                          if (downloadProgress == null) {
                              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                          }
                          if (downloadProgress != null) {
                              downloadProgress.setMax(duration);
                              downloadProgress.setProgress(progress);
                              downloadProgress.setVisibility(progress < duration ? View.VISIBLE : View.GONE);
                           }
                      } else {
                          String template = context.getString(R.string.downloading_x_bytesize);
                          String progressText = TimeFormatter.formatProgress(context, progressBytes, template);
                        showStatusText(progressText);
                      }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                  String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        String messageText = context.getString(R.string.error_message, message);
                        showStatusText(messageText);
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The cache's status wins unless it is NONE or the cache is unbound; then the fallback is
     * used. For example, a DOWNLOADED file stays DOWNLOADED when playback starts, while an
     * uncached file shows the fallback PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus fallbackStatus) {
        CacheItem.CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUrl);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = fallbackStatus;
        }
        return status;
    }

    /**
     * Handles cache broadcasts about loading, downloading, completion, deletion, cancellation,
     * errors and status changes. Every file-related branch first matches the URL against the shown
     * episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files that this screen selects and merges trigger a menu
                // refresh.
                if (
                        filename != null && (
                                filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast24854_cache.dat")
                                )) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && 
                        fileUrl.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && 
                        fileUrl.equals(getCurrentFileUrl())) {
                    // The progress bar is hidden and the menu refreshed before the status is
                    // shown, so the download items switch to delete at the same moment the text
                    // reads downloaded.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    // The DOWNLOADED status is stored together with the service's current position
                    // when one is available. -1 stands for no audio service on this track, in which case
                    // only the status is written.
                    if (fileUrl != null && audioCacheService != null && playlist != null) {
                        int position = -1;
                        if (isCurrentlyPlaying()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(fileUrl, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fileUrl, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFileUrl())) {
                    // The deleted text stays for 4500 ms. Then it is replaced by PLAYING or PAUSED
                    // if the player is in that state, and by the cache's status for the file
                    // otherwise.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
                                            showCacheStatus(cacheStatus);
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
                                        showCacheStatus(cacheStatus);
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // Uses the activity, not the receiver context, so the toast is tied to this
                    // screen.
                    Toast.makeText(Podcast24854_Episode.this, 
                        context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                        .show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        String messageText = context.getString(R.string.error_message, message);
                        showStatusText(messageText);
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFileUrl())) {
                    String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusText != null) {
                        // valueOf needs the STATUS extra to name a CacheStatus constant exactly. A
                        // null string is skipped above; an unknown one throws.
                        CacheStatus status = CacheStatus.valueOf(statusText);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * Returns 0 when the seek bar view cannot be found, so playback then starts from the
     * beginning.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * getCurrentFileUrl returns "" when no track is shown. Rejecting empty URLs keeps a broadcast
     * with an empty file from matching that case.
     */
    private boolean isCurrentFile(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 &&
                    fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * Returns NONE while the cache service is unbound, the same value the cache uses for unknown
     * files.
     */
    private CacheStatus getCacheStatus(String fileUrl) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUrl);
        }
        return status;
    }

    /**
     * STOPPED and READY clear the text instead of showing a label. Every other status shows its
     * own label.
     */
    private void showCacheStatus(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheStatus != CacheStatus.STOPPED && cacheStatus != CacheStatus.READY) {
                String cacheStatusText = cacheStatus.getLabel(this);
                statusText.setText(cacheStatusText);
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Looks the view up lazily, because onStop drops the cached reference.
     */
    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }
    
    /**
     * Does nothing while the cache is unbound, so the previous text stays.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getStatus(fileUrl);
            showCacheStatus(cacheStatus);
        }
    }    
    
    /**
     * A saved position of 0 or less resets the seek bar to the start.
     */
    private void restoreProgress(String fileUrl) {
        // Does nothing at all while the cache service is unbound; the seek bar keeps its current
        // value.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUrl);
            if (progress > 0) {
                  if (getSeekBar() != null) {
                      seekBar.setProgress(progress);
                      String progressText = TimeFormatter.format(progress);
                      showCurrentTime(progressText);
                  }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Found lazily and kept. Unlike the status text and seek bar, it is not cleared in onStop.
     */
    private void showTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void showCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Re-finds the seek bar when onStop or the first call has left the field null. Callers use the
     * field directly after a non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the playlist's own current index is the shown track. The service is not consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlayingThisPlaylist: the service must also be on the shown track. It says
     * nothing about whether audio is actually playing or paused.
     */
    private boolean isCurrentlyPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                audioService.trackIndex == this.trackIndex;
    }
    
    /**
     * Local files, assets and live streams play directly. Downloadable episodes need the cache
     * service: with a local file they play, without one they stream in STREAM mode or start a
     * download otherwise. Example: with playMode DOWNLOAD and no local file, no PLAY intent is
     * sent at all, only a download.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    // The service gets this playlist before the PLAY intent, so the TRACK_INDEX
                    // extra refers to it. Auto play is also turned on here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
        		}
                
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (track.isLocalFile() || track.isAsset() || track.isLiveStream()) {
                        // Media file of any type: play as is
                        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        // Playback starts where the seek bar stands, and that position is saved in
                        // the cache as the episode's progress.
                        int seekTo = getSeekProgress();
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(track.uri, seekTo);
                        }
                        showCacheStatus(CacheStatus.PLAYING);
                        startAndBind(playIntent);
                    } else if (track.isDownloadable()) {
                        // Cached or downloadable media file 
                        if (audioCacheService != null) {
                            // A local file can exist while a download is still running. The status
                            // then reads STREAMING if the service is already streaming this very
                            // file.
                            if (audioCacheService.hasLocalFile(track.uri)) {
                                // Downloaded or streaming
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekProgress();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(track.uri, seekTo);
                                CacheStatus cacheStatus;
                                // isCurrent compares the service's current item with the shown
                                // episode's URL, so statuses reported for other files are ignored.
                                boolean isCurrent = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                                boolean isStreaming = isCurrent && audioService.isStreaming(); 
                                if (isStreaming) {
                                    cacheStatus = CacheStatus.STREAMING;
                                } else {
                                    cacheStatus = CacheStatus.PLAYING;
                                }
                                showCacheStatus(cacheStatus);
                                startAndBind(playIntent);
                            } else {
                                // In STREAM mode a local file being played for this episode still
                                // shows PLAYING. Any other case shows STREAMING.
                                if (playMode == PlayMode.STREAM) {
                                    // Streaming
                                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                                    int seekTo = getSeekProgress();
                                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                    audioCacheService.setProgress(track.uri, seekTo);
                                    CacheStatus cacheStatus;
                                    boolean isCurrent = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                                    boolean isCurrentlyPlaying = isCurrent && audioService.isPlayingLocalFile(); 
                                    if (isCurrentlyPlaying) {
                                        cacheStatus = CacheStatus.PLAYING;
                                    } else {
                                        cacheStatus = CacheStatus.STREAMING;
                                    }
                                    showCacheStatus(cacheStatus);
                                    startAndBind(playIntent);
                                } else {
                                    // Downloading
                                    if (canBeDownloaded(track.uri)) {
                                        // The current seek position is saved before the download
                                        // starts, so playback can later resume from it.
                                        String fileUrl = track.uri;
                                        if (fileUrl != null && fileUrl.length() > 0) {
                                            // Check whether external storage is present
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                audioCacheService.setProgress(track.uri, getSeekProgress());
                                                // Passes true as the second argument where the
                                                // options and context menu download paths pass
                                                // false. A false result is reported with a toast.
                                                boolean ok = audioCacheService.startDownload(fileUrl, true);
                                                if (! ok) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        return;
                                    }
                                }
                            }
                        } else {
                            // Without the cache service, downloadable episodes cannot be played or
                            // downloaded from here.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * startService always runs so the service keeps playing after unbinding. It binds only if not
     * yet connected; otherwise the display is refreshed at once.
     */
    private void startAndBind(Intent playIntent) {
        startService(playIntent);
        if (! audioServiceConnected) {
            audioBindPending = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayback();
        }
    }
    
    /**
     * Pauses only when the service is on this playlist and this track, so the button never pauses
     * another episode. The PAUSED status is written to the cache before the pause intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlayingThisPlaylist = 
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingThisPosition = audioService.trackIndex == trackIndex;
            boolean isPlaying = isPlayingThisPlaylist && isPlayingThisPosition;
            if (isPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
                }
                Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

  /**
   * Returns "" rather than null when there is no playlist or no item at trackIndex. Callers and
   * isCurrentFile rely on that.
   */
  private String getCurrentFileUrl() {
        String fileUrl = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                fileUrl = audioItem.uri;
            }
        }
        return fileUrl;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visible when the service plays this playlist but the playlist's current index is not the
     * shown track. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisibility = gotoCurrentTrackItem.isVisible();
            boolean newVisibility = 
                    audioService != null && trackIndex != -1 && isPlayingThisPlaylist()
                    && ! isCurrentTrack();
            if (currentVisibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * A download can start only when the file is not queued, downloading, downloaded or playing.
     * It is always false while the cache service is unbound.
     */
    private boolean canBeDownloaded(String fileUrl) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileUrl);                
            return status != CacheStatus.QUEUED &&
                         status != CacheStatus.DOWNLOADING && 
                        status != CacheStatus.DOWNLOADED &&
                        status != CacheStatus.PLAYING;
        } else {
            return false;
        }
    }

    /**
     * Used for the cancel entries of onPrepareOptionsMenu and the context menu, which treat a
     * queued file like one being downloaded.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileUrl);                
            return status == CacheStatus.QUEUED ||
                        status == CacheStatus.DOWNLOADING;
        } else {
            return false;
        }
    }

    /**
     * Used by updateMenuItems, where only an active download shows the cancel item.
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileUrl);                
            return status == CacheStatus.DOWNLOADING;
        } else {
            return false;
        }
    }

    /**
     * Recomputes the download, cancel and delete items and rebuilds the menu only if one of them
     * changed. Download and cancel need a downloadable episode without a local file; delete needs
     * one with a local file.
     */
    private void updateMenuItems() {
        boolean optionsChanged = false;
        if (audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex); 
            boolean canDownloaded = audioItem != null && 
                    audioItem.isDownloadable() && ! audioCacheService.hasLocalFile(fileUrl);
            if (downloadItem != null) {
                boolean newVisibility = canDownloaded && canBeDownloaded(fileUrl);

                if (downloadItem.isVisible() != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    optionsChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean newVisibility =
                        canDownloaded && isDownloading(fileUrl);

                if (cancelDownloadItem.isVisible() != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    optionsChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean newVisibility = audioItem != null && audioItem.isDownloadable() && 
                        audioCacheService.hasLocalFile(getCurrentFileUrl());

                if (deleteItem.isVisible() != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    optionsChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsChanged = true;
            }
        }
        if (optionsChanged) {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Same state handling as the receiver's state branch, but reads the state straight from the
     * service. It does not check which track the service is on, so showTrack can call it right
     * after changing track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                refreshPlayback();
                stopBlinking();
                String fileUrl = getCurrentFileUrl();
                CacheStatus cacheStatus = resolveCacheStatus(fileUrl, CacheStatus.PLAYING);
                showCacheStatus(cacheStatus);
            } else if (playbackState == PlaybackState.Paused) {
                startBlinking();
                CacheStatus cacheStatus = CacheStatus.PAUSED;
                showCacheStatus(cacheStatus);
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                String fileUrl = getCurrentFileUrl();
                CacheStatus cacheStatus = resolveCacheStatus(fileUrl, CacheStatus.STOPPED);
                showCacheStatus(cacheStatus);
            } else if (playbackState == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioCacheService == null || ! audioCacheService.hasLocalFile(audioItem.uri)) {
                            String buffering = getString(R.string.buffering);
                            showStatusText(buffering);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the seek bar to 0 and the label to 0:00. The bar's maximum is left untouched.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    /**
     * Always re-finds the seek bar, then does nothing unless the audio service is bound. A
     * prepared service on this track supplies max, position and total time. Otherwise the cache's
     * saved progress is shown.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
            boolean isPrepared = audioService.isPrepared();
            if (isPrepared && isCurrentTrack) {
                // The maximum comes from the service's duration, replacing the value that
                // showTrack derived from the playlist item.
                seekBar.setMax(audioService.getDuration());
                int seekBarProgress = audioService.getPosition();
                if (seekBarProgress > 0) {
                    seekBar.setProgress(seekBarProgress);
                    String progress = TimeFormatter.format(seekBarProgress);
                    showCurrentTime(progress);
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
                
                int totalTime = audioService.getDuration();
                String timeString = "0:00";
                if (totalTime > 0) {
                    timeString = TimeFormatter.format(totalTime);
                }
                showTotalTime(timeString);

                // Starts the one-second updater only while playing; a paused track shows a fixed
                // position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Another track or an unprepared player: the saved cache position is shown, or 0
                // if there is none or the cache is unbound.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String progressText = TimeFormatter.format(progress);
                        showCurrentTime(progressText);
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on every refresh, so only one is ever attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }
                
                // Only user drags count. The player seeks only when it is on this track, but the
                // label and cached progress follow the drag in every case, so a later playTrack
                // starts from the chosen point.
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        showCurrentTime(TimeFormatter.format(progress));
                        
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }
            });

            // The pause button shows only when the service is playing this screen's track; any
            // other activity shows play.
            boolean isPlaying = audioService.isPlaying();
            boolean isPlayingAndCurrentTrack = isPlaying && isCurrentTrack;
            updateControls(isPlayingAndCurrentTrack);
        }
    }
/**
 * Updates play and pause buttons visibility:only one of them is visible at once
 * @param isPlaying If true - pause button will be shown, play button will be hidden
 */
    private void updateControls(boolean isPlaying) {
        // Besides switching the visible button, the buttons container gets the matching listener,
        // so a tap anywhere on it pauses or plays.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE: View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
   
    /**
     * Fills the screen from the playlist item at newTrackIndex. An index with no item leaves both
     * the screen and trackIndex unchanged. After the text views it sets status, total time and
     * saved progress, then syncs menus and playback state.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem != null) {
                trackIndex = newTrackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                
                String dateText = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // A parsable date is shown relative to now at minute resolution with
                    // abbreviated units. An unparsable one is shown as the raw string.
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = relativeDate.toString();
                    } else {
                        dateText = audioItem.date;
                    }
                }
                
                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                // Display track number in podcast set
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                
                // The count is 1-based: track index 0 of a 12-item playlist reads as 1 of 12.
                if (trackIndex != -1 && playlist != null) {
                    String trackCountText =
                            getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackCountText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                
                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                
                if (descriptionTextView != null) {
                    // A null description shows the no_description text instead of an empty view.
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }
                
                // The artist string is the empty literal, so the else branch runs and the heading,
                // divider and artist text are hidden.
                String eventArtist = "";
                TextView eventArtistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View eventArtistLineView = findViewById(R.id.artist_line);
                TextView eventArtistTextView = (TextView)findViewById(R.id.artist_text);
                if (eventArtist.length() > 0) {
                    if (eventArtistHeadingTextView != null) {
                        eventArtistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (eventArtistLineView != null) {
                        eventArtistLineView.setVisibility(View.VISIBLE);
                    }
                    if (eventArtistTextView != null) {
                        eventArtistTextView.setText(eventArtist);
                        eventArtistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (eventArtistHeadingTextView != null) {
                        eventArtistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (eventArtistLineView != null) {
                        eventArtistLineView.setVisibility(View.GONE);
                    }
                    if (eventArtistTextView != null) {
                        eventArtistTextView.setVisibility(View.GONE);
                    }
                }

                
                refreshCacheStatus(audioItem.uri);
                // The download bar stays visible only while the cache reports this file as
                // downloading.
                CacheStatus cacheStatus = getCacheStatus(audioItem.uri);
                if (cacheStatus != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A positive duration sets the total label and the seek bar maximum at 1000 units
                // per duration unit; 125 gives a maximum of 125000. A duration of 0 or less leaves
                // both as they were.
                if (audioItem.duration > 0) {
                    showTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Saved progress is restored before syncPlaybackState. When this track is playing,
                // refreshPlayback then replaces it with the live position.
                restoreProgress(audioItem.uri);
                updateGotoItem();
                
                updateMenuItems();
                syncPlaybackState();

                // Logged on every showTrack call, including when onStart re-shows the same track.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }
        
  /**
   * Inflates the episode controls, wires the buttons and their context menus, resolves podcastId,
   * restores the saved track index, loads the banner and applies the theme colour.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24854_activity_title);

        // The controls layout is swapped into the stub. The stub is hidden if inflation returns
        // nothing.
        ViewStub musicControlsInsertionPoint = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsInsertionPoint != null) {
            musicControlsInsertionPoint.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id, so lookups such as R.id.buttons still find
            // it.
            musicControlsInsertionPoint.setInflatedId(View.NO_ID);
            View inflatedContent = musicControlsInsertionPoint.inflate();
            if (inflatedContent == null) {
                musicControlsInsertionPoint.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854");
        }
        
        Intent playIntent;
        // The restored index is shown here only if a playlist is already set. A new instance gets
        // its playlist in onStart, which then shows the restored trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        
        if (playlist != null && trackIndex == -1) {
            playIntent = getIntent();
            if (playIntent != null) {
                int track = playIntent.getIntExtra("TRACK_INDEX", -1);
                // The playlist manager supplies the playlist the launching screen selected, and
                // TRACK_INDEX picks the episode within it.
                playlist = Podcast24854_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }
        
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyThemeColor(-1);
    }

    /**
     * -1 means use the toolbar theme's text colour. A theme attribute that resolves to 0 leaves
     * toolbarColor as it was. The colour then tints the play and pause icons and the time, status,
     * track and date texts.
     */
    private void applyThemeColor(int color) {
          if (color == -1) {
              // Get default theme color
              final int toolbar_theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
              if (toolbar_theme != 0) {
                  Context toolbar_theme_color = ThemeUtils.getThemedContext(this, toolbar_theme);
                  toolbarColor = ThemeUtils.getTextColor(toolbar_theme_color);
              }   
          } else {
              toolbarColor = color;
          }

          ImageView trans = (ImageView)findViewById(R.id.play);
          if (trans != null) {
              // SRC_IN replaces the icon's colour while keeping its shape.
              trans.setColorFilter(toolbarColor,PorterDuff.Mode.SRC_IN);
          }

          trans = (ImageView)findViewById(R.id.pause);
          if (trans != null) {
              trans.setColorFilter(toolbarColor,PorterDuff.Mode.SRC_IN);
          }

          TextView text = (TextView)findViewById(R.id.time_current);
          if (text != null) {
              text.setTextColor(toolbarColor);
          }

          text = (TextView)findViewById(R.id.status_text);
          if (text != null) {
              text.setTextColor(toolbarColor);
          }

          text = (TextView)findViewById(R.id.time_total);
          if (text != null) {
              text.setTextColor(toolbarColor);
          }

          text = (TextView)findViewById(R.id.track_text);
          if (text != null) {
              text.setTextColor(toolbarColor);
          }

          text = (TextView)findViewById(R.id.date_text);
          if (text != null) {
              text.setTextColor(toolbarColor);
          }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later updates can toggle
     * them without the Menu object.
     */
    @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track); 

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When shown, share is forced onto the toolbar with its own icon; otherwise it is removed
        // from the menu.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The base class builds its own items into the same menu, and its result is returned.
        return super.createOptionsMenu(menuInflater, menu);
    }

        /**
         * Runs on every menu rebuild and sets all visibilities from scratch, unlike
         * updateMenuItems, which only changes what differs.
         */
        @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
        boolean gotoItemVisibility;
        if (gotoCurrentTrackItem != null) {        
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                
                // Example: when the service plays this playlist at index 3 and index 5 is shown,
                // goto is visible. It is hidden when the current index is -1 or equals the shown
                // track.
                gotoItemVisibility = isCurrentPlaylistPlaying && (currentTrackIndex != -1 && currentTrackIndex != trackIndex);
                gotoCurrentTrackItem.setVisible(gotoItemVisibility);
            } else {
                gotoItemVisibility = false;
                gotoCurrentTrackItem.setVisible(gotoItemVisibility);
            }
        }
        
        // All three download items require canDownload, a bound cache and a playlist; otherwise
        // all are hidden.
        if (canDownload && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex); 
            boolean canDownloaded = audioItem != null && 
                    audioItem.isDownloadable() && ! audioCacheService.hasLocalFile(fileUrl);
            
            if (downloadItem != null) {
                boolean newVisibility = canDownloaded && canBeDownloaded(fileUrl);
                downloadItem.setVisible(newVisibility);
            }
            if (cancelDownloadItem != null) {
                boolean newVisibility = canDownloaded && isQueuedOrDownloading(fileUrl);
                cancelDownloadItem.setVisible(newVisibility);
            }
            if (deleteItem != null) {
                boolean newVisibility = audioItem != null && audioItem.isDownloadable() &&
                        audioCacheService.hasLocalFile(getCurrentFileUrl());
                deleteItem.setVisible(newVisibility);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent optionsIntent;
    	// Cases return true when handled. Unknown ids go to the base class.
    	switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Goto jumps to the playlist's current index, or explains by toast why there is
            // nothing to go to.
            if (playlist != null) {
            	int currentTrackIndex = playlist.getCurrentIndex();
            	if (currentTrackIndex != -1) {
                	showTrack(currentTrackIndex);
            	} else {
                	Toast.makeText(this, 
                	        R.string.no_current_track,
                	        Toast.LENGTH_LONG)
                	    .show();
            	}
            } else {
            	Toast.makeText(this, 
            	        R.string.error_no_playlist,
            	        Toast.LENGTH_LONG)
                	    .show();
            }
            return true;
        // Rewind seeks the service to 0 and saves 0 as progress for the playlist's current item.
        // The seek bar is reset only when the service is on the shown track.
        case R.id.rewind:
            if (isPlayingThisPlaylist()) {
            	audioService.seekTo(0);
            	if (audioCacheService != null) {
                	if (playlist != null) {
                    	AudioItem audioItem = playlist.getCurrentItem();
                    	if (audioItem != null) {    
                    		audioCacheService.setProgress(audioItem.uri, 0);
                    	}
                	}
            	}
            	if (getSeekBar() != null) {
            	    if (isCurrentlyPlaying()) {
            	    	(seekBar).setProgress(0);
                    	showCurrentTime("0:00");
            	    }
            	}
            }
            return true;
        // When the cache is unbound, the same request is sent as a DOWNLOAD intent to the service
        // with AUTOPLAY false.
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFileUrl(), false);
            } else {
                optionsIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                optionsIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                optionsIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(optionsIntent);
            }
            return true;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteItem(getCurrentFileUrl());
            } else {
                optionsIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                optionsIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                startService(optionsIntent);
            }
            return true;
        // Cancel has no intent fallback, so it does nothing while the cache is unbound.
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;
        case R.id.stop:
            if (isPlayingThisPlaylist()) {
                optionsIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(optionsIntent);
            }
            return true;

          // The shared text is the title, followed by artist, album and date in parentheses when
          // present, then the URI. Example: title T, artist A, no album, parsable date D gives "T
          // (A, D) uri". With no playlist the activity title is shared.
          case R.id.share:
              String message = "";
              String shareText = this.getTitle().toString();

              if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex); 
                  if (audioItem != null) {
                      String audioTitle = audioItem.title;
                      String audioArtist = audioItem.artist;
                      String audioAlbum = audioItem.album;
                      String audioPublished = audioItem.date;

                      boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                      boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                      boolean hasPublished = audioPublished != null && audioPublished.length() > 0;
                      
                      if (hasArtist || hasAlbum || hasPublished) {
                          audioTitle += " (";
                          if (hasArtist) {
                              audioTitle += audioArtist; 
                              if (hasAlbum) {
                                  audioTitle += ", " + audioAlbum;
                              }
                              
                              if (hasPublished) {
                                  Date updated = DateParser.parse(audioPublished);
                                if (updated != null) {
                                      audioTitle += ", " + DateUtils.formatDateTime(this, updated.getTime(), 
                                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                  }
                              }
                            } else if (hasAlbum) {
                              audioTitle += audioAlbum; 
                              if (hasPublished) {
                                  Date updated = DateParser.parse(audioPublished);
                                if (updated != null) {
                                      audioTitle += ", " + DateUtils.formatDateTime(this, updated.getTime(), 
                                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                  }
                              }

                            } else if (hasPublished) {
                              Date updated = DateParser.parse(audioPublished);
                            if (updated != null) {
                                  audioTitle += DateUtils.formatDateTime(this, updated.getTime(), 
                                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                              }
                          }
                          audioTitle += ")";
                        }

                      String titleEntry = audioTitle + " ";
                      message = titleEntry + audioItem.uri;

                  }
                  shareText = message;
              }
              
              // A plain-text send intent; the text is wrapped in the listening_to string.
              final Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
              startActivity(shareIntent);

              return true;

          case R.id.preferences:
              final Intent settingsIntent = new Intent(this, PodcastPreferences.class);
              startActivity(settingsIntent);
              return true;

          default:
    	        return super.onOptionsItemSelected(item);
    	}
    }

    /**
     * Cases that break fall through to the "Play" analytics event at the end; cases that return
     * skip it. Download-and-play breaks only when it found an item, so only then is it logged.
     */
    @Override
  public boolean onContextItemSelected(MenuItem item) {
  	final int itemId = item.getItemId();
  	
  	Intent menuIntent;
  	switch (itemId) {
          case MENU_DOWNLOAD:
          if (audioCacheService != null) {
              audioCacheService.startDownload(getCurrentFileUrl(), false);
          } else {
            menuIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            menuIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
            menuIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
            startService(menuIntent);
          }
          return true;
          case MENU_DOWNLOAD_AND_PLAY:
              if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                    // The pending intent is built for the shown track and handed to the cache
                    // together with the autoplay flag, directly or through a DOWNLOAD intent when
                    // unbound.
                    PendingIntent autoplayIntent = Podcast24854.buildPlayPendingIntent(
                            this, playlist, trackIndex, audioItem.title, RequestCodes.next());

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUrl(), false, true, autoplayIntent);
                        } else {
                          menuIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          menuIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                          menuIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                          menuIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                          startService(menuIntent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUrl());
                } else {
                    menuIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    menuIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    startService(menuIntent);
                }
                return true;
            // Play uses the preferred mode, while stream always passes STREAM, so a download-mode
            // user can still stream.
            case MENU_PLAY:
                playTrack(playMode);
                break;
            case MENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            // Pause is sent only when the service is on this exact track.
            case MENU_PAUSE:
                if (isCurrentlyPlaying()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlayingThisPlaylist()) {
                    // Stop acts for any track of this playlist, not just the shown one.
                    Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(pauseIntent);
                }
                return true;
            case MENU_REWIND:
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                        if (playlist != null) {
                          AudioItem audioItem = playlist.getCurrentItem();
                          if (audioItem != null) {	
                              audioCacheService.setProgress(audioItem.uri, 0);
                          }
                    }
                  }
                    if (getSeekBar() != null) {
                        if (isCurrentlyPlaying()) {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                }
                return true;
            default:
              return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24854");
        return true;
    }
    
    /**
     * The order matters: the playlist and track are set up before the services are bound, so the
     * connection callbacks see them, and refreshPlayback runs last.
     */
    @Override
  public void onStart() {
        super.onStart();

       if (playlist == null) {
            playlist = Podcast24854_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                         showTrack(newTrackIndex);
                    }
                }
            }
        }
        
        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayMode(this);
                
        // Only binds with the START action. The service is started for real when playback begins
        // in startAndBind.
        if (! audioServiceConnected && ! audioBindPending) {
            audioBindPending = true;
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);    
        }
        
        // The cache service is started as well as bound, so it outlives this screen. When already
        // bound, only the cache files are re-selected and merged.
        if (! cacheServiceBound && ! cacheBindPending) {
            cacheBindPending = true;
            Intent audioCacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheServiceIntent);

            bindService(audioCacheServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
              audioCacheService.selectCache("audio_cache.dat");
              audioCacheService.loadAndMerge("Podcast24854_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // it, so every start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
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

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            audioCacheServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            audioCacheServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
            }
        }
        
        refreshPlayback();
    }

  /**
   * The cache save is requested while the service reference is still set; the code below then
   * clears it.
   */
  @Override
  public void onStop() {
    super.onStop();
        
        AudioCacheService.requestSaveCache(this, audioCacheService);
        
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

      // Dropping these views makes the next lookups fetch them again from the current layout.
      this.statusText = null;
    
    this.seekBar = null;
  }
        
    /**
     * Blinking starts without any check on the label; the runnable itself skips ticks while
     * currentTimeText is null.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only when the label is known, and the label is then left visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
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
  public void onPause() {
    super.onPause();
  }

    @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The track index saved here comes back in onCreate under "Track".
    super.onSaveInstanceState(savedInstanceState);
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    savedInstanceState.putInt("Track", trackIndex);
  }

    @Override
  public void onDestroy() {
    // The blink timer is stopped so it does not keep toggling a destroyed view.
    blinkTimer.stop();
    super.onDestroy();
  }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, so the screen closes even if that
        // handling does nothing.
        finish();

        super.onBackPressed();
    }
    
    @Override
    public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHomeActivity() {
    // Reported as a home screen to the base class.
    return true;
  }

    @Override
    protected final String getActivityType() {
    return "Podcast Episode";
  }

  @Override
    protected final String getActivityTitle() {
    return getString(R.string.Podcast24854_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Ads are shown only when the shared gate allows them for this screen.
    return Podcast24854_Episode.adManager.isAllowed(this, "none");
  }

  @Override
    protected final void setContentLayout() {
    setContentView(R.layout.audio_episode_main);
  }

    @Override
    public final void loadAds() {
        // The content banner is loaded both here and in onCreate.
        super.loadAds();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }
    
    /**
     * A background colour of -1 keeps the current backgrounds and only the text and icon colour is
     * applied.
     */
    @Override
  protected final void applyThemeColors(int backgroundColor, int color) {
      if (backgroundColor != -1) {
          layoutBackgroundColor = backgroundColor;
          
          LinearLayout controlsMusic = (LinearLayout)findViewById(R.id.music_controls);
          if (controlsMusic != null) {
              controlsMusic.setBackgroundColor(layoutBackgroundColor);
          }
          
          LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
          if (episodeHeader != null) {
              episodeHeader.setBackgroundColor(layoutBackgroundColor);
          }
      }
      
      applyThemeColor(color);    
    }

	/**
	 * A new launch for this screen replaces the intent, takes the manager's current playlist if
	 * there is one, and shows the requested track. A missing TRACK_INDEX leaves the shown track as
	 * it was.
	 */
	@Override
        public void onNewIntent(Intent intent) {
            if (intent != null) {
          setIntent(intent);
          
          Playlist newPlaylist = Podcast24854_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
              playlist = newPlaylist;
          }
          
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
              showTrack(trackIndex);
          }
    }
    }
    
    /**
     * Adds an item only when its id is not already in the menu, so repeated calls never duplicate
     * entries.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int menuTextId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menu.add(0, itemId, 0, menuTextId);
        }
    }

    /**
     * Downloadable episodes without a local file get download, cancel, stream, pause and stop
     * entries as their status allows. Otherwise play, pause and stop follow the player. Rewind and
     * delete are added last in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex); 
            if (audioItem != null && audioItem.isDownloadable() && ! audioCacheService.hasLocalFile(getCurrentFileUrl())) {
                CacheStatus cacheStatus;
                if (canDownload && canBeDownloaded(getCurrentFileUrl())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);    
                }
                String fileUrl = getCurrentFileUrl();
                boolean canStream = false;
                if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getStatus(fileUrl);                
                    // Streaming is offered only when the file is not streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = cacheStatus != CacheStatus.STREAMING &&
                              cacheStatus != CacheStatus.DOWNLOADING &&
                              cacheStatus != CacheStatus.DOWNLOADED &&
                          cacheStatus != CacheStatus.PLAYING &&
                          cacheStatus != CacheStatus.PAUSED;                
                }
                if (canStream) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }        
                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service, isCurrentlyPlaying is false, so play is always added and
                // the service is never called.
                if (! isCurrentlyPlaying() || ! audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless this track is actively playing; pause only while it
                // plays; stop while it plays or is paused.
                if (! isCurrentlyPlaying() || ! audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind needs a seek bar that has moved past 0. The field may be null after onStop,
            // which hides the entry.
            if (seekBar != null && (seekBar).getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the cache holds a local file for this episode, whatever
            // the playback state.
            if (audioCacheService.hasLocalFile(getCurrentFileUrl())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }
    
}
