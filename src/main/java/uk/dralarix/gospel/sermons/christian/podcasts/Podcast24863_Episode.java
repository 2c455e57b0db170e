/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, delete, rewind or share it. onStart binds to a playback service (AudioService) and a
 * cache service (AudioCacheService) and registers three local broadcast receivers; onStop releases
 * all of them, so every path that touches a service must tolerate a null field. Player, cache and
 * downloader broadcasts drive the seek bar, play/pause buttons, status text, download bar and menu
 * visibility. Cache and downloader broadcasts that carry a uri are ignored unless it equals
 * getCurrentSource(). trackIndex picks the shown item, and showTrack moves it and redraws the
 * whole screen.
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
 * Activity for the episode screen. Its state sits in instance fields that the lifecycle methods,
 * both service connections and the three receivers all read and change.
 */
public class Podcast24863_Episode extends AndromoActivity {

  /**
   * Reported by getActivityType and used as the analytics category for play events.
   */
  private static final String ACTIVITY_NAME = "Podcast Episode";
  /**
   * Prefixed to the podcast name as the analytics category in showTrack.
   */
  private static final String CATEGORY_NAME = "Podcast";

  /**
   * Intent extra holding the track to show, read by onCreate, onStart and onNewIntent; a missing
   * extra reads as -1, meaning no track was requested.
   */
  private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

  /**
   * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
   */
  private static final String SAVED_PLAY_EPISODE = "Track";

  // player type used by the audio service for podcast episodes
  private static final int CACHING_PLAYER = 2;

  // context menu item ids
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  /**
   * onCreateContextMenu adds each id and onContextItemSelected matches it, so both must keep the
   * same values.
   */
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Static, so it is shared by every instance. When false, onPrepareOptionsMenu hides the
   * download, cancel and delete items, and the context menu leaves out both download entries.
   */
  private static boolean downloadEnabled = true;

  /**
   * One shared gate that shouldShowAds asks whether ads may be shown.
   */
  private static AndromoActivity.AdGate defaultHelper = new AndromoActivity.AdGate();

  /**
   * Bound playback service; it is non-null only between onServiceConnected and onStop or a
   * disconnect.
   */
  private AudioService audioService;
  /**
   * True once the connection has delivered a service; startAndBind uses it to skip a second bind.
   */
  private boolean playerConnected;
  /**
   * Set before bindService so onStart does not issue another bind while the first is pending;
   * onStop clears it.
   */
  private boolean playerBindRequested;

  /**
   * Bound cache service, set and cleared by cacheConnection and onStop; when it is null, menu and
   * status updates fall back to hiding items or doing nothing.
   */
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  /**
   * cacheBound and cacheBindRequested follow the same pattern as the player flags, for the cache
   * connection.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;

  /**
   * The receivers are created and registered in onStart and unregistered and nulled in onStop, so
   * each start registers fresh instances.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;

  /**
   * Toolbar colour applied to the controls and the episode header; it is only replaced when
   * applyThemeColors gets a value other than -1.
   */
  private int headerColor;

  /**
   * Options menu items, captured in onCreateOptionsMenu; they stay null until the menu exists, so
   * every use checks for null first.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * When true, onCreateOptionsMenu pins the share item as an action; when false it removes the
   * item.
   */
  private boolean showShareItem = true;
  /**
   * Looked up on first use by hideDownloadProgress or the downloader receiver.
   */
  private ProgressBar downloadProgress;

  /**
   * These views are looked up lazily by their setters and getters; onStop nulls seekBar and
   * statusText so the next lookup finds the current views again.
   */
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Flipped on each blinkTimer tick to alternate the elapsed-time text between visible and
   * invisible.
   */
  private boolean blinkVisible;

  /**
   * Comes from Podcast24863_PlaylistManager, or the service's own instance when the service
   * already plays the same list.
   */
  private Playlist playlist;
  /**
   * Resolved in onCreate from the podcast activity's class name and used for analytics names in
   * showTrack.
   */
  int podcastId = -1;
  /**
   * Index of the shown item; -1 until showTrack accepts an index with an item.
   */
  private int trackIndex = -1;

  /**
   * Refreshed from PodcastPreferences in onStart; the play button and MENU_PLAY pass it to
   * playTrack.
   */
  private PlayMode playMode = PlayMode.STREAM;

  /**
   * Created with the activity, so it posts to the main thread; used to delay restoring the status
   * after a delete.
   */
  private final Handler handler = new Handler();

  /**
   * Tint for the play/pause icons and the texts; applyThemeColor may replace it from the toolbar
   * theme.
   */
  private int themeColor = 0xdfffffff;

  /**
   * One instance of each listener, so setPlayPauseVisibility can swap buttonsView's click handler
   * between play and pause.
   */
  private final PlayClickListener playClickListener = new PlayClickListener();
  private final PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Obtained in onCreate, before onStart registers the receivers with it.
   */
  private LocalBroadcastManager broadcastManager;

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        int playIndex = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(isPlaying && playIndex != -1 && playIndex != trackIndex);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }

    // The download group needs the flag, a bound cache service and a playlist; without them all
    // three items are hidden below.
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String fromUri = getCurrentSource();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean isDownloadable = true;
      // isDownloadable here means the item may be downloaded and no local copy exists yet.
      if (audioItem != null
              && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(fromUri)) {
        isDownloadable = true;
      } else {
        isDownloadable = false;
      }
      if (downloadItem != null) {
        // Download also requires that the cache status is not QUEUED, DOWNLOADING, DOWNLOADED or
        // PLAYING.
        downloadItem.setVisible(isDownloadable && isDownloadable(fromUri));
      }
      if (cancelDownloadItem != null) {
        // Cancel is offered while the file is queued or downloading.
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
      }
      if (deleteItem != null) {
        // Delete is offered only when a downloadable item already has a local file, so it is shown
        // exactly when download is not.
        deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentSource()));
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
   * Returns the shown item's uri. It returns an empty string when there is no playlist or getItem
   * finds no item for trackIndex, for example while trackIndex is -1. Receivers compare broadcast
   * uris against this value.
   */
  private String getCurrentSource() {
    String fromUri = "";
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        fromUri = audioItem.uri;
      }
    }
    return fromUri;
  }

  /**
   * Handles playback broadcasts from AudioService and keeps the controls in step with the player.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A state change counts only when all of these hold: it comes from the caching player, the
      // playlist's current index is the shown track, and the broadcast item matches the playlist's
      // current item. Any other state change resets the progress and shows the play button.
      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        AudioItem itemFromIntent = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
        if (playerType == CACHING_PLAYER && playlist != null && itemFromIntent != null
                && playlist.getCurrentIndex() == trackIndex
                && itemFromIntent.isSameAs(playlist.getCurrentItem())) {

          // Enum.valueOf throws if the state extra is null or not a constant name, so the service
          // must send a PlaybackState name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          // The pause button shows only while Playing; every other state shows play.
          setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);

          if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            String currentSource = getCurrentSource();
            // A cache status such as DOWNLOADING wins over the generic PLAYING label; PLAYING is
            // used only when the cache reports NONE.
            setStatusFromCache(statusOrDefault(currentSource, CacheItem.CacheStatus.PLAYING));
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusFromCache(CacheItem.CacheStatus.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // Stopped puts the bar back to zero and the time to 0:00, while the label falls back
            // to STOPPED, which setStatusFromCache shows as empty text.
            resetProgress();
            startBlinking();
            String currentSource = getCurrentSource();
            setStatusFromCache(statusOrDefault(currentSource, CacheItem.CacheStatus.STOPPED));
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            // During Preparing, buffering is shown only for a downloadable item with no local
            // copy. The return skips the goto-item update below, which runs only for Playing.
            startBlinking();
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null && audioItem.isDownloadable()) {
                if (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
              return;
            }
          }
          if (playbackState == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        } else {
          // A state change from another player type or track shows this screen as idle.
          resetProgress();
          setPlayPauseVisibility(false);
          startBlinking();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only when the file extra equals the shown uri. The position is
        // also written to the cache, so reopening the episode resumes from it.
        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (isCurrentSource(file)) {
          int seekPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(file, seekPos);
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // nothing to update here
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the service to a new track only while it plays this playlist.
        int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
        // Follows the service to a new track, unless that track is already shown or the service is on another playlist.
        if (isPlayingThisPlaylist() && index != trackIndex) {
          showTrack(index);
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)
              && audioService != null) {
        setStatusFromCache(CacheItem.CacheStatus.ERROR);
      }
    }
  }

  /**
   * Takes a text colour, or -1 to read it from the toolbar theme. If that theme attribute resolves
   * to 0, themeColor keeps its previous value. Every found icon and text is then tinted; SRC_IN
   * keeps each icon's shape but replaces its colour.
   */
  private void applyThemeColor(int theme) {
    if (theme == -1) {
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        themeColor = theme;
      }
    } else {
      themeColor = theme;
    }

    ImageView playImage = findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView currentText = findViewById(R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(themeColor);
    }

    TextView statusText = findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(themeColor);
    }

    TextView durationText = findViewById(R.id.time_total);
    if (durationText != null) {
      durationText.setTextColor(themeColor);
    }

    TextView trackText = findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(themeColor);
    }

    TextView textView = findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
  }

  /**
   * Starts the service so it keeps running after unbinding. Binds only if not yet connected; if
   * already connected no new onServiceConnected will come, so the seek bar is refreshed here
   * instead.
   */
  private void startAndBind(Intent audioIntent) {
    startService(audioIntent);
    if (!playerConnected) {
      playerBindRequested = true;
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Adds an item only when the menu has no item with that id, so an id is never listed twice,
   * including items the superclass may have added.
   */
  private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int resourceId) {
    MenuItem item = contextMenu.findItem(itemId);
    if (item == null) {
      contextMenu.add(0, itemId, 0, resourceId);
    }
  }

  /**
   * Treats NONE as no information. Example: the cache reports DOWNLOADING, so DOWNLOADING is
   * returned; it reports NONE, so defaultStatus is returned. An unbound cache always gives the
   * default.
   */
  private CacheItem.CacheStatus statusOrDefault(String fromUri, CacheItem.CacheStatus defaultStatus) {

    CacheItem.CacheStatus s = CacheItem.CacheStatus.NONE;
    if (audioCacheService != null) {
      s = audioCacheService.getStatus(fromUri);
    }
    return (s == CacheItem.CacheStatus.NONE) ? defaultStatus : s;
  }

  /**
   * STOPPED and READY clear the label; any other status shows its own label text. The view is
   * looked up lazily because onStop nulls it.
   */
  private void setStatusFromCache(CacheItem.CacheStatus status) {
    if (statusText == null) {
      statusText = findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (status == CacheItem.CacheStatus.STOPPED ||        // playback is stopped
              status == CacheItem.CacheStatus.READY) {          // ready to play
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Plays or fetches the shown track. Local files and assets play at once. Live streams and remote
   * items that are not downloadable get no action here. A downloadable item plays from the cache
   * if a local copy exists, streams in STREAM mode, and otherwise starts a download. It returns
   * silently when the playlist is null or the index is not valid.
   */
  private void playTrack(PlayMode mode) {

    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(trackIndex)) {
      return;
    }

    // When the service is bound, it is handed this playlist and told to autoplay before the play
    // intent arrives. When unbound, the intent below still starts the service.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = CACHING_PLAYER;
      audioService.setAutoPlay(true);
    }

    AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem != null) {
      if (audioItem.isLocalFile() || audioItem.isAsset()) {
        Intent audioIntent =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", CACHING_PLAYER);
        // Playback resumes at the seek bar's position, which is also saved as the item's cached
        // progress.
        int seekTo = getSeekPosition();
        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
        if (audioCacheService != null) {
          audioCacheService.setProgress(audioItem.uri, seekTo);
        }
        setStatusFromCache(CacheItem.CacheStatus.PLAYING);
        startAndBind(audioIntent);

      } else if (!audioItem.isLiveStream()) {

        if (audioItem.isDownloadable()) {
          if (audioCacheService != null) {
            // A cached copy is played through the same PLAY intent as a local file.
            if (audioCacheService.hasLocalFile(audioItem.uri)) {
              Intent audioIntent =
                      new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                              getApplicationContext(), AudioService.class);
              audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
              audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", CACHING_PLAYER);
              int seekTo = getSeekPosition();
              audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(audioItem.uri, seekTo);
              // STREAMING is shown only when the service is already streaming this same uri;
              // otherwise PLAYING.
              setStatusFromCache(
                      (audioService != null && isCurrentSource(audioService.getCurrentItem().uri)
                              && audioService.isStreaming())
                              ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
              startAndBind(audioIntent);
              return;
            }

            // In stream mode the remote uri is played directly. The label reads PLAYING only if
            // the service is already playing this uri from a local file.
            if (mode == PlayMode.STREAM) {
              Intent audioIntent =
                      new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                              getApplicationContext(), AudioService.class);
              audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
              audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", CACHING_PLAYER);
              int seekTo = getSeekPosition();
              audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(audioItem.uri, seekTo);
              setStatusFromCache(
                      (audioService != null && isCurrentSource(audioService.getCurrentItem().uri)
                              && audioService.isPlayingLocalFile())
                              ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
              startAndBind(audioIntent);
            } else {
              // Download mode does nothing when the file is already queued, downloading,
              // downloaded or playing.
              if (!isDownloadable(audioItem.uri)) {
                return;
              }
              String fromUri = audioItem.uri;
              if (fromUri != null && fromUri.length() > 0) {

                // The seek position is stored before the download starts, so a later play resumes
                // there. Without external storage only a toast is shown.
                if (StorageUtils.isExternalStorageAvailable()) {
                  int seekPosition = getSeekPosition();
                  audioCacheService.setProgress(audioItem.uri, seekPosition);
                  boolean started = audioCacheService.startDownload(fromUri, true);
                  if (!started) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          } else {
            // A downloadable item cannot be played while the cache service is unbound; the user
            // gets a toast instead.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Shows exactly one of play or pause and points the surrounding buttons view at the matching
   * listener, so a tap there does what the visible icon shows.
   */
  private void setPlayPauseVisibility(boolean isPlaying) {
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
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
   * False while the cache is unbound; otherwise true for every status except the four listed, for
   * example NONE, CANCELLED or ERROR.
   */
  private boolean isDownloadable(String fromUri) {
    boolean result = false;
    if (audioCacheService != null) {
      CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
      result = status != CacheItem.CacheStatus.QUEUED
              && status != CacheItem.CacheStatus.DOWNLOADING
              && status != CacheItem.CacheStatus.DOWNLOADED
              && status != CacheItem.CacheStatus.PLAYING;
    }

    return result;
  }

  /**
   * Switches the screen to the item at index. An index with no item leaves trackIndex and the
   * screen unchanged. It redraws the texts, then the cache status, progress, menus and playback
   * state, and finally logs an analytics event.
   */
  private void showTrack(int index) {

    if (playlist == null) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      return;
    }

    trackIndex = index;

    String title = item.title;
    String description = item.description;
    String dateText = "";

    // A parsable date is shown relative to now, with minute resolution and abbreviated units; if
    // parsing fails the raw string is shown; an empty or missing date hides the view.
    if (item.date != null && item.date.length() > 0) {
      Date pubDate = DateParser.parse(item.date);
      Date now = new Date();
      if (pubDate != null) {
        CharSequence relative = DateUtils.getRelativeTimeSpanString(
                pubDate.getTime(),
                now.getTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        dateText = relative.toString();
      } else {
        dateText = item.date;
      }
    }

    TextView titleView = findViewById(R.id.title_text);
    if (titleView != null) {
      titleView.setText(title);
    }

    TextView indexView = findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null) {
      // The position is shown one-based. Example: trackIndex 0 in a 12-item playlist passes 1 and
      // 12 to x_of_y.
      String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
      if (indexView != null) {
        indexView.setText(text);
        indexView.setVisibility(View.VISIBLE);
      }
    } else {
      if (indexView != null) {
        indexView.setVisibility(View.GONE);
      }
    }

    TextView dateView = findViewById(R.id.date_text);
    if (dateText != null && dateText.length() > 0) {
      if (dateView != null) {
        dateView.setText(dateText);
        dateView.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateView != null) {
        dateView.setVisibility(View.GONE);
      }
    }

    TextView descriptionView = findViewById(R.id.description_text);
    if (descriptionView != null) {
      // A null description shows the no_description text instead.
      descriptionView.setText(description == null ? getString(R.string.no_description) : description);
    }

    TextView artistTextHeading = findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = findViewById(R.id.artist_text);
    String artist = "";
    if (artist.length() > 0) {
      if (artistTextHeading != null) {
        artistTextHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null) {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }

    } else {

      if (artistTextHeading != null) {
        artistTextHeading.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (artistText != null) {
        artistText.setVisibility(View.GONE);
      }
    }

    String fromUri = item.uri;
    // Shows the cache status for the new uri. The download bar stays visible only if this file is
    // the one currently downloading.
    updateCacheStatus(fromUri);
    if (getCacheStatus(fromUri) != CacheItem.CacheStatus.DOWNLOADING) {
      hideDownloadProgress();
    }

    // The bar's maximum is item.duration times 1000, e.g. 90 gives 90000. A duration of 0 or less
    // leaves the previous maximum and total text in place.
    if (item.duration > 0) {
      setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
      if (getSeekBar() != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }

    // Restores the saved position, or resets to zero, before syncPlaybackState applies any live
    // state from the service.
    updateProgressFromCache(fromUri);

    updateGotoTrackItem();
    updateMenuItems();

    syncPlaybackState();

    // Logs under "Podcast (<name>)" with the episode title as the label.
    String podcastName = AppUtils.getActivityName(this, podcastId);
    Analytics.logEvent(CATEGORY_NAME + " (" + podcastName + ")", "Show Track",
            title);
  }

  /**
   * True only while the cache reports DOWNLOADING; false when unbound.
   */
  private boolean isDownloading(String fromUri) {
    boolean result = false;
    if (audioCacheService != null) {
      CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
      result = (status == CacheItem.CacheStatus.DOWNLOADING);
    }
    return result;
  }

  /**
   * Queued counts too, so a download waiting its turn can still be cancelled.
   */
  private boolean isQueuedOrDownloading(String fromUri) {
    boolean result = false;
    if (audioCacheService != null) {
      CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
      result = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }
    return result;
  }

  /**
   * Null or empty names never match, even when getCurrentSource also returns an empty string.
   */
  private boolean isCurrentSource(String file) {
    boolean result = false;
    if (file != null && file.length() > 0) {
      String current = getCurrentSource();
      result = file.equals(current);
    }
    return result;
  }

  // return the cached status for the given audio file
  private CacheItem.CacheStatus getCacheStatus(String fromUri) {
    CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
    if (audioCacheService != null) {
      result = audioCacheService.getStatus(fromUri);
    }
    return result;
  }

  /**
   * Writes raw text, unlike setStatusFromCache, which maps a status to its label.
   */
  private void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * Does nothing while the cache is unbound, so the previous label stays.
   */
  private void updateCacheStatus(String fromUri) {
    if (audioCacheService != null) {
      CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
      setStatusFromCache(status);
    }
  }

  // restore the saved progress for the audio file
  private void updateProgressFromCache(String fromUri) {
    if (audioCacheService != null) {
      int pos = audioCacheService.getProgress(fromUri);
      if (pos > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else {
        resetProgress();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeText == null) {
      totalTimeText = findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeText == null) {
      currentTimeText = findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  /**
   * Callers test this result and then use the seekBar field directly, which this method has just
   * filled.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * True only when both the service and the playlist are present and the service is playing the
   * same list, whatever its track.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Uses the playlist's own current index, so it needs no bound service.
   */
  private boolean isCurrentTrackIndex() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * Stricter than isPlayingThisPlaylist: the service's track index must also be the shown track.
   */
  private boolean isPlayingThisTrack() {
    return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.trackIndex == trackIndex);
  }

  /**
   * Acts only when the service is on this exact track. The cache is marked PAUSED before the PAUSE
   * action is sent, so the stored status changes before the service reports back.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.trackIndex == trackIndex) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentSource(), CacheItem.CacheStatus.PAUSED);
      }
      startService(
              new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                      getApplicationContext(), AudioService.class));
    }
  }

  /**
   * Returns 0 when no seek bar exists, so playback then starts from the beginning.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Shown while the service plays this playlist on a track other than the shown one. The menu is
   * invalidated only when visibility actually changes, which avoids needless rebuilds from
   * frequent broadcasts.
   */
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean currentVisibility = gotoTrackItem.isVisible();
      boolean newVisibility = ((audioService != null)
              && (trackIndex != -1)
              && isPlayingThisPlaylist()
              && !isCurrentTrackIndex());
      if (currentVisibility != newVisibility) {
        gotoTrackItem.setVisible(newVisibility);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Applies the download, cancel and delete visibility rules to the captured items. It gathers all
   * changes into at most one supportInvalidateOptionsMenu call.
   */
  private void updateMenuItems() {
    boolean needInvalidate = false;

    if (audioCacheService != null && playlist != null) {

      String fromUri = getCurrentSource();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean isDownloadable = audioItem != null
              && audioItem.isDownloadable()
              && !audioCacheService.hasLocalFile(fromUri);

      if (downloadItem != null) {
        boolean currentVisibility = downloadItem.isVisible();
        boolean newVisibility = isDownloadable && isDownloadable(fromUri);
        if (currentVisibility != newVisibility) {
          downloadItem.setVisible(newVisibility);
          needInvalidate = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean currentVisibility = cancelDownloadItem.isVisible();
        boolean newVisibility = isDownloadable && isDownloading(fromUri);
        if (currentVisibility != newVisibility) {
          cancelDownloadItem.setVisible(newVisibility);
          needInvalidate = true;
        }
      }

      if (deleteItem != null) {
        boolean currentVisibility = deleteItem.isVisible();
        boolean newVisibility =
                audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentSource());
        if (currentVisibility != newVisibility) {
          deleteItem.setVisible(newVisibility);
          needInvalidate = true;
        }
      }
    } else {

      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        needInvalidate = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        needInvalidate = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        needInvalidate = true;
      }
    }

    if (needInvalidate) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Reads the current state directly from the service instead of waiting for a broadcast, and
   * applies the same per-state display as the STATE_CHANGED handler. It does nothing while
   * unbound.
   */
  private void syncPlaybackState() {
    if (audioService != null) {

      setPlayPauseVisibility(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getState();

      if (state == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        startBlinking();
        String fromUri = getCurrentSource();
        setStatusFromCache(statusOrDefault(fromUri, CacheItem.CacheStatus.PLAYING));
      } else if (state == AudioService.PlaybackState.Paused) {
        stopBlinking();
        setStatusFromCache(CacheItem.CacheStatus.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        startBlinking();
        String fromUri = getCurrentSource();
        setStatusFromCache(statusOrDefault(fromUri, CacheItem.CacheStatus.STOPPED));

      } else if (state == AudioService.PlaybackState.Preparing) {
        startBlinking();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable()) {
            if (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
          // Preparing returns early, as in the receiver, so buffering text stays until a later
          // state change replaces it.
          return;
        }
      }
    }
  }

  /**
   * Puts the bar at zero and the time at 0:00, looking up the bar if onStop cleared it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Updates the bar from the service once a second. It moves the bar only when the service is on
   * this track, but it re-posts itself as long as the service is playing. It stops once playback
   * ends, pauses, the bar is cleared or the service is unbound.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isPlaying = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
          if (isPlaying && audioService.trackIndex == trackIndex) {
            int position = audioService.getPosition();
            if (position > 0) {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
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
    }
  };

  /**
   * Always looks the bar up again, since onStop nulls it. When the service is prepared and on this
   * track, it takes the maximum, position and total from the service and starts the one-second
   * updater. Otherwise it shows the cached progress for the shown item, or zero.
   */
  private void updateSeekBar() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {

      boolean isPlaying = ((playlist != null)
              && playlist.isSamePlaylist(audioService.getPlaylist()));

      boolean isCurrent = isPlaying && audioService.trackIndex == trackIndex;

      // Here the maximum comes from the service's duration, which replaces the item-based maximum
      // set by showTrack.
      if (audioService.isPrepared() && isCurrent) {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();
        String formattedTime = duration > 0 ? TimeFormatter.format(duration) : "0:00";
        setTotalTimeText(formattedTime);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        // Without a live player on this track, the saved cache progress is shown, so a
        // paused-and-left episode shows where it stopped.
        if (audioCacheService != null && item != null) {
          int progress = audioCacheService.getProgress(item.uri);
          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }
      // A user drag seeks the service only when it is on this track. The new position is always
      // stored in the cache and left on the bar, so the next playTrack starts from there.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
            if (isCurrent) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentSource(), progress);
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
      // Pause shows only when the service is playing this exact track.
      boolean newVisibility = audioService.isPlaying() && isCurrent;
      setPlayPauseVisibility(newVisibility);
    }
  }

  /**
   * Each tick flips the elapsed-time text between visible and invisible. Ticks are skipped while
   * that view has not been found.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void stopBlinking() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Starts only once the elapsed-time view is known, and forces it visible so blinking begins from
   * a shown state.
   */
  private void startBlinking() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Activity classes come from a string-array resource.
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return ACTIVITY_NAME;
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Podcast24863_activity_title);
  }

  /**
   * Ads are allowed or refused by the shared gate, which is given the key "none".
   */
  @Override
  protected final boolean shouldShowAds() {
    return defaultHelper.isAllowed(this, "none");
  }

  /**
   * -1 for toolbarColor leaves both backgrounds unchanged. textColor is passed to applyThemeColor,
   * where -1 means read it from the theme.
   */
  @Override
  protected final void applyThemeColors(int toolbarColor, int textColor) {
    if (toolbarColor != -1) {
      headerColor = toolbarColor;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(headerColor);
      }
      layout = findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(headerColor);
      }
    }
    applyThemeColor(textColor);
  }

  @Override
  protected final boolean isHomeActivity() {
    // Reports this screen as a home activity to the base class.
    return true;
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * After the base ads load, a banner is placed in the content ad layout.
   */
  @Override
  public final void loadAds() {
    super.loadAds();
    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, contentAdLayout);
  }

  /**
   * Finishes the activity before the default back handling runs.
   */
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Handles cache service broadcasts and keeps the status text, download bar and menu items in
   * step with the cache.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // A cache load counts only for the two cache files this screen selects and merges in
        // onStart and cacheConnection.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(
                "Podcast24863_cache.dat"))) {
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
              || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
          // A finished download or an existing copy hides the bar and updates the menus, so
          // download is hidden and delete shown.
          hideDownloadProgress();
          updateMenuItems();
          setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);
          if (audioCacheService != null && playlist != null) {
            // -1 means no player is on this track, so only the status is stored. Otherwise the player's
            // position is saved with the DOWNLOADED status.
            int seekPosition = -1;
            if (isPlayingThisTrack()) {
              seekPosition = audioService.getPosition();
            }
            // getPosition is stored as-is when a player is on this track.
            if (seekPosition != -1) {
              audioCacheService.setProgressWithStatus(fromUri, seekPosition,
                      CacheItem.CacheStatus.DOWNLOADED);
            } else {
              audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {

          // The deleted message is temporary. After 4.5 seconds it is replaced by the player's
          // state, or failing that the cache status, and the menus are refreshed. The delayed code
          // checks both services again because either may have been unbound by then.
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusFromCache(CacheItem.CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusFromCache(CacheItem.CacheStatus.PAUSED);
                  } else if (audioCacheService != null) {
                    setStatusFromCache(audioCacheService.getStatus(getCurrentSource()));
                  }
                } else if (audioCacheService != null) {
                  setStatusFromCache(audioCacheService.getStatus(getCurrentSource()));
                }
                updateMenuItems();
              }
            }, 4500L);
          }
          // The toast shows as well as the status line, and uses the activity context.
          Toast.makeText(Podcast24863_Episode.this,
                  context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
          // A cancelled download shows CANCELLED and brings the download item back.
          setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
          // A non-empty error message from the broadcast is shown through the error_message
          // format; otherwise the generic ERROR label is shown.
          String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusFromCache(CacheItem.CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentSource())) {
          String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
          if (statusName != null) {
            // valueOf throws unless STATUS holds a CacheStatus constant name; a null name is
            // skipped above.
            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
            setStatusFromCache(status);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Handles progress, cancel and error broadcasts from the file downloader for the shown uri.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
          long downloadedBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
          // With a known size, the text shows done and total, and the bar gets both values
          // converted by the same toProgressUnits, so its fill ratio matches the bytes. The bar
          // hides once the converted done value reaches the total.
          if (totalBytes > 0) {
            String text = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes,
                    context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusMessage(text);
            int downloadedKb = TimeFormatter.toProgressUnits(downloadedBytes);
            int totalKb = TimeFormatter.toProgressUnits(totalBytes);

            if (downloadProgress == null) {
              downloadProgress = findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(totalKb);
              downloadProgress.setProgress(downloadedKb);
              downloadProgress.setVisibility((downloadedKb < totalKb) ? View.VISIBLE : View.GONE);
            }
          } else {
            // With no known total, only the downloaded amount is shown as text; the bar is left as
            // it is.
            String text = TimeFormatter.formatProgress(context, downloadedBytes,
                    context.getString(R.string.downloading_x_bytesize));
            setStatusMessage(text);
          }
          updateMenuItems();
        }

      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
          setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource())) {
          String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusFromCache(CacheItem.CacheStatus.ERROR);
          }
          // On error the bar is hidden and the menus refreshed, so download is offered again.
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_STREAM: {
        playTrack(PlayMode.STREAM);
      }
      break;
      case MENU_PLAY: {
        playTrack(playMode);
      }
      break;
      case MENU_STOP: {
        // Stops the service whenever it plays this playlist, even when it is on a different track.
        if (isPlayingThisPlaylist()) {
          Intent pauseIntent =
                  new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                          getApplicationContext(), AudioService.class);
          startService(pauseIntent);
        }
      }
      return true;
      case MENU_PAUSE: {
        if (isPlayingThisTrack()) {
          pausePlayback();
        }
      }
      return true;
      case MENU_REWIND: {
        // Rewinds the service and clears the cached progress of the playlist's current item. The
        // bar is reset only when that item is also the shown track.
        if (isPlayingThisPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isPlayingThisTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }
      return true;
      case MENU_DOWNLOAD: {
        // Without a bound cache, the download is requested through an intent to AudioCacheService
        // with autoplay off.
        if (audioCacheService != null) {
          audioCacheService.startDownload(getCurrentSource(), false);
        } else {
          Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());
          serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          startService(serviceIntent);
        }
      }
      return true;
      case MENU_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // A fresh request code keeps this PendingIntent distinct from earlier ones, since
            // PendingIntents with the same request code and an equal intent are reused.
            int requestCode = RequestCodes.next();
            PendingIntent autoplayIntent =
                    Podcast24863.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title,
                            requestCode);
            if (audioCacheService != null) {
              // Downloads the file and hands the cache service a pending intent that plays this
              // track when the download finishes.
              audioCacheService.startDownloadWithAutoplay(getCurrentSource(), false, true, autoplayIntent);
            } else {
              Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());
              serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
              serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(serviceIntent);
            }
            break;
          }
        }
      }
      return true;
      case MENU_DELETE: {
        if (audioCacheService != null) {
          // Deletion goes to the bound service, or through a DELETE intent when it is unbound.
          audioCacheService.deleteItem(getCurrentSource());
        } else {
          Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());
          startService(deleteIntent);
        }
      }
      return true;
      case MENU_CANCEL_DOWNLOAD: {
        if (audioCacheService != null) {
          // Cancelling does nothing while the cache service is unbound.
          audioCacheService.cancelDownload(getCurrentSource());
        }
      }
      return true;
      default:
        return super.onContextItemSelected(item);
    }
    Analytics.logEvent(ACTIVITY_NAME, "Play", "Podcast24863");
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Podcast24863_activity_title);

    ViewStub viewStub = findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.episode_controls);
      // NO_ID keeps the id that the inflated layout's root declares.
      viewStub.setInflatedId(View.NO_ID);

      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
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

    // The podcast's index is resolved only once per instance.
    if (podcastId == -1) {
      podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863");
    }

    if (savedInstanceState != null) {
      // getInt returns 0 if the key is missing. The saved index is shown later by onStart, once
      // the playlist has been loaded.
      trackIndex = savedInstanceState.getInt(SAVED_PLAY_EPISODE);
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int intentTrack = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playlist = Podcast24863_PlaylistManager.getCurrentPlaylist();
        showTrack(intentTrack);
      }
    }

    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, contentAdLayout);

    // Hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 makes applyThemeColor read the text colour from the toolbar theme.
    applyThemeColor(-1);
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                  ContextMenu.ContextMenuInfo contextMenuInfo) {
    super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
    if (contextMenu == null) {
      return;
    }

    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService == null || playlist == null) {
      return;
    }

    AudioItem audioItem = playlist.getItem(trackIndex);
    // Downloadable items without a local copy get download, cancel, stream, pause and stop
    // entries. Every other item gets play, pause and stop.
    boolean isDownloadable = audioItem != null
            && audioItem.isDownloadable()
            && !audioCacheService.hasLocalFile(getCurrentSource());

    if (isDownloadable) {
      if (downloadEnabled && isDownloadable(getCurrentSource())) {
        addMenuItemIfMissing(contextMenu, MENU_DOWNLOAD_AND_PLAY,
                R.string.audio_context_menu_download_and_play);
        addMenuItemIfMissing(contextMenu, MENU_DOWNLOAD,
                R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentSource())) {
        addMenuItemIfMissing(contextMenu, MENU_CANCEL_DOWNLOAD,
                R.string.audio_context_menu_cancel_download);
      }
      String source = getCurrentSource();

      boolean isStreamable = false;
      if (audioCacheService != null) {
        CacheItem.CacheStatus status = audioCacheService.getStatus(source);
        // Example: cache status NONE or CANCELLED offers Stream; STREAMING, DOWNLOADING,
        // DOWNLOADED, PLAYING or PAUSED do not.
        isStreamable =
                status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
      }
      if (isStreamable) {
        addMenuItemIfMissing(contextMenu, MENU_STREAM,
                R.string.audio_context_menu_stream);
      }

      if (isPlayingThisTrack() && audioService.isPlaying()) {
        addMenuItemIfMissing(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
      }

      if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
        addMenuItemIfMissing(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
      }

    } else {
      // With no bound service, isPlayingThisTrack is false, so the condition is true and Play is
      // always added.
      if (audioService == null) {
        if (!(isPlayingThisTrack() && audioService.isPlaying())) {
          addMenuItemIfMissing(contextMenu, MENU_PLAY,
                  R.string.audio_context_menu_play);
        }
      } else {
        if (!(isPlayingThisTrack() && audioService.isPlaying())) {
          addMenuItemIfMissing(contextMenu, MENU_PLAY,
                  R.string.audio_context_menu_play);
        }
        if (isPlayingThisTrack() && audioService.isPlaying()) {
          addMenuItemIfMissing(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfMissing(contextMenu, MENU_STOP,
                  R.string.audio_context_menu_stop);
        }
      }
    }

    // Rewind is offered once the bar has moved past zero.
    if (seekBar != null && seekBar.getProgress() > 0) {
      addMenuItemIfMissing(contextMenu, MENU_REWIND, R.string.audio_context_menu_rewind);
    }

    // Delete is offered whenever a local copy of the shown item exists.
    if (audioCacheService.hasLocalFile(getCurrentSource())) {
      addMenuItemIfMissing(contextMenu, MENU_DELETE, R.string.audio_context_menu_delete);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // Show the share item as an action
    if (showShareItem) {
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Jumps to the playlist's current track, or shows a toast when there is no current track or
      // no playlist.
      case R.id.goto_current_track: {
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            showTrack(currentTrack);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      return true;

      case R.id.preferences: {
        // Opens preferences; the chosen play mode is read again in onStart when this screen
        // returns.
        Intent i = new Intent(this, PodcastPreferences.class);
        startActivity(i);
      }
      return true;

      // Same behaviour as the context menu's rewind entry.
      case R.id.rewind: {
        if (isPlayingThisPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isPlayingThisTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }
      return true;

      case R.id.stop: {
        if (isPlayingThisPlaylist()) {
          Intent pauseIntent =
                  new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                          getApplicationContext(), AudioService.class);
          startService(pauseIntent);
        }
      }
      return true;

      // Same as the context menu's download entry: the bound service, or an intent with autoplay
      // off.
      case R.id.download: {
        if (audioCacheService != null) {
          audioCacheService.startDownload(getCurrentSource(), false);
        } else {
          Intent serviceIntent =
                  new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());
          serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          startService(serviceIntent);
        }
      }
      return true;

      case R.id.delete: {
        if (audioCacheService != null) {
          audioCacheService.deleteItem(getCurrentSource());
        } else {
          Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());
          startService(deleteIntent);
        }
      }
      return true;

      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentSource());
        }
      }
      return true;

      case R.id.share: {
        // Builds "title (artist, album, date) uri" from whichever parts are present. Example:
        // artist A, no album and a parsable date gives "T (A, <formatted date>) uri". Dates that
        // fail to parse are left out. Without a playlist, the activity title is shared instead.
        String shareMessage = "";

        String title = getTitle().toString();

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {

            String track = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String pubDate = audioItem.date;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasPubDate = pubDate != null && pubDate.length() > 0;

            if (hasArtist || hasAlbum || hasPubDate) {
              track += " (";
              if (hasArtist) {
                track += artist;
                if (hasAlbum) {
                  track += ", " + album;
                }
                if (hasPubDate) {
                  Date date = DateParser.parse(pubDate);
                  if (date != null) {
                    track += ", " + DateUtils.formatDateTime(this,
                            date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasAlbum) {
                track += album;
                if (hasPubDate) {
                  Date date = DateParser.parse(pubDate);
                  if (date != null) {
                    track += ", " + DateUtils.formatDateTime(this,
                            date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasPubDate) {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  CharSequence dateText = DateUtils.formatDateTime(this,
                          date.getTime(),
                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                  track += dateText;
                }
              }
              track += ")";
            }
            track += " ";
            shareMessage = track + audioItem.uri;
          }
          title = shareMessage;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // The text is wrapped in the listening_to string and sent as plain text through the system
        // share chooser.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

        startActivity(shareIntent);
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
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    // Stops the blink timer so it does not keep ticking after the activity is destroyed.
    stopBlinking();
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    setIntent(intent);

    Playlist intentPlaylist = Podcast24863_PlaylistManager.getCurrentPlaylist();
    if (intentPlaylist != null) {
      playlist = intentPlaylist;
    }

    int intentTrack = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    if (intentTrack != -1) {
      showTrack(intentTrack);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Saved so that a recreated activity shows the same episode.
    savedInstanceState.putInt(SAVED_PLAY_EPISODE, trackIndex);
  }

  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast24863_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int intentTrack = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
          if (intentTrack != -1) {
            showTrack(intentTrack);
          }
        }
      }
    }

    playMode = PodcastPreferences.getPlayMode(this);

    // The player is bound without being started; startAndBind starts it once playback is
    // requested.
    if (!playerConnected && !playerBindRequested) {
      playerBindRequested = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
              getApplicationContext(), AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", CACHING_PLAYER);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent serviceIntent =
              new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                      getApplicationContext(), AudioCacheService.class);
      startService(serviceIntent);
      // The cache service is started as well as bound, so it outlives this binding. BIND_IMPORTANT
      // asks for it to be treated as important to this client.
      bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24863_cache.dat");
    }

    // Registered only if null. onStop nulls each receiver, so a start after a stop registers new
    // ones.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
        broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
      }
    }
    if (audioCacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
      }
    }

    // Refreshes the bar at once. Until the service connects, this does nothing beyond looking up
    // the view.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The cache save is requested before the service reference is cleared below.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    if (playerConnected) {
      // Clearing both flags lets the next onStart bind again.
      unbindService(audioConnection);
      playerConnected = false;
      playerBindRequested = false;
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

    // Dropping these references makes the next use look the views up again.
    statusText = null;
    seekBar = null;
  }

  /**
   * Plays in the play mode from preferences and logs a play analytics event.
   */
  final class PlayClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      playTrack(playMode);
      Analytics.logEvent(ACTIVITY_NAME, "Play", "Podcast24863");
    }
  }

  /**
   * Pauses only when the service is on this exact track; see pausePlayback.
   */
  final class PauseClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }

  /**
   * Connects to the playback service and settles which playlist object both sides share.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; if it yields nothing, the callback returns
      // and playerConnected stays false.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      if (audioService == null) {
        return;
      }

      playerConnected = true;
      updateSeekBar();

      if (playlist != null) {
        Playlist playing = audioService.getPlaylist();
        // If the service has no playlist, it gets this one. If it has the same list, this screen
        // adopts the service's instance so the current index reflects playback. If it has a
        // different list, it is replaced only when not preparing, playing or paused.
        if (playing == null || playing.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = CACHING_PLAYER;
        } else if (playlist.isSamePlaylist(playing)) {
          playlist = playing;

        } else {
          if (playing.playbackState != AudioService.PlaybackState.Preparing
                  && playing.playbackState != AudioService.PlaybackState.Playing
                  && playing.playbackState != AudioService.PlaybackState.Paused) {
            audioService.setPlaylist(playlist);
            audioService.playerType = CACHING_PLAYER;
          }
        }

        supportInvalidateOptionsMenu();

        // When the service is paused on the shown track, blinking stops, so the paused time stays
        // still.
        if (audioService != null
                && playlist.getCurrentIndex() == trackIndex
                && audioService.state == AudioService.PlaybackState.Paused) {
          AudioItem currentAudioItem = playlist.getCurrentItem();
          if (currentAudioItem != null) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (currentAudioItem.isSameAs(audioItem)) {
              stopBlinking();
            }
          }
        }
      } else {
        // With no playlist of its own, this screen adopts the service's non-empty list. This
        // happens only for the caching player, and only when the list's recorded activity class or
        // owner name matches this class, after which its current track is shown.
        Playlist playing = audioService.getPlaylist();
        if (playing != null && playing.size() > 0) {
          if (audioService.getPlayerType() == CACHING_PLAYER) {
            String ownClassName = Podcast24863_Episode.this.getClass().getName();
            if (ownClassName.equals(playing.activityClassName) || ownClassName.contains(playing.ownerName)) {
              playlist = playing;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // playerBindRequested stays set here; onStop clears it, so binding restarts on the next
      // onStart.
      playerConnected = false;
      audioService = null;
    }
  };

  /**
   * Connects to the cache service and reloads this podcast's cache state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      if (audioCacheService != null) {
        // Selects the shared audio cache and merges this podcast's own cache file into it. Their
        // LOADED broadcast is matched by these file names.
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast24863_cache.dat");

        if (playlist != null) {
          boolean same = false;

          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            String fromUri = item.uri;
            // Shows the cached status at once for the shown item.
            updateCacheStatus(fromUri);

            if (audioService != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist())
                      && audioService.trackIndex == trackIndex) {
                same = true;
              }
            }
            // Cached progress is restored only when the player is not on this track; otherwise the
            // live position from updateSeekBar is kept.
            if (!same) {
              updateProgressFromCache(fromUri);
            }
          }
          // Menus are refreshed now that hasLocalFile and the cache statuses can be queried.
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Without the cache, menu updates hide the download, cancel and delete items, and status
      // updates do nothing.
      cacheBound = false;
      audioCacheService = null;
    }
  };
}
