/*
 * Shows one podcast episode from a shared playlist and controls its playback through two bound
 * services: an audio service that plays tracks, and a cache service that downloads episodes and
 * keeps a status and a saved position for each URI. onStart binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds and unregisters, so the service
 * references can only be used between those two calls. loadTrack fills the episode views and menu
 * state for trackIndex. The service connections, the receivers and progressUpdater keep the seek
 * bar, the play/pause buttons and the status text in step with the services. A track counts as
 * playing on this screen only when the service's playlist matches this activity's playlist and the
 * service's trackIndex equals this screen's trackIndex.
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

import java.lang.ref.WeakReference;
import java.util.Date;

public class Podcast24925_Episode extends AndromoActivity {
    /**
     * Passed as the autoplay argument or AUTOPLAY extra in every plain download request from both
     * menus. The download-and-play path sends its own true alongside it.
     */
    private static final boolean sAutoDownloadAndPlay = false;

    /**
     * Gates the download entries in onCreateContextMenu and the whole download/cancel/delete
     * visibility block in onPrepareOptionsMenu.
     */
    private static final boolean sDownloadEnabled = true;

    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra of service intents. It
     * is also compared against the player type in STATE_CHANGED broadcasts and against the
     * service's type when adopting its playlist, so state from a player of another type is
     * ignored.
     */
    private static final int PLAYER_TYPE_AUDIO = 2;
    /**
     * Context menu item ids. onCreateContextMenu adds them through addMenuItem and
     * onContextItemSelected dispatches on them. addMenuItem skips an id that is already present,
     * so each value must be unique within the menu.
     */
    private static final int CONTENT_PLAY = 15;
    private static final int CONTENT_PAUSE = 16;
    private static final int CONTENT_DOWNLOAD_PLAY = 11;
    private static final int CONTENT_DOWNLOAD = 12;
    private static final int CONTENT_CANCEL_DOWNLOAD = 13;
    private static final int CONTENT_STOP = 17;
    private static final int CONTENT_PLAY_STREAMED = 14;
    private static final int CONTENT_REWIND = 18;
    private static final int CONTENT_DELETE = 19;
    /**
     * Static, so every instance of this screen consults the same gate. shouldShowAds asks it with
     * the "none" key.
     */
    private static AndromoActivity.AdGate
            sharedHelper = new AndromoActivity.AdGate();

    /**
     * Stays -1 until onCreate resolves it from the podcast list activity's class name. It is only
     * used to label the analytics event in loadTrack.
     */
    int podcastId = -1;
    /**
     * Each of the three receivers is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null. This keeps each
     * receiver registered at most once.
     */
    private Podcast24925_Episode.AudioServiceReceiver audioServiceReceiver;
    private Podcast24925_Episode.FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast24925_Episode.AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Obtained from the binder's weak reference. It is null before the connection, after a
     * disconnect and after onStop, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when a bind request is sent and cleared in onStop. It stops onStart and
     * startAudioService from issuing a second bindService while the first connection is still
     * pending.
     */
    private boolean audioBinding;
    private boolean cacheBinding;
    /**
     * True from the cache connection callback until onStop or a disconnect. cacheBinding plays the
     * same pending-request role for the cache service that audioBinding plays for the audio
     * service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Taken from Podcast24925_PlaylistManager, or replaced by the service's own instance when the
     * two match. It may stay null, and every method that indexes it checks first.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only loadTrack sets it, and only after the item at that index
     * exists. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private SeekBar seekBar;
    private TextView timeTotal;
    private TextView timeCurrent;
    private boolean showShare = true;
    /**
     * Defaults to STREAM and is refreshed from the preferences in every onStart. The play button
     * and CONTENT_PLAY use it; CONTENT_PLAY_STREAMED always streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Flipped on each blinker tick, so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity. It runs the delayed status restore after
     * a deleted broadcast.
     */
    private final Handler handler = new Handler();
    private TextView statusText;
    private int accentColor = -536870913;
    private int headerColor;
    /**
     * The four menu item fields stay null until onCreateOptionsMenu runs. updateCacheMenu,
     * updateGotoItem and onPrepareOptionsMenu skip any item that is still null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private Podcast24925_Episode.PlayClickListener playClickListener =
            new Podcast24925_Episode.PlayClickListener();
    private Podcast24925_Episode.PauseClickListener pauseClickListener =
            new Podcast24925_Episode.PauseClickListener();
    private MenuItem gotoCurrentItem;
    private boolean serviceConnected;
    /**
     * The three views are looked up lazily by onCreate and updateControls and then cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    @SuppressWarnings("rawtypes")
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            WeakReference ref = ((ServiceBinder) binder).serviceRef;
            audioService = (AudioService) ref.get();
            // A cleared weak reference yields null. Returning here leaves serviceConnected false,
            // so a later play request binds again.
            if (audioService == null)
                return;

            serviceConnected = true;
            bindPlayerUi();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // From here on, playlist is the object returned by the service, so later
                        // matches() checks compare against that instance.
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                }

                // Menu visibility depends on audioService, which has only just been set.
                supportInvalidateOptionsMenu();
                // If the service is paused on exactly this track, the elapsed time resumes
                // blinking just as it does for a live Paused state change.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused){
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_AUDIO) {
                    String className = getClass().getName();
                    // The owner test uses contains, so any class whose name includes ownerName is
                    // also accepted. An exact class-name match is the other way in.
                    if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the reference and flag are cleared here; the binding itself is released in
            // onStop.
            serviceConnected = false;
            audioService = null;
        }
    };
    @SuppressWarnings("rawtypes")
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file before merging this podcast's own file into it; the
            // merge needs the selection to be in place first. It then shows the cached status for
            // the displayed track.
            WeakReference ref = ((ServiceBinder) binder).serviceRef;
            audioCacheService = (AudioCacheService) ref.get();
            // Set even when the reference came back null, so onStop still unbinds the connection.
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24925_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        boolean isPlaying = false;
                        if (audioService != null) {
                            // While the audio service is on this track, the live position drives
                            // the seek bar. The saved position is only shown when the service is
                            // elsewhere.
                            isPlaying = playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        }

                        if (!isPlaying) {
                            updateProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility needs the cache service, which was
                    // null before this point.
                    updateCacheMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every cache-dependent path fall back to its unbound
            // branch, for example playTrack's toast for remote items.
            cacheBound = false;
            audioCacheService = null;
        }
    };
    // Toggles the elapsed time text on each tick so it blinks while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms through seekBar.postDelayed for as long as the service
     * reports playing, and stops once the service is paused or stopped. bindPlayerUi starts it
     * again. While the service plays another track, the loop keeps running but writes nothing to
     * this screen's bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = false;
                if (playlist != null) {
                    isPlaying = playlist.matches(audioService.getPlaylist());
                }

                isPlaying = isPlaying && audioService.trackIndex == trackIndex;
                if (isPlaying) {
                    int currentPosition = audioService.getPosition();
                    // A position of zero or below is shown as 0:00 rather than being formatted.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Prefers the cache service's status and uses the fallback only when that status is NONE or
     * the service is unbound. For example, a track that is DOWNLOADED while playing shows
     * DOWNLOADED rather than the PLAYING fallback.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(filename);
        }

        if (cacheState != CacheItem.CacheStatus.NONE) {
            return cacheState;
        } else {
            return fallback;
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @SuppressWarnings("deprecation")
    private void applyColors(int newAccentColor) {
        if (newAccentColor == -1) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colors with the accent.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
     * The service is always started, not just bound, so it keeps playing after this screen unbinds
     * in onStop. If the service is not yet connected, the UI refresh happens later in
     * onServiceConnected; otherwise bindPlayerUi runs now.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBinding = true;

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            bindPlayerUi();
        }
    }

    /**
     * Looks the id up first, so repeated calls for the same id add the entry only once. Each entry
     * goes in group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int title) {
        MenuItem item = contextMenu.findItem(id);
        if (item == null) {
            contextMenu.add(0, id, 0, title);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label.
     */
    private void showStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless trackIndex is valid for the playlist. Local files and assets are sent
     * straight to the service. Remote, non-live items need the cache service: cached files play
     * from the cache, uncached ones stream in STREAM mode, and in any other mode they are queued
     * for download when isDownloadable allows it. Other items, such as live streams, start nothing
     * here.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            String errorMessage;
            // The PLAY intents below carry trackIndex, which is an index into this playlist, so
            // the service is given the playlist first.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_AUDIO;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(item.uri)) {
                                Intent intentExisting = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intentExisting.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intentExisting.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                                // Playback resumes where the seek bar stands. The same position is
                                // also stored in the cache, so both agree: a bar at 125000 sends
                                // SEEK_TO 125000 and saves 125000.
                                int currentPosition = getSeekPosition();
                                intentExisting.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);
                                audioCacheService.setProgress(item.uri, currentPosition);
                                CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.PLAYING;
                                // The status normally reads PLAYING for a cached file. It reads
                                // STREAMING when the service is already streaming this very track.
                                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheStatus.STREAMING;
                                    }
                                }

                                showStatus(cacheState);
                                startAudioService(intentExisting);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.STREAMING;
                                // The status normally reads STREAMING. It reads PLAYING when the
                                // service is already playing this track from a local file.
                                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)) {
                                    if (audioService.isPlayingLocalFile()) {
                                        cacheState = CacheItem.CacheStatus.PLAYING;
                                    }
                                }

                                showStatus(cacheState);
                                startAudioService(intent);
                            } else if (isDownloadable(item.uri)) {
                                String filename = item.uri;
                                if (filename != null && filename.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // A false result from startDownload shows a long toast
                                        // with the download error string.
                                        if (!audioCacheService.startDownload(filename, true)) {
                                            errorMessage = this.getString(R.string.error_unable_to_start_download);
                                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        errorMessage = this.getString(R.string.error_external_storage_not_available);
                                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote items cannot be played before the cache service connects,
                            // because the cached/stream/download choice needs it.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // The cache service is optional for local files and assets. The position is
                    // only recorded when the cache service is bound.
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. It also points the container's click
     * listener at the matching action, so a tap anywhere in the buttons area toggles playback.
     */
    private void updateControls(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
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
     * False while the cache service is unbound. Otherwise true for any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE or CANCELLED.
     */
    private boolean isDownloadable(String filepath) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus cacheState = audioCacheService.getStatus(filepath);
            return cacheState != CacheItem.CacheStatus.QUEUED && cacheState != CacheItem.CacheStatus.DOWNLOADING && cacheState != CacheItem.CacheStatus.DOWNLOADED && cacheState != CacheItem.CacheStatus.PLAYING;
        }
    }

    /**
     * Returns without any change when there is no playlist or no item at the index, so trackIndex
     * only ever holds a loadable index. Otherwise it fills title, position, date and description.
     * It then refreshes status, progress, menus and controls from the two services.
     */
    private void loadTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;
                String title = item.title;
                String description = item.description;
                String dateString = "";

                // Parsed dates are shown relative to now, with minute resolution and abbreviated
                // units. A date that fails to parse is shown as its raw text. An absent date hides
                // the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date publishDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (publishDate != null) {
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                                publishDate.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = relativeDate.toString();
                    } else {
                        dateString = item.date;
                    }
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shows a one-based position, so trackIndex 2 in a 10-item playlist is
                    // formatted from the values 3 and 10.
                    String trackText = getString(R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (tv != null) {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if (tv != null) {
                    tv.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (tv != null) {
                        tv.setText(dateString);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if (tv != null) {
                    tv.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no_description string instead of an empty view.
                    tv.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistHeadingDivider = findViewById(R.id.artist_line);
                tv = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistHeadingDivider != null) {
                        artistHeadingDivider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (artistHeadingDivider != null) {
                        artistHeadingDivider.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                updateStatus(item.uri);
                // The download bar stays visible only while this track is downloading; the
                // progress broadcasts then keep it updated.
                if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds and the bar works in milliseconds, so 1800 seconds
                // gives a maximum of 1800000. A duration of zero or below leaves the previous
                // maximum and total text in place.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // This runs after the maximum is set, because SeekBar clamps progress to its
                // maximum and a saved position could otherwise be cut short.
                updateProgress(item.uri);

                updateGotoItem();
                updateCacheMenu();
                // Aligns the buttons, blinking and status with the service's current state for the
                // newly shown track.
                syncPlaybackState();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * False while the cache service is unbound. QUEUED does not count here, unlike
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String filepath) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus cacheState = audioCacheService.getStatus(filepath);
            return cacheState == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    private boolean isQueuedOrDownloading(String filepath) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus cacheState = audioCacheService.getStatus(filepath);
            return cacheState == CacheItem.CacheStatus.QUEUED || cacheState == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Null or empty paths never match. The comparison is against getCurrentUri, which is "" when
     * no track is loaded.
     */
    private boolean isCurrentTrack(String filepath) {
        return filepath != null && filepath.length() > 0 ? filepath.equals(getCurrentUri()) : false;
    }

    /**
     * NONE while the cache service is unbound, so callers treat an unbound cache like an unknown
     * file.
     */
    private CacheItem.CacheStatus getCacheState(String filepath) {
        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(filepath);
        }

        return cacheState;
    }

    /**
     * The view reference is cleared in onStop, so the lookup runs again after the activity
     * restarts.
     */
    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }

    }

    private void updateStatus(String filepath) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheState = audioCacheService.getStatus(filepath);
            showStatus(cacheState);
        }

    }

    /**
     * Restores the saved position when it is above zero and the seek bar exists; otherwise the bar
     * returns to 0:00. Nothing changes while the cache service is unbound.
     */
    private void updateProgress(String filepath) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(filepath);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                resetProgress();
            }
        }

    }

    private void setTotalTimeText(String text) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }

    }

    /**
     * onStop clears seekBar, so the first call after a restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True only when both references exist and the service's playlist matches this screen's
     * playlist, whatever track the service is on.
     */
    private boolean isServicePlaylist() {
        boolean isServicePlaylist = audioService != null && playlist != null;
        if (isServicePlaylist) {
            isServicePlaylist = playlist.matches(audioService.getPlaylist());
        }

        return isServicePlaylist;
    }

    /**
     * Compares the playlist's current index with the shown track. Callers use it to tell whether
     * the shown track is the playlist's current one.
     */
    private boolean isAtCurrentTrackIndex() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Checks only the playlist match and the index, not the playback state, so it is also true
     * while the service is paused or stopped on this track.
     */
    private boolean isPlayingCurrentTrack() {
        boolean isPlayingCurrentTrack = false;
        if (audioService != null && playlist != null) {
            isPlayingCurrentTrack = playlist.matches(audioService.getPlaylist());
            isPlayingCurrentTrack = isPlayingCurrentTrack && audioService.trackIndex == trackIndex;
        }
        return isPlayingCurrentTrack;
    }

    /**
     * Acts only when the service is on this track. The cache status is set to PAUSED before the
     * PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlayingCurrentTrack = playlist.matches(audioService.getPlaylist());
            isPlayingCurrentTrack = isPlayingCurrentTrack && audioService.trackIndex == trackIndex;
            if (isPlayingCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }

                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns 0 when the seek bar view is missing, so play requests then start from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns "" rather than null when there is no playlist or item, so callers can compare with
     * equals without a null check.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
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
     * The goto item should be visible when the service plays this playlist but its current index
     * differs from the shown track. For example, showing track 4 while the service is on track 2
     * makes it visible. The menu is only invalidated when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean enabled = gotoCurrentItem.isVisible();
            boolean updated = false;
            if (audioService != null && trackIndex != -1 && isServicePlaylist() && !isAtCurrentTrackIndex()) {
                updated = true;
            }

            if (enabled != updated) {
                gotoCurrentItem.setVisible(updated);
                supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Download is shown for remote, uncached items whose status allows a download. Cancel is shown
     * for remote, uncached items that are DOWNLOADING. Delete is shown for remote items that are
     * cached. The menu is rebuilt only when at least one visibility changed.
     */
    private void updateCacheMenu() {
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = false;
            if (item != null) {
                isDownloadable = item.isRemote() && !audioCacheService.isCached(currentUri);
            }

            boolean validate = false;
            boolean enabled;
            if (downloadItem != null) {
                enabled = downloadItem.isVisible();
                boolean isVisible = isDownloadable && isDownloadable(currentUri);
                if (enabled != isVisible) {
                    downloadItem.setVisible(isVisible);
                    validate = true;
                }
            }

            if (cancelDownloadItem != null) {
                enabled = cancelDownloadItem.isVisible();
                boolean visible = isDownloadable && isDownloading(currentUri);
                if (enabled != visible) {
                    cancelDownloadItem.setVisible(visible);
                    validate = true;
                }
            }

            if (deleteItem != null) {
                enabled = deleteItem.isVisible();
                boolean visible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri());
                if (enabled != visible) {
                    deleteItem.setVisible(visible);
                    validate = true;
                }
            }

            if (validate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or a playlist, no cache action can run, so all three items
            // are hidden.
            boolean isVisible = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                isVisible = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                isVisible = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                isVisible = true;
                deleteItem.setVisible(false);
            }

            if (isVisible) {
                supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Maps the service's state onto controls, blinking and status for the shown track. It uses the
     * same mapping as the STATE_CHANGED branch of AudioServiceReceiver. Paused always reads
     * PAUSED, while Playing and Stopped defer to a non-NONE cache status.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getState();
            CacheItem.CacheStatus fallback;
            CacheItem.CacheStatus cacheState;
            if (playbackState == AudioService.PlaybackState.Playing) {
                bindPlayerUi();
                stopBlinking();
                fallback = CacheItem.CacheStatus.PLAYING;
                cacheState = resolveCacheState(getCurrentUri(), fallback);
                showStatus(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                fallback = CacheItem.CacheStatus.PAUSED;
                cacheState = fallback;
                showStatus(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                fallback = CacheItem.CacheStatus.STOPPED;
                cacheState = resolveCacheState(getCurrentUri(), fallback);
                showStatus(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        // The buffering text is shown only for remote items not yet in the cache.
                        // Preparing a cached or local file leaves the status as it was.
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Shares the seek bar field with getSeekBar, so the view is looked up once and reused.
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
     * Always looks the seek bar up again, because onStop cleared it. When the service is prepared
     * and on this track, the bar shows the live duration and position and the one-second refresh
     * loop starts. Otherwise it shows the position saved in the cache. Nothing happens while the
     * service is unbound.
     */
    private void bindPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaying = false;
            if (playlist != null) {
                isPlaying = playlist.matches(audioService.getPlaylist());
            }

            isPlaying = isPlaying && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isPlaying) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int cachedPosition = audioCacheService.getProgress(item.uri);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTimeText(TimeFormatter.format(cachedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache service or no item, the bar is zeroed but the elapsed text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            // A user drag moves the service only when it is on this track. The position is always
            // saved to the cache, so a later play resumes there through getSeekPosition.
            // Programmatic changes, where fromUser is false, are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int newValue, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaying = false;
                        if (playlist != null) {
                            isPlaying = playlist.matches(audioService.getPlaylist());
                        }

                        isPlaying = isPlaying && audioService.trackIndex == trackIndex;
                        if (isPlaying) {
                            audioService.seekTo(newValue);
                        }

                        setCurrentTimeText(TimeFormatter.format(newValue));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), newValue);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean isPlayingCurrentTrack = false;
            if (audioService != null && playlist != null) {
                isPlayingCurrentTrack = playlist.matches(audioService.getPlaylist());
                isPlayingCurrentTrack = isPlayingCurrentTrack && audioService.trackIndex == trackIndex;
            }

            // The pause button shows only when the service is playing and is on this exact track.
            updateControls(audioService.isPlaying() && isPlayingCurrentTrack);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the elapsed time view has been looked up. After stopping, it forces the
     * text visible, because the last tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int selectableAccentColor) {
        if (backgroundColor != -1) {
            headerColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(headerColor);
            }
        }

        applyColors(selectableAccentColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast24925_activity_title);
    }

    /**
     * Asks the shared gate whether ads may be shown, using the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * After the base class loads its ads, a banner is placed in the content ad layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Pause acts only when the service is on this track. Stop acts when the service plays this
     * playlist. Rewind seeks the service to 0 and clears the saved position of the playlist's
     * current item, but zeroes the bar only when the service is on this track. Delete and download
     * go straight to the cache service when it is bound; otherwise they are sent as intents that
     * start it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTENT_PLAY_STREAMED:
                playTrack(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24925");
                return true;
            case CONTENT_PLAY:
                playTrack(playMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24925");
                return true;
            case CONTENT_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            case CONTENT_STOP:
                if (isServicePlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            case CONTENT_REWIND:
                if (isServicePlaylist()) {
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
            case CONTENT_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                    return true;
                }

                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            case CONTENT_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // PendingIntents that match in intent and request code are shared by the
                        // system, so each request takes a new code from RequestCodes.next() to
                        // keep one play intent from replacing another.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24925.createPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), sAutoDownloadAndPlay, true, playIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24925");
                    }
                }

                return true;
            case CONTENT_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), sAutoDownloadAndPlay);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", sAutoDownloadAndPlay);
                    startService(intent);
                }

                return true;
            case CONTENT_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24925_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With -1 as the inflated id, the inflated layout keeps the root id it declares. That
            // id is how later findViewById calls on the controls work.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(playClickListener);
            registerForContextMenu(this.playButton);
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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925");
        }

        if (savedInstanceState != null) {
            // When the playlist is present, onStart loads this restored index, because it loads
            // trackIndex whenever it is not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24925_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Starts from the theme accent. applyThemeColors may later replace it with an explicit
        // color.
        applyColors(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                if (sDownloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, CONTENT_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTENT_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTENT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                boolean isStreamable = false;
                String filepath = getCurrentUri();
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheState = audioCacheService.getStatus(filepath);
                    // Streaming is offered only when the track is not already streaming,
                    // downloading, downloaded, playing or paused in the cache.
                    isStreamable = cacheState != CacheItem.CacheStatus.STREAMING && cacheState != CacheItem.CacheStatus.DOWNLOADING && cacheState != CacheItem.CacheStatus.DOWNLOADED && cacheState != CacheItem.CacheStatus.PLAYING && cacheState != CacheItem.CacheStatus.PAUSED;
                }

                if (isStreamable) {
                    addMenuItem(menu, CONTENT_PLAY_STREAMED, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTENT_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTENT_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTENT_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTENT_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTENT_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTENT_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTENT_REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, CONTENT_DELETE, R.string.audio_context_menu_delete);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist loaderPlaylist = Podcast24925_PlaylistManager.getCurrentPlaylist();
            if (loaderPlaylist != null) {
                playlist = loaderPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                String subject = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;
                        String trackArtist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = trackTitle + " (";
                            Date shareDate;
                            if (hasArtist) {
                                details = details + trackArtist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }

                                if (hasDate) {
                                    shareDate = DateParser.parse(date);
                                    if (shareDate != null) {
                                        CharSequence dateString = DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        details = details + ", " + dateString;
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    shareDate = DateParser.parse(date);
                                    if (shareDate != null) {
                                        CharSequence dateString = DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        details = details + ", " + dateString;
                                    }
                                }
                            } else if (hasDate) {
                                shareDate = DateParser.parse(date);
                                if (shareDate != null) {
                                    CharSequence dateString = DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    details = details + dateString;
                                }
                            }

                            trackTitle = details + ")";
                        }

                        shareText = trackTitle + " " + track.uri;
                    }

                    // With a playlist but no item at trackIndex, the subject becomes "". The
                    // activity title remains the subject only when there is no playlist at all.
                    subject = shareText;
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, subject));
                startActivity(intent);
                return true;
            // Same rewind behaviour as the context menu's CONTENT_REWIND.
            case R.id.rewind:
                if (isServicePlaylist()) {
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
                if (isServicePlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), sAutoDownloadAndPlay);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", sAutoDownloadAndPlay);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Jumps to the playlist's current index. If there is no current track or no playlist,
            // a toast is shown instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        String errorMessage = this.getString(R.string.no_current_track);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String errorMessage = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isServicePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (sDownloadEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = false;
            if (currentItem != null) {
                isDownloadable = currentItem.isRemote() && !audioCacheService.isCached(currentUri);
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24925_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);
        // The two flags stop a second bind while one is connected or pending.
        if (!serviceConnected && !audioBinding) {
            audioBinding = true;
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it outlives this binding.
            // BIND_IMPORTANT raises its priority while this screen is bound.
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24925_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Podcast24925_Episode.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new Podcast24925_Episode.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new Podcast24925_Episode.AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // When the audio service is not yet connected, this does nothing; onServiceConnected calls
        // it again.
        bindPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles download broadcasts only for the shown track's URI. A progress broadcast with a
         * known total shows "x of y" text and fills the download bar. An unknown total shows only
         * the bytes read so far. Cancel and error broadcasts hide the bar and refresh the menu.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String cancelledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(getCurrentUri())) {
                    long bytesRead = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                    if (totalBytes > 0L) {
                        String progressText = TimeFormatter.formatProgress(context,
                                bytesRead,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressText);
                        // Byte counts are longs but ProgressBar takes ints, so both values go
                        // through toProgressUnits before use.
                        int progressInt = TimeFormatter.toProgressUnits(bytesRead);
                        int totalInt = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar hides itself once progress reaches the total.
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String bytesPrefix = context.getString(R.string.downloading_x_bytesize);
                        String progressText = TimeFormatter.formatProgress(context, bytesRead, bytesPrefix);
                        setStatusText(progressText);
                    }

                    updateCacheMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(getCurrentUri())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String cancelledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // An error message in the broadcast is shown inside the error_message string.
                // Without one, the generic ERROR label is shown.
                if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String errorText = context.getString(R.string.error_message, errorMessage);
                        setStatusText(errorText);
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenu();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache broadcasts that concern the shown track's URI or this podcast's cache
         * files. Each branch updates the status line and then refreshes the menu through
         * updateCacheMenu.
         */
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String progressText;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                progressText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's own file affect this menu.
                if (progressText != null && (progressText.equals("audio_cache.dat") || progressText.equals("Podcast24925_cache.dat"))) {
                    updateCacheMenu();
                }

            } else {
                String canceledUri;
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    canceledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (canceledUri != null && canceledUri.length() > 0 && canceledUri.equals(getCurrentUri())) {
                        updateCacheMenu();
                    }

                } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                        canceledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (canceledUri != null && canceledUri.length() > 0 && canceledUri.equals(getCurrentUri())) {
                            setStatusText(context.getString(R.string.status_deleted));
                            // The deleted notice stays for 4500 ms. Then the status is restored
                            // from the service state, or from the cache when the service is idle
                            // or unbound.
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                showStatus(CacheItem.CacheStatus.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                showStatus(CacheItem.CacheStatus.PAUSED);
                                            } else if (audioCacheService != null) {
                                                CacheItem.CacheStatus cacheState = audioCacheService.getStatus(getCurrentUri());
                                                showStatus(cacheState);
                                            }
                                        } else if (audioCacheService != null) {
                                            CacheItem.CacheStatus cacheState = audioCacheService.getStatus(getCurrentUri());
                                            showStatus(cacheState);
                                        }

                                        updateCacheMenu();
                                    }
                                }, 4500L);
                            }

                            progressText = context.getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast24925_Episode.this, progressText, Toast.LENGTH_LONG).show();
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                        canceledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (canceledUri != null && canceledUri.length() > 0 && canceledUri.equals(getCurrentUri())) {
                            showStatus(CacheItem.CacheStatus.CANCELLED);
                            updateCacheMenu();
                        }

                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                        canceledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (canceledUri != null && canceledUri.length() > 0 && canceledUri.equals(getCurrentUri())) {
                            progressText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                            if (progressText != null && progressText.length() > 0) {
                                canceledUri = context.getString(R.string.error_message, progressText);
                                setStatusText(canceledUri);
                            } else {
                                showStatus(CacheItem.CacheStatus.ERROR);
                            }

                            updateCacheMenu();
                        }

                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                        // This action carries the URI in the FILE extra rather than FROM_URI. The
                        // STATUS string is converted with valueOf, so it must name a CacheStatus
                        // constant; any other name throws IllegalArgumentException.
                        canceledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                        if (canceledUri != null && canceledUri.length() > 0 && canceledUri.equals(getCurrentUri())) {
                            String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                            if (status != null) {
                                CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.valueOf(status);
                                showStatus(cacheState);
                                updateCacheMenu();
                            }
                        }

                    }
                } else {
                    // This branch handles DOWNLOADED and ALREADY_IN_CACHE, the two actions the
                    // enclosing condition excludes. The finished file is recorded as DOWNLOADED,
                    // and the player's current position is stored with it when a service is on this track.
                    canceledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (canceledUri != null && canceledUri.length() > 0 && canceledUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateCacheMenu();
                        showStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // -1 marks "no audio service on this track". In that case only the status is
                            // written, so the position stored earlier for this uri is left as it
                            // was.
                            int currentPosition = -1;
                            if (isPlayingCurrentTrack()) {
                                currentPosition = audioService.getPosition();
                            }

                            if (currentPosition != -1) {
                                audioCacheService.setProgressWithStatus(canceledUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(canceledUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * STATE_CHANGED is applied only for the audio player type, when the playlist's current
         * index equals the shown track and the broadcast item is the same as the playlist's
         * current item. Any other state change returns this screen to idle: 0:00, play button, no
         * blinking. POSITION_CHANGED updates the bar and saved position for the shown URI, and
         * TRACK_CHANGED follows the service to a new track when it plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                boolean isCurrentItemMatching = false;
                if (playerType == PLAYER_TYPE_AUDIO && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex) {
                    isCurrentItemMatching = currentItem.isSameAs(playlist.getCurrentItem());
                }

                if (isCurrentItemMatching) {
                    // stateString must name a PlaybackState constant, because valueOf throws for
                    // any other value.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    CacheItem.CacheStatus fallback;
                    CacheItem.CacheStatus cacheState;
                    updateControls(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        bindPlayerUi();
                        stopBlinking();
                        fallback = CacheItem.CacheStatus.PLAYING;
                        cacheState = resolveCacheState(getCurrentUri(), fallback);
                        showStatus(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        fallback = CacheItem.CacheStatus.PAUSED;
                        cacheState = fallback;
                        showStatus(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        fallback = CacheItem.CacheStatus.STOPPED;
                        cacheState = resolveCacheState(getCurrentUri(), fallback);
                        showStatus(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        AudioItem item;
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Starting playback can move the playlist's current index, so the goto item's
                    // visibility is refreshed.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }

                } else {
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                }
            } else {
                String filepath;
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                    filepath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                    if (isCurrentTrack(filepath)) {
                        int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(filepath, seekPosition);
                        }
                    }

                } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                        int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                        // Only follows the service when it plays this playlist and moved to a
                        // different index.
                        if (isServicePlaylist() && track != trackIndex) {
                            loadTrack(track);
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) && audioService != null) {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                }
            }

        }
    }

    /**
     * Shared by the pause button and, while playing, by the buttons container through
     * updateControls.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Uses the play mode from the preferences read in onStart and logs the same play event as the
     * context menu.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24925");
        }
    }
}
