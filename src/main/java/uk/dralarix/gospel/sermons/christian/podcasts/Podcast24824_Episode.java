/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind or share it. Two services do the work: onStart binds an audio
 * playback service and an audio cache service, and onStop unbinds both. Local broadcasts from the
 * playback service, the file downloader and the cache service update the screen, and each receiver
 * acts only on events for the episode shown, judged by getCurrentFile or trackIndex. The playlist
 * and trackIndex fields are the state everything keys on: showTrack fills the views, and state
 * changes flow into setPlayControlsState, updateStatusLabel, the seek bar and menu visibility.
 * Services can connect after the views are filled, so most methods accept a null service and the
 * connection callbacks refresh the screen once it arrives.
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

public class Podcast24824_Episode extends AndromoActivity {
    // enables the download entries in the menus
    private static boolean cacheEnabled = true;

    /**
     * One gate is shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static AdGate adPolicy = new AdGate();

    /**
     * Resolves a CacheStatus for the given URI, falling back to a default when not cached or when the cache service is unavailable.
     */
    private CacheItem.CacheStatus statusOrDefault(String uri, CacheItem.CacheStatus fallback) {
        // An unbound cache service counts as NONE, so both cases return the fallback. For example,
        // the Playing branch of the state receiver passes PLAYING: a cache record of NONE shows
        // "Playing", while a recorded DOWNLOADED is kept so the label reports the download state.
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * -1 (written -0x1) means no colour was given. In that case the toolbar theme attribute is
     * resolved and its text colour is stored; if the attribute resolves to 0 the field keeps its
     * earlier value, which starts as the default set where the field is declared. Any other value
     * is stored directly. The stored colour then tints the play and pause images and five text
     * views, each looked up by id and skipped when absent.
     */
    private void applyTextColor(int textColor) {
        if (textColor == -0x1) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.textColor = textColor;
            }
        } else
            this.textColor = textColor;

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.textColor);
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(this.textColor);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.textColor);
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(this.textColor);
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(this.textColor);
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds, because a started
     * service outlives its bindings. When a binding already exists no new connection callback will
     * come, so the seek bar is set up here; otherwise onServiceConnected does that.
     * audioBindRequested is set so that onStart does not issue a second bind while this one is
     * pending.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            initSeekBar();
    }

    /**
     * Adds the entry only when the menu has no item with that id yet, so repeated calls with the
     * same id leave a single entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleResId);
    }

    /**
     * The status view is kept in a field after its first lookup, and onStop clears that field so
     * the view is found again after a restart. STOPPED and READY give an empty label; every other
     * status shows its own label text from getLabel.
     */
    private void updateStatusLabel(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) // show no text instead of "Ready"
                statusText.setText("");
            else {
                String label = status.getLabel(this);
                statusText.setText(label);
            }
        }
    }

    /**
     * play is true while audio is playing. The pause button then shows and a tap on the buttons
     * container pauses; when it is false the play button shows and the container plays. The two
     * buttons always get opposite visibilities.
     */
    private void setPlayControlsState(boolean play) { // show either play or pause button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false while the cache service is unbound. Otherwise a download is allowed unless the
     * item is queued, downloading, downloaded or playing, so NONE, CANCELLED, ERROR and any other
     * status allow it.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Display a specific track: set title, number, artist, date, etc.
     * @param trackIndex the index of the track to display
     */
    private void showTrack(int trackIndex) {
        // Returns with nothing changed when there is no playlist or getItem yields no item, so
        // trackIndex keeps its previous value and the screen stays as it was.
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // trackIndex is set before the lookups below because getCurrentFile, restoreProgress, the
        // menu updates and the receivers all read it.
        this.trackIndex = trackIndex;

        String trackTitle = item.title;
        String description = item.description;

        String artistName = "";
        String dateStr = "";
        // A parseable date becomes a phrase relative to now, with minute resolution and
        // abbreviated units and months. A date that does not parse is shown as written. A null or
        // empty date leaves dateStr empty, which hides the date view further down.
        if (item.date != null && item.date.length() > 0) {
            // try parsing the date string into a Date object
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            if (d != null) {
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateStr = relativeDate.toString();
            }
            else {
                // date string could not be parsed, simply assign it here.
                dateStr = item.date;
            }
        }

        View v = findViewById(R.id.title_text);
        if (v != null) {
            TextView tv = (TextView)v;
            tv.setText(trackTitle);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        // The position is shown 1-based: index 0 in a 12-item playlist fills x_of_y with 1 and 12.
        if (this.trackIndex != -1 && playlist != null) {
            String positionText;
            positionText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (trackText != null) {
                trackText.setText(positionText);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (dateText != null) {
                dateText.setText(dateStr);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }

        TextView descText = (TextView)findViewById(R.id.description_text);
        if (descText != null) {
            // Only a null description falls back to the stock no_description string; an empty one
            // is shown as empty.
            descText.setText(description == null ? getString(R.string.no_description) :  description);
        }

        // show or hide the artist heading, line and text (depending on whether an artist is available)
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);

        // The heading, the divider line and the artist text are shown or hidden together,
        // depending on whether artistName is non-empty.
        if (artistName.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }
        // retrieve the cache status from the cache service and display
        this.refreshCacheStatus(item.uri);
        if (lookupCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) // remove download bar unless this is downloading
            hideDownloadProgress();

        // item.duration goes to formatSeconds for the total time and is multiplied by 1000 for the
        // seek bar maximum, so a duration of 90 gives a maximum of 90000. A duration of zero or
        // less leaves both the total-time text and the maximum as the previous track left them.
        if (item.duration > 0) {
            this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (this.getSeekBar() != null)
                this.seekBar.setMax(item.duration * 1000);
        }
        // This runs after the maximum is set, because SeekBar clamps progress to its maximum and a
        // stored position would otherwise be cut to the old limit.
        restoreProgress(item.uri);

        // Menu visibility and the play/pause controls are recomputed for the new track.
        // syncPlaybackState does nothing until the playback service is bound.
        updateGotoTrackVisibility();
        updateMenuItems();
        syncPlaybackState();

        // The category names the podcast screen by its resolved activity name, and the event label
        // is the episode title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")",
                "Show Track", trackTitle);
    }

    /**
     * updateMenuItems uses this check to show the cancel item, so in that method only an active
     * download counts and a queued one does not.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * The context menu and onPrepareOptionsMenu use this for the cancel entry, so there a queued
     * item can also be cancelled.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * getCurrentFile returns an empty string when no item is shown; the null and length checks
     * keep a broadcast with a missing or empty file extra from matching it.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentFile());
    }

    /**
     * The same lookup as statusOrDefault without a fallback, so NONE here also stands for an
     * unbound cache service.
     */
    private CacheItem.CacheStatus lookupCacheStatus(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Broadcast receiver, listening for news from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts on the action string. onStart registers a filter for these five actions, and any
         * other action passes through with no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // playback state changed: show play button or pause button, update progress, update status text
                String stateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // The state change is applied only when it comes from player type 2, a playlist
                // exists, the broadcast carries the service's current item, the playlist's current
                // index equals the shown track, and that item matches the broadcast one.
                AudioItem currentAudioItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // only react when the state change refers to the current track
                // (which means we should update the play/pause button)
                if (playerType != 2 || playlist == null || currentAudioItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentAudioItem.isSameAs(playlist.getCurrentItem())) {
                    // Any other state change, such as playback of another episode or from another
                    // player type, returns this screen to its idle look: zero progress, the play
                    // button, and a blinking time.
                    resetProgress();
                    setPlayControlsState(false);
                    startBlinking();
                    return;
                }

                // Enum.valueOf throws for a null extra or for any name that is not a PlaybackState
                // constant, so the sender must pass one of the constant names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);

                // show play or pause button
                setPlayControlsState(playbackState == AudioService.PlaybackState.Playing);

                CacheItem.CacheStatus cacheStatus;
                // Playing and Stopped show the cache status when one is recorded, otherwise
                // PLAYING or STOPPED. Paused always shows PAUSED and stops the blinking. Playing
                // also restarts the seek bar updater through initSeekBar.
                if (playbackState == AudioService.PlaybackState.Playing) {
                    // initialize/update progress
                    initSeekBar();
                    startBlinking();
                    String uri = getCurrentFile();
                    cacheStatus = statusOrDefault(uri, CacheItem.CacheStatus.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlinking();
                    String uri = getCurrentFile();
                    cacheStatus = statusOrDefault(uri, CacheItem.CacheStatus.STOPPED);
                } else {
                    // Preparing shows the buffering text only for a downloadable item with no
                    // local copy; a cached file is played from disk. Preparing and every other
                    // unhandled state return before the label update, so the text set here, or the
                    // previous one, stays.
                    if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                String uri = item.uri;
                                boolean hasCache = audioCacheService != null && audioCacheService.hasLocalFile(uri);
                                if (!hasCache) {
                                    String statusText = getString(R.string.buffering);
                                    setStatusMessage(statusText);
                                }
                            }
                        }
                    }
                    return;
                }

                updateStatusLabel(cacheStatus);

                // A playing episode may be a different track of this playlist than the one shown,
                // so the go-to-track menu entry is rechecked.
                if (playbackState == AudioService.PlaybackState.Playing)
                    updateGotoTrackVisibility();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // playback position changed: update progress
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // only react when the position change refers to the current file
                if (isCurrentFile(uri)) {
                    // The position updates the seek bar and the time text, and it is also written
                    // to the cache record, so restoreProgress and initSeekBar can resume from it
                    // after this screen is left.
                    int seekPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(uri, seekPos);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // in this case, the now playing text is of no interest
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // track changed: show new track
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // Follows the service to a new track only when the service holds this screen's
                // playlist; a track change in another playlist leaves the shown episode in place.
                // A missing extra gives -1, which still reaches showTrack, and that call does
                // nothing when getItem yields no item.
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    showTrack(newTrackIndex);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are ignored while the playback service is unbound.
                if (audioService == null)
                    return;

                updateStatusLabel(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Handles the downloader's progress, cancel and error broadcasts, each only for the shown
     * episode's URI. The filter registered in onStart also lists DOWNLOADED, which has no branch
     * here and changes nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long bytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows "x of y" and the bar gets both values
                    // through toProgressUnits, so maximum and progress share one unit; the bar
                    // hides once progress reaches the maximum. With a total of 0 or less, only the
                    // bytes received so far are shown and the bar is left as it was.
                    if (totalBytes > 0) {
                        String progress = TimeFormatter.formatProgress(context, bytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progress);

                        int progressInt = TimeFormatter.toProgressUnits(bytes);
                        int totalBytesInt = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalBytesInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalBytesInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String progress = TimeFormatter.formatProgress(context, bytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progress);
                    }

                    // Menus are refreshed on every progress event so the download and cancel
                    // entries track the changing cache status.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateStatusLabel(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // An error text sent with the broadcast is shown inside the error_message
                    // format; without one, the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String statusStr = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(statusStr);
                    }
                    else
                        updateStatusLabel(CacheItem.CacheStatus.ERROR);
                    // The bar is hidden so that a failed download does not leave a partly filled
                    // progress bar on screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /** AUDIO CACHE **/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service broadcasts. Apart from LOADED, each branch acts only when the URI
         * matches the shown episode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files that the cache connection selects and merges for this
                // screen matter; loads of any other cache file are ignored.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // only update the UI if one of the caches used here was loaded
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24824_cache.dat")))
                    updateMenuItems();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the bar,
                    // refresh the menus, and mark the label and the cache record as downloaded.
                    hideDownloadProgress();
                    updateMenuItems();

                    // The label is set before the record is written, so it reads as downloaded
                    // even when the write below is skipped because the cache service or the
                    // playlist is missing.
                    updateStatusLabel(CacheItem.CacheStatus.DOWNLOADED);

                    if (uri != null && audioCacheService != null && playlist != null) {
                        // -1 means no position is known, either because the service is not on this
                        // track or because it reports none. In that case only the status is stored.
                        int seekPosition = -1;
                        // The live position is taken only when the service is on this exact track
                        // of this playlist.
                        if (isPlayingEpisode())
                            seekPosition = audioService.getPosition();
                        if (seekPosition != -1)
                            audioCacheService.setProgressWithStatus(uri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // The deleted notice stays for 4500 ms on the activity's handler. The label
                    // then returns to the live state: PLAYING or PAUSED when the playback service
                    // is in either state, otherwise whatever the cache records for the shown file.
                    // getCurrentFile is read when the runnable runs, so after a track switch in
                    // the meantime the label describes the new track.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        updateStatusLabel(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusLabel(CacheItem.CacheStatus.PAUSED);
                                    else {
                                        if (audioCacheService != null)
                                            updateStatusLabel(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else {
                                    if (audioCacheService != null)
                                        updateStatusLabel(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    // A long toast appears along with the status text, so the deletion is reported
                    // even if the status line is off screen.
                    Toast.makeText(Podcast24824_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // A cancelled cache download shows the CANCELLED label, and the menus are
                    // refreshed so the download entry can return.
                    updateStatusLabel(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // Same error handling as the downloader receiver. The download bar is not
                    // hidden here; the menus are refreshed either way.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String statusStr = context.getString(R.string.error_message, errorMessage);

                        setStatusMessage(statusStr);
                    }
                    else
                        updateStatusLabel(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                        if (statusStr != null) {
                            // Enum.valueOf throws on any text that is not a CacheStatus name, so
                            // the sender must pass an exact constant name; a null status is
                            // skipped by the check above.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);

                            updateStatusLabel(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shares the cached statusText view with updateStatusLabel, so free text (buffering, progress,
     * errors, deletion) and status labels overwrite each other in one view.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Does nothing while the cache service is unbound; the cache connection callback calls it
     * again once the binding is made.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            updateStatusLabel(status);
        }
    }

    /**
     * Only a stored position above zero is restored. Zero, no record, or a missing seek bar resets
     * the bar and shows 0:00. Nothing happens at all while the cache service is unbound.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(uri);

            if (seekPosition > 0 && this.getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                this.setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Like the other view helpers here, it looks the view up once and keeps it in a field; if the
     * layout lacks the view, the call does nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    /**
     * onStop clears seekBar, so the first call after a restart looks it up again; initSeekBar
     * replaces the field outright.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the service's track index, with the shown
     * track.
     */
    private boolean isPlayingTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Stricter than isPlaylistActive because the service's track index must also match. Example:
     * the service on track 3 of this playlist while track 5 is shown gives false.
     */
    private boolean isPlayingEpisode() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == this.trackIndex;
    }

    /**
     * Pauses only when the service is on this exact episode; a tap while another episode plays
     * does nothing.
     */
    private void pausePlayback() {
        boolean isPlaying = audioService != null && this.playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == this.trackIndex;

        if (isPlaying) {
            // The cache status is set to PAUSED before the request is sent, so any label refreshed
            // from the cache in between already reads paused. The real state change arrives later
            // through STATE_CHANGED.
            if (audioCacheService != null) {
                // immediately mark it as "paused"
                audioCacheService.setStatus(this.getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * Returns 0 without a seek bar, so playback then starts from the beginning and 0 is stored as
     * the progress.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item. The
     * receivers compare broadcast URIs with this value to ignore other episodes.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The go-to-track entry shows only when the bound service holds this playlist and the
     * playlist's current track differs from the shown one, so the user can jump to the playing
     * track. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackVisibility() {
        boolean show = false;

        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();

            if (audioService != null && this.trackIndex != -1 && this.isPlaylistActive()) {
                show = !isPlayingTrack();
            }

            if (visible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        boolean invalidate = false;

        // Download is offered when the item is downloadable, has no local copy, and canDownload
        // allows it. Cancel needs the same first two conditions plus an active download. Delete
        // needs a downloadable item with a local copy. Without the cache service or the playlist,
        // all three are hidden.
        if (audioCacheService != null && this.playlist != null) {
            String uri = this.getCurrentFile();
            boolean isDownloadable = false;

            // check if track is at all downloadable
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isDownloadable()) {
                boolean hasCache = audioCacheService.hasLocalFile(uri);

                if (!hasCache) // check if it already exists in the cache
                    isDownloadable = true;
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(uri);

                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible); invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloading(uri);

                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible); invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(this.getCurrentFile());

                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible); invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) { downloadItem.setVisible(false); invalidate = true; }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) { cancelDownloadItem.setVisible(false); invalidate = true; }
            if (deleteItem != null && deleteItem.isVisible()) { deleteItem.setVisible(false); invalidate = true; }
        }

        // Visibility changes take effect at once, and a single menu rebuild follows only if at
        // least one of them changed.
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Uses the same state-to-label mapping as the STATE_CHANGED branch of AudioServiceReceiver,
     * but it reads the state from the service instead of a broadcast. The buttons follow
     * audioService.isPlaying() with no check of which track is playing.
     */
    private void syncPlaybackState() {
        if (audioService == null)
            return;

        boolean play = audioService.isPlaying();
        // show play or pause button
        setPlayControlsState(play);

        CacheItem.CacheStatus cacheStatus;

        // query the service for the playback state
        AudioService.PlaybackState serviceState = audioService.getState();

        if (serviceState == AudioService.PlaybackState.Playing) {
            initSeekBar();
            startBlinking();
            String uri = getCurrentFile();
            cacheStatus = statusOrDefault(uri, CacheItem.CacheStatus.PLAYING);
        } else if (serviceState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            cacheStatus = CacheItem.CacheStatus.PAUSED;
        } else if (serviceState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            String uri = getCurrentFile();
            cacheStatus = statusOrDefault(uri, CacheItem.CacheStatus.STOPPED);
        } else {
            // Preparing and unhandled states return before the label update, as in the receiver,
            // so only buffering text may be written for them.
            if (serviceState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        String uri = item.uri;
                        boolean hasCache = this.audioCacheService != null &&
                                this.audioCacheService.hasLocalFile(uri);
                        if (!hasCache) {
                            String statusText = getString(R.string.buffering);
                            this.setStatusMessage(statusText);
                        }
                    }
                }
            }
            return;
        }

        this.updateStatusLabel(cacheStatus);
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // playbackMode is read from preferences in each onStart; after the call a Play event
            // is logged.
            Podcast24824_Episode.this.playEpisode(playbackMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24824");
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The pause button and a container tap in the playing state both end up here.
            pausePlayback();
        }
    }

    /**
     * Plays, streams or downloads the current podcast episode, depending on its source, its cache state and the given mode.
     * @param playMode <b>PlayMode.STREAM</b> streams the episode if it is not cached yet, any other mode downloads it instead.
     */
    private void playEpisode(PlayMode playMode) {
        // An invalid index does nothing. A bound service is given this playlist with player type 2
        // and autoplay before any PLAY intent is sent.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem currentItem = this.playlist.getItem(trackIndex);

            if (currentItem != null) {
                // Remote, non-live, downloadable items go through the cache: a cached copy plays
                // locally, STREAM mode streams an uncached item, and any other mode downloads it
                // when canDownload allows.
                if (!currentItem.isLocalFile() && !currentItem.isAsset()) {
                    if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.hasLocalFile(currentItem.uri)) {
                                // already in the cache: play the local copy
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // The seek bar position is both sent as the start point and stored
                                // in the cache, so a resumed episode starts where the bar shows.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(currentItem.uri, seekPosition);
                                // The label is a guess from the service's current item: STREAMING
                                // only when the service already has this file and is streaming it,
                                // otherwise PLAYING.
                                updateStatusLabel(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAndBindAudio(intent);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(currentItem.uri, seekPosition);
                                // The reverse guess: PLAYING when the service already plays this
                                // file from a local copy, otherwise STREAMING.
                                updateStatusLabel(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAndBindAudio(intent);
                            } else if (canDownload(currentItem.uri)) {
                                // download first, the cache service starts playback when done
                                String uri = currentItem.uri;
                                // The seek position is stored before the download starts. A false
                                // result from startDownload, or missing external storage, is
                                // reported in a long toast.
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                        if (!audioCacheService.startDownload(uri, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    } else
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Local files and assets skip the cache and play directly with the PLAYING
                    // label; the stored progress is updated only when the cache service is bound.
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(currentItem.uri, seekPosition);
                    updateStatusLabel(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }

    /**
     * The base activity gets its class list from the activity_000_classes resource array.
     */
    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Reported to the base activity as the home screen.
     */
    @Override
    protected final boolean isHomeActivity() { return true; }
    @Override
    protected final boolean shouldShowAds() { return adPolicy.isAllowed(this, "none"); }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24824_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    /**
     * After the base class loads its ads, a banner goes into contentAdLayout; onCreate loads a
     * banner into the same layout as well.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Activity State
     */
    int activityId = -1;
    /**
     * -1 means no track is shown yet. onSaveInstanceState saves it under "Track" and onCreate
     * restores it from there.
     */
    private int trackIndex = -1;

    private boolean shareEnabled = true;

    /**
     * onStart replaces it from preferences, so STREAM holds only until the first onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Created while the activity is constructed, which happens on the main thread, so the delayed
     * status revert after a deletion runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The text colour used when applyTextColor cannot resolve a theme colour.
     */
    private int textColor = 0xDFFFFFFF;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reschedules itself on the seek bar every 1000 ms only while the service is playing, so the
     * chain ends on pause or stop, and initSeekBar starts it again. The position is applied only
     * when the service is on this track of this playlist; another track leaves the bar untouched
     * but keeps the loop running while it plays. A position of 0 or less shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                // check if state refers to the current episode as well (based on the track index)
                boolean isPlaying = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
                if (isPlaying) {
                    int pos = audioService.getPosition();

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * The service component, and related variables.
     */
    private AudioService audioService;
    /**
     * audioServiceBound turns true only in onServiceConnected. audioBindRequested marks a pending
     * bind so that onStart and startAndBindAudio do not bind twice. onStop resets both.
     */
    private boolean audioServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioBindRequested;

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder's service reference yields null, the callback returns and the bound
            // flag stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            initSeekBar();

            // With a playlist of its own: an empty service adopts it; a service holding the same
            // playlist supplies its instance, which this screen then shares for current index and
            // state; a different playlist replaces the service's only when that one is not
            // preparing, playing or paused, so other playback is not cut off.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // replace the service playlist only if it is not busy
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Menu entries depend on the bound service, so the menu is rebuilt now that the
                // service is available.
                supportInvalidateOptionsMenu();

                // if the current track is paused in the service, reflect that in the time display
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        boolean equals = item.isSameAs(audioService.getCurrentItem());

                        if (equals)
                            stopBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the screen can adopt the service's playlist. That
                // needs a non-empty playlist, player type 2, and either the playlist's activity
                // class name equal to this class or this class name containing its owner name. The
                // service's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();

                // use the service playlist if it was created by this type of activity
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast24824_Episode.this.getClass().getName();

                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away unexpectedly; clearing the reference makes
            // all service-dependent code fall back to its unbound paths.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * The file cache service component, and related variables
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Binding selects the shared audio_cache.dat cache and merges this podcast's own cache file
     * into it. Then status, progress and menus are refreshed for the shown track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24824_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // Progress is read from the cache only when the service is not on this
                        // track; otherwise initSeekBar takes the live position from the playback
                        // service.
                        boolean equals = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!equals) // if it is a different track or a different playlist, then restore progress here
                            restoreProgress(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every cache-dependent method fall back to its unbound
            // path: NONE statuses, hidden download items, or intents sent to the service.
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /** end of cache **/

    private int backgroundColor;

    @Override
    protected final void applyThemeColors(int toolbarBgColor, int toolbarTextColor) {
        // A background colour of -1 leaves both backgrounds unchanged. The text colour always goes
        // through applyTextColor, where -1 means resolve it from the theme.
        if (toolbarBgColor != -1) {
            this.backgroundColor = toolbarBgColor;
            LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls!=null) {
                llMusicControls.setBackgroundColor(this.backgroundColor);
            }
            LinearLayout llHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (llHeader!=null) {
                llHeader.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyTextColor(toolbarTextColor);
    }

    /**
     * Whether the next blink tick shows or hides the current-time view.
     */
    private boolean blinkState;

    /**
     * The timer that makes the current time text blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Views below are looked up once and cached. The menu items come from onCreateOptionsMenu and
     * stay null until the menu exists, so the visibility updaters skip them before then.
     */
    private ProgressBar downloadProgress;

    private SeekBar seekBar;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Stops the blink timer that startBlinking started.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /* BEGIN broadcast receiver, local broadcast manager */
    private FileDownloaderReceiver fileDownloaderReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /* END broadcast receiver, local broadcast manager */

    private void startBlinking() {
        // Starts only once the current-time view has been looked up. The view is made visible at
        // the start so the first tick hides it.
        if (blinker != null && currentTimeText != null) {
            blinker.start();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by stop handling, unrelated state changes and restoreProgress; it sets the time text
     * to 0:00 even if there is no seek bar.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void initSeekBar() {
        // Always looks the bar up again because onStop clears the field. With no playback service
        // bound, only the field is set.
        SeekBar sb = (SeekBar)findViewById(R.id.seekbar);

        this.seekBar = sb;

        if (seekBar != null && audioService != null) {
            boolean equals = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;

            // When the service is prepared and on this track, the bar takes the service's duration
            // and position, and the 1-second updater is started if playing. Otherwise the position
            // comes from the cache record for the shown item, and the maximum stays as showTrack
            // set it.
            if (audioService.isPrepared() && equals) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    String timeStr = TimeFormatter.format(pos);
                    setCurrentTimeText(timeStr);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                duration = audioService.getDuration();
                String totalTimeStr = duration > 0 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalTimeStr);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                // reset the seekbar and get progress from the cache (not from service)
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getProgress(item.uri);

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        String timeStr = TimeFormatter.format(pos);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }

            // Only user drags act: they seek the service when it is on this track, update the time
            // text, and store the position in the cache, so a drag on an episode that is not
            // playing sets where it will start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean equals = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;

                        if (equals)
                            audioService.seekTo(progress);

                        String timeStr = TimeFormatter.format(progress);
                        setCurrentTimeText(timeStr);

                        if (audioCacheService != null) {
                            String uri = getCurrentFile();
                            audioCacheService.setProgress(uri, progress);
                        }
                    }
                }
            });

            boolean playing = audioService.isPlaying();

            // The pause button shows only while the service is playing this exact track.
            setPlayControlsState(playing && equals);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24824_activity_title);

        // The controls are inflated into the stub before the buttons are looked up below, so those
        // lookups can find them.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        // inflate the viewstub
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1); // retain layout id in the inflated view

            View v = viewStub.inflate();
            if (v == null)
                viewStub.setVisibility(View.GONE);
        }

        // Both buttons and their container get the context menu built in onCreateContextMenu; the
        // buttons also get their click listeners here.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance from the podcast's class name; showTrack uses it to name the
        // analytics category.
        if (this.activityId == -1)
            this.activityId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824");

        // A restored instance gets its track back from "Track"; onStart shows it once the playlist
        // has been loaded.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");

            if (this.playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                this.playlist = Podcast24824_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTextColor take the text colour from the toolbar theme.
        applyTextColor(-0x1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under "Track" for onCreate to read back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the static playlist manager. A saved or previously shown track
        // takes precedence over the intent's TRACK_INDEX.
        if (playlist == null)
            playlist = Podcast24824_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (this.trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made on the preferences screen applies when the user
        // returns.
        playbackMode	= PodcastPreferences.getPlayMode(this);

        // The playback service is only bound here, with player type 2 in the START intent and
        // BIND_AUTO_CREATE; startAndBindAudio starts it when something is played.
        if (audioServiceBound == false && audioBindRequested == false) {
            audioBindRequested	= true;

            // uses Context.BIND_AUTO_CREATE, so the service will be created if it isn't running yet
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is still
        // connected, the two cache files are selected and merged again instead.
        if (cacheServiceConnected == false && cacheBindRequested == false) {
            cacheBindRequested = true;

            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);

            bindService(i, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24824_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears all three, so a started screen has one registration of each.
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
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Called last so the seek bar field is set even before the service connects;
        // onServiceConnected completes the setup.
        initSeekBar();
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
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the unbinding below, while the service reference is
        // still set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Both services are unbound and the receivers removed, so no callback or broadcast reaches
        // the screen while it is stopped. The cached status and seek bar views are dropped and
        // looked up again after a restart.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected) {
            unbindService(audioCacheConnection);
            cacheServiceConnected = false;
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

        this.statusText = null;

        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before the base class tears the activity down, so no tick
        // touches the view afterwards.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // ensure getIntent() returns this intent from now on
        if (intent != null) {
            setIntent(intent);

            // A reused instance takes the manager's current playlist, keeping its own when the
            // manager has none, and shows the new TRACK_INDEX; a missing index leaves the current
            // track on screen.
            Playlist playlist = Podcast24824_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        // While the cache service or the playlist is unavailable, only the header is set and the
        // menu has no actions.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        // access the audio item for this track in order to check if it is downloadable
        AudioItem item = playlist.getItem(trackIndex);

        // downloadable and not in the cache yet
        if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFile())) {
            // Ids 11 to 19 here are the ones onContextItemSelected switches on.
            if (cacheEnabled && canDownload(getCurrentFile())) {
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile()))
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

            String uri = this.getCurrentFile();

            CacheItem.CacheStatus status;
            // Stream is offered unless the cache says the item is already streaming, downloading,
            // downloaded, playing or paused; a queued item can still be streamed.
            boolean isStreamable = audioCacheService != null &&
                    (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED;

            if (isStreamable)
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

            if (isPlayingEpisode() && audioService.isPlaying())
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingEpisode() && (audioService.isPlaying() || audioService.isPaused()))
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        } else if (audioService == null) {
            // With no service, isPlayingEpisode is false, so Play is always added and the service
            // is not dereferenced.
            if (!isPlayingEpisode() || !audioService.isPlaying())
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        } else {
            // For cached or non-downloadable items: Play unless this episode is playing, Pause
            // while it plays, Stop while it plays or is paused.
            if (!isPlayingEpisode() || !audioService.isPlaying())
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            if (isPlayingEpisode() && audioService.isPlaying())
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingEpisode() && (audioService.isPlaying() || audioService.isPaused()))
                Podcast24824_Episode.addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }

        // Rewind is offered only when the bar is past its start.
        if (seekBar != null && seekBar.getProgress() > 0)
            Podcast24824_Episode.addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

        // check if track is downloaded (and thus "deletable")
        if (audioCacheService.hasLocalFile(getCurrentFile()))
            Podcast24824_Episode.addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;

        // Cases that return true skip the Play event logged at the end; only stream, play, and
        // download-and-play with an item present break out to log it.
        switch(item.getItemId()) {
            case 11: // download and play
                if (this.playlist != null) {
                    AudioItem currentAudioItem = this.playlist.getItem(trackIndex);

                    if (currentAudioItem != null) {
                        // A new request code keeps this PendingIntent from being merged with an
                        // earlier matching one, because PendingIntents with the same request code
                        // and an equal intent are shared.
                        int reqCode = RequestCodes.next();

                        PendingIntent onDownloadedIntent = Podcast24824.buildPlayPendingIntent(this,
                                this.playlist, this.trackIndex, currentAudioItem.title, reqCode);

                        // With the cache service unbound, the same request goes as a DOWNLOAD
                        // intent carrying the autoplay flag and the pending intent as extras.
                        if (this.audioCacheService != null)
                            audioCacheService.startDownloadWithAutoplay(this.getCurrentFile(), false, true, onDownloadedIntent);
                        else {
                            i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", onDownloadedIntent);
                            startService(i);
                        }
                        break;
                    }
                }
                return true;

            case 12: // download
                if (this.audioCacheService != null)
                    audioCacheService.startDownload(this.getCurrentFile(), false);
                else {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case 13: // cancel download
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (this.audioCacheService != null)
                    audioCacheService.cancelDownload(this.getCurrentFile());
                return true;

            case 14: // stream
                playEpisode(PlayMode.STREAM);
                break;

            case 15: // play
                playEpisode(playbackMode);
                break;

            case 16: // pause
                // Checked again because the menu may have been built before the state changed.
                if (isPlayingEpisode())
                    pausePlayback();
                return true;

            case 17: // stop
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case 18: // rewind
                if (isPlaylistActive()) {
                    // The service is rewound whenever it holds this playlist, and the stored
                    // position is cleared for the playlist's current item. The bar resets only
                    // when the shown track is the one playing.
                    audioService.seekTo(0);
                    // also reset the stored position
                    if (this.audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && isPlayingEpisode()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19: // delete
                // Deletion goes straight to the bound service, or as a DELETE intent when it is
                // unbound; the DELETED broadcast then updates the label and menus.
                if (this.audioCacheService != null)
                    this.audioCacheService.deleteItem(this.getCurrentFile());
                else {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    startService(i);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24824");
        return true;
    }

    /* menu */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are refreshed on every menu creation and used by the visibility
        // updaters.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, share is pinned to the action bar with the share icon; otherwise it is
        // removed from the menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The base activity completes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu redraw, including after supportInvalidateOptionsMenu, and recomputes
        // what updateMenuItems and updateGotoTrackVisibility set. Here go-to-track uses the
        // playlist's current index, cancel covers queued as well as downloading items, and the
        // download entries also require the static cacheEnabled flag.
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null)
                gotoTrackItem.setVisible(false);
            else {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                int playingTrackIndex = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(isPlaying && playingTrackIndex != -1 && playingTrackIndex != trackIndex);
            }
        }

        if (Podcast24824_Episode.cacheEnabled && audioCacheService != null && playlist != null) {
            boolean isDownloadable = false;
            String uri = this.getCurrentFile();

            // check if track is downloadable at all
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                boolean hasCache = audioCacheService.hasLocalFile(uri);

                if (!hasCache) // check if it can be downloaded
                    isDownloadable = true;
            }

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(this.getCurrentFile()) ? true : false);
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences: {
                // Opens the podcast preferences; the play mode chosen there is read again in the
                // next onStart.
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);

                startActivity(preferencesIntent);
                return true;
            }
            case R.id.rewind: {
                // Same rewind behaviour as context menu entry 18.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // also reset the stored position
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && isPlayingEpisode()) {
                        seekBar.setProgress(0);
                        // reset time fields
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                // Same stop behaviour as context menu entry 17.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.download: {
                // Starts a download without autoplay, through the bound service or a DOWNLOAD
                // intent.
                if (this.audioCacheService != null)
                    audioCacheService.startDownload(this.getCurrentFile(), false);
                else {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(i);
                }

                return true;
            }
            case R.id.cancel_download: {
                if (this.audioCacheService != null)
                    audioCacheService.cancelDownload(this.getCurrentFile());

                return true;
            }
            case R.id.delete: {
                if (this.audioCacheService != null)
                    this.audioCacheService.deleteItem(this.getCurrentFile());
                else {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
                    startService(i);
                }

                return true;
            }
            case R.id.goto_current_track: {
                int messageId;

                // Jumps to the playlist's current track; a missing playlist or an index of -1
                // shows a toast instead.
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

                return true;
            }
            case R.id.share: {
                String message = "";
                String title = getTitle().toString();

                // compose a message with the episode's title, details and URL
                if (playlist != null) {
                    // Builds "title (artist, album, date) uri" from the parts that are present.
                    // For example, title "T", artist "A", no album and a parseable date give "T
                    // (A, <short date>) <uri>"; a date that does not parse is left out.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String itemArtist = audioItem.artist;
                        String itemAlbum = audioItem.album;
                        String itemDate = audioItem.date;

                        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";

                            Date date;

                            if (hasArtist) {
                                itemTitle += itemArtist;
                                if (hasAlbum)
                                    itemTitle += ", " + itemAlbum;
                                if (hasDate) {
                                    date = DateParser.parse(itemDate);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                itemTitle += itemAlbum;

                                if (hasDate) {
                                    date = DateParser.parse(itemDate);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(itemDate);
                                if (date != null)
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            itemTitle += ")";
                        }

                        message = itemTitle + " " + audioItem.uri; // direct link to the specific file
                    }
                    // Without a playlist, the activity title is shared instead.
                    title = message;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                // The text goes out inside the listening_to string as plain text for any app that
                // handles ACTION_SEND.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(sharingIntent);
                return true;
            }

            default:
                // Items not handled here, such as those added by the base class, go to the base
                // activity.
                return super.onOptionsItemSelected(item);
        }
    }
}
