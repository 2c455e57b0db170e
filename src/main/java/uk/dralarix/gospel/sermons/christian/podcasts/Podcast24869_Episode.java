/*
 * Shows one podcast episode from the current playlist and controls its playback and offline copy
 * through two bound services: an AudioService that plays tracks and an AudioCacheService that
 * downloads files and keeps a status and a saved position for each URI. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them, so the screen only follows events while it is visible. loadTrack fills the
 * views for trackIndex. The receivers, the menus and the play/pause buttons then keep the status
 * text, seek bar and menu items in step with broadcasts from the player, the downloader and the
 * cache. playlist, trackIndex, audioService and audioCacheService are the shared state most
 * methods read, and the code checks for a null service or a missing item before acting.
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
 * Extends AndromoActivity and overrides its hooks (setContentLayout, applyThemeColors,
 * shouldShowAds, loadAds and the title and type getters) to plug this screen into the base
 * activity.
 */
public class Podcast24869_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Static and never changed in this class. While it is true, onCreateContextMenu may offer the
     * download entries and onPrepareOptionsMenu may show the download, cancel and delete options.
     */
    private static boolean downloadEnabled = true;
    /**
     * One gate shared by every instance of this activity through the static field; shouldShowAds
     * asks it with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Stays -1 until onCreate looks up this activity's index. loadTrack passes it to
     * AppUtils.getActivityName to build the analytics category.
     */
    int themeIndex = -1;
    /**
     * Container around the play and pause buttons, looked up lazily. updatePlayPauseButtons points
     * its click listener at whichever action the visible button stands for.
     */
    private View buttonsView;
    private Playlist playlist;

    /**
     * Both listeners are created once. onCreate sets them on the individual buttons, and
     * updatePlayPauseButtons swaps them onto buttonsView.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Always true in this class, so onCreateOptionsMenu pins the share action to the bar; when
     * false it would remove the share item instead.
     */
    private boolean showShare = true;

    /**
     * Holds the last primary colour passed to applyThemeColors other than -1, and paints the
     * control strip and the episode header.
     */
    private int headerColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyColors replaces this starting value with the accent colour, or with the toolbar theme's
     * text colour when no accent is given.
     */
    private int controlColor = -536870913;

    // Refreshes the seek bar once a second while the current track plays
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop runs only while the bar exists and the service is playing or paused; if
            // none of these hold, it ends without posting again.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                // The bar moves only when the service holds the same playlist at the same index,
                // so another track's position never shows on this screen.
                boolean playingThisTrack = samePlaylist && audioService.trackIndex == trackIndex;

                if (playingThisTrack) {
                    int position = audioService.getPosition();

                    // A position of 0 or less is shown as 0:00 and puts the bar at its start.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Posts itself again only while playing, so pausing ends the loop after one last
                // update; setupSeekBar starts it again on the next play.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Process-local broadcast bus, fetched in onCreate. All three receivers are registered on it
     * in onStart, so they only hear broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    private TextView totalTimeText;
    /**
     * True after a successful onServiceConnected until onStop or a disconnect; startAudioService
     * only binds while it is false.
     */
    private boolean serviceConnected;

    private ServiceConnection audioConnection = new AudioServiceConnection();
    /**
     * Null until the audio service is bound, and again after onStop or a lost connection. The uses
     * below check it directly or through a helper that does.
     */
    private AudioService audioService;

    private SeekBar seekBar;
    private TextView currentTimeText;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set before bindService is called so that onStart does not bind again while the connection is
     * still pending; onStop clears it after unbinding.
     */
    private boolean autoBindRequested;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private TextView statusText;

    private ProgressBar downloadProgress;
    /**
     * -1 means no track is shown. loadTrack sets it only once the playlist returns an item for the
     * index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new AudioCacheConnection();
    private AudioCacheService audioCacheService;

    /**
     * Same pairing as serviceConnected and autoBindRequested, but for the cache service: it stops
     * onStart from binding twice before the connection callback arrives.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Reacts to cache broadcasts. Every branch that carries a URI acts only when it matches the
     * shown track, so work on other episodes leaves this screen alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // The filename is compared with both cache names that the cache connection and
                // onStart pass to selectCache and loadAndMerge, so loading either one refreshes
                // the menu.
                if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals("Podcast24869_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFileUri())) {
                        // A finished download and a file already in the cache are handled alike:
                        // the progress bar hides, the menu is refreshed and DOWNLOADED is shown.
                        hideDownloadProgress();

                        updateMenuItems();

                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Store the downloaded status, with the playback position when the audio service is on this track
                        if (audioCacheService != null && playlist != null) {
                            int progressPosition;

                            // When the service is on this track, its live position is written with
                            // the status; otherwise -1 marks that only the status is written.
                            if (isPlayingThisTrack()) {
                                progressPosition = audioService.getPosition();
                            } else {
                                progressPosition = -1;
                            }

                            if (progressPosition != -1) {
                                audioCacheService.setProgressWithStatus(fromURI, progressPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFileUri())) {
                        // The deleted message stays for 4.5 seconds. Then the posted runnable puts
                        // back the status that matches the player or the cache, and refreshes the
                        // menu.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Player state wins over cache status: playing or paused show
                                    // those labels, otherwise the cache's status for the shown
                                    // track is used.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast24869_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);

                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                        // A non-empty message from the cache replaces the status label; without
                        // one the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                        if (statusText != null) {
                            // The extra must be the exact name of a CacheStatus constant;
                            // Enum.valueOf throws IllegalArgumentException for any other string.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusText);

                            updateStatusText(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * uses the main Looper and runnables posted to it may touch views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Starts the shown track in the given mode. Local files and assets play at once. Remote items
     * play from a cached copy if there is one, stream when the mode is STREAM, and otherwise start
     * a download. The start position always comes from the seek bar and is also saved as the
     * track's progress in the cache.
     */
    private void playWithMode(PlayMode playMode) {
        // Nothing happens without a playlist or with an index the playlist rejects.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The bound service gets this playlist before the PLAY intent goes out, and that
                // intent's TRACK_INDEX is an index into it; player type 2 is set here and sent
                // again as the PLAYER_TYPE extra.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Local files and bundled assets need no cache lookup and play straight from the
                // seek bar's position.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);

                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", getSeekPosition());

                    if (audioCacheService != null) audioCacheService.setProgress(item.uri, getSeekPosition());

                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {

                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", getSeekPosition());

                            audioCacheService.setProgress(item.uri, getSeekPosition());

                            // STREAMING is shown only if the service is already streaming this
                            // same file; in every other case the label is PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                updateStatusText(CacheItem.CacheStatus.STREAMING);
                            } else {
                                updateStatusText(CacheItem.CacheStatus.PLAYING);
                            }
                            startAudioService(serviceIntent);
                        } else {
                            if (playMode == PlayMode.STREAM) {
                                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", getSeekPosition());

                                audioCacheService.setProgress(item.uri, getSeekPosition());

                                // Mirror of the case above: PLAYING only if the service is already
                                // playing this file from a local copy, otherwise STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()) {
                                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                                } else {
                                    updateStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                startAudioService(serviceIntent);
                            } else {

                                // The download path runs only when isDownloadable accepts the
                                // cache status, so a track that is queued, downloading, downloaded
                                // or playing does not start another download.
                                if (isDownloadable(item.uri)) {

                                    String fromURI = item.uri;

                                    if (fromURI != null && fromURI.length() > 0) {

                                        // Without external storage no download is tried; a toast
                                        // tells the user instead.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setProgress(item.uri, getSeekPosition());

                                            // Passes true, where the menu's plain download passes
                                            // false; a false return means the download didn't
                                            // start and shows a toast.
                                            if (!audioCacheService.startDownload(fromURI, true)) {
                                                Toast.makeText(Podcast24869_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Podcast24869_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public PauseClickListener() {
            super();
        }
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        public PlayClickListener() {
            super();
        }
        @Override
        public void onClick(View view) {
            // Plays in the mode read from preferences in onStart, which is STREAM until that has
            // run.
            playWithMode(playMode);


            Analytics.logEvent("Podcast Episode", "Play", "Podcast24869");
        }
    }

    /**
     * True when the cache status is none of QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false
     * without a bound cache service. For example, a track whose last download was CANCELLED or
     * ended in ERROR can be downloaded again.
     */
    private boolean isDownloadable(String uri) {

        if (audioCacheService == null) return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);

        return cacheStatus != CacheItem.CacheStatus.QUEUED
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                && cacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Shows the item at porder and makes it the shown track; an index for which the playlist
     * returns no item changes nothing. After the text views, it sets the status from the cache,
     * hides the download bar unless downloading, sets the total time and bar range, restores saved
     * progress and finally calls syncPlaybackState. The order matters: later calls overwrite the
     * status text and bar values set by earlier ones, so the live player state has the last word.
     */
    private void loadTrack(int porder) {
        Date date;

        if (playlist != null) {
            AudioItem item = playlist.getItem(porder);

            if (item != null) {
                trackIndex = porder;

                String title = item.title;
                String description = item.description;
                String speaker = "";
                String relDate = "";

                // A date DateParser can read is shown as an abbreviated span relative to now, at
                // minute resolution; a date it can't read is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        relDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        relDate = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);

                CharSequence trackInfo;
                if (trackIndex != -1 && playlist != null) {
                    // Shown counting from 1: index 0 in a playlist of 12 items gives the arguments
                    // 1 and 12.
                    trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (textView != null) {
                        textView.setText(trackInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date view rather than leaving an empty line.
                if (relDate != null && relDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(relDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);

                if (textView != null) {
                    // A null description is replaced by a placeholder string; an empty one is
                    // shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }

                    textView.setText(description);
                }

                textView = (TextView) findViewById(R.id.artist_heading);
                View divider = findViewById(R.id.artist_line);
                TextView speakerText = (TextView) findViewById(R.id.artist_text);

                // speaker is the empty string set above, so this takes the else branch and hides
                // the artist heading, its divider and its text.
                if (speaker.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (speakerText != null) {
                        speakerText.setText(speaker);
                        speakerText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (speakerText != null) {
                        speakerText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                // The download bar stays only while the cache reports DOWNLOADING, so the PROGRESS
                // broadcasts can go on updating it.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is formatted with formatSeconds and multiplied by 1000 to give the
                // bar's max, so 95 gives a max of 95000. A duration of 0 or less leaves the
                // previous total and max in place.
                if (item.duration > 0) {
                    String duration = TimeFormatter.formatSeconds(item.duration);

                    setTotalTimeText(duration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Saved progress goes on the bar before syncPlaybackState, which replaces it with
                // the live position when the service is playing this track.
                updateProgressFromCache(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(Podcast24869_Episode.this, themeIndex) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * False without a bound cache service. Unlike isQueuedOrDownloading, a QUEUED status does not
     * count.
     */
    private boolean isDownloading(String uri) {

        if (audioCacheService == null) return false;

        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {

        if (audioCacheService == null) return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);

        return cacheStatus == CacheItem.CacheStatus.QUEUED
                || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Null and empty URIs are rejected first, so when no track is shown (getCurrentFileUri returns
     * "") no broadcast file can match.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Returns NONE without a bound cache service, the same fallback resolveCacheStatus uses.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {

        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Writes free text, such as buffering or an error message, where updateStatusText writes a
     * status label. The view is looked up again when missing because onStop clears the cached
     * reference.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Does nothing without the cache service, so whatever status was shown stays.
     */
    private void updateCacheStatus(String uri) {

        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

            updateStatusText(status);
        }
    }

    /**
     * A stored progress of 0 resets the bar and time text to the start.
     */
    private void updateProgressFromCache(String uri) {
        // Without a bound cache service the bar is left as it is.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String timestamp = TimeFormatter.format(progress);

                    setCurrentTimeText(timestamp);
                }
            } else {
                resetSeekBar();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Looks the bar up on first use and keeps it; onStop nulls the field, so the first call after
     * a restart finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Adds the entry only when no item with that id exists yet, so several branches can ask for
     * the same entry without adding a second row.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist accepts, whichever track it
     * is on.
     */
    private boolean isServiceOnThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track, not the service's track
     * index.
     */
    private boolean isPlaylistAtTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    /**
     * Stricter than isServiceOnThisPlaylist, since the service's track index must also equal the
     * shown one. It says nothing about whether audio is actually playing or paused.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
    }

    /**
     * Pauses only when the service is on the shown track, so the pause control here never pauses
     * another episode. The cache is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * The bar's position, or 0 if there is no bar. It is sent as SEEK_TO and saved as the track's
     * progress when playback starts.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
     * can compare it with equals safely against a null receiver.
     */
    private String getCurrentFileUri() {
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
     * Options menu items kept by onCreateOptionsMenu. They are null until it has run, and
     * updateMenuItems and updateGotoTrackItem skip any that are null.
     */
    private MenuItem gotoCurrentItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Mirrors download progress, cancellation and errors, but only for the shown track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // With a known total size the bar is determinate. Both byte counts go
                        // through toProgressUnits, and the bar hides itself once progress is no
                        // longer below max.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int max = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // An unknown total of 0 or less shows only the bytes received and
                            // leaves the bar untouched.
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFileUri())) {

                        updateStatusText(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Toggles the current time text to make it blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; nothing happens until
            // currentTimeText has been looked up.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility applied on the next tick. It starts false, so the first tick hides the text and
     * the second shows it again.
     */
    private boolean blinkVisible;

    /**
     * Brings the buttons, seek bar, blink and status text into line with the bound service's
     * current state, with the same handling AudioServiceReceiver gives a STATE_CHANGED broadcast.
     * Without a bound service it does nothing.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // For playing and stopped, a cache status other than NONE, such as DOWNLOADED, is
                // shown in place of PLAYING or STOPPED.
                updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                // Paused makes the time text blink until playback resumes or stops.
                startBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Buffering is shown only for a downloadable item that has no local copy in the
                // cache, or when the cache isn't bound to say.
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the bar at 0 and prints 0:00; used when playback stops or the player is busy with
     * another track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the service with the intent first, so playback doesn't depend on this activity's
     * binding, then binds if not yet connected. onServiceConnected calls setupSeekBar itself, so
     * the direct call is only needed when the service is already bound.
     */
    private void startAudioService(Intent serviceIntent ) {
        startService(serviceIntent);

        if (!serviceConnected) {

            autoBindRequested = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }

    }

    /**
     * Always looks the bar up again. It fills the bar from the service when the service is
     * prepared on the shown track, or from the cache's saved progress otherwise, then installs the
     * drag listener and sets the play/pause buttons. With no bar or no bound service it does
     * nothing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean playingThisTrack = samePlaylist && audioService.trackIndex == trackIndex;

            // Live values: the service's duration becomes the max and its position the progress; a
            // running player also restarts progressUpdater after one second.
            if (audioService.isPrepared() && playingThisTrack) {

                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                String timeText;

                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int duration = audioService.getDuration();
                // A duration of 0 or less prints 0:00 as the total.
                timeText = duration > 0 ? TimeFormatter.format(duration) : "0:00";

                setTotalTimeText(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                // Not prepared, or on another track: show this item's saved progress and keep the
                // max that loadTrack set.
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    String timeText;

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only drags by the user count. The service seeks only if it is on this track, but the
            // time text and the cached progress change in any case, so a drag before playing picks
            // the start point for the next play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

                        boolean playingThisTrack = samePlaylist && audioService.trackIndex == trackIndex;

                        if (playingThisTrack) {
                            audioService.seekTo(progress);
                        }

                        String timeStamp = TimeFormatter.format(progress);

                        setCurrentTimeText(timeStamp);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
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

            boolean isPlaying = audioService.isPlaying();

            // Pause is shown only when the service is playing this very track.
            updatePlayPauseButtons(isPlaying && playingThisTrack);
        }
    }

    /**
     * Prefers the cache's status and falls back to currentStatus only when the cache says NONE or
     * isn't bound. A downloaded track that starts playing shows DOWNLOADED; a track with status
     * NONE shows PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus currentStatus) {
        CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;

        if (cacheStatus != CacheItem.CacheStatus.NONE) {
            return cacheStatus;
        }

        return currentStatus;
    }

    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY clear the text; every other status shows its own label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    /**
     * Shows exactly one of the play and pause buttons, and points a tap on the surrounding
     * container at the action of the button that is visible.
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

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the text visible after stopping, since the last tick may have left it hidden; skipped
     * while the text view hasn't been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the player's broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A state change belongs to this screen only if it comes from player type 2, the
                // playlist's current index is the shown track and the reported item is the
                // playlist's current item; anything else resets the controls.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must be the exact name of a PlaybackState constant, or
                    // valueOf throws.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    boolean showPause = (newState == AudioService.PlaybackState.Playing);

                    updatePlayPauseButtons(showPause);

                    if (newState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Once playing, the go-to-current-track option may need to appear or
                    // disappear.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Another player, playlist or track
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Positions for other files are ignored; for this file the bar and time text
                // follow, and the position is stored as the track's progress.
                if (isCurrentFile(file)) {

                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String timeStamp = TimeFormatter.format(position);

                        setCurrentTimeText(timeStamp);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOP
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Defaults to -1 when the extra is missing. A new track is loaded only when the
                // service is on this playlist and has moved away from the shown index.
                int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                if (isServiceOnThisPlaylist() && position != trackIndex) {
                    loadTrack(position);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Only shown while bound to the audio service
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Visible when the service is bound on this playlist, a track is shown and the playlist's
     * current index is some other track. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentItem != null) {
            boolean showGoto = gotoCurrentItem.isVisible();

            boolean newShowGoto = ((audioService != null) && trackIndex != -1 && isServiceOnThisPlaylist() && !isPlaylistAtTrack());

            if (showGoto != newShowGoto) {
                gotoCurrentItem.setVisible(newShowGoto);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete options for the shown track and invalidates the
     * menu once, only if a visibility changed. Download needs a downloadable item with no local
     * copy and a status isDownloadable accepts; cancel needs such an item in DOWNLOADING; delete
     * needs a local copy. Without the cache service or a playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadable = (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(uri));

            if (downloadItem != null) {
                boolean showDownload = downloadItem.isVisible();

                boolean newShowDownload = (downloadable && isDownloadable(uri));

                if (showDownload != newShowDownload) {
                    downloadItem.setVisible(newShowDownload);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean showCancel = cancelDownloadItem.isVisible();

                boolean newShowCancel = (downloadable && isDownloading(uri));

                if (showCancel != newShowCancel) {
                    cancelDownloadItem.setVisible(newShowCancel);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean showDelete = deleteItem.isVisible();
                boolean newShowDelete = (item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));

                if (showDelete != newShowDelete) {
                    deleteItem.setVisible(newShowDelete);
                    menuChanged = true;
                }
            }
        } else {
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
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24869_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primary colour of -1 leaves the header and control strip as they are; the accent colour is
     * always passed to applyColors.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            headerColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);

            if (headerLayout != null) {
                headerLayout.setBackgroundColor(headerColor);
            }
        }

        applyColors(accentColor);
    }

    /**
     * With -1 the tint comes from the toolbar theme's text colour; if that theme attribute
     * resolves to 0, controlColor keeps its previous value. The tint goes onto the play and pause
     * icons with SRC_IN, which keeps each icon's shape and replaces its colour, and onto five text
     * views.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = accentColor;
            }
        } else {
            controlColor = accentColor;
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.status_text);

        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.track_text);

        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.date_text);

        if (textView != null) {
            textView.setTextColor(controlColor);
        }

    }
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Most cases return true directly. Only play, stream and a download-and-play that found an
     * item break out of the switch, which logs a Play event before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()) {
            case MENU_PLAY: {
                playWithMode(playMode);
                break;
            }
            case MENU_STREAM: {
                playWithMode(PlayMode.STREAM);
                break;
            }
            // When the cache service isn't bound, the same request goes out as a DOWNLOAD intent
            // that starts the service, with AUTOPLAY false.
            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        // Android treats PendingIntents that differ only in extras as the same
                        // one, so a request code from RequestCodes.next is passed along with this
                        // track's index and title.
                        int requestCode = RequestCodes.next();
                        PendingIntent intentPendingIntent = Podcast24869.createPlaybackPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, intentPendingIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intentPendingIntent);

                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only without a playlist or an item at trackIndex; returns true without
                // logging.
                return true;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case MENU_REWIND: {
                if (isServiceOnThisPlaylist()) {

                    // The service goes back to 0 whenever it's on this playlist, and the
                    // playlist's current item gets progress 0. The bar itself resets only when the
                    // shown track is the one playing.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            case MENU_PAUSE: {
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case MENU_STOP: {
                // Stop is sent only when the service holds this playlist, whichever track it is
                // on.
                if (isServiceOnThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;
            }
            case MENU_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    startService(intent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24869");
        return true;
    }
    /**
     * Builds the controls, wires the buttons and their context menus and reads the saved track
     * index; the views get their content and the services get bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24869_activity_title);

        // The stub is replaced by episode_controls. NO_ID lets the inflated root keep its own id,
        // and the stub is hidden if inflation returns null.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.episode_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();

            if (inflated == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu lets a long press on the button open the menu built
            // in onCreateContextMenu.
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

        if (themeIndex == -1) {
            themeIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869");
        }
        // The restored index stays in trackIndex, and onStart loads it because it is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();

                if (intent != null) {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    playlist = Podcast24869_PlaylistManager.getCurrentPlaylist();
                    loadTrack(requestedIndex);
                }
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColors take the tint from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds the long-press menu from the shown track's state. Without a bound cache service and a
     * playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // A remote downloadable item with no local copy gets download, cancel and stream
            // entries by status, plus pause and stop when the player is on it.
            if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUri())) {
                if ((Podcast24869_Episode.downloadEnabled && isDownloadable(getCurrentFileUri()))) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                boolean enableStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());

                    // Stream is offered only when the status is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING and PAUSED.
                    enableStream = cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED;
                }

                if (enableStream) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingThisTrack is false, so the condition short-circuits
                // before audioService is touched and Play is always added.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only once the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever the cache has a local copy, in either branch above.
            if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items, so later state changes can
     * toggle them without inflating the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menu.findItem( R.id.share);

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

        // Hands the inflated menu to the base class's createOptionsMenu for its result.
        return super.createOptionsMenu(menuInflater, menu);
    }
    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer ticks once the activity is gone.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * A new intent adopts the manager's current playlist when there is one and shows the requested
     * track; without TRACK_INDEX the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast24869_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (requestedTrackIndex != -1) {
                loadTrack(requestedTrackIndex);
            }
        }
    }

    /**
     * Cases that return handle everything themselves; preferences and share break out to
     * startActivity with the intent they built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    startService(intent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;

            // Shows the playlist's current track, or a toast when its current index is -1 or there
            // is no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int targetTrack = playlist.getCurrentIndex();

                    if (targetTrack != -1) {
                        loadTrack(targetTrack);
                        return true;
                    } else {
                        Toast.makeText(Podcast24869_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast24869_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                if (isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            this.seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.stop:
                if (isServiceOnThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);

                break;
            }

            // The text is the item's title, then speaker, series and parsed date in brackets
            // joined by commas, then a space and the URI. For example, title T, speaker S, no
            // series and an unreadable date give "T (S) " followed by the URI. Without a playlist
            // the activity title is used, and with no item the text is empty.
            case R.id.share: {
                String shareText = getTitle().toString();

                if (playlist != null) {
                    String itemText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String speaker = audioItem.artist;
                        String series = audioItem.album;
                        String dateStr = audioItem.date;

                        boolean hasSpeaker = (speaker != null && speaker.length() > 0);
                        boolean hasSeries = (series != null && series.length() > 0);
                        boolean hasDate = (dateStr != null && dateStr.length() > 0);
                        if (hasSpeaker || hasSeries || hasDate) {
                            title += " (";
                            if (hasSpeaker) {
                                title += speaker;

                                if (hasSeries) {
                                    title += ", " + series;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);

                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast24869_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSeries) {
                                title += series;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);

                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast24869_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateStr);

                                if (date != null) {
                                    // With only a date there is no leading comma; if that date
                                    // can't be parsed the brackets stay empty, as in "T () ".
                                    title += DateUtils.formatDateTime(Podcast24869_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";

                        itemText = title + audioItem.uri;
                    }
                    shareText = itemText;
                }
                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                // The built text is passed as the argument of the listening_to string to form the
                // shared message.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                break;
            }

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
     * Sets every kept item's visibility from scratch whenever the menu is prepared. Goto needs the
     * service on this playlist and a current index other than -1 and the shown one. The download
     * items follow the tests in updateMenuItems, except that cancel also covers QUEUED and
     * downloadEnabled must be true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(onThisPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if ((downloadEnabled) && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadable = (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(uri));

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));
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

    /**
     * Stored under "Track" and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * Cache file selected on each cache connection and in onStart, before Podcast24869_cache.dat
     * is passed to loadAndMerge.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * STREAM until onStart reads the preference.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private class AudioServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds a reference to the service; if that reference is already cleared,
            // the connection is ignored and serviceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService == null) return;

            serviceConnected = true;

            setupSeekBar();

            // With a playlist of our own, the service gets it when it has none or is idle on
            // another playlist. If it already holds the same playlist, its copy replaces ours, and
            // a service busy with another playlist is left alone.
            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // The service has no playlist yet, so it gets ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                } else if (newPlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && newPlaylist.playbackState != AudioService.PlaybackState.Playing
                        && newPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // The service is idle on another playlist, so it gets ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the service is paused on the shown item, the time text starts blinking,
                    // as it would after a Paused broadcast.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();

                            if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // No playlist of our own: take the service's one if it was started from this activity
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() > 0) {
                    // The service's playlist is taken only when it uses player type 2 and names
                    // this class, either exactly or by this class name containing ownerName; its
                    // current track is then loaded.
                    if (audioService.getPlayerType() == 2) {
                        String myClassName = Podcast24869_Episode.this.getClass().getName();
                        boolean classNameMatches = myClassName.equals(newPlaylist.activityClassName) || myClassName.contains(newPlaylist.ownerName);

                        if (classNameMatches) {
                            playlist = newPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Called when the connection is lost without unbinding; clearing audioService makes
            // later calls skip the player.
            serviceConnected = false;

            audioService = null;
        }
    }

    private class AudioCacheConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // selectCache runs before loadAndMerge, and the shown track's status and progress are
            // then read from the resulting cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectCache(CACHE_FILENAME);

                audioCacheService.loadAndMerge("Podcast24869_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        boolean isLastTrackPlayed = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                        // Saved progress is applied only if the service isn't on this track, so
                        // the live position of a playing track isn't overwritten.
                        if (!isLastTrackPlayed) {
                            updateProgressFromCache(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;

            // Clearing the reference makes later calls fall back to NONE or to cache intents.
            audioCacheService = null;
        }
    }
    /**
     * Picks up the playlist, shows a track, binds both services and registers the receivers. Each
     * step is guarded by a flag or a null check, so a second onStart without an onStop in between
     * doesn't bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24869_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An index that is already set, from a saved state or an earlier load, wins over the
            // intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies when this screen
        // comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
        // needed, and the intent carries PLAYER_TYPE 2.
        if (!serviceConnected && !autoBindRequested) {

            autoBindRequested = true;

            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after onStop unbinds;
        // if it is already bound, only the cache files are selected and merged again.
        if (!cacheBound && !cacheBindRequested) {

            cacheBindRequested = true;

            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(serviceIntent);

            bindService(serviceIntent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache(CACHE_FILENAME);

            audioCacheService.loadAndMerge("Podcast24869_cache.dat");
        }

        // Each receiver is registered once and set back to null by onStop, so the next onStart
        // registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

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
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Runs last so the bar reflects whatever service connection and track are set up by now.
        setupSeekBar();
    }

    /**
     * Asks the cache to save, unbinds and resets both bind flags so onStart binds afresh,
     * unregisters the three receivers and drops the kept status and seek bar views so they are
     * looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            autoBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
}
