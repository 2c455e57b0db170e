/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services: an audio player service, and a cache service that keeps download
 * status and saved positions per URL. onStart loads the playlist, shows the open track, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters them, so the service references are null outside the started state and helpers check
 * for that. Broadcasts change the screen only when their URL or track matches the open track.
 * Download and delete use direct calls when the cache service is bound and start-service intents
 * otherwise, while play, pause and stop always go out as intents to the audio service.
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

public class Podcast39672_Episode extends AndromoActivity {
  /**
   * Set in cacheConnection and cleared on disconnect or in onStop. It is null until the cache bind
   * completes, which is why each use is guarded.
   */
  private AudioCacheService audioCacheService;
  /**
   * Null until audioConnection connects and again after onStop or a disconnect. Every method that
   * reads it checks for null first, or relies on a helper such as isPlaylistPlaying that already
   * did.
   */
  private AudioService audioService;
  /**
   * Stays -1 until onCreate looks it up by class name. It is used only to name the podcast in the
   * "Show Track" analytics event.
   */
  int podcastIndex = -1;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioServiceReceiver audioReceiver;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Playlist whose item at trackIndex is on screen. When the service holds an equal playlist, this
   * field is switched to the service's own instance, so both then read the same current index and
   * playback state.
   */
  private Playlist playlist;
  /**
   * Index of the open track in playlist, or -1 when none is open. It is saved under "Track" across
   * recreation and is the key that service broadcasts and menu rules compare against.
   */
  private int trackIndex = -1;
  private int headerColor;
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private SeekBar seekBar;
  private boolean cacheBound;
  private PauseClickListener pauseListener = new PauseClickListener();
  private PlayClickListener playListener = new PlayClickListener();
  private ProgressBar downloadProgress;
  private FileDownloaderReceiver downloaderReceiver;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Static, so it is shared by every instance. It gates the download entries in the context menu
   * and all three download items in onPrepareOptionsMenu.
   */
  private static boolean downloadsEnabled = true;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView statusView;
  private boolean shareEnabled = true;
  /**
   * Starting accent colour. applyThemeColor replaces it with the given colour or with the toolbar
   * theme's text colour.
   */
  private int accentColor = -536870913;
  private boolean serviceConnected;
  /**
   * onStart skips binding while this is set, so it does not bind again before the first connection
   * arrives. startAudioService sets it but binds whenever no connection exists yet. onStop clears
   * it together with serviceConnected.
   */
  private boolean serviceBindRequested;
  private boolean cacheBindRequested;
  private LocalBroadcastManager broadcastManager;
  /**
   * Used by the play button and by context item 15, and reloaded from preferences in every
   * onStart. In STREAM mode an uncached remote file plays at once; in any other mode playTrack
   * downloads it with autoplay instead.
   */
  private PlayMode playbackMode = PlayMode.STREAM;
  private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();
  /**
   * Visibility that the next blink tick applies.
   */
  private boolean timeVisible;
  /** Makes the current time text blink while playback is paused. */
  private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // Each tick applies the stored flag and then flips it, so successive ticks alternate
        // between visible and invisible.
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * On connect, reconciles this screen's playlist with the service's. An equal playlist is shared,
   * and the service takes this one only when it is idle. With no local playlist, the service's
   * playlist is adopted if this activity owns it.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      if (audioService == null) {
        return;
      }
      serviceConnected = true;
      setupSeekBar();
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // Taking the service's instance lets getCurrentIndex and playbackState below reflect
          // what the service is actually doing.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
          } else if ((servicePlaylist.playbackState != PlaybackState.Preparing) && (servicePlaylist.playbackState != PlaybackState.Playing)
                  && (servicePlaylist.playbackState != PlaybackState.Paused)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // The goto-track and download items depend on the service, which has only now become
        // available.
        supportInvalidateOptionsMenu();
        // Resumes the blinking time only when the service is paused on exactly this item: the
        // playlist's current index must equal the open track, and the item must match the
        // service's current item.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
                && (audioService.state == PlaybackState.Paused)) {
          AudioItem item = playlist.getCurrentItem();
          if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
            startBlinking();
          }
        }
        return;
      }
      // No playlist yet: adopt the service's podcast playlist if it belongs to this activity.
      Playlist servicePlaylist = audioService.getPlaylist();
      if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
        String className = getClass().getName();
        // Ownership is matched by class name, either exactly or as a substring. For example, an
        // owner name of "Podcast39672_Episode" matches because the fully qualified class name
        // contains it.
        if ((className.equals(servicePlaylist.ownerName)) || (className.contains(servicePlaylist.ownerName))) {
          playlist = servicePlaylist;
          // showTrack also sets trackIndex, so this adopts the service's current track as the open
          // one.
          showTrack(playlist.getCurrentIndex());
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing the reference makes the guarded helpers stop calling the service.
      // serviceBindRequested stays set, so onStart will not issue a new bind until onStop clears
      // it.
      serviceConnected = false;
      audioService = null;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      // Marked bound even when the reference came back null, so onStop still unbinds.
      cacheBound = true;
      if (audioCacheService != null) {
        // The main cache file is selected first, and then this podcast's file is merged into it.
        // Statuses and positions from both are in place before this track's status and saved
        // position are read below.
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast39672_cache.dat");
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            // Use the saved position unless the service is on this track.
            if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))
                    || (audioService.trackIndex != trackIndex)) {
              updateSeekProgress(item.uri);
            }
          }
          // Download, cancel and delete visibility all depend on the cache state that has just
          // become readable.
          updateMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      audioCacheService = null;
    }
  };
  private final Handler handler = new Handler();
  /** Updates the seek bar every second while the open track is playing. */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // The updater runs only while the service is playing or paused. Once it stops, the loop ends
      // until setupSeekBar posts it again.
      if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
        boolean matchingPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        // Positions that belong to another playlist or track are not shown. The loop still keeps
        // running while the service plays.
        if ((matchingPlaylist) && (audioService.trackIndex == trackIndex)) {
          int position = audioService.getPosition();
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        // The runnable reschedules itself one second later only while the service plays. A pause
        // therefore ends the loop after one last update.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * The cache service's status for url wins unless it is NONE or the service is unbound; then
   * fallback is used. For example, a track playing from a finished download shows DOWNLOADED
   * rather than PLAYING.
   */
  private CacheStatus resolveCacheStatus(String url, CacheStatus fallback) {
    CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheStatus.NONE;
    return (status != CacheStatus.NONE) ? status : fallback;
  }
  /**
   * Apply the accent colour to the player controls and texts.
   *
   * @param accentColor Colour to apply, or -1 to take it from the toolbar theme.
   */
  private void applyThemeColor(int accentColor) {
    // -1 means the colour is taken from the toolbar theme. If that attribute resolves to 0, the
    // earlier accentColor field is kept and applied to the views below.
    if (accentColor == -1) {
      int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        this.accentColor = accentColor;
      }
    } else {
      this.accentColor = accentColor;
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(this.accentColor);
    textView = (TextView)findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    textView = (TextView)findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
  }
  /**
   * Ensure that service is started, and then bind to it.
   *
   * @param startIntent The intent which will be used to start the service.
   */
  private void startAudioService(Intent startIntent) {
    // The service is started before it is bound, so it keeps running as a started service after
    // onStop unbinds.
    startService(startIntent);
    if (!serviceConnected) {
      serviceBindRequested = true;
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      // Already connected, so no new bind is needed. The seek bar is refreshed because the open
      // track may now be the one the service is playing.
      setupSeekBar();
    }
  }
  /**
   * Skips ids already present, so an id is never added twice to the same menu.
   */
  private static void addMenuItem(ContextMenu menu, int menuId, int menuTitle) {
    if (menu.findItem(menuId) == null) {
      menu.add(0, menuId, 0, menuTitle);
    }
  }
  /**
   * Show the status text for the current track; stopped and ready show nothing.
   */
  private void setStatusIcon(CacheStatus status) {
    if (statusView == null)
      statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null) {
      // Stopped and ready clear the text, and every other status shows its own label through
      // getLabel.
      if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
        statusView.setText("");
      else
        statusView.setText(status.getLabel(this));
    }
  }
  /**
   * Start downloading or playing a track.
   *
   * @param playMode Play mode to use if the file is determined to be streamed (not cached).
   */
  private void playTrack(PlayMode playMode) {
    boolean isValid = false;
    // A missing playlist or an index outside it ends the method without any effect.
    if (playlist != null)
      isValid = playlist.isValidIndex(trackIndex);
    if (!isValid)
      return;
    // The service gets this playlist and player type 2 before the PLAY intent arrives, so the
    // intent's TRACK_INDEX refers to this playlist.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      // Branches: an asset or local file plays directly, and a live stream does nothing here. A
      // cached remote file plays from the cache. An uncached remote file streams in STREAM mode,
      // or else starts a download with autoplay when canDownload allows it.
      if ((item.isAsset()) || (item.isLocalFile())) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        // The seek bar position is sent as SEEK_TO and also stored in the cache, so the saved
        // position matches where playback restarts.
        int seekPos = getSeekProgress();
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
        if (audioCacheService != null)
          audioCacheService.setProgress(item.uri, seekPos);
        setStatusIcon(CacheStatus.PLAYING);
        startAudioService(intent);
      } else if (!item.isLiveStream()) {
        if (item.isRemote()) {
          if (audioCacheService != null) {
            if (audioCacheService.isCached(item.uri)) {
              Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
              int seekPos = getSeekProgress();
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
              audioCacheService.setProgress(item.uri, seekPos);
              CacheStatus status = CacheStatus.PLAYING;
              if (audioService != null) {
                // STREAMING is shown only when the service is already streaming this same file;
                // otherwise the cached copy is reported as PLAYING.
                if ((isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) {
                  status = CacheStatus.STREAMING;
                }
              }
              setStatusIcon(status);
              startAudioService(intent);
            } else {
              if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekProgress();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
                audioCacheService.setProgress(item.uri, seekPos);
                CacheStatus status = CacheStatus.STREAMING;
                if (audioService != null) {
                  // The inverse case: if the service already plays this file from local storage,
                  // PLAYING is shown instead of STREAMING.
                  if ((isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingLocalFile())) {
                    status = CacheStatus.PLAYING;
                  }
                }
                setStatusIcon(status);
                startAudioService(intent);
              } else if (canDownload(item.uri)) {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                  if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekProgress());
                    // The second argument is true here, which asks for playback once the download
                    // completes. The download-only menu entries pass false.
                    boolean isStarted = audioCacheService.startDownload(url, true);
                    if (!isStarted)
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          } else
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  /**
   * While playing, the pause button shows and a click anywhere on the buttons area pauses.
   * Otherwise the play button shows and the same area plays.
   */
  private void updatePlayPauseButtons(boolean playing) {
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null)
      buttonsView.setOnClickListener(playing ? pauseListener : playListener);
    if (playButton != null)
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }
  /**
   * False when the cache service is unbound. It is true for any status other than QUEUED,
   * DOWNLOADING, DOWNLOADED and PLAYING, NONE included.
   */
  private boolean canDownload(String url) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(url);
    return ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
  }
  /**
   * Show descriptive information for a track.
   *
   * @param trackIndex Track index to show.
   */
  private void showTrack(int trackIndex) {
    // When getItem returns null, nothing is updated, including trackIndex.
    if (playlist == null)
      return;
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      this.trackIndex = trackIndex;
      String title = item.title;
      String description = item.description;
      String dateString = "";
      if ((item.date != null) && (item.date.length() > 0)) {
        Date date = DateParser.parse(item.date);
        Date now = new Date();
        // The date is shown relative to now, with minute resolution and abbreviated forms. A date
        // string that DateParser cannot read is shown as it is.
        if (date != null)
          dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        else {
          dateString = item.date;
        }
      }
      TextView textView = (TextView)findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText(title);
      }
      textView = (TextView)findViewById(R.id.track_text);
      if ((this.trackIndex != -1) && (playlist != null)) {
        // The position is passed one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
        // the x_of_y string.
        String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
        if (textView != null) {
          textView.setText(trackString);
          textView.setVisibility(View.VISIBLE);
        }
      } else if (textView != null) {
        textView.setVisibility(View.GONE);
      }
      textView = (TextView)findViewById(R.id.date_text);
      if ((dateString != null) && (dateString.length() > 0)) {
        if (textView != null) {
          textView.setText(dateString);
          textView.setVisibility(View.VISIBLE);
        }
      } else if (textView != null) {
        textView.setVisibility(View.GONE);
      }
      textView = (TextView)findViewById(R.id.description_text);
      if (textView != null) {
        if (description == null)
          description = getString(R.string.no_description);
        textView.setText(description);
      }
      TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
      View artistBar = findViewById(R.id.artist_line);
      TextView artistText = (TextView)findViewById(R.id.artist_text);
      String artist = "";
      if (artist.length() > 0) {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistBar != null) {
          artistBar.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(artist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistBar != null) {
          artistBar.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      updateCacheStatus(item.uri);
      // The download bar stays visible only when the cache service reports this track as
      // downloading.
      if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
        hideDownloadProgress();
      if (item.duration > 0) {
        setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
        if (getSeekBar() != null) {
          // The item's duration is in seconds and is scaled by 1000 for the seek bar. For example,
          // 95 becomes a maximum of 95000, the same scale setupSeekBar takes from the service's
          // getDuration.
          seekBar.setMax(item.duration * 1000);
        }
      }
      // The saved position is shown first. syncPlayerState then overrides the buttons and status
      // with the service's live state when it is bound.
      updateSeekProgress(item.uri);
      updateGotoTrackItem();
      updateMenuItems();
      syncPlayerState();
      Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", title);
    }
  }
  private boolean isDownloading(String url) {
    if (audioCacheService == null)
      return false;
    CacheStatus status = audioCacheService.getStatus(url);
    return status == CacheStatus.DOWNLOADING;
  }
  /**
   * Drives the cancel entries: both a queued download and a running download can be cancelled.
   */
  private boolean isQueuedOrDownloading(String url) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(url);
    return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
  }
  private boolean isCurrentFile(String file) {
    // Null or empty never matches, so a broadcast without a file cannot match a screen that has no
    // open track; getCurrentUrl returns "" in that case.
    return ((file != null) && (file.length() > 0) && (file.equals(getCurrentUrl())));
  }
  /**
   * Reports NONE when the cache service is not bound.
   */
  private CacheStatus getCacheStatus(String file) {
    if (audioCacheService != null) {
      return audioCacheService.getStatus(file);
    }
    return CacheStatus.NONE;
  }
  private void setStatusText(String statusText) {
    if (statusView == null)
      statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null)
      statusView.setText(statusText);
  }
  /**
   * Show the cache status of a file.
   */
  private void updateCacheStatus(String file) {
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(file);
      setStatusIcon(status);
    }
  }
  /**
   * Update play progress using saved position from persistent cache.
   */
  private void updateSeekProgress(String file) {
    // Without the cache service the seek bar is left as it is. A saved position of zero or less
    // resets it to 0 and "0:00".
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(file);
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          String positionString = TimeFormatter.format(progress);
          setCurrentTimeText(positionString);
        }
      } else {
        resetProgress();
      }
    }
  }
  private void setTotalTimeText(String timeString) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(timeString);
  }
  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(timeString);
  }
  /**
   * Looked up lazily because onStop clears the field, and the view must be found again after a
   * restart.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    return seekBar;
  }
  /** Test if the current playlist is being played. */
  private boolean isPlaylistPlaying() {
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }
  /** Test if the current open track is the playlist's current track. */
  private boolean isCurrentTrack() {
    return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
  }
  /** Test if the open track is the service's current track. */
  private boolean isCurrentTrackPlaying() {
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
  }
  /** Pause the open track, if it is the service's current track. */
  private void pausePlayback() {
    boolean isPlaying = false;
    // Pauses only when the service plays this playlist and is on the open track, the same test as
    // isCurrentTrackPlaying.
    isPlaying = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
    if (isPlaying) {
      if (audioCacheService != null)
        audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
      Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(startIntent);
    }
  }
  /**
   * Returns 0 when the seek bar view cannot be found.
   */
  private int getSeekProgress() {
    int seekPos = 0;
    if (getSeekBar() != null) {
      seekPos = seekBar.getProgress();
    }
    return seekPos;
  }
  /**
   * Returns an empty string when there is no playlist or no item at trackIndex.
   */
  private String getCurrentUrl() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
      return "";
    }
    return "";
  }
  private void hideDownloadProgress() {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    if (downloadProgress != null)
      downloadProgress.setVisibility(View.GONE);
  }
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean isOldVisible = gotoTrackItem.isVisible();
      // The item shows only while the service plays this playlist and the open track is not the
      // playlist's current one. It offers a jump to the track being played.
      boolean isVisible = (audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack());
      if (isOldVisible != isVisible) {
        gotoTrackItem.setVisible(isVisible);
        // The menu is rebuilt only when visibility actually changes.
        supportInvalidateOptionsMenu();
      }
    }
  }
  /**
   * Recomputes the download, cancel and delete items and invalidates the menu only if one of them
   * changed. Without the cache service or a playlist, all three are hidden.
   */
  private void updateMenuItems() {
    boolean refresh = false;
    if ((audioCacheService != null) && (playlist != null)) {
      String url = getCurrentUrl();
      AudioItem currentTrack = playlist.getItem(trackIndex);
      // Downloading makes sense only for a remote track that is not yet cached. The delete item
      // uses the opposite cache test below.
      boolean downloadAllowed = (currentTrack != null) && (currentTrack.isRemote()) && (!audioCacheService.isCached(url));
      if (downloadItem != null) {
        boolean isOldVisible = downloadItem.isVisible();
        boolean newVisible = (downloadAllowed) && (canDownload(url));
        if (isOldVisible != newVisible) {
          downloadItem.setVisible(newVisible);
          refresh = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean isOldVisible = cancelDownloadItem.isVisible();
        // Here cancel shows only while DOWNLOADING. onPrepareOptionsMenu, which runs after each
        // invalidate, also shows it for QUEUED.
        boolean newVisible = (downloadAllowed) && (isDownloading(url));
        if (isOldVisible != newVisible) {
          cancelDownloadItem.setVisible(newVisible);
          refresh = true;
        }
      }
      if (deleteItem != null) {
        boolean isOldVisible = deleteItem.isVisible();
        boolean newVisible = (currentTrack != null) && (currentTrack.isRemote()) && (audioCacheService.isCached(getCurrentUrl()));
        if (isOldVisible != newVisible) {
          deleteItem.setVisible(newVisible);
          refresh = true;
        }
      }
    } else {
      if ((downloadItem != null) && (downloadItem.isVisible())) {
        downloadItem.setVisible(false);
        refresh = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
        cancelDownloadItem.setVisible(false);
        refresh = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible())) {
        deleteItem.setVisible(false);
        refresh = true;
      }
    }
    if (refresh)
      supportInvalidateOptionsMenu();
  }
  /**
   * Makes the buttons, blinking and status text match the service's current state. Playing
   * refreshes the seek bar, and Paused blinks. Stopped resets progress. Preparing shows
   * "buffering" for an uncached remote track and returns without setting a status icon, and any
   * other state changes nothing further.
   */
  private void syncPlayerState() {
    if (audioService == null) {
      return;
    }
    boolean isPlaying = audioService.isPlaying();
    updatePlayPauseButtons(isPlaying);
    CacheStatus status = null;
    PlaybackState state = audioService.getState();
    if (state == PlaybackState.Playing) {
      // setupSeekBar also restarts the one-second progress loop, which stopped when playback last
      // paused.
      setupSeekBar();
      stopBlinking();
      status = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
    } else if (state == PlaybackState.Paused) {
      startBlinking();
      status = CacheStatus.PAUSED;
    } else if (state == PlaybackState.Stopped) {
      resetProgress();
      stopBlinking();
      status = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
    } else if (state == PlaybackState.Preparing) {
      stopBlinking();
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if ((item != null) && (item.isRemote())) {
          boolean cached = (audioCacheService != null) && (audioCacheService.isCached(item.uri));
          if (!cached) {
            setStatusText(getString(R.string.buffering));
          }
          return;
        }
        return;
      }
      return;
    } else {
      return;
    }
    setStatusIcon(status);
  }
  /**
   * Reset the playback progress.
   */
  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  /**
   * Set up the SeekBar for the currently playing track.
   */
  private void setupSeekBar() {
    // The view is always looked up again here, unlike in getSeekBar, so a fresh layout after
    // onStop is picked up.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if ((seekBar != null) && (audioService != null)) {
      boolean matchingPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
      boolean matchingTrack = (matchingPlaylist) && (audioService.trackIndex == trackIndex);
      // Live values come from the service only when it is prepared and on the open track.
      // Otherwise the position saved in the cache is shown, with the maximum left as showTrack set
      // it.
      if ((audioService.isPrepared()) && (matchingTrack))
      {
        int maxPosition = audioService.getDuration();
        seekBar.setMax(maxPosition);
        int currentPosition = audioService.getPosition();
        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);
          String timeText = TimeFormatter.format(currentPosition);
          setCurrentTimeText(timeText);
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
        // Restarts the progress loop, which stops whenever the service stops playing.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
      else
      {
        AudioItem item = null;
        if (playlist != null)
          item = playlist.getItem(trackIndex);
        if ((audioCacheService != null) && (item != null)) {
          int progress = audioCacheService.getProgress(item.uri);
          if (progress > 0) {
            seekBar.setProgress(progress);
            String timeString = TimeFormatter.format(progress);
            setCurrentTimeText(timeString);
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        else
        {
          // Without the cache service or an item, the bar goes to 0 but the current time text is
          // left unchanged.
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags are handled. The updater's own setProgress calls also reach this
          // callback with fromUser false and are ignored, which avoids a seek loop.
          if (fromUser) {
            if (audioService != null) {
              boolean matchingPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
              boolean matchingTrack = (matchingPlaylist) && (audioService.trackIndex == trackIndex);

              if (matchingTrack) {
                // The service seeks only when it is on the open track. Otherwise the drag only
                // moves the bar, and playTrack later sends that position as SEEK_TO.
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
              // The dragged position is saved per URL, so reopening the episode starts from it.
              if (audioCacheService != null)
                audioCacheService.setProgress(getCurrentUrl(), progress);
            }
          }
        }
      });
      // The pause button shows only when the service is playing the open track.
      boolean playing = (audioService.isPlaying()) && (matchingTrack);
      updatePlayPauseButtons(playing);
    }
  }
  private void startBlinking() {
    if (progressTimer != null) {
      progressTimer.start();
    }
  }
  private void stopBlinking() {
    // Stopping requires the time view. It is forced visible so that a stop in mid-blink never
    // leaves it hidden.
    if ((progressTimer != null) && (currentTimeView != null)) {
      progressTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected final void applyThemeColors(int background, int accentColor) {
    // A background of -1 leaves the header and controls backgrounds unchanged; the accent is still
    // applied.
    if (background != -1) {
      headerColor = background;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(headerColor);
      }
      LinearLayout headerView = (LinearLayout)findViewById(R.id.episode_header);
      if (headerView != null)
        headerView.setBackgroundColor(headerColor);
    }
    applyThemeColor(accentColor);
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
    return "Podcast Episode";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Podcast39672_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return adsHelper.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed() {
    // The activity is finished before the default back handling runs.
    finish();
    super.onBackPressed();
  }
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Item ids 11 to 19 are the ones onCreateContextMenu adds. Cases that return true skip the
    // analytics event below, while the break cases record it.
    switch (menuItem.getItemId()) {
    default:
      return super.onContextItemSelected(menuItem);
    case 16:
      if (isCurrentTrackPlaying()) {
        // Pause is sent only when the service is on the open track.
        pausePlayback();
      }
      return true;
    case 14:
      // Forces streaming for this choice, whatever the preferred play mode is.
      playTrack(PlayMode.STREAM);

      break;
    case 15:
      playTrack(playbackMode);

      break;
    case 17:
      if (isPlaylistPlaying()) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;
    case 18:
      if (isPlaylistPlaying()) {
        // isPlaylistPlaying has already checked that audioService is not null.
        audioService.seekTo(0);
        if ((audioCacheService != null) && (playlist != null)) {
          AudioItem item = playlist.getCurrentItem();
          if (item != null) {
            // The saved position is cleared for the playlist's current item, which can differ from
            // the open track. The seek bar is reset only when the open track is the one playing.
            audioCacheService.setProgress(item.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      return true;
    case 12:
      if (audioCacheService != null) {
        // The second argument is false: download only, without playback when it finishes.
        audioCacheService.startDownload(getCurrentUrl(), false);
      } else {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
        startService(intent);
      }
      return true;
    case 13:
      if (audioCacheService != null) {
        audioCacheService.cancelDownload(getCurrentUrl());
      }
      return true;
    case 19:
      if (audioCacheService != null) {
        audioCacheService.deleteItem(getCurrentUrl());
      } else {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
        startService(intent);
      }
      return true;
    case 11:
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          // A fresh request code keeps this PendingIntent distinct from ones built earlier for
          // other tracks.
          int requestCode = RequestCodes.next();
          PendingIntent autoplayIntent = Podcast39672.buildPlaybackPendingIntent(this, playlist, trackIndex, item.title, requestCode);
          if (audioCacheService != null)
            audioCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, autoplayIntent);
          else {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
            startService(intent);
          }
          // With an item the case breaks and records the analytics event. Without a playlist or an
          // item it returns true without one.
          break;
        }
      }
      return true;
    }
    Analytics.logEvent("Podcast Episode", "Play", "Podcast39672");
    return true;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Obtained before onStart registers the receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Podcast39672_activity_title);
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.episode_controls);
      musicControlsStub.setInflatedId(-1);
      // The episode controls are inflated into the stub. If inflation returns no view, the stub is
      // hidden.
      View musicControlsView = musicControlsStub.inflate();
      if (musicControlsView == null)
        musicControlsStub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(playListener);
      // The play button, the pause button and the buttons area all open the same context menu.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }
    if (podcastIndex == -1) {
      podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672");
    }
    // The restored trackIndex is shown by onStart once the playlist has been loaded there.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");

      if ((playlist != null) && (trackIndex != -1)) {
        showTrack(trackIndex);
      }
    }

    if ((playlist != null) && (trackIndex == -1)) {
      Intent intent = getIntent();

      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast39672_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }

    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    setVolumeControlStream(3);
    // -1 takes the accent colour from the toolbar theme.
    applyThemeColor(-1);
  }
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    // Without the cache service or a playlist the menu gets only its header title, because each
    // entry depends on the cache state.
    if ((audioCacheService == null) || (playlist == null)) {
      return;
    }
    AudioItem item = playlist.getItem(trackIndex);
    // A remote track not yet in the cache: download and cancel entries are offered alongside
    // stream, pause and stop.
    if ((item != null) && (item.isRemote()) && (!audioCacheService.isCached(getCurrentUrl()))) {
      if ((downloadsEnabled) && (canDownload(getCurrentUrl()))) {
        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

        addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }

      if (isQueuedOrDownloading(getCurrentUrl())) {
        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      }

      String url = getCurrentUrl();
      boolean shouldStream = false;
      if (audioCacheService != null) {
        CacheStatus status = audioCacheService.getStatus(url);
        // Stream is offered only when nothing is already streaming, downloading, downloaded,
        // playing or paused for this URL.
        shouldStream = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED);
      }
      if (shouldStream) {
        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
      }

      if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
    }
    else if (audioService == null) {
      // isCurrentTrackPlaying is false while the service is unbound, so this always adds Play
      // without calling the service.
      if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
    }
    else {
      if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
      if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
      if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
    }

    // Rewind is offered only when the bar shows a position past 0.
    if ((seekBar != null) && (seekBar.getProgress() > 0)) {
      addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    }

    // Delete is offered for any cached file.
    if (audioCacheService.isCached(getCurrentUrl()))
      addMenuItem(menu, 19, R.string.audio_context_menu_delete);
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Kept so that updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu can change their
    // visibility later.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // With sharing turned off, the share item is removed from the inflated menu.
      menu.removeItem(R.id.share);
    }
    return super.createOptionsMenu(inflater, menu);
  }
  @Override
  public void onDestroy() {
    // Stops the blink timer so that it does not keep posting to a destroyed activity.
    progressTimer.stop();
    super.onDestroy();
  }
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      // The intent is stored so that a later onStart reading getIntent sees this TRACK_INDEX and
      // not the first one.
      setIntent(intent);
      Playlist cachedPlaylist = Podcast39672_PlaylistManager.getCurrentPlaylist();
      if (cachedPlaylist != null) {
        // The manager's current playlist replaces this one only when it is not null.
        playlist = cachedPlaylist;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      // A missing extra gives -1 and keeps the open track.
      if (index != -1)
        showTrack(index);
    }
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
    default:
      return super.onOptionsItemSelected(item);
    case R.id.download:
      if (audioCacheService != null) {
        audioCacheService.startDownload(getCurrentUrl(), false);
      } else {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
        startService(intent);
      }
      return true;
    case R.id.cancel_download:
      if (audioCacheService != null)
        audioCacheService.cancelDownload(getCurrentUrl());
      return true;
    case R.id.delete:
      if (audioCacheService != null) {
        audioCacheService.deleteItem(getCurrentUrl());
      } else {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
        startService(intent);
      }
      return true;
    case R.id.stop:
      if (isPlaylistPlaying()) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;
    case R.id.rewind:
      if (isPlaylistPlaying()) {
        audioService.seekTo(0);
        if ((audioCacheService != null) && (playlist != null)) {
          AudioItem playingItem = playlist.getCurrentItem();
          if (playingItem != null) {
            audioCacheService.setProgress(playingItem.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      return true;
    case R.id.share: {
      // Shared text: title, then artist, album and date in parentheses, then the URL. For example,
      // "Ep" by "A" with an unparseable date gives "Ep (A) <uri>". With only an unparseable date
      // it gives "Ep () <uri>".
      String title = "";
      String toolbarTitle = getTitle().toString();
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {
          title = trackItem.title;
          String artist = trackItem.artist;
          String album = trackItem.album;
          String date = trackItem.date;
          boolean haveArtist = (artist != null) && (artist.length() > 0);
          boolean haveAlbum = (album != null) && (album.length() > 0);
          boolean haveDate = (date != null) && (date.length() > 0);
          if ((haveArtist) || (haveAlbum) || (haveDate)) {
            title = title + " (";
            if (haveArtist) {
              title = title + artist;
              if (haveAlbum)
                title = title + ", " + album;
              if (haveDate) {
                Date d = DateParser.parse(date);
                if (d != null)
                  title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
            else if (haveAlbum) {
              title = title + album;
              if (haveDate) {
                Date d = DateParser.parse(date);
                if (d != null)
                  title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
            else if (haveDate) {
              Date d = DateParser.parse(date);
              if (d != null)
                title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            title = title + ")";
          }

          title = title + " ";
          title = title + trackItem.uri;
        }
        // Whenever a playlist exists, the built title replaces the toolbar title, even when it
        // stayed empty because no item was found.
        toolbarTitle = title;
      }

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, toolbarTitle));
      startActivity(intent);

      return true;
    }
    case R.id.goto_current_track: {
      int msg = -1;
      if (playlist != null) {
        // Jumps to the playlist's current track. With no current track, or no playlist, a toast
        // explains why instead.
        int currentTrack = playlist.getCurrentIndex();
        if (currentTrack != -1)
          showTrack(currentTrack);
        else
          msg = R.string.no_current_track;
      }
      else {
        msg = R.string.error_no_playlist;
      }
      if (msg != -1) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }
      return true;
    }
    case R.id.preferences: {
      Intent intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      return true;
    }
    }
  }
  @Override
  public void onPause() {
    super.onPause();
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu is invalidated and recomputes every item from scratch. It also
    // honours downloadsEnabled, which updateMenuItems ignores.
    if (gotoTrackItem != null) {
      if ((playlist != null) && (audioService != null)) {
        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        // Shown when the service plays this playlist on a track other than the open one.
        gotoTrackItem.setVisible((playlistMatch) && (currentTrack != -1) && (currentTrack != trackIndex));
      } else {
        gotoTrackItem.setVisible(false);
      }
    }

    if ((downloadsEnabled) && (audioCacheService != null) && (playlist != null)) {
      String url = getCurrentUrl();
      AudioItem currentTrack = playlist.getItem(trackIndex);
      boolean downloadAllowed = (currentTrack != null) && (currentTrack.isRemote()) && (!audioCacheService.isCached(url));

      if (downloadItem != null) {
        downloadItem.setVisible((downloadAllowed) && (canDownload(url)));
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible((downloadAllowed) && (isQueuedOrDownloading(url)));
      }

      if (deleteItem != null)
        deleteItem.setVisible((currentTrack != null) && (currentTrack.isRemote()) && (audioCacheService.isCached(getCurrentUrl())));
    }
    else
    {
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
    super.onSaveInstanceState(outState);
    // Restored in onCreate under the same key.
    outState.putInt("Track", trackIndex);
  }
  @Override
  public void onStart() {
    super.onStart();

    // A playlist adopted from the service or from onNewIntent is kept; otherwise the manager's
    // current one is used.
    if (playlist == null) {
      playlist = Podcast39672_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // A restored or already open track takes priority over the intent's TRACK_INDEX.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }

    playbackMode = PodcastPreferences.getPlayMode(this);

    // The audio service is bound without being started. startAudioService starts it later, when
    // playback is requested.
    if ((!serviceConnected) && (!serviceBindRequested)) {
      serviceBindRequested = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started and then bound, so it outlives this binding.
    if ((!cacheBound) && (!cacheBindRequested)) {
      cacheBindRequested = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound) {
      if (audioCacheService != null) {
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast39672_cache.dat");
      }
    }

    // Each receiver is created and registered only if onStop cleared it, so the registrations are
    // never doubled.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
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
      filter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    // Runs last, after the playlist and track are set. If the service is not connected yet, it
    // does nothing, and audioConnection calls it on connect.
    setupSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The cache is saved before the service reference is cleared below.
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (serviceConnected) {
      unbindService(audioConnection);
      serviceConnected = false;
      // Both flags are cleared so the next onStart binds again.
      serviceBindRequested = false;
      audioService = null;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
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
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // The cached views are dropped so they are looked up again after a restart.
    statusView = null;
    seekBar = null;
  }
  /**
   * Click handler for the pause button and for the buttons area while playing.
   */
  final class PauseClickListener
          implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }

    private PauseClickListener()
    {
    }
  }

  /**
   * Click handler for the play button and for the buttons area while not playing. It plays in the
   * preferred mode and records the event.
   */
  final class PlayClickListener
          implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      playTrack(playbackMode);

      Analytics.logEvent("Podcast Episode", "Play", "Podcast39672");
    }

    private PlayClickListener()
    {
    }
  }

  /**
   * Follows download progress, cancellation and errors for the open track's URL. Broadcasts about
   * other URLs are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public FileDownloaderReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
          long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
          long max = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
          // With a known total, the status shows "x of y" and the bar is scaled through
          // toProgressUnits. Without a total, only the bytes so far are shown and the bar is left
          // as it is.
          if (max > 0L) {
            String bytesLabel = TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusText(bytesLabel);
            int progressKb = TimeFormatter.toProgressUnits(progress);
            int maxKb = TimeFormatter.toProgressUnits(max);
            if (downloadProgress == null)
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            if (downloadProgress != null) {
              downloadProgress.setMax(maxKb);
              downloadProgress.setProgress(progressKb);
              // The bar hides once progress reaches the maximum. For example, 500 of 1000 units
              // stays visible, and 1000 of 1000 hides it.
              downloadProgress.setVisibility(progressKb < maxKb ? View.VISIBLE : View.GONE);
            }
          } else {
            setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
          setStatusIcon(CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
          String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            // Without a message, the generic error label is shown.
            setStatusIcon(CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Mirrors cache changes for the open track's URL: download finished, deletion, cancellation,
   * errors and status changes.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Only loads of this screen's two cache files refresh the menu.
        if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast39672_cache.dat")))) {
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
          updateMenuItems();
        }
      } else if (("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
          // A finished download or an already cached file hides the bar and marks the status
          // DOWNLOADED.
          hideDownloadProgress();
          updateMenuItems();
          setStatusIcon(CacheStatus.DOWNLOADED);
          if ((audioCacheService != null) && (playlist != null)) {
            // The playback position is stored together with DOWNLOADED, so playing from the new
            // file resumes where the stream was. The value is -1 when there is no service on this track, and
            // then only the status is set.
            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (position != -1)
              audioCacheService.setProgressWithStatus(url, position, CacheStatus.DOWNLOADED);
            else
              audioCacheService.setStatus(url, CacheStatus.DOWNLOADED);
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
          // The "deleted" text shows for 4500 ms. Then the status is rebuilt from the service
          // state or the cache, and the menu is refreshed.
          setStatusText(context.getString(R.string.status_deleted));
          if (handler != null)
          {
            handler.postDelayed(new Runnable() {
              @Override
              public final void run() {
                if (audioService != null) {
                  if (audioService.isPlaying())
                    setStatusIcon(CacheStatus.PLAYING);
                  else if (audioService.isPaused())
                    setStatusIcon(CacheStatus.PAUSED);
                  else if (audioCacheService != null) {
                    setStatusIcon(audioCacheService.getStatus(getCurrentUrl()));
                  }
                }
                else {
                  if (audioCacheService != null) {
                    setStatusIcon(audioCacheService.getStatus(getCurrentUrl()));
                  }
                }

                updateMenuItems();
              }
            }
                    , 4500L);
          }
          Toast.makeText(Podcast39672_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
          setStatusIcon(CacheStatus.CANCELLED);
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
          String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusIcon(CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        // This action names the file in its FILE extra rather than in FROM_URI.
        if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUrl()))) {
          String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
          if (statusString != null) {
            // The extra must hold the exact name of a CacheStatus constant; valueOf throws for any
            // other string.
            CacheStatus status = CacheStatus.valueOf(statusString);
            setStatusIcon(status);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Keeps the controls in step with the audio service: playback state, position, track changes and
   * errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      PlaybackState state;
      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
        // Acts only on player type 2 broadcasts. The playlist's current index must equal the open
        // track, and the broadcast item must be that same item.
        if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()))) {
          // The STATE extra must name a PlaybackState constant exactly.
          state = PlaybackState.valueOf(stateString);
          updatePlayPauseButtons(state == PlaybackState.Playing);

          CacheStatus status = null;
          if (state == PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            status = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
          } else if (state == PlaybackState.Paused) {
            startBlinking();
            status = CacheStatus.PAUSED;
          } else if (state == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            status = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
          } else if (state == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if ((item != null) && (item.isRemote())) {
                boolean cached = (audioCacheService != null) && (audioCacheService.isCached(item.uri));
                if (!cached) {
                  setStatusText(getString(R.string.buffering));
                }
                // Preparing returns before setStatusIcon, so a "buffering" text set here stays in
                // place until a later state arrives.
                return;
              }
              return;
            }
            return;
          } else {
            return;
          }
          setStatusIcon(status);
          // When playback starts, the goto-track item is refreshed too.
          if (state == PlaybackState.Playing)
            updateGotoTrackItem();
        } else {
          // A broadcast about another player or track resets this screen to a stopped look.
          resetProgress();
          updatePlayPauseButtons(false);

          stopBlinking();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        // Only positions for the open track's URL move the bar.
        if (isCurrentFile(file)) {
          int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          if (audioCacheService != null)
            audioCacheService.setProgress(file, position);
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Nothing to update for now-playing text.
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
        int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
        // The screen follows the service to its new track, but only while the service plays this
        // playlist.
        if (isPlaylistPlaying() && track != trackIndex)
          showTrack(track);
      } else if (("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) && (audioService != null)) {
        // Errors are shown only while the service is bound.
        setStatusIcon(CacheStatus.ERROR);
      }
    }
  }
}
