/*
 * Shows one episode of a podcast playlist and controls its playback and its offline copy. onStart
 * picks the playlist, loads the track at trackIndex, binds an audio player service and an audio
 * cache service, and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. loadTrack fills the title, number, date and
 * description views, then pulls cache status, saved position and player state into the status
 * line, seek bar and play/pause buttons. The buttons, the context menu and the options menu either
 * call a bound service directly or send it an intent. Most receiver branches first check that a
 * broadcast concerns the shown episode before touching any view.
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

/**
 * Most state lives in instance fields shared by the receivers, the click listeners and the service
 * callbacks, which Android runs on the main thread. A trackIndex of -1 means no episode is shown
 * yet. audioService and audioCacheService are non-null only while the matching binding is
 * connected, so their uses are guarded by null checks or by helpers such as isPlaylistPlaying that
 * check first.
 */
public class Podcast24774_Episode extends AndromoActivity {
    /**
     * Static, so one value serves every instance of this screen; it gates the download entries in
     * the context menu and in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    // Ad Manager
    private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();

    /**
     * Holds the last header background passed to applyThemeColors other than -1, and stays 0 until
     * then.
     */
    private int headerColor;

    /**
     * Receives player broadcasts through the local broadcast manager between onStart and onStop.
     * State changes drive the play/pause buttons, the blinking time and the status text. Position
     * updates move the seek bar and are saved to the cache, and track changes make the screen
     * follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch compares the full action string; an action that matches no branch falls
            // through with no effect.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The state applies here only when it comes from player type 2, the value this
                // activity gives the service, when the playlist's current index is the shown
                // track, and when the broadcast item is that same item. Any other case, such as
                // the player switching to another episode, resets the view to a stopped look with
                // the play button shown.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws NullPointerException for a missing STATE extra and
                    // IllegalArgumentException for a name that is not a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus cacheState;

                    // While playing, refreshSeekBar rereads the position and starts the
                    // once-a-second progressUpdater. The status prefers the cache's own status
                    // over PLAYING: an episode the cache reports as DOWNLOADED keeps that label,
                    // while one with cache status NONE shows PLAYING.
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlink();
                        cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused always shows the PAUSED label, whatever the cache holds, and
                        // makes the current time blink until stopBlink is called.
                        startBlink();
                        cacheState = CacheItem.CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped puts the seek bar back at 0:00. The status falls back to
                        // STOPPED, which updateStatusFromState shows as an empty line, only when
                        // the cache has no status for the URL.
                        resetSeekBar();
                        stopBlink();
                        cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing returns before updateStatusFromState, so a local or cached
                        // episode keeps its earlier status text instead of showing buffering.
                        stopBlink();
                        // Show buffering for remote files that aren't cached
                        if (playlist != null) {
                            AudioItem curItem = playlist.getItem(trackIndex);
                            if (curItem != null && curItem.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.hasLocalFile(curItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        // Any other playback state leaves the views unchanged.
                        return;
                    }

                    updateStatusFromState(cacheState);

                    // Playing can mean the player moved within this playlist, so the "go to
                    // current track" item is checked again.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentItem();
                    }
                } else {
                    // The broadcast is for another track, another playlist or another player type.
                    resetSeekBar();

                    setPlayPauseVisible(false);
                    stopBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched only by URL through isCurrentUrl, which rejects
                // null and empty values.
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentUrl(file)) {
                    // The position goes to the seek bar as it arrives, in the same units
                    // refreshSeekBar reads from the service. It is also written to the cache, so
                    // updateProgressFromCache can restore it when this episode is shown again
                    // while it is not loaded in the player.
                    int currentSeek = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentSeek);
                        setCurrentTimeText(TimeFormatter.format(currentSeek));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, currentSeek);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes are ignored here
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the player only while it shows the player's playlist;
                // loadTrack changes nothing unless the playlist returns an item for the new index.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Player errors show the generic ERROR label, and only while the player service
                // reference is set.
                if (audioService != null) {
                    updateStatusFromState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts from the file downloader, registered
     * and removed with the other receivers. Each branch first requires a non-empty FROM_URI equal
     * to the shown episode's URL, so downloads of other episodes leave this screen untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known size the status reads "x of y" and the progress bar is updated.
                    // With an unknown size, where the total is 0 or missing, only the byte count
                    // is shown and the bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both counts pass through the same toProgressUnits conversion, so max and
                        // progress share one scale; ProgressBar takes int values while the byte
                        // counts are long. Once progress reaches max the bar hides itself: 100 of
                        // 100 gives GONE, 40 of 100 gives VISIBLE.
                        int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
                        int progressMax = TimeFormatter.toProgressUnits(totalBytes);
                        // The progress bar is looked up on first use and kept;
                        // hideDownloadProgress shares the same field.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(progressMax);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < progressMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Progress can mean the cache status has moved to DOWNLOADING, so the
                    // download, cancel and delete items are checked again.
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A cancelled download shows the CANCELLED label and hides the bar at once.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateStatusFromState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The ERROR_MESSAGE text, when present and non-empty, is put into the
                    // error_message format string; otherwise the generic ERROR label is used. The
                    // bar is hidden in both cases.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusText(message);
                    } else {
                        updateStatusFromState(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts about a loaded cache file, download start and finish,
     * deletion, cancel, error and per-file status. Like the other receivers it checks that each
     * URI matches the shown episode before it updates the status line and the download, cancel and
     * delete items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files that this screen selects and merges in onStart and in
                // cacheConnection trigger a menu refresh.
                if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast24774_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // the bar is hidden, the menu is checked again and the status becomes DOWNLOADED.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    updateStatusFromState(CacheItem.CacheStatus.DOWNLOADED);

                    if (audioCacheService != null && fromUri != null && playlist != null) {
                        // Store the downloaded status, along with the player position if known
                        int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The deleted message appears at once, a toast follows, and after a delay the
                    // runnable replaces the text with the current status.
                    setStatusText(context.getString(R.string.status_deleted));
                    {
                        // The runnable goes to the main-thread handler with a 4500 ms delay and is
                        // not removed in onStop, so it may run after the screen has stopped, when
                        // both service fields are null.
                        if (handler != null) {
                            // This runnable shows the current status a few seconds after the file has been deleted
                            Runnable r = new Runnable() {
                                public void run() {
                                    // The services are read when the runnable runs, not when it is
                                    // posted. The player's playing or paused state wins over the
                                    // cache status. With both services unbound no status is
                                    // written, and updateCacheMenuItems only hides the three cache
                                    // items.
                                    if (audioService != null) {
                                        // First check for any playback activity
                                        if (audioService.isPlaying()) {
                                            updateStatusFromState(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusFromState(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                updateStatusFromState(audioCacheService.getStatus(getCurrentUrl()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusFromState(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    }

                                    updateCacheMenuItems();
                                }
                            };

                            // Show current status after a small delay
                            handler.postDelayed(r, 4500L);
                        }

                        // The toast is shown whether or not a handler was available.
                        Toast.makeText(Podcast24774_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A cancel from the cache service shows CANCELLED but, unlike the downloader's
                    // cancel, leaves the progress bar as it is.
                    updateStatusFromState(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // Uses the same message handling as the downloader's error branch, except that
                    // the progress bar is not hidden here.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusText(message);
                    } else {
                        updateStatusFromState(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // STATUS_CHANGE carries the URL in the FILE extra rather than FROM_URI, and it
                // must also match the shown URL.
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    String strState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (strState != null) {
                        // A STATUS value that is not a CacheStatus constant makes valueOf throw
                        // IllegalArgumentException; a missing one is skipped by the null check
                        // above.
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(strState);
                        updateStatusFromState(state);

                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's status for url unless that status is NONE or the cache service is
     * unbound, in which case fallbackState wins. For example, DOWNLOADED with fallback PLAYING
     * gives DOWNLOADED, and NONE with fallback STOPPED gives STOPPED.
     */
    private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus fallbackState) {
        CacheItem.CacheStatus cacheState = audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
        return cacheState != CacheItem.CacheStatus.NONE ? cacheState : fallbackState;
    }

    /**
     * Click handler for the play button, and for the whole buttons view while nothing plays. It
     * uses playbackMode, which onStart reads from the podcast preferences, and it logs a Play
     * event even when startPlayback starts nothing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playbackMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24774");
        }
    }

    /**
     * Click handler for the pause button, and for the buttons view while playing; pausePlayback
     * itself checks that this episode is the one in the player.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * A foregroundColor of -1 asks for the text colour of the theme named by the toolbar_theme
     * attribute; when that attribute resolves to 0, tintColor keeps its earlier value. The chosen
     * colour then goes to the play and pause icons and to the time, status, track and date texts,
     * skipping any view missing from the layout.
     */
    private void applyTintColor(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            tintColor = foregroundColor;
        }

        ImageView ivPlayIcon = (ImageView) findViewById(R.id.play);
        if (ivPlayIcon != null) {
            // SRC_IN draws the tint only where the icon has pixels, so the icon keeps its shape
            // and takes the tint colour.
            ivPlayIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPauseIcon = (ImageView) findViewById(R.id.pause);
        if (ivPauseIcon != null) {
            ivPauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvCurrentTime = (TextView) findViewById(R.id.time_current);
        if (tvCurrentTime != null) {
            tvCurrentTime.setTextColor(tintColor);
        }

        TextView tvStatus = (TextView) findViewById(R.id.status_text);
        if (tvStatus != null) {
            tvStatus.setTextColor(tintColor);
        }

        TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
        if (tvTotalTime != null) {
            tvTotalTime.setTextColor(tintColor);
        }

        TextView tvTrack = (TextView) findViewById(R.id.track_text);
        if (tvTrack != null) {
            tvTrack.setTextColor(tintColor);
        }

        TextView tvDate = (TextView) findViewById(R.id.date_text);
        if (tvDate != null) {
            tvDate.setTextColor(tintColor);
        }
    }

    /**
     * A background of -1 leaves headerColor and both header views unchanged. The foreground is
     * always passed on to applyTintColor, where -1 means the toolbar theme's text colour.
     */
    @Override
    protected final void applyThemeColors(int headerBackgroundColor, int headerForegroundColor) {
        if (headerBackgroundColor != -1) {
            headerColor = headerBackgroundColor;

            // The player bar and the episode header take the same colour; either one may be absent
            // from the layout and is then skipped.
            LinearLayout playerBarView = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBarView != null) {
                playerBarView.setBackgroundColor(headerColor);
            }

            LinearLayout titleBar = (LinearLayout) findViewById(R.id.episode_header);
            if (titleBar != null) {
                titleBar.setBackgroundColor(headerColor);
            }
        }

        applyTintColor(headerForegroundColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        // The same label serves as the analytics category for the events this screen logs.
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24774_activity_title);
    }

    /**
     * Ads are shown only when adManager allows them for this activity under the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then a banner is added to contentAdLayout.
        super.loadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Adds an entry only when the menu has no item with that id yet, so an id already present is
     * never duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        MenuItem existing = menu.findItem(itemId);
        if (existing == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases that break (download and play
     * with an item found, stream, play) fall through to the Play analytics event. Every other case
     * returns true directly, and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: // download and play
                // The playlist field is read once into a local so the same playlist serves both
                // the item lookup and the PendingIntent.
                Playlist playlistLocal = playlist;
                if (playlistLocal != null) {
                    AudioItem currentItem = playlistLocal.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // from matching an earlier one, since Android reuses a PendingIntent with
                        // an equal intent and request code. With the cache service bound the
                        // download starts directly with autoplay; otherwise a DOWNLOAD intent
                        // carries the URL, the autoplay flag and the PendingIntent to the cache
                        // service and starts it.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast24774.createPlayPendingIntent(this, playlistLocal, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, pendingIntent);
                        } else {
                            Intent downloadService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                            downloadService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadService);
                        }
                        // The break, and so the analytics event, happens only when an item exists
                        // at trackIndex; with no playlist or no item the case returns true without
                        // doing anything.
                        break;
                    }
                }
                return true;
            case 12: // download
                // Without a bound cache service the download is requested through a DOWNLOAD
                // intent with AUTOPLAY false, which also starts the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent downloadService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    downloadService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadService);
                }
                return true;
            case 13: // cancel download
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 14: // stream
                // Stream forces PlayMode.STREAM whatever the preference says, while play uses the
                // preferred mode.
                startPlayback(PlayMode.STREAM);
                break;
            case 15: // play
                startPlayback(playbackMode);
                break;
            case 16: // pause
                // Pause acts only when the player holds this playlist at this track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop goes to the player as a STOP intent whenever the player holds this
                // playlist, even if it is on another track of it.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18: // rewind
                // Rewind seeks the player to 0 and stores 0 as the saved position of the
                // playlist's current item, which may be a different episode from the one shown.
                if (this.isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && this.playlist != null) {
                        AudioItem nextItem = playlist.getCurrentItem();
                        if (nextItem != null) {
                            audioCacheService.setProgress(nextItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        // The seek bar only follows the player for the loaded track
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 19: // delete
                // Delete goes through a DELETE intent when the cache service is unbound; the
                // DELETED broadcast then updates the status.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // From here on, only the analytics event matters.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24774");
        return true;
    }

    /**
     * The broadcast manager is set first because onStart registers the receivers with it. The
     * controls stub is inflated with episode_controls, and the play, pause and buttons views are
     * looked up afterwards; each one found gets its click listener and opens the context menu on a
     * long press.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24774_activity_title);

        ViewStub mcControlsBar = (ViewStub) findViewById(R.id.music_controls);
        if (mcControlsBar != null) {
            mcControlsBar.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id given in the inflated layout instead of replacing it.
            mcControlsBar.setInflatedId(ViewStub.NO_ID);
            View view = mcControlsBar.inflate();
            if (view == null) {
                mcControlsBar.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // playlistId is only used to name the podcast in the Show Track analytics event.
        if (playlistId == -1) {
            playlistId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774");
        }

        // The track index saved under "Track" by onSaveInstanceState comes back here, and
        // Bundle.getInt gives 0 when the key is missing. onStart later loads this index once a
        // playlist is available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Without a track index, the TRACK_INDEX extra of the launching intent is loaded, and -1
        // is used when that extra is missing.
        if (playlist != null && trackIndex == -1) {
            // We have no track index, load it from the intent extras
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24774_PlaylistManager.getCurrentPlaylist();

                loadTrack(newTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTintColor take the toolbar theme's text colour.
        applyTintColor(-1);
    }

    /**
     * The menu is built on each long press. Cache and playback entries are added only while the
     * cache service is bound and a playlist is set; otherwise the menu has only its header title.
     * A downloadable episode with no local copy gets download, cancel, stream, pause and stop as
     * its status allows; any other item gets play, pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            // Only a downloadable episode not yet stored locally takes this branch; any other
            // item, including one already cached, goes to the else branch.
            if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentUrl())) {
                // The download entries need the downloadEnabled switch and a status other than
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadEnabled && canStartDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus cacheState = null;
                boolean showStreamButton = false;
                if (audioCacheService != null) {
                    String currentUrl = getCurrentUrl();
                    cacheState = audioCacheService.getStatus(currentUrl);
                    // Stream is offered only when the cache status is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, QUEUED or CANCELLED
                    // shows it and DOWNLOADING hides it.
                    showStreamButton = (cacheState != CacheItem.CacheStatus.STREAMING && cacheState != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheState != CacheItem.CacheStatus.DOWNLOADED && cacheState != CacheItem.CacheStatus.PLAYING &&
                            cacheState != CacheItem.CacheStatus.PAUSED);
                }

                if (showStreamButton) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackPlaying checks audioService first, so these isPlaying and isPaused
                // calls only run with a bound player.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no player bound, isCurrentTrackPlaying is false, so the condition is true
                // without evaluating audioService.isPlaying and Play is always offered.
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

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the seek bar has moved past 0; seekBar may be null after
            // onStop until it is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any item with a local copy, whichever branch ran above.
            if (audioCacheService.hasLocalFile(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The four menu items are kept in fields so updateGoToCurrentItem and updateCacheMenuItems can
     * change their visibility later without rebuilding the menu. When shareEnabled is set, the
     * share item is placed in the action bar with a share icon; otherwise it is removed. The menu
     * is then passed to the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stopping the blink timer keeps it from toggling the time text after the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Called when the running activity receives a new launch intent. The stored intent is replaced
     * so that onStart reads the new TRACK_INDEX after a restart. The playlist is replaced only if
     * the playlist manager has one, and the view changes only when the intent names a track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Store the new intent in case we need to restart later
            setIntent(intent);

            Playlist newPlaylist = Podcast24774_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    /**
     * Items that build an intent (share, preferences) break out of the switch to startActivity;
     * all others return true themselves, and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int message;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    // Jumps to the track the playlist marks as current; -1 means it has none,
                    // which is reported with a toast.
                    int newTrackIndex = playlist.getCurrentIndex();
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    } else {
                        message = R.string.no_current_track;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return true;
            // The shared text is "title (artist, album, date) uri", with only the parts present.
            // Title "Ep 1", artist "A", no album and a parseable date give "Ep 1 (A, short date)
            // uri"; with only an album it is "Ep 1 (Album) uri". A date that fails to parse is
            // left out, so a date as the only part gives empty parentheses. With no playlist the
            // activity title is shared instead.
            case R.id.share:
                String subject = "";
                String shareText = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        subject = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;

                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean havePubDate = pubDate != null && pubDate.length() > 0;

                        if (haveArtist || haveAlbum || havePubDate) {
                            subject += " (";

                            if (haveArtist) {
                                subject += artist;
                                if (haveAlbum) {
                                    subject += ", " + album;
                                }
                                if (havePubDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                subject += album;
                                if (havePubDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (havePubDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    subject += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            subject += ")";
                        }
                        subject += " ";
                        subject += currentItem.uri;
                    }
                    // With a playlist but no item at trackIndex, subject is still empty, and so
                    // the shared text is empty before formatting.
                    shareText = subject;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes into the listening_to format string, and startActivity below sends
                // the ACTION_SEND intent as it is, without a chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            case R.id.rewind:
                // Works like context menu item 18: the player seeks to 0, and the playlist's
                // current item gets a saved position of 0.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        Playlist playlist = this.playlist;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        // The seek bar only follows the player for the loaded track
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent only while the player holds this playlist.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.download:
                // Sends the same download request as context menu item 12.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent downloadService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    downloadService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadService);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                // Sends the same delete request as context menu item 19.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the options menu is shown and recomputes every toggled item. "Go to current
     * track" appears only when the player holds this playlist and its current index is a real
     * track other than the one shown. Download needs the switch, a downloadable item with no local
     * copy and a status that allows a start. Cancel here also shows while QUEUED, not only while
     * DOWNLOADING. Delete needs a local copy.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            boolean bVisible = false;
            // Only show "go to current track" for the active playlist when another track is playing
            if (this.playlist != null && this.audioService != null) {
                bVisible = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int newTrackIndex = playlist.getCurrentIndex();

                if (bVisible && newTrackIndex != -1 && newTrackIndex != trackIndex) {
                    goToCurrentItem.setVisible(true);
                } else {
                    goToCurrentItem.setVisible(false);
                }
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canDownload = (currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasLocalFile(currentUrl));

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canStartDownload(currentUrl));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUrl()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The track index is saved under "Track", the key onCreate reads back.
        super.onSaveInstanceState(outState);

        // Store the current track position
        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs setup in a fixed order. If no playlist is set, one is taken from the playlist manager,
     * and the track is loaded. Then the play mode is read, both services are bound and the three
     * receivers are registered. bindRequested and cacheBindRequested stop a second bind from
     * starting while one is pending; onStop clears them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24774_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen takes effect on return
        // here.
        playbackMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value that the receiver and the service callbacks compare
            // against to pick out this screen's playback.
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);

        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is started as well as bound, so it is not destroyed when onStop
            // unbinds it.
            Intent audioCacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start the service before binding it
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast24774_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and clears the fields, so the next start registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // This has no effect until the player is bound; audioConnection calls refreshSeekBar again
        // once it connects.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        // The cache is saved first, while audioCacheService may still hold the bound service. Both
        // bindings are then released and their fields cleared, so a later callback sees no
        // service, and the receivers are removed. statusText and seekBar are cleared so they are
        // looked up again on next use. With seekBar null, a pending progressUpdater run returns
        // without posting itself again.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(this.audioConnection);

            audioServiceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(this.cacheConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    // State
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by audioConnection and cleared in onStop or on disconnect; while it is null, playback
     * goes through start-service intents alone.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop or on disconnect. Several cache actions have an
     * intent fallback, but status reads give NONE or false while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True only after onServiceConnected got a service; bindRequested marks a bind that was asked
     * for but may not have connected yet.
     */
    private boolean audioServiceBound;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean bindRequested;
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    /**
     * The visibility that the next blink tick sets on the current time text.
     */
    private boolean blinkVisible;

    // Activity params
    int playlistId = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept in the action bar or removed.
     */
    private boolean shareEnabled = true;
    /**
     * May be the playlist manager's current playlist or the player's own object, which
     * audioConnection adopts when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Index into playlist of the shown episode, -1 until one is loaded. It is changed by loadTrack
     * only when an item exists at the new index, and by onCreate when restoring saved state.
     */
    private int trackIndex = -1;
    private View buttonsView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Looked up lazily by the downloader receiver and by hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Replaced in onStart with the mode from preferences, and STREAM until then.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Null until onCreateOptionsMenu runs, so every helper that changes these items checks for
     * null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Created during construction, so it posts to the main thread's looper; it is used for the
     * delayed status after a deletion.
     */
    private final Handler handler = new Handler();

    /**
     * True only for DOWNLOADING; a QUEUED download gives false here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String urlString) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(urlString);

        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * False while the cache service is unbound. Any status other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING allows a start, so a CANCELLED, ERROR or PAUSED episode can be
     * downloaded again.
     */
    private boolean canStartDownload(String urlString) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(urlString);

        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * False while unbound; true for a download waiting in the queue or one that is running.
     */
    private boolean isQueuedOrDownloading(String urlString) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(urlString);

        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Applies the bound player's current state to the buttons, the blinking time and the status
     * line, with the same mapping as the STATE_CHANGED broadcast but read directly from the
     * service. loadTrack calls it last, so live playback state overrides the cache status shown a
     * moment earlier. With no player bound it does nothing.
     */
    private void syncWithService() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheStatus cacheState;

            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlink();
                cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                // Paused shows PAUSED whatever the cache holds and starts the blink.
                startBlink();
                cacheState = CacheItem.CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Preparing returns before updateStatusFromState, so the status set by loadTrack
                // stays unless buffering is shown.
                stopBlink();
                // Show buffering for remote files that aren't cached
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(trackIndex);
                    if (curItem != null && curItem.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.hasLocalFile(curItem.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                    return;
                }
                return;
            } else {
                return;
            }

            // Reached only for Playing, Paused and Stopped.
            updateStatusFromState(cacheState);
        }
    }

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it. Starting from false, the first
            // tick hides the text and the next one shows it; nothing flips while the view is
            // missing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts the timer; the time text keeps toggling until stopBlink or onDestroy stops it.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time text visible, so the text is not left hidden in
     * mid-cycle. If currentTimeText has not been looked up yet, nothing is done, and the timer
     * keeps running.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the episode at trackIndex; with no playlist or no item at that index nothing changes,
     * including this.trackIndex. The header views are filled first, then cache status, download
     * bar, duration and saved position, then the menus. syncWithService runs last so the player's
     * live state wins over cache values. Each call logs a Show Track analytics event.
     */
    private void loadTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem newAudioItem = playlist.getItem(trackIndex);

            if (newAudioItem != null) {
                this.trackIndex = trackIndex;
                String mediaTitle = newAudioItem.title;
                String mediaDescription = newAudioItem.description;
                String datetimeString = "";

                String pubDate = newAudioItem.date;
                // A parseable date is shown relative to now, with abbreviated units and month. A
                // date that fails to parse is shown as the raw string, and an empty or missing one
                // hides the date view.
                if (pubDate != null && pubDate.length() > 0) {
                    Date d = DateParser.parse(pubDate);
                    Date now = new Date();

                    if (d != null) {
                        datetimeString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        datetimeString = pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(mediaTitle);
                }

                TextView trackText = (TextView) Podcast24774_Episode.this.findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The number is one-based: index 0 in a playlist of 12 formats x_of_y with 1
                    // and 12.
                    String trackString = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) Podcast24774_Episode.this.findViewById(R.id.date_text);
                if (datetimeString != null && datetimeString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(datetimeString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // A missing description is replaced by the no_description string.
                String cleanDescription = mediaDescription != null ? mediaDescription : getString(R.string.no_description);

                TextView descriptionTextView = (TextView) Podcast24774_Episode.this.findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(cleanDescription);
                }

                String artistString = "";
                TextView artistHeadingText = (TextView) Podcast24774_Episode.this.findViewById(R.id.artist_heading);
                View artistSeparator = findViewById(R.id.artist_line);
                TextView artistText = (TextView) Podcast24774_Episode.this.findViewById(R.id.artist_text);
                // With artistString empty, the else branch hides the artist heading, separator and
                // text.
                if (artistString.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artistString);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(newAudioItem.uri);

                // Hide the download progress unless a download is running

                CacheItem.CacheStatus status = getCacheState(newAudioItem.uri);

                // The bar is kept only while the cache reports DOWNLOADING, so switching to an
                // episode with no running download hides a bar left from another episode.
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds: formatSeconds turns it into the total time text, and the
                // seek bar max is scaled by 1000, so 1800 seconds gives a max of 1,800,000. A
                // duration of 0 or less leaves both as they were from the previous track.
                if (newAudioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(newAudioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(newAudioItem.duration * 1000);
                    }
                }
                // The saved position is applied after the max is set, because a SeekBar clamps its
                // progress to its max and an old, smaller max would cut the position.
                updateProgressFromCache(newAudioItem.uri);

                // Both helpers invalidate the options menu only when a visibility actually
                // changes.
                updateGoToCurrentItem();
                updateCacheMenuItems();
                syncWithService();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, playlistId) + ")", "Show Track", mediaTitle);
            }
        }
    }

    /**
     * Used as the SEEK_TO extra, so playback starts where the seek bar stands; it is 0 when there
     * is no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns the shown item's URI, or "" when there is no playlist or no item at trackIndex.
     * Callers compare broadcast URIs against it, and their non-empty checks keep "" from matching.
     */
    private String getCurrentUrl() {
        String currentMedia = "";

        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                currentMedia = currentItem.uri;
            }
        }

        return currentMedia;
    }

    /**
     * Null and empty strings never match, even when getCurrentUrl also returns "".
     */
    private boolean isCurrentUrl(String urlString) {
        return urlString != null && urlString.length() > 0 && urlString.equals(getCurrentUrl());
    }

    /**
     * Only hides the bar; it is shown again by the downloader's progress broadcast.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Gives NONE while the cache service is unbound, so loadTrack hides the bar in that case.
     */
    private CacheItem.CacheStatus getCacheState(String url) {
        return audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Writes raw text such as buffering or error messages; statusText is looked up on first use
     * after onStop cleared it.
     */
    private void setStatusText(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the line, and every other status shows its own label, so stopping a
     * track with no cache status leaves an empty line.
     */
    private void updateStatusFromState(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Does nothing while unbound, so the status line keeps its earlier text until cacheConnection
     * calls this again.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getStatus(url);
            updateStatusFromState(state);
        }
    }

    /**
     * Only a stored position above zero is applied; a zero resets the seek bar to the start.
     */
    private void updateProgressFromCache(String url) {
        // Nothing changes while the cache service is unbound; cacheConnection calls this again
        // once it connects.
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(url);
            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Looks up the view on first use; stopBlink and the blink timer read the same field.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Looks the seek bar up again after onStop has cleared the field, whereas refreshSeekBar
     * always looks it up.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the player holds the same playlist as this screen, whether or not it is playing
     * and whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Uses the playlist's own current index, not the player's trackIndex as isCurrentTrackPlaying
     * does.
     */
    private boolean isAtCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * True when the player holds this playlist and its trackIndex is the shown one; it says
     * nothing about whether audio is playing or paused.
     */
    private boolean isCurrentTrackPlaying() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                this.audioService.trackIndex == this.trackIndex);
    }

    /**
     * The intent is always started so the player receives its action. If the player is not bound
     * yet, it is also bound with the same intent, and audioConnection refreshes the seek bar on
     * connect; otherwise the seek bar is refreshed here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    /**
     * Chooses how to play the shown episode. Local files and assets go straight to the player.
     * Remote, downloadable, non-live items need the cache service: a cached copy plays locally,
     * STREAM mode streams the URL, and any other mode starts a download with true as the second
     * argument. Remote items that are live streams or not downloadable start nothing here, and
     * neither does an invalid index or a missing playlist.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // A bound player is given this playlist, player type 2 and autoplay before any
                // PLAY intent is sent; with no player bound, the intent alone carries the track
                // and the type.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (!currentItem.isLocalFile() && !currentItem.isAsset()) {
                    if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.hasLocalFile(currentItem.uri)) {
                                // Already cached, play the local copy
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // The seek bar's position goes both into the intent and into the
                                // cache: a bar at 90000 sends SEEK_TO 90000 and saves 90000 for
                                // the URL.
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(currentItem.uri, seekPosition);
                                // The status shows STREAMING only when the player already holds
                                // this URL and is streaming it; otherwise it shows PLAYING until
                                // the player's state broadcast updates it.
                                updateStatusFromState(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAudioService(playIntent);
                                return;
                            }

                            // Streaming plays the remote URL even though a download is possible;
                            // the status shows PLAYING instead when the player already plays this
                            // URL from a local file.
                            if (playMode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(currentItem.uri, seekPosition);
                                updateStatusFromState(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(playIntent);
                                return;
                            }

                            // Download first, playback starts once the file is cached
                            if (canStartDownload(currentItem.uri)) {
                                // A download starts only when the status allows one; an episode
                                // already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING reaches the
                                // return below with nothing done.
                                String url = currentItem.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The current bar position is stored for the URL before
                                        // the download starts, and a false result from
                                        // startDownload is reported with a toast.
                                        audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                        if (!audioCacheService.startDownload(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // A missing or empty URL returns silently, while missing
                                    // external storage shows a toast.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Remote downloadable items need the cache service, so while it is
                            // unbound the user only sees a toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache checks and show PLAYING straight away;
                    // the cache still gets the start position when it is bound.
                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, seekPosition);
                    }
                    updateStatusFromState(CacheItem.CacheStatus.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * Uses the same test as isCurrentTrackPlaying, so a pause reaches the player only for the
     * shown track. The cache is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                this.audioService.trackIndex == this.trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Shows "go to current track" only when the player holds this playlist, a track is shown, and
     * that track is not the playlist's current one. The menu is invalidated only when the
     * visibility changes, and nothing happens before the options menu exists.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 && this.isPlaylistPlaying() && !this.isAtCurrentTrack();
            if (visible != shouldShow) {
                goToCurrentItem.setVisible(shouldShow);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache and invalidates the menu
     * only when one of them changes. Unlike onPrepareOptionsMenu, cancel shows here only while
     * DOWNLOADING, and downloadEnabled is not consulted. Without a cache service or playlist, all
     * three are hidden.
     */
    private void updateCacheMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean menuChanged = false;
            String currentUrl = getCurrentUrl();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canDownload = (currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasLocalFile(currentUrl));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldShow = canDownload && canStartDownload(currentUrl);
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldShow = canDownload && isDownloading(currentUrl);
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldShow = currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUrl());
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }

            if (menuChanged) {
                this.supportInvalidateOptionsMenu();
            }
        } else {
            boolean menuChanged = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }

            if (menuChanged) {
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Default tint used until applyTintColor picks a colour, and kept when the toolbar theme
     * attribute resolves to 0.
     */
    private int tintColor = -536870913;

    /**
     * Puts the bar at 0 and the time at 0:00 without touching the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up afresh and does nothing without a bound player. When the player
     * is prepared on the shown track, max, position and total time come from the player, and the
     * updater starts while it plays; otherwise the bar shows the cache's saved position, or 0. The
     * change listener is set again on each call, and the play/pause buttons follow whether this
     * track is playing.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isActiveTrack = isActivePlaylist && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && isActiveTrack) {
                // The max comes from the player's duration, replacing the value loadTrack derived
                // from the episode data.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalDuration = audioService.getDuration();

                if (totalDuration > 0) {
                    setTotalTimeText(TimeFormatter.format(totalDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The updater is posted on the seek bar's message queue and reposts itself
                    // every 1000 ms while the player plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not the track loaded in the player
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }

                // Show last known progress instead
                if (audioCacheService != null && currentItem != null) {
                    int seekPos = audioCacheService.getProgress(currentItem.uri);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without cache data the bar goes to 0, but the time text is left as it was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act here; setProgress calls from broadcasts and from
                    // the updater report fromUser false, so they never seek the player back.
                    if (fromUser && audioService != null) {
                        // If current track is loaded, seek to new position
                        boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isActiveTrack = isActivePlaylist && audioService.trackIndex == trackIndex;
                        // Dragging the bar while another episode is loaded only stores the new
                        // position in the cache; the player is not moved.
                        if (isActiveTrack) {
                            audioService.seekTo(progress);
                        }

                        // Always update seek position in cache
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Show the pause button while this track is playing
            boolean playing = audioService.isPlaying() && isActiveTrack;
            setPlayPauseVisible(playing);
        }
    }

    /**
     * Shows pause and hides play while playing, and the reverse otherwise. The whole buttons view
     * is pointed at the matching listener, so a tap anywhere in it toggles playback.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Created with the activity, so both exist by the time onCreate attaches them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the player is playing or paused and the seek bar is still set. A
            // paused player gets one last update without a repost, and a null seekBar after onStop
            // ends the chain.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isActiveTrack = isActivePlaylist && audioService.trackIndex == trackIndex;

                // Progress moves only for the shown track, but reposting depends on the player
                // playing anything, so the chain keeps running while another episode plays.
                if (isActiveTrack) {
                    int currentSeek = audioService.getPosition();

                    if (currentSeek > 0) {
                        seekBar.setProgress(currentSeek);
                        setCurrentTimeText(TimeFormatter.format(currentSeek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // listening to player state
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // If the binder's reference yields no service, the callback returns with
            // audioServiceBound still false.
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            refreshSeekBar();

            if (playlist != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // When this screen has a playlist, a missing or empty player playlist is replaced
                // by it. The same playlist is adopted from the player, so both share one object. A
                // different playlist replaces the player's only when that one is not preparing,
                // playing or paused, so other playback keeps going.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    // No playlist active or currently active playlist is empty, start given playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    playlist = playingPlaylist;
                } else {
                    if (playingPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            playingPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            playingPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The options menu is invalidated so that onPrepareOptionsMenu recomputes "go to
                // current track" now that the player is known.
                supportInvalidateOptionsMenu();

                // Blink the time if this track is the one paused in the player
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    // Both the index and the item identity must match the player's paused item
                    // before the blink starts.
                    AudioItem curItem = playlist.getCurrentItem();
                    if (curItem != null && curItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // If no playlist was specified, but we have a playing playlist, use the playing playlist
                // if it was played from this same activity
                if (currentServicePlaylist != null && currentServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Without a playlist of its own, the screen takes the player's playlist when
                    // that playlist holds items, was started with player type 2, and names this
                    // activity class, either exactly or as a substring of this class name. It then
                    // shows that playlist's current track.
                    String activityThis = Podcast24774_Episode.this.getClass().getName();
                    String activityPlaying = currentServicePlaylist.activityClassName;
                    String activityPlaying2 = currentServicePlaylist.activityClassName;

                    if (activityThis.equals(activityPlaying) || activityThis.contains(activityPlaying2)) {
                        playlist = currentServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so later guards treat the player as unbound; bindRequested
            // stays set.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // Calls selectCache and loadAndMerge with the two cache file names also used in
            // onStart, then refreshes the status, saved position and menu for the shown episode.
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24774_cache.dat");
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(trackIndex);
                    if (curItem != null) {
                        updateCacheStatus(curItem.uri);

                        // Only restore progress from cache if this track isn't the one loaded in the player
                        boolean isActivePlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // The saved position from the cache is applied only when the player is
                        // unbound or on another track; for the loaded track, the player's own
                        // position, set by refreshSeekBar, is kept.
                        boolean isActiveTrack = isActivePlaylist && audioService.trackIndex == trackIndex;

                        if (audioService == null || !isActiveTrack) {
                            updateProgressFromCache(curItem.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so cache actions fall back to intents or report NONE;
            // cacheBindRequested stays set.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
}
