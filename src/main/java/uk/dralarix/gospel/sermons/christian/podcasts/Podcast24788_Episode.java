/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart takes the playlist from Podcast24788_PlaylistManager,
 * shows the track at trackIndex, binds AudioService and AudioCacheService and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. While the screen is started, service callbacks, broadcasts and a one-second position
 * poll update the seek bar, time labels, status text, play/pause buttons and download menu items.
 * The playlist, trackIndex and the two service references are the state every handler reads, and
 * most handlers check for a missing service before using it.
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
 * Overrides the base activity's hooks for title, layout, ads and theme colours, and keeps the
 * per-screen playback state in the fields below.
 */
public class Podcast24788_Episode extends AndromoActivity {
    
    /**
     * Stays -1 until onCreate looks it up with AppUtils.getActivityIndex; showTrack uses it to
     * build the analytics category name for the shown episode.
     */
    int podcastIndex = -1;

    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
     * only after finding an item at that index, onCreate restores it from the "Track" bundle key,
     * and most cache and menu lookups go through it via getCurrentFilename.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean showShare = true;
    /**
     * Static, so one value is shared by every instance of this screen; onCreateContextMenu and
     * onPrepareOptionsMenu hide the download entries when it is false.
     */
    private static boolean downloadEnabled = true;

    /**
     * Stays null until onStart, onNewIntent or the audio service connection supplies one. When the
     * service already holds the same playlist, the connection swaps in the service's own object so
     * both sides read the same current index and playback state.
     */
    private Playlist playlist = null;
    /**
     * Defaults to STREAM and is reloaded from PodcastPreferences on every onStart; playTrack uses
     * it to choose between streaming and downloading a remote episode that is not yet on disk.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect or in onStop; code that
     * touches the service checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set before bindService is called so that onStart does not issue a second bind while the
     * first connection is still pending; onStop resets it together with audioBound.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Reference to the cache service, which holds per-uri progress, status and local-file
     * information; null until its connection fires and again after onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same guard as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate; the receivers are registered on it in onStart and removed in onStop,
     * so cache, download and playback broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Created on the thread that constructs the activity, so the delayed Runnable posted after a
     * delete can safely update views.
     */
    private final Handler handler = new Handler();

    /**
     * Header background colour; set only when applyThemeColors receives a colour other than -1.
     */
    private int headerColor;

    /**
     * Tint for the play and pause icons and colour for the time, status, track and date labels;
     * applyColor keeps this initial value when the toolbar theme attribute does not resolve.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * The view fields from here down are looked up lazily with findViewById and may stay null when
     * the layout lacks the view, so every user checks them first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusTextView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * The four menu item fields are captured in onCreateOptionsMenu and stay null until the
     * options menu has been created.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Phase flag for the blinking current-time label; flipped on every blink tick.
     */
    private boolean blinkOn;

    // Toggles the current time view on every tick while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                // Visibility follows the flag before it flips, so successive ticks alternate
                // visible and invisible; stopBlink later forces the label back to VISIBLE whatever
                // phase it was left in.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Static, so the ad decision object is shared by all instances; shouldShowAds asks it with the
     * key "none".
     */
    private static AdGate adGate = new AdGate();
    
    /**
     * Reconciles this screen's playlist with whatever the audio service is already holding once
     * the binding completes.
     */
    private ServiceConnection audioServiceConnection = 
        new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service; if that reference is already
                // empty, the method returns without marking the service bound.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                if (audioService == null) return;
                audioBound = true;
                // Runs before the playlist reconciliation below, so the seek bar is laid out from
                // the playlist as it stood before any swap.
                setupSeekBar();
                
                if (playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        // Same playlist: adopt the service's instance so its current index and
                        // playbackState are the ones this screen reads from now on.
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                        } else {
                            // A different playlist is replaced only when it is not preparing,
                            // playing or paused, so connecting this screen never interrupts
                            // playback of another episode list.
                            PlaybackState ps = serviceList.playbackState;
                            if (ps != PlaybackState.Preparing &&
                                ps != PlaybackState.Playing &&
                                ps != PlaybackState.Paused) {
                                // The service's own playlist is idle, so hand it this one
                                audioService.setPlaylist(playlist);
                                // Player type 2 is the value the STATE_CHANGED handler requires
                                // before it reacts to a broadcast, and the value playTrack sends
                                // in its PLAY intents.
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so this screen's playlist
                        // is handed over unconditionally.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The service is now known, so the goto-current-track and download items may
                    // need to change visibility.
                    supportInvalidateOptionsMenu();
                    // Blinking starts only when the playlist's current index is the shown track,
                    // the service is paused, and the playlist's current item is the same item the
                    // service reports.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            // Paused on this track, so let the current time blink
                            AudioItem it = playlist.getCurrentItem();
                            if (it != null) {
                                if (it.isSameAs(audioService.getCurrentItem())) {
                                    startBlink();
                                }
                            }
                        }
                    }
                } else {
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // when player type is 2 and the playlist names this class, either exactly by
                    // activityClassName or as a substring through ownerName; for example an
                    // ownerName of "Podcast24788" is contained in this class's name.
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() > 0) {
                        // Only use the playlist if it's a playlist that Episode can play
                        if (audioService.getPlayerType() == 2) {
                            String thisActivity = Podcast24788_Episode.this.getClass().getName();
                            if (thisActivity.equals(serviceList.activityClassName) ||
                                thisActivity.contains(serviceList.ownerName)) {
                                playlist = serviceList;
                                // Jumps straight to the service's current track, which also sets
                                // trackIndex and refreshes the rest of the screen.
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
            // Only clears the reference and the bound flag; later handlers then treat the service
            // as absent.
            public final void onServiceDisconnected(ComponentName className) {
                audioBound = false;
                audioService = null;
            }
    };

    private ServiceConnection audioCacheServiceConnection = 
        new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                // Marked bound even before the reference is checked, so onStop will still unbind
                // this connection.
                cacheBound = true;
                if (audioCacheService != null) {
                    // The shared cache is selected first and the podcast's own cache file is
                    // merged into it afterwards; onStart repeats the same pair when the service is
                    // already bound.
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24788_cache.dat");
                    if (playlist != null) {
                        // Restore the saved progress, unless the audio service is
                        // already on this track of the same playlist.
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Shows the cached status of the current episode as soon as the cache
                            // is available.
                            refreshCacheStatus(item.uri);
                            boolean restore = true;
                            if (audioService != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(servicePlaylist)) {
                                    // When the audio service is already on this track of the same
                                    // playlist, its live position is newer than the saved one, so
                                    // the saved progress is not applied over it.
                                    if (audioService.trackIndex == trackIndex) {
                                        restore = false;
                                    }
                                }
                            }
                            if (restore) {
                                restoreProgress(item.uri);
                            }
                        }
                        // Download, cancel and delete visibility all depend on the cache, which
                        // has only just become available.
                        updateDownloadMenu();
                    }
                }
            }
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                audioCacheService = null;
            }
    };
    
    /**
     * Polls the audio service once a second while it plays and mirrors the position onto the seek
     * bar and current-time label.
     */
    private Runnable positionUpdater = new Runnable() {
        public final void run() {
            if (seekBar != null) {
                if (audioService != null &&
                    (audioService.isPlaying() ||
                     audioService.isPaused())) {
                    // Computed on each tick because the service can switch playlist or track
                    // between ticks.
                    boolean isCurrentPlaylist = playlist != null && 
                                                playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist &&
                                             audioService.trackIndex == trackIndex;
                    // When another track is playing, the bar is left alone but polling continues
                    // while the service plays.
                    if (isCurrentTrack) {
                        int progress = audioService.getPosition();
                        // A position of 0 or less is shown as 0:00 with the bar at the start.
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    
                    // Re-check in a second
                    if (audioService.isPlaying()) {
                        // The loop ends on its own once the service pauses or stops, the service
                        // reference is cleared, or onStop drops the seek bar field; setupSeekBar
                        // restarts it.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
    
    private final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            // Uses the mode loaded from preferences, so a remote episode either streams or
            // downloads depending on that setting.
            playTrack(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24788");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            // pausePlayback does nothing unless the service is on this exact track.
            pausePlayback();
        }
    }

    /**
     * Single shared instances so setPlayPauseVisibility can swap the listener on the buttons
     * container without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Re-finds the seek bar and, only when the audio service is bound, fills it from one of two
     * sources: the live player when it is prepared on this track, otherwise the progress saved in
     * the cache for this uri.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistPlaying =
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrackQueued = isPlaylistPlaying &&
                               audioService.trackIndex == trackIndex;
            // Prepared and queued on this track: the live duration becomes the bar maximum and the
            // live position the progress.
            if (audioService.isPrepared() && isTrackQueued) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                String time;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    time = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                
                int duration = audioService.getDuration();
                // A duration of 0 or less shows the total as 0:00.
                time = (duration > 0 ? TimeFormatter.format(duration) : "0:00");
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second position loop, but only while actually playing.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                // Not the live track: the saved position from the cache is shown instead; the bar
                // maximum keeps the value showTrack derived from the episode's duration.
                AudioItem it = null;
                if (playlist != null) it = playlist.getItem(trackIndex);
                if (audioCacheService != null && it != null) {
                    int progress = audioCacheService.getProgress(it.uri);
                    String time;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                } else {
                    // Neither the cache service nor an item is available, so the bar simply
                    // resets.
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call, so only the latest one is attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
    
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
    
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act here; the programmatic setProgress calls from the
                    // poller and broadcasts arrive with fromUser false and therefore never loop
                    // back into seeks.
                    if (fromUser && audioService != null) {
                        // Always update the progress of the file
                        boolean isPlaylistPlaying =
                            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isTrackQueued = isPlaylistPlaying &&
                                           audioService.trackIndex == trackIndex;
                        if (isTrackQueued) {
                            // Seeking the player only makes sense when this track is the one
                            // loaded in the service.
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                        if (audioCacheService != null) {
                            // The position is stored whether or not the track is loaded, so a
                            // later play picks it up through getSeekProgress and the cache.
                            audioCacheService.setProgress(getCurrentFilename(), progress);
                        }
                    }
                }
            });
            // Shows the pause button only when the service is playing and the shown track is the
            // one queued.
            setPlayPauseVisibility(audioService.isPlaying() && isTrackQueued);
        }
    }
    
    /**
     * Looks up the label on first use; does nothing when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void refreshCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(filename);
            showCacheStatus(status);
        }
    }
    
    /**
     * STOPPED and READY clear the text; any other status shows the label the status returns for
     * this context.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheStatus.STOPPED ||
                status == CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                // The status string comes from CacheStatus itself, so this screen holds no
                // per-status wording.
                String statusLabel = status.getLabel(this);
                statusTextView.setText(statusLabel);
            }
        }
    }
    
    private void setStatusText(String status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(status);
        }
    }

    /**
     * Starts the blink timer, which toggles the current-time label through the runnable defined
     * above.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * Acts only once the time label has been found, then forces it visible so a stop during the
     * invisible phase does not leave the time hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Puts the bar at 0 and the label at 0:00; the bar is looked up first because onStop clears
     * the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Fills every part of the screen for the episode at index and refreshes cache status, seek
     * bar, menus and play state. An index with no item, such as -1, leaves the screen and
     * trackIndex unchanged.
     */
    private void showTrack(int index) {
        String artist = null;
        if (playlist != null) {
            AudioItem it = playlist.getItem(index);
            if (it != null) {
                trackIndex = index;
                String title = it.title;
                String description = it.description;
                String dateTime = null;
                String releaseDate = it.date;
                // A parsable date becomes an abbreviated relative span to now with minute
                // resolution; an unparsable one is shown as its raw text; a missing or empty one
                // hides the date view.
                if (releaseDate != null && releaseDate.length() > 0) {
                    Date d = DateParser.parse(releaseDate);
                    Date nd = new Date(); // Now
                    if (d != null) {
                        dateTime = DateUtils.getRelativeTimeSpanString(
                            d.getTime(),
                            nd.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateTime = releaseDate;
                    }
                }
                
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView)findViewById(R.id.track_text);
                // The position is shown one-based: trackIndex 2 in a 10-item playlist passes 3 and
                // 10 to the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    String trackText = 
                        getString(R.string.x_of_y, trackIndex+1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (dateTime != null && dateTime.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateTime);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                TextView descView = (TextView)findViewById(R.id.description_text);
                if (descView != null) {
                    // Only a null description is replaced with the placeholder text; an empty
                    // string is shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descView.setText(description);
                }
                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Status text comes first; the progress bar is then hidden unless this episode is
                // downloading, so a bar left over from another episode does not stay on screen.
                refreshCacheStatus(it.uri);
                CacheStatus cacheStatus = getCacheStatus(it.uri);
                if (cacheStatus != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item duration is in seconds while the bar works in milliseconds, so 90
                // seconds becomes a maximum of 90000. A duration of 0 leaves the previous maximum
                // and total time in place.
                if (it.duration > 0) {
                    String duration = TimeFormatter.formatSeconds(it.duration);
                    setTotalTime(duration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(it.duration * 1000);
                    }
                }
                // A zero or missing saved position resets the bar to the start.
                restoreProgress(it.uri);
                // The goto-current item, download items and play/pause state all depend on the
                // trackIndex just set.
                updateGotoCurrentItem();
                updateDownloadMenu();
                updatePlaybackUi();
                
                // The category includes the podcast's activity name resolved from podcastIndex;
                // the action is the episode title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")",
                            "Show Track", title);
            }
        }
    }

    /**
     * Lazy lookup; callers check the result and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Compares only playlist identity with the service, not its playback state, so it stays true
     * while the service is stopped on this playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Compares the playlist's own current index with the shown track; it does not consult the
     * service.
     */
    private boolean isCurrentTrackSelected() {
        return playlist != null &&
               playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * True when the service holds this playlist and sits on the shown track, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.trackIndex == trackIndex;
    }

    private boolean isDownloading(String filename) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(filename);
        return (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Used for the context menu's cancel entry and the options menu's cancel item, which both
     * cover queued as well as active downloads.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(filename);
        return (status == CacheStatus.QUEUED) ||
               (status == CacheStatus.DOWNLOADING);
    }

    /**
     * NONE stands in for an unbound cache service, so callers get one status type either way.
     */
    private CacheStatus getCacheStatus(String filename) {
        return (audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE);
    }

    /**
     * Example: the cache reports NONE for this uri and the fallback is PLAYING, so PLAYING is
     * shown; any other cached status, such as DOWNLOADED, is returned unchanged.
     */
    private CacheStatus statusOrFallback(String filename, CacheStatus fallback) {
        CacheStatus status = (audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE);
        if (status == CacheStatus.NONE) status = fallback;
        return status;
    }
    
    /**
     * False without a cache service. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING allows a new download, so NONE, CANCELLED and ERROR all do.
     */
    private boolean canStartDownload(String filename) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(filename);
        boolean downloadable = status != CacheStatus.QUEUED &&
                               status != CacheStatus.DOWNLOADING &&
                               status != CacheStatus.DOWNLOADED &&
                               status != CacheStatus.PLAYING;
        return downloadable;
    }
    
    /**
     * An empty or null uri never matches, which also stops a match when no episode is shown,
     * because getCurrentFilename then returns an empty string.
     */
    private boolean matchesCurrentTrack(String fromUri) {
        return (fromUri != null &&
                fromUri.length() > 0 &&
                fromUri.equals(getCurrentFilename()));
    }
    
    /**
     * Skips ids already present so repeated menu building never adds the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }
    
    /**
     * Shown only when the service is on this playlist but the playlist's current index differs
     * from the shown track; the menu is invalidated only when visibility actually changes.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean show = audioService != null &&
                           trackIndex != -1 &&
                           isPlaylistPlaying() &&
                           !isCurrentTrackSelected();
            if (visible != show) {
                gotoCurrentItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the three download items in step with the cache. Download and cancel are only offered
     * for remote episodes not already on disk, delete only for remote episodes on disk. Without a
     * cache service or a playlist, all three are hidden.
     */
    private void updateDownloadMenu() {
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFilename();
            AudioItem item = playlist.getItem(trackIndex);
            boolean anythingChanged = false;
            // A downloadable file needs a remote item that is not yet stored locally; both the
            // download and the cancel items depend on this.
            boolean canHaveFile = (item != null && item.isRemote() && 
                                   !audioCacheService.hasLocalFile(filename));
            if (downloadItem != null) {
                boolean downloadNowVisible = downloadItem.isVisible();
                boolean downloadNowShow = canHaveFile && canStartDownload(filename);
                if (downloadNowVisible != downloadNowShow) {
                    downloadItem.setVisible(downloadNowShow);
                    anythingChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
                boolean cancelDownloadShow = canHaveFile && isDownloading(filename);
                if (cancelDownloadVisible != cancelDownloadShow) {
                    cancelDownloadItem.setVisible(cancelDownloadShow);
                    anythingChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                // Delete is the complement of canHaveFile for remote items: it appears only once
                // the file is on disk.
                boolean deleteShow = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFilename());
                if (deleteVisible != deleteShow) {
                    deleteItem.setVisible(deleteShow);
                    anythingChanged = true;
                }
            }
            // Invalidating makes onPrepareOptionsMenu run again, and it recomputes these items
            // with its own checks, so both paths must be kept in step when either changes.
            if (anythingChanged) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without cache or playlist, each item that is currently visible is hidden.
            boolean anythingChanged = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                anythingChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                anythingChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                anythingChanged = true;
            }
            if (anythingChanged) {
                supportInvalidateOptionsMenu();
            }
        }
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
     * Returns the uri of the shown episode, which doubles as the cache key for progress and
     * status, or an empty string when no episode is shown.
     */
    private String getCurrentFilename() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    /**
     * Starts the shown track. Local files and assets play directly; remote non-live items play
     * from the cache file when one exists, stream in STREAM mode, and otherwise start a download.
     * Every playing path sends the service a PLAY intent carrying the track index, player type and
     * start position, saves that position in the cache, and shows a provisional status.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    // The service receives this playlist before the PLAY intent, so the intent's
                    // track index refers to the list this screen is showing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                        trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                                        2);
                        // The start position is whatever the bar shows; a restored position of
                        // 120000 is sent as SEEK_TO 120000 and saved back to the cache for this
                        // uri.
                        int seekTo = getSeekProgress();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                                        seekTo);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(item.uri, seekTo);
                        }
                        // Shown immediately as PLAYING; broadcasts from the services update it
                        // once playback state actually changes.
                        CacheStatus status = CacheStatus.PLAYING;
                        showCacheStatus(status);
                        startAndBind(intent);
                    } else if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // A cached copy takes priority over the play mode, so a downloaded
                            // episode plays from disk even in STREAM mode.
                            if (audioCacheService.hasLocalFile(item.uri)) {
                                // Play local
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                                trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                                                2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                                                seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                CacheStatus status = CacheStatus.PLAYING;
                                if (audioService != null) {
                                    String currentStreamingFilename =
                                        audioService.getCurrentItem().uri;
                                    boolean isCurrentFile =
                                        matchesCurrentTrack(currentStreamingFilename);
                                    // If the service is already streaming this same uri, the
                                    // status reads STREAMING rather than PLAYING.
                                    if (isCurrentFile && audioService.isStreaming()) {
                                        status = CacheStatus.STREAMING;
                                    }
                                }
                                showCacheStatus(status);
                                startAndBind(intent);
                            } else if (playMode == PlayMode.STREAM) {
                                // Stream
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                                trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                                                2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                                                seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                CacheStatus status = CacheStatus.STREAMING;
                                if (audioService != null) {
                                    String currentStreamingFilename =
                                        audioService.getCurrentItem().uri;
                                    boolean isCurrentFile =
                                        matchesCurrentTrack(currentStreamingFilename);
                                    // If the service is already playing this uri from a local
                                    // file, the status reads PLAYING; otherwise STREAMING.
                                    if (isCurrentFile && audioService.isPlayingLocalFile()) {
                                        status = CacheStatus.PLAYING;
                                    } else {
                                        status = CacheStatus.STREAMING;
                                    }
                                }
                                showCacheStatus(status);
                                startAndBind(intent);
                            } else {
                                // Download
                                String fromUri = item.uri;
                                // Download mode: nothing starts while a download is queued or
                                // running or the file is already downloaded or playing; playback
                                // is not started here.
                                if (canStartDownload(fromUri)) {
                                    if (fromUri != null && fromUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The current bar position is stored first so playback
                                            // of the downloaded file can resume from it.
                                            audioCacheService.setProgress(item.uri, getSeekProgress());
                                            boolean ok = audioCacheService.startDownload(fromUri, true);
                                            if (!ok) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote episode can be neither checked for a local copy nor
                            // downloaded without the cache service, so the user is told and
                            // nothing starts.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void startAndBind(Intent intent) {
        // Starting the service lets it keep running on its own; binding happens only once, and an
        // existing binding just refreshes the seek bar.
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }
    
    /**
     * Falls back to 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }
    
    /**
     * Acts only when the service holds this playlist and sits on the shown track, so another
     * episode's playback is never paused from here.
     */
    private void pausePlayback() {
        boolean isCurrentPlaylist = audioService != null &&
                                    playlist != null && 
                                    playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentPlaylist &&
                                 audioService.trackIndex == trackIndex;
        if (audioService != null &&
            playlist != null &&
            isCurrentTrack) {
            if (audioCacheService != null) {
                // The cache status is set to PAUSED before the PAUSE intent is sent to the
                // service.
                audioCacheService.setStatus(getCurrentFilename(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                                       null,
                                       getApplicationContext(),
                                       AudioService.class);
            startService(intent);
        }
    }
    
    /**
     * Swaps the visible button and routes clicks on the whole buttons container to pause while
     * playing the current track, otherwise to play.
     */
    private void setPlayPauseVisibility(boolean playingCurrentTrack) {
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
            View.OnClickListener listener =
                (playingCurrentTrack ? pauseClickListener : playClickListener);
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null) {
            playButton.setVisibility(
                (playingCurrentTrack ? View.GONE : View.VISIBLE)
            );
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(
                (playingCurrentTrack ? View.VISIBLE : View.GONE)
            );
        }
    }
    
    /**
     * Applies the service's current state directly, using the same per-state handling as the
     * STATE_CHANGED broadcast, for callers that have no broadcast to react to.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            // This check looks only at whether the service is playing, not at which track it is
            // on.
            setPlayPauseVisibility(audioService.isPlaying());
            PlaybackState ps = audioService.getState();
            if (ps == PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // A cached status such as DOWNLOADED is kept; only NONE turns into PLAYING.
                CacheStatus status = statusOrFallback(getCurrentFilename(), CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (ps == PlaybackState.Paused) {
                startBlink();
                CacheStatus status = CacheStatus.PAUSED;
                showCacheStatus(status);
            } else if (ps == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                CacheStatus status = statusOrFallback(getCurrentFilename(), CacheStatus.STOPPED);
                showCacheStatus(status);
            } else if (ps == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // The buffering text is shown only for a remote item without a local copy,
                        // or when the cache service is unavailable to say otherwise.
                        if (audioCacheService == null || 
                            !audioCacheService.hasLocalFile(item.uri)) {
                            // We're streaming this item, so pop up a buffering message
                            String buffering = getString(R.string.buffering);
                            setStatusText(buffering);
                        }
                    }
                }
            }
        }        
    }
    
    /**
     * Only a positive saved position moves the bar; 0 or less resets it.
     */
    private void restoreProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0) {
                // Something's been saved, so restore progress here
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String time = TimeFormatter.format(progress);
                    setCurrentTime(time);
                }
            } else {
                resetSeekBar();
            }
        }
    }
    
    /**
     * Colours the player controls and episode header with the main colour, then applies the text
     * colour to the icons and labels.
     */
    @Override
    protected final void applyThemeColors(int mainColor, int textColor) {
        if (mainColor != -1) {
            // Don't change header colors if the color is the default
            headerColor = mainColor;
            LinearLayout pcLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (pcLayout != null) {
                pcLayout.setBackgroundColor(headerColor);
            }
            LinearLayout chLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (chLayout != null) {
                chLayout.setBackgroundColor(headerColor);
            }
        }
        applyColor(textColor);
    }

    /**
     * -1 means take the text colour from the toolbar theme; if that attribute does not resolve,
     * the previous textColor is kept. The colour tints the play and pause icons with SRC_IN and
     * colours five text labels.
     */
    private void applyColor(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this,
                                       R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.textColor = textColor;
        }
        ImageView i = (ImageView)findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24788_activity_title);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates the ad decision to the shared AdGate with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public final void loadAds() {
        // The base class loads first, then a banner is placed into the content ad layout.
        super.loadAds();
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);
    }
    
    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 added in onCreateContextMenu. Most cases return
     * directly; those that break instead (11 with an item, 14 and 15) fall through to the
     * analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 11:
            // Download and play
            if (playlist != null) {
                AudioItem episodeItem = playlist.getItem(trackIndex);
                if (episodeItem != null) {
                    // The pending intent built here is what the cache service is given to start
                    // playback of this track once the download completes.
                    int requestCode = RequestCodes.next();
                    PendingIntent downloadedIntent =
                        Podcast24788.buildPlayPendingIntent(this,
                                                         playlist,
                                                         trackIndex,
                                                         episodeItem.title,
                                                         requestCode);
                    if (audioCacheService != null) {
                        // With the cache bound the download is requested directly; otherwise a
                        // DOWNLOAD intent carries the uri, the autoplay flag and the pending
                        // intent to the cache service.
                        audioCacheService.startDownloadWithAutoplay(getCurrentFilename(),
                                                                    false,
                                                                    true,
                                                                    downloadedIntent);
                    } else {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", downloadedIntent);
                        startService(intent);
                    }
                    break;
                }
            }
            // Reached only when no item was found, so nothing is logged for that case.
            return true;
        case 12:
            // Download
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFilename(), false);
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case 13:
            // Cancel download
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFilename());
            }
            return true;
        case 14:
            // (Re)play from stream
            playTrack(PlayMode.STREAM);
            break;
        case 15:
            // (Re)play from play mode
            playTrack(playMode);
            break;
        case 16:
            // Pause
            if (isCurrentTrackPlaying()) {
                pausePlayback();
            }
            return true;
        case 17:
            // Stop
            if (isPlaylistPlaying()) {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                                           null,
                                           getApplicationContext(),
                                           AudioService.class);
                startService(intent);
            }
            return true;
        case 18:
            // Rewind
            if (isPlaylistPlaying()) {
                // Rewind moves the service's position to 0 and clears the saved progress of the
                // playlist's current item; the bar is reset only when that is also the shown
                // track.
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case 19:
            // Delete download
            if (audioCacheService != null) {
                audioCacheService.deleteItem(getCurrentFilename());
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
                startService(intent);
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        // Reached only through break, which is cases 11 with an item, 14 and 15.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24788");
        
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must exist before onStart registers receivers on it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int titleResId = R.string.Podcast24788_activity_title;
        setActivityTitle(titleResId);
        // Inflates the episode controls into the stub; findViewById only finds the play and pause
        // buttons afterwards, so this must come first.
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.episode_controls);
            v.setInflatedId(-1);
            View inflatedControls = v.inflate();
            if (inflatedControls == null) {
                // Nothing was inflated, so hide the ViewStub
                v.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing either button or the container opens the context menu built in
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
        if (podcastIndex == -1) {
            // Resolves the podcast's activity index once, for analytics labels in showTrack.
            podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24788");
        }
        if (savedInstanceState != null) {
            // The saved bundle holds the track index under "Track"; showTrack runs only when a
            // playlist is already present.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        // With a playlist but no track yet, the intent's TRACK_INDEX is used, and the playlist is
        // first replaced with the manager's current one.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24788_PlaylistManager.getCurrentPlaylist();
                showTrack(i);
            }
        }

        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyColor to take the text colour from the toolbar theme.
        applyColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds entries only when both the cache and a playlist are available; otherwise the menu
        // gets just its header.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote episode not yet on disk: download, cancel and stream entries are offered
            // according to its cache status, plus pause and stop when it is the track in the
            // service.
            if (item != null &&
                item.isRemote() &&
                !audioCacheService.hasLocalFile(getCurrentFilename())) {
                if (downloadEnabled && canStartDownload(getCurrentFilename())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFilename())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(getCurrentFilename());
                    // Streaming is offered when the status is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED; for example NONE or QUEUED allow it.
                    canStream = status != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Local, cached or non-remote episodes get play unless this track is already
                // playing; pause and stop follow the service state.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the bar shows any progress above zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the shown uri has a local file in the cache.
            if (audioCacheService.hasLocalFile(getCurrentFilename())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept in fields so updateDownloadMenu and updateGotoCurrentItem can toggle
        // them later without the menu object.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share is pinned to the action bar with its own icon; with sharing off it is removed from
        // the inflated menu.
        if (showShare) {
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
        // Hands the inflated menu to the base class's own menu creation and returns its result.
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep toggling the label after the screen is
        // destroyed.
        blinkTimer.stop();
        // Do this in onStop
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one, so onStart later reads this TRACK_INDEX.
            setIntent(intent);
            // The manager's playlist is adopted only when it has one; otherwise the current
            // playlist is kept.
            Playlist loadedPlaylist = Podcast24788_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int i = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a track index, the current episode stays on screen.
            if (i != -1) {
                showTrack(i);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids come from the podcast_episode_options_menu resource; unknown ids go to the base
        // class.
        switch (item.getItemId()) {
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFilename());
            }
            return true;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteItem(getCurrentFilename());
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
                startService(intent);
            }
            return true;
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFilename(), false);
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case R.id.goto_current_track:
            // Pop up current track if existing
            int messageId = R.string.no_current_track;
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                // A playlist with a current index jumps to that track and returns without a Toast.
                if (currentIndex != -1) {
                    showTrack(currentIndex);
                    return true;
                }
            } else {
                messageId = R.string.error_no_playlist;
            }
            // If we get here, then either there is no current track, or else there
            // is no Playlist saved for when an Episode is shown.
            // Either way, show a Toast to say so.
            Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
            toast.show();
            return true;
        case R.id.preferences:
            // Go to Preferences
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        case R.id.rewind:
            // Rewind
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case R.id.share:
            // Share
            String subject = "";
            String activityTitle = getTitle().toString();
            String shareTitle;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String title = audioItem.title;
                    String trackArtist = audioItem.artist;
                    String trackAlbum = audioItem.album;
                    String trackDate = audioItem.date;
                    boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                    boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                    boolean haveReleaseDate = trackDate != null && trackDate.length() > 0;
                    // Extra details go in brackets, comma separated, in the order artist, album,
                    // date. Example: title "Title", artist "Artist", album "Album", no date gives
                    // "Title (Artist, Album) " followed by the uri.
                    if (haveArtist || haveAlbum || haveReleaseDate) {
                        title = title + " (";
                        Date d = null;
                        if (haveArtist) {
                            title = title + trackArtist;
                            if (haveAlbum) {
                                title = title + ", " + trackAlbum;
                            }
                            if (haveReleaseDate) {
                                d = DateParser.parse(trackDate);
                                // An unparsable date is left out rather than shown raw.
                                if (d != null) {
                                    title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (haveAlbum) {
                            title = title + trackAlbum;
                            if (haveReleaseDate) {
                                d = DateParser.parse(trackDate);
                                if (d != null) {
                                    title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (haveReleaseDate) {
                            d = DateParser.parse(trackDate);
                            if (d != null) {
                                title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title = title + ")";
                    }
                    title = title + " ";
    
                    String uri = audioItem.uri;
                    subject = title + uri;
                }
                // With a playlist but no item at trackIndex, the subject stays empty.
                shareTitle = subject;
            } else {
                shareTitle = activityTitle;
            }
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The chosen text is inserted into the listening_to string and sent as plain text to
            // any share target.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
            startActivity(shareIntent);
            return true;
        case R.id.stop:
            // Stop
            if (isPlaylistPlaying()) {
                Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                                      null,
                                      getApplicationContext(),
                                      AudioService.class);
                startService(i);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes goto visibility each time the menu is prepared: visible when the service
        // holds this playlist, it has a current index and that index is not the shown track.
        if (gotoCurrentItem != null) {
            boolean canGoto = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isPlaylistPlaying &&
                    currentIndex != -1 &&
                    currentIndex != trackIndex) {
                    canGoto = true;
                }
            }
            gotoCurrentItem.setVisible(canGoto);
        }
        
        // With downloads disabled, no cache, or no playlist, all three download items are hidden.
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        } else {
            String filename = getCurrentFilename();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canHaveFile = (item != null && item.isRemote() && 
                                   !audioCacheService.hasLocalFile(filename));
            if (downloadItem != null) downloadItem.setVisible(canHaveFile && canStartDownload(filename));
            // Here cancel covers queued downloads as well as running ones.
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canHaveFile && isQueuedOrDownloading(filename));
            if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFilename()));
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    public void onStart() {
        // Order matters here: the playlist and track are set before the services bind, so the
        // connection callbacks can reconcile and restore progress for the right episode.
        super.onStart();

        if (playlist == null) {
            // Use the playlist held by the playlist manager
            playlist = Podcast24788_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            // A track already on screen is shown again; otherwise the intent's TRACK_INDEX is used
            // when present.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start so a preference changed in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getPlayMode(this);
        // The audio service is bound with auto-create but not started here; playTrack starts it
        // when playback begins.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                            2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
            // The cache service is started as well as bound, with BIND_IMPORTANT, so it outlives
            // this binding.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24788_cache.dat");
            }
        }
        // Each receiver is registered only if onStop has cleared it, so one start never registers
        // the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter localFilter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter localFilter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, localFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter localFilter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            localFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, localFilter);
            }
        }
        // Does nothing until the audio service has connected; its connection callback calls this
        // again.
        setupSeekBar();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioBound) {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        // Dropped so the next start looks these views up again.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Reacts to the audio service's state, position, track and error broadcasts, mainly for the
     * shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = 
                    intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem =
                    (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // The state is applied only for player type 2, when the playlist's current index
                // is the shown track and the broadcast item is the playlist's current item;
                // anything else resets the controls.
                if (playerType == 2 &&
                    playlist != null &&
                    currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must spell a PlaybackState constant exactly, since valueOf
                    // accepts nothing else.
                    PlaybackState ps = PlaybackState.valueOf(stateString);
                    setPlayPauseVisibility(ps == PlaybackState.Playing);
                    if (ps == PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        String filename = getCurrentFilename();
                        // A cached status such as DOWNLOADED is kept; only NONE turns into
                        // PLAYING.
                        CacheStatus status = statusOrFallback(filename, CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (ps == PlaybackState.Paused) {
                        startBlink();
                        CacheStatus status = CacheStatus.PAUSED;
                        showCacheStatus(status);
                    } else if (ps == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        String filename = getCurrentFilename();
                        // A cached status such as DOWNLOADED is kept; only NONE turns into
                        // STOPPED.
                        CacheStatus status = statusOrFallback(filename, CacheStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (ps == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || 
                                    !audioCacheService.hasLocalFile(item.uri)) {
                                    // We're streaming this item, so pop up a buffering message
                                    String buffering = getString(R.string.buffering);
                                    setStatusText(buffering);
                                }
                            }
                        }
                    }
                    PlaybackState newPs = PlaybackState.valueOf(stateString);
                    if (newPs == PlaybackState.Playing) {
                        // Once playback starts, the goto-current-track item may need hiding or
                        // showing.
                        updateGotoCurrentItem();
                    }
                } else {
                    // Another player type or track is active, so this screen shows its idle state:
                    // bar at 0, play button, steady time label.
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Positions for other uris are ignored; a match moves the bar and also saves the
                // position in the cache.
                if (matchesCurrentTrack(fromUri)) {
                    int seekPosition =
                        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        setCurrentTime(time);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex =
                    intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it is on this playlist; showTrack
                // ignores -1, the default when the extra is missing.
                if (newIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error is shown only while the audio service is bound.
                if (audioService != null) {
                    CacheStatus status = CacheStatus.ERROR;
                    showCacheStatus(status);
                }
            }
        }
    }

    /**
     * Mirrors cache service events for the shown uri onto the status text, download progress and
     * download menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (cacheName != null) {
                    // Only loads of the two cache files this screen selects refresh the menu.
                    if (cacheName.equals("audio_cache.dat") ||
                        cacheName.equals("Podcast24788_cache.dat")) {
                        updateDownloadMenu();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        updateDownloadMenu();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        hideDownloadProgress();
                        updateDownloadMenu();
                        CacheStatus status = CacheStatus.DOWNLOADED;
                        showCacheStatus(status);
                        if (audioCacheService != null && playlist != null) {
                            // Store the playback position together with the new status
                            int audioServiceProgress = -1;
                            if (isCurrentTrackPlaying() &&
                                (audioService.isPlaying() || audioService.isPaused())) {
                                audioServiceProgress = audioService.getPosition();
                            }
                            if (audioServiceProgress != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, audioServiceProgress, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        String deleted = context.getString(R.string.status_deleted);
                        setStatusText(deleted);
                        // The deleted text is held for 4500 ms, then replaced by PLAYING or PAUSED
                        // from the service, or by the cache status for the uri, and the menu is
                        // refreshed.
                        if (handler != null) {
                            // After 4.5 seconds, we'll reset with the correct
                            // info.
                            handler.postDelayed(new Runnable() {
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentFilename()));
                                            }
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFilename()));
                                    }
                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }
                        String deletedFile = context.getString(R.string.downloaded_file_deleted);
                        Toast deletedToast = Toast.makeText(Podcast24788_Episode.this, deletedFile, Toast.LENGTH_LONG);
                        deletedToast.show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the uri in the FILE extra rather than FROM_URI.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusString != null) {
                            // The status extra must spell a CacheStatus constant exactly, since
                            // valueOf accepts nothing else.
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            showCacheStatus(status);
                            updateDownloadMenu();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        CacheStatus status = CacheStatus.CANCELLED;
                        showCacheStatus(status);
                        updateDownloadMenu();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // A message from the service is shown inside the error_message string;
                        // without one, the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String message = context.getString(R.string.error_message, errorMessage);
                            setStatusText(message);
                        } else {
                            CacheStatus status = CacheStatus.ERROR;
                            showCacheStatus(status);
                        }
                        updateDownloadMenu();
                    }
                }
            }
        }        
    }
    
    /**
     * Shows download progress, cancellation and errors from the file downloader for the shown uri
     * only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        long bytesReceived =
                            intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                            intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows received of total and the progress
                        // bar is scaled through toProgressUnits; a total of 0 means unknown, so
                        // only the received bytes are shown and the bar is not touched.
                        if (totalBytes > 0) {
                            String progressMessage =
                                TimeFormatter.formatProgress(context,
                                                        bytesReceived,
                                                        totalBytes,
                                                        context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(progressMessage);
                            int down = TimeFormatter.toProgressUnits(bytesReceived);
                            int up = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(up);
                                downloadProgress.setProgress(down);
                                // The bar is visible while the received units are below the total
                                // and hides once they are equal.
                                downloadProgress.setVisibility(down < up ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressMessage =
                                TimeFormatter.formatProgress(context, bytesReceived, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(progressMessage);
                        }
                        updateDownloadMenu();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        CacheStatus status = CacheStatus.CANCELLED;
                        showCacheStatus(status);
                        // A cancelled or failed download leaves no progress bar behind, and the
                        // menu offers download again.
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFilename = getCurrentFilename();
                    if (fromUri.equals(currentFilename)) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String message = context.getString(R.string.error_message, errorMessage);
                            setStatusText(message);
                        } else {
                            CacheStatus status = CacheStatus.ERROR;
                            showCacheStatus(status);
                        }
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

}
