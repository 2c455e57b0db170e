/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart gets the playlist, loads the selected track into the views,
 * binds the audio and cache services and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers. Taps and menu choices become
 * service calls or service intents, and the receivers feed state, position, track and download
 * changes back into the seek bar, status text, buttons and menus. Every helper checks the shared
 * fields trackIndex, playlist, audioService and audioCacheService before it acts.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Marks itself as the home activity and gives the base activity its layout, title, menus and ad
 * hooks; the rest of the class handles the episode on screen.
 */
public class Podcast24829_Episode extends AndromoActivity {

    /**
     * Static, so every instance shares the flag; it gates the download entries in both the context
     * menu and the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One gate shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static AdGate adGate = new AdGate();

    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and clears the field, so repeated
     * start and stop cycles never register one twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The episode list this screen shows. On connect it may be swapped for the service's own
     * instance of the same list, so that both refer to one object and agree on the current index.
     */
    private Playlist playlist;
    /**
     * This podcast screen's index among the app's activities. It is -1 until onCreate resolves it,
     * and loadTrack uses it only to build the analytics category.
     */
    int sourceId = -1;
    /**
     * Playlist index of the episode on screen; -1 means none is loaded. Only loadTrack sets it,
     * after the item is found. It is saved under "Track" and compared with the service's track
     * index to decide whether the service is playing this episode.
     */
    private int trackIndex = -1;

    private boolean shareEnabled = true;

    /**
     * Mode used by plain play actions; onStart reloads it from preferences each time. In STREAM
     * mode an uncached remote file plays from its URI; in any other mode it is downloaded first.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every visibility update
     * checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views looked up lazily with findViewById. onStop clears statusText and seekBar so they are
     * looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested is set when bindService is called and cacheBound when the connection
     * arrives; together they keep onStart from binding a second time while a bind is still in
     * flight.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private AudioService audioService;
    /**
     * Same pair for the audio service. audioServiceConnected turns true only once the binder
     * yields a non-null service.
     */
    private boolean audioServiceConnected;
    private boolean audioBindRequested;

    /**
     * Created on the activity's thread and used to restore the status text 4500 ms after a delete
     * notice.
     */
    private final Handler handler = new Handler();
    /**
     * Current phase of the blinking elapsed-time text, flipped on each tick of blinkTimer.
     */
    private boolean blinkOn;
    private int headerColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts. It keeps
     * this default when the toolbar theme attribute does not resolve.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Single instances, so updatePlayPauseButtons can swap these same listener objects onto the
     * buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Prefers the cache service's status for the file and falls back to defaultStatus when the
     * service is unbound or reports NONE. Example: during playback, a cached file that reports
     * DOWNLOADED shows DOWNLOADED, while an uncached file that reports NONE shows the PLAYING
     * default.
     */
    private CacheStatus resolveCacheStatus(String fileUri, CacheStatus defaultStatus) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(fileUri);
        }
        if (cacheStatus != CacheStatus.NONE)
            return cacheStatus;
        return defaultStatus;
    }

    /**
     * A textColor of 0xffffffff means no color was given, so the toolbar theme's text color is
     * used. If that attribute resolves to 0, accentColor keeps its earlier value. Any other value
     * becomes the accent directly. Views missing from the layout are skipped.
     */
    private void applyColorTheme(int textColor) {

        if (textColor == 0xffffffff) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Always starts the service so it keeps running beyond the binding, then binds only if not yet
     * connected. When already connected, only the seek bar is refreshed here, because after a new
     * bind the connection callback refreshes it instead.
     */
    private void startAudioService(Intent intent) {

        startService(intent);

        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24829_activity_title);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    /**
     * Plays in the preferred mode and logs a Play event. It is set on the play button and, while
     * nothing plays, on the buttons container.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24829");
        }
    }

    /**
     * The pause only takes effect when the service is playing this episode; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reconciles this screen's playlist with the one the audio service already holds once the bind
     * completes, then refreshes the seek bar and menus.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; take the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service. If that yields null, the connection is
            // not marked as connected and nothing else runs.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;

            setupSeekBar();

            // With a playlist on screen: the service gets it if its own list is missing or empty.
            // If both are the same list, the service's instance is adopted. Otherwise the
            // service's list is replaced only when it is not preparing, playing or paused, so
            // active playback of another list keeps running.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // AudioServiceReceiver requires this same player type value 2 before it reacts
                    // to state broadcasts, and the no-playlist branch below checks it too.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else if (!(serviceList.playbackState == AudioService.PlaybackState.Preparing ||
                            serviceList.playbackState == AudioService.PlaybackState.Playing ||
                            serviceList.playbackState == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu visibility depends on both the service and the playlist, so the options
                // menu is rebuilt now that both are known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the episode on screen is the playlist's current item and the service is
                    // paused on that same item, stopBlink runs at once, so the paused display is
                    // shown without waiting for a state broadcast.
                    if ((playlist.getCurrentIndex() == trackIndex)) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's list only if this
                // player type set it and it belongs to this activity, either by exact class name
                // or by the class name containing the owner name. Then the service's current track
                // is shown.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String clazzName = Podcast24829_Episode.this.getClass().getName();
                        if (clazzName.equals(serviceList.activityClassName) || clazzName.contains(serviceList.ownerName)) {
                            playlist = serviceList;
                            int trackIndex = playlist.getCurrentIndex();
                            loadTrack(trackIndex);
                        }
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every helper that checks audioService fall back to
            // cache-only behavior.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * True when the service is bound and holds the same playlist as this screen; the service may
     * be on a different track.
     */
    private boolean isPlaylistLoaded() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares with the playlist's own current index, not with the service's track index.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * The strictest check: the service holds the same playlist and its track index equals the one
     * on screen. It guards pause, rewind and reads of the playback position.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex));
    }

    /**
     * Fills every episode view for trackNumber, then syncs the cache status, seek bar, menus and
     * play state. An index with no item in the playlist leaves everything unchanged, including
     * trackIndex.
     */
    private void loadTrack(int trackNumber) {

        if (playlist != null) {

            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null) {
                trackIndex = trackNumber;

                String title = audioItem.title;
                String description = audioItem.description;
                String relativePubDate = "";
                // A parsed date is shown relative to now, with minute resolution and abbreviated
                // units. An unparseable date is shown as its raw text. A missing or empty date
                // hides the date view below.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date pubDate = DateParser.parse(audioItem.date);
                    Date now = new Date();

                    if (pubDate != null) {
                        relativePubDate = (DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
                    } else {
                        relativePubDate = audioItem.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                String trackOfNString = "";
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: trackIndex 0 in a 12-item playlist formats x_of_y with 1
                    // and 12.
                    trackOfNString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackOfNString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (relativePubDate == null || relativePubDate.length() <= 0) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (textView != null) {
                        textView.setText(relativePubDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    textView.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView labelTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                // The heading, divider line and artist text are shown together only for a
                // non-empty artist; otherwise all three are hidden.
                String artist = "";
                if (artist != null && artist.length() > 0) {
                    if (labelTextView != null) {
                        labelTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelTextView != null) {
                        labelTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The status text is set first. The download bar is then hidden unless this file
                // is downloading, so a bar left over from the previous track does not stay on
                // screen.
                updateCacheStatus(audioItem.uri);

                CacheStatus cacheStatus = getCacheStatus(audioItem.uri);
                if (cacheStatus != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The duration is multiplied by 1000 to match the seek bar's units, so a duration
                // of 1800 gives a max of 1,800,000. A duration of 0 or less keeps the previous max
                // and total text.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Runs after the new max is set, because the seek bar clamps progress to its max
                // and an older, smaller max would cut off the saved position.
                restoreSeekPosition(audioItem.uri);

                // These three read the new trackIndex, so they must run after it is assigned
                // above.
                updateGotoCurrentTrackItem();
                updateCacheMenuItems();
                syncPlaybackState();

                // The category includes the activity name found through sourceId, so events from
                // different podcast screens stay apart.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(Podcast24829_Episode.this, sourceId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * False while the cache service is unbound. Otherwise a download may start unless the file is
     * queued, downloading, downloaded or playing; every other status allows it.
     */
    private boolean canDownload(String fileUri) {

        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return (cacheStatus != CacheStatus.QUEUED
                && cacheStatus != CacheStatus.DOWNLOADING
                && cacheStatus != CacheStatus.DOWNLOADED
                && cacheStatus != CacheStatus.PLAYING);
    }

    /**
     * Counts only DOWNLOADING. Queued files count for isQueuedOrDownloading, which the context
     * menu and onPrepareOptionsMenu use for their cancel entries.
     */
    private boolean isDownloading(String fileUri) {

        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return (cacheStatus == CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return (cacheStatus == CacheStatus.QUEUED
                || cacheStatus == CacheStatus.DOWNLOADING);
    }

    /**
     * A null or empty URI never matches, even when the current URI is empty as well.
     */
    private boolean isCurrentTrack(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }

    /**
     * Reports NONE while the cache service is unbound, which canDownload-style callers treat as a
     * file with no cache state.
     */
    private CacheStatus getCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileUri);
        }
        return CacheStatus.NONE;
    }

    /**
     * Writes raw text instead of a status label; it is used for download progress, error messages,
     * buffering and delete notices.
     */
    private void setStatusText(String statusString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /**
     * Does nothing until the cache service is bound; the cache connection callback calls it again
     * at that point.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
            updateStatusText(cacheStatus);
        }
    }

    /**
     * A saved position of 0 or less resets the bar and the time text to the start.
     */
    private void restoreSeekPosition(String fileUri) {
        // Without a cache service the bar and time text keep whatever they showed before.
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getProgress(fileUri);

            if (savedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTimeText(TimeFormatter.format(savedPosition));
                }
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTimeString);
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeString);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Empty when there is no playlist or no item at trackIndex. The broadcast receivers reject
     * empty URIs first, so their equals checks never match this value.
     */
    private String getCurrentFileUri() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                fileUri = audioItem.uri;
            }
        }
        return fileUri;
    }

    /**
     * When the audio service is not on this track, position stays -1 and only the status is stored,
     * so the saved playback position is not overwritten.
     */
    private void saveCacheStatus(String fileUri, CacheStatus cacheStatus) {
        // Only the DOWNLOADED broadcast calls this. A null URI, an unbound cache service or a
        // missing playlist skips it entirely.
        if (fileUri != null && audioCacheService != null && playlist != null) {
            int position = -1;
            if (isPlayingCurrentTrack()) {
                position = audioService.getPosition();
            }
            if (position != -1) {
                audioCacheService.setProgressWithStatus(fileUri, position, cacheStatus);
            } else {
                audioCacheService.setStatus(fileUri, cacheStatus);
            }
        }
    }

    private void setupSeekBar() {

        // Looked up afresh every time, since onStop clears the stored reference. Without the view
        // or a bound service nothing is set, not even the change listener.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean playlistLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean playingCurrentTrack = (playlistLoaded
                && audioService.trackIndex == trackIndex);

        // Live values come from the service only when it is prepared and on this episode.
        // Otherwise the cache's saved position is shown, or 0 when there is no cache service or no
        // item.
        if (audioService.isPrepared() && playingCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

            String currentTimeString = "";

            int savedPosition = audioService.getPosition();

            if (savedPosition > 0) {
                seekBar.setProgress(savedPosition);
                currentTimeString = TimeFormatter.format(savedPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeString = "0:00";
            }
            setCurrentTimeText(currentTimeString);
            int trackLength = audioService.getDuration();
            String playLengthString = "0:00";
            if (trackLength > 0) {
                playLengthString = TimeFormatter.format(trackLength);
            }
            setTotalTimeText(playLengthString);

            // Starts the once-a-second updater only while playing; the updater then schedules
            // itself again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && audioItem != null) {
                String currentTimeString = "";

                int savedPosition = audioCacheService.getProgress(audioItem.uri);
                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    currentTimeString = TimeFormatter.format(savedPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seeker, int progress,
                                          boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this episode, but the
                // time text and the cached progress update either way, so a later start resumes
                // from the dragged position.
                if (fromUser && audioService != null) {
                    boolean playlistLoaded = (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean playingCurrentTrack = (playlistLoaded
                            && audioService.trackIndex == trackIndex);
                    if (playingCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    String currentTimeString = "";

                    currentTimeString = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTimeString);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seeker) {
            }

            public void onStopTrackingTouch(SeekBar seeker) {
            }
        });

        // The pause button shows only when the service is playing and is on this episode; any
        // other state shows play.
        updatePlayPauseButtons(audioService.isPlaying() && playingCurrentTrack);
    }

    /**
     * STOPPED and READY show an empty status; every other status shows its label from the enum.
     */
    private void updateStatusText(CacheStatus cacheStatus) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            final String statusMessage;
            if (cacheStatus != CacheStatus.STOPPED
                    && cacheStatus != CacheStatus.READY) {
                statusMessage = cacheStatus.getLabel(this);
            } else {
                statusMessage = "";
            }
            statusText.setText(statusMessage);
        }
    }

    /**
     * Swaps both the button visibility and the click target of the buttons container, so a tap on
     * the container pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Calls start on the timer that drives the visibility toggle below. It is used for Paused
     * states.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time text visible, so it is never left hidden in mid-blink.
     * It needs currentTimeText to have been looked up already.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the elapsed time text on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Without the time view nothing toggles and blinkOn keeps its value.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Used on Stopped, on state broadcasts for another track, and when no saved position exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Visible only when the service holds this playlist, a track is shown and that track is not
     * the playlist's current item. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1 &&
                    isPlaylistLoaded() && !isOnCurrentTrack());
            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Download needs a remote item with no local file and a status that canDownload allows. Cancel
     * needs the same kind of item while it is downloading. Delete needs a remote item with a local
     * file. Without a cache service or playlist all three are hidden, and the menu is rebuilt once
     * if any of them changed.
     */
    private void updateCacheMenuItems() {
        boolean needsInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (audioItem != null && audioItem.isRemote()
                    && !audioCacheService.hasLocalFile(fileUri));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (isDownloadable && canDownload(fileUri));
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = (isDownloadable && isDownloading(fileUri));
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = (audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    needsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }

        if (needsInvalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * The seek bar position, or 0 without a seek bar. Playback uses it as the start offset.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Local files and assets play directly. A remote file that is already cached plays its local
     * copy. An uncached remote file streams in STREAM mode and is downloaded in any other mode.
     * Live streams and items that are neither local nor remote do nothing.
     */
    private void startPlayback(PlayMode playMode) {

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist and autoplay before the PLAY intent goes out, so the
        // track index in the intent refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The position is both sent as the start offset and saved in the cache, so it survives
            // even if playback never starts.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekPosition);
            }

            updateStatusText(CacheStatus.PLAYING);

            startAudioService(playIntent);
            return;
        }

        // Only remote, non-live items pass this point, and both remaining paths need the cache
        // service.
        if (audioItem.isLiveStream() || !audioItem.isRemote())
            return;

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasLocalFile(audioItem.uri)) {
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

            audioCacheService.setProgress(audioItem.uri, seekPosition);

            // A cached file is labelled PLAYING unless the service is already on this episode and
            // reports that it is streaming.
            CacheStatus playStatus = CacheStatus.PLAYING;
            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming()) {
                playStatus = CacheStatus.STREAMING;
            }
            updateStatusText(playStatus);

            startAudioService(playIntent);
        } else {
            if (playMode == PlayMode.STREAM) {

                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

                audioCacheService.setProgress(audioItem.uri, seekPosition);

                // The reverse of the cached case: STREAMING unless the service is on this episode
                // and playing a local file.
                CacheStatus playStatus = CacheStatus.STREAMING;
                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) &&
                        audioService.isPlayingLocalFile()) {
                    playStatus = CacheStatus.PLAYING;
                }
                updateStatusText(playStatus);

                startAudioService(playIntent);


            } else {
                // Download mode saves the position and starts a download only when canDownload
                // allows it, the URI is non-empty and external storage is available. A failed
                // start or missing storage shows a toast.
                if (canDownload(audioItem.uri)) {
                    String itemFileName = audioItem.uri;
                    if (itemFileName != null && itemFileName.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {

                            int seekPosition = getSeekPosition();
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            boolean started = audioCacheService.startDownload(itemFileName, true);
                            if (!started) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the service's current state onto the buttons, the blink and the status text, as the
     * STATE_CHANGED broadcast does, so a freshly loaded track shows the right state at once.
     */
    private void syncPlaybackState() {

        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();

                // Playing and Stopped defer to the cache's status when it has one; Paused always
                // shows PAUSED.
                CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
                updateStatusText(cacheStatus);

            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                CacheStatus cacheStatus = CacheStatus.PAUSED;
                updateStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
                updateStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                // The buffering notice appears only for remote items with no local copy; a cached
                // file prepares without it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean isRemoteFile = audioItem.isRemote();
                        if (isRemoteFile && (audioCacheService == null ||
                                !audioCacheService.hasLocalFile(audioItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored unless the service is on this episode. The cache status becomes PAUSED before the
     * PAUSE intent is sent, so the stored status is set before the service's state broadcast
     * arrives.
     */
    private void pausePlayback() {

        if (!isPlayingCurrentTrack()) {
            return;
        }

        if (audioCacheService != null) {
            String fileUri = getCurrentFileUri();
            audioCacheService.setStatus(fileUri, CacheStatus.PAUSED);
        }

        Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(pauseIntent);
    }

    private void hideDownloadProgress() {

        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the service position on each run; a position of 0 or less shows 0:00. It schedules
     * itself one second later only while the service is playing, so a pause ends the loop until
     * setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean playlistLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean playingCurrentTrack = (playlistLoaded
                        && audioService.trackIndex == trackIndex);
                if (playingCurrentTrack) {
                    int currentTime = audioService.getPosition();
                    if (currentTime > 0) {
                        seekBar.setProgress(currentTime);
                        String currentTimeString = TimeFormatter.format(currentTime);
                        setCurrentTimeText(currentTimeString);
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

    /**
     * A header color of 0xffffffff leaves the header backgrounds unchanged. The text color always
     * goes on to applyColorTheme, which reads that same value as a request for the toolbar theme's
     * color.
     */
    @Override
    protected final void applyThemeColors(int headerBackgroundColor, int textColor) {

        if (headerBackgroundColor != 0xffffffff) {
            headerColor = headerBackgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(headerColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(headerColor);
            }
        }

        applyColorTheme(textColor);
    }

    /**
     * Inflates the controls, wires the buttons and context menus, resolves sourceId and the saved
     * track, loads the banner and sets the volume stream.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24829_activity_title);

        // The controls are inflated from the stub first, because the play, pause and buttons
        // lookups below need the inflated views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(0xFFFFFFFF);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the container opens the episode context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Found by the fully qualified class name of the podcast list screen.
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(Podcast24829_Episode.this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829");
        }

        // Restores the index saved by onSaveInstanceState; onStart loads that track whenever
        // trackIndex is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24829_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackNumber);
            }
        }

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing 0xffffffff asks applyColorTheme for the toolbar theme's text color.
        applyColorTheme(0xffffffff);
    }

    /**
     * Builds the menu on each long press. A remote item without a local copy gets download,
     * download-and-play, cancel, stream, pause and stop entries as its status allows. Local or
     * cached items get play, pause and stop. Rewind and delete can be added for either kind.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist only the header title is shown.
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isRemote()
                && !audioCacheService.hasLocalFile(getCurrentFileUri())) {

            if (downloadsEnabled && canDownload(getCurrentFileUri())) {

                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String fileUri = getCurrentFileUri();
            boolean canPlay = false;
            if (audioCacheService != null) {
                CacheStatus status = audioCacheService.getStatus(fileUri);
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                canPlay = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
                        status != CacheStatus.PAUSED);
            }
            if (canPlay) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isPlayingCurrentTrack is false, so the condition short-circuits
            // before audioService is used and play is always offered.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind appears whenever the seek bar is past 0, whether or not the service is on this
        // episode.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Skips ids already in the menu, so each entry is added at most once.
     */
    static private void addMenuItem(ContextMenu menu, int itemId, int itemTextId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, itemTextId);
        }
    }

    /**
     * Ids 11 to 19 match the entries added in onCreateContextMenu; any other id goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist == null)
                    return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    return true;
                // Builds a PendingIntent that plays this track once the download finishes. With no
                // bound cache service, the same request goes out as a DOWNLOAD intent that carries
                // the autoplay extras.
                int requestCode = RequestCodes.next();
                PendingIntent playPendingIntent = Podcast24829.createPlayPendingIntent(Podcast24829_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playPendingIntent);
                } else {
                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(playIntent);
                }


                Analytics.logEvent("Podcast Episode", "Play", "Podcast24829");
                break;
            // A plain download without autoplay, through a direct call or a DOWNLOAD intent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            // Cancelling needs the bound service; there is no intent fallback.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            // The stream entry forces STREAM mode regardless of the preference.
            case 14:
                startPlayback(PlayMode.STREAM);


                Analytics.logEvent("Podcast Episode", "Play", "Podcast24829");
                break;
            // The play entry uses the preferred mode.
            case 15:
                startPlayback(playbackMode);


                Analytics.logEvent("Podcast Episode", "Play", "Podcast24829");
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            // STOP is sent whenever the service holds this playlist, even if it is on another
            // track.
            case 17:
                if (isPlaylistLoaded()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Seeks the service to 0 and saves 0 for the playlist's current item, which may differ
            // from the episode on screen. The seek bar resets only when the service is on this
            // episode.
            case 18:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // Deletes through a direct call or a DELETE intent; the DELETED broadcast then updates
            // the status.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads it back under the same key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Handles FileDownloader broadcasts; each branch ignores URIs other than the episode on
     * screen.
     */
    public class FileDownloaderReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows the downloaded and total sizes, and
                        // the bar is scaled through toProgressUnits. The bar hides once progress
                        // reaches the total, so equal units give GONE. With no total, only the
                        // downloaded size is shown.
                        if (total > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progressSecs = TimeFormatter.toProgressUnits(progress);
                            int totalSecs = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalSecs);
                                downloadProgress.setProgress(progressSecs);
                                downloadProgress.setVisibility(progressSecs < totalSecs ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A non-empty message is shown inside error_message; otherwise the
                            // generic ERROR label appears.
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts for state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Reacts only to state from player type 2, for an item that is both the playlist's
                // current item and the episode on screen. Any other state broadcast resets this
                // screen's progress and shows the play button.
                if (playerType == 2
                        && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {

                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing);

                    if (AudioService.PlaybackState.valueOf(stateString) ==

                            AudioService.PlaybackState.Playing) {
                        setupSeekBar();

                        startBlink();
                        CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
                        updateStatusText(cacheStatus);

                    } else if (AudioService.PlaybackState.valueOf(stateString) ==

                            AudioService.PlaybackState.Paused) {
                        stopBlink();
                        CacheStatus cacheStatus = CacheStatus.PAUSED;
                        updateStatusText(cacheStatus);
                    } else if (AudioService.PlaybackState.valueOf(stateString) ==

                            AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
                        updateStatusText(cacheStatus);
                    } else if (AudioService.PlaybackState.valueOf(stateString) ==

                            AudioService.PlaybackState.Preparing) {
                        // Preparing returns early, so the goto-current-track update below runs
                        // only for Playing.
                        startBlink();

                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null) {
                                boolean isRemoteFile = currentAudioItem.isRemote();
                                if (isRemoteFile && (audioCacheService == null
                                        || !audioCacheService.hasLocalFile(currentAudioItem.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    }
                    if (AudioService.PlaybackState.valueOf(stateString) ==

                            AudioService.PlaybackState.Playing) {
                        updateGotoCurrentTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);

                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the file URI. A match updates the bar and time text
                // and saves the position in the cache, so the next load restores it.
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentTrack(fileUri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);

                        String currentTimeString = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeString);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackNumber = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        -1);
                // Follows the service to its new track only when the service plays this playlist
                // and the new index differs from the one shown.
                if (trackNumber != trackIndex && isPlaylistLoaded()) {
                    loadTrack(trackNumber);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound, and they are not filtered by
                // track.
                if (audioService != null) {
                    CacheStatus cacheStatus = CacheStatus.ERROR;
                    updateStatusText(cacheStatus);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts; apart from LOADED, every branch acts only for the episode
     * on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filePath != null) {
                    // Only the two cache files this screen selects and merges trigger a menu
                    // refresh.
                    if (filePath.equals("audio_cache.dat")
                            || filePath.equals("Podcast24829_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // A finished or already-cached download hides the bar, updates the menus and
                    // status, and stores DOWNLOADED, together with the playback position when the
                    // service is on this episode.
                    if (fileUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();

                        updateStatusText(CacheStatus.DOWNLOADED);

                        saveCacheStatus(fileUri, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // Shows the deleted notice. After 4500 ms it replaces the notice with
                        // PLAYING or PAUSED from the service, or with the cache status when the
                        // service is idle or unbound, and refreshes the menus.
                        setStatusText(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                                                updateStatusText(cacheStatus);
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                                            updateStatusText(cacheStatus);
                                        }
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast24829_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusText(CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusString != null) {
                            // The status arrives as the enum constant's name and is turned back
                            // into the enum with valueOf.
                            CacheStatus cacheStatus = CacheStatus.valueOf(statusString);
                            updateStatusText(cacheStatus);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs each time the screen becomes visible; the binds and registrations here are paired with
     * the releases in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // An existing playlist is kept across restarts; the manager is asked only when there is
        // none.
        if (playlist == null) {
            playlist = Podcast24829_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known trackIndex, for example one restored from saved state, wins over the
            // intent's TRACK_INDEX. An intent without that extra loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackNumber != -1) {
                        loadTrack(trackNumber);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getPlayMode(this);

        // Binds without starting the service; the START action and player type 2 travel in the
        // bind intent. startAudioService starts the service later, when playback begins.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent onStartIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            onStartIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(onStartIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is still bound
        // from before, the cache files are selected and merged again instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.loadAndMerge("Podcast24829_cache.dat");
        }

        // Every filter here also requires the default category.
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
            IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // On a fresh start this usually returns early, because the services bind asynchronously;
        // the connection callback calls it again once the audio service arrives.
        setupSeekBar();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On connect, selects the shared cache and merges this podcast's cache into it. It then shows
     * the episode's status, restores its saved seek position unless the audio service is already
     * playing this track, and refreshes the menus.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Marked as bound even if the reference yields null, so onStop still unbinds.
            cacheBound = true;
            if (audioCacheService != null) {

                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24829_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String fileUri = audioItem.uri;
                        updateCacheStatus(fileUri);

                        boolean hasServicePlaylist = false;
                        if (audioService != null) {
                            hasServicePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex);
                        }
                        if (!hasServicePlaylist) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Saves the cache while the service reference is still set, then unbinds both services and
     * unregisters all three receivers. The flags are reset so the next onStart binds and registers
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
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

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so that setupSeekBar in onStart and later lookups find the views afresh.
        statusText = null;
        seekBar = null;
    }

    /**
     * Reuses this instance for a new selection. It adopts the manager's current playlist when
     * there is one and loads the given track; without TRACK_INDEX the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast24829_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNumber != -1) {
                loadTrack(trackNumber);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stops the blink timer so its runnable stops changing the time view's visibility once the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();

    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads the banner into contentAdLayout after the base ads, as onCreate does.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets every item's visibility each time the menu is prepared, whereas updateCacheMenuItems
     * changes only what differs. Goto-current-track needs the service to hold this playlist and a
     * current index other than -1 that differs from the shown one. Here cancel counts queued files
     * as well as downloading ones.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean audioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(audioServicePlaylist &&
                        currentTrackIndex != -1 && (trackIndex != currentTrackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (audioItem != null && audioItem.isRemote()
                    && !audioCacheService.hasLocalFile(fileUri));

            if (downloadItem != null) {
                downloadItem.setVisible((isDownloadable && canDownload(fileUri)));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible((isDownloadable && isQueuedOrDownloading(fileUri)));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri())));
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

    /**
     * Keeps references to the four items whose visibility changes later. When enabled, share is
     * always shown as an action with its icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {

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
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(Podcast24829_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri" and drops the parts that are absent.
                // For example, title T, album B, no artist and a parseable date give "T (B, short
                // date) uri". With no item, the activity title is used instead.
                String text = "";
                String clipboardTitle = getTitle().toString();

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                        boolean needBrackets = hasArtist || hasAlbum
                                || hasPubDate;

                        text = title;

                        if (needBrackets) {
                            text += " (";
                        }
                        if (hasArtist) {
                            text += artist;
                            if (hasAlbum) {
                                text += ", " + album;
                            }
                            if (hasPubDate) {
                                Date pubDateDate = DateParser.parse(pubDate);
                                if (pubDateDate != null) {
                                    text += ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            text += album;
                            if (hasPubDate) {
                                Date pubDateDate = DateParser.parse(pubDate);
                                if (pubDateDate != null) {
                                    text += ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasPubDate) {
                            Date pubDateDate = DateParser.parse(pubDate);
                            if (pubDateDate != null) {
                                text += DateUtils
                                        .formatDateTime(
                                                this,
                                                pubDateDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        if (needBrackets) {
                            text += ")";
                        }
                        text += " ";
                        text += audioItem.uri;
                    }
                    clipboardTitle = text;
                }
                // Shares plain text wrapped in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareString = getString(R.string.listening_to, clipboardTitle);
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                return true;
            // Same as the context menu's rewind: the service seeks to 0, the playlist's current
            // item gets progress 0, and the seek bar resets only when the service is on this
            // episode.
            case R.id.rewind:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistLoaded()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Jumps to the playlist's current item; an index of -1 shows a toast instead of
            // loading anything.
            case R.id.goto_current_track:
                int trackNumber = -1;
                if (playlist != null) {
                    trackNumber = playlist.getCurrentIndex();
                    if (trackNumber != -1) {
                        loadTrack(trackNumber);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
