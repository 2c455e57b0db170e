/*
 * Shows one episode of a podcast playlist and drives its playback, download, cache cleanup and
 * sharing from the options menu, the long-press context menu and the play/pause buttons. onStart
 * binds an audio playback service and an audio cache service and registers three local broadcast
 * receivers, and onStop undoes all of it, so either service reference can be null at any moment
 * and each helper checks before use. Service broadcasts are filtered to the shown track
 * (trackIndex, resolved to a URI by getCurrentFile) and fed into shared helpers that set the
 * status text, seek bar, button state and menu visibility. The cache service keeps a playback
 * position per URI, which the seek bar restores and play() sends to the service as the starting
 * point.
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

public class Podcast24930_Episode extends AndromoActivity
{
  /**
   * Gates the download entries of both the options menu and the context menu; it starts true.
   */
  private static boolean downloadEnabled = true;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager broadcastManager;
  private int backgroundColor;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private TextView statusText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private MenuItem gotoCurrentTrackItem;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Index into playlist of the episode on screen, or -1 before any track is shown; showTrack sets
   * it only for an index that yields an item, and it is saved under "Track" across recreation.
   */
  private int trackIndex = -1;
  /**
   * Refreshed from the podcast preferences in every onStart; it decides in play() whether an
   * uncached remote episode is streamed or downloaded first.
   */
  private PlayMode playMode = PlayMode.STREAM;
  private Playlist playlist;
  private boolean showShareButton = true;
  private static AndromoActivity.AdGate licenseChecker = new AndromoActivity.AdGate();
  /**
   * Fallback tint for the controls, used when applyColors cannot resolve a toolbar theme.
   */
  private int textColor = 0xdfffffff;
  /**
   * True only once onServiceConnected received a non-null audio service; audioBindPending is set
   * as soon as bindService is called, so a second onStart or play() does not bind again before the
   * connection arrives. onStop clears both.
   */
  private boolean audioServiceConnected;
  private boolean audioBindPending;
  private AudioService audioService;
  /**
   * Set in onServiceConnected even when the bound reference turns out null, so only
   * audioCacheService itself tells whether cache calls are possible.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindPending;
  private AudioCacheService audioCacheService;
  /**
   * Flipped on every blink tick to alternate the current time text between visible and invisible.
   */
  private boolean blinkVisible;


  /**
   * The cache status wins unless it is NONE; the passed status is only the fallback. Example:
   * playing an episode whose cache entry is DOWNLOADED shows DOWNLOADED, while one with no cache
   * entry, or with no cache service bound, shows the given PLAYING.
   */
  private CacheItem.CacheStatus resolveStatus(String url, CacheItem.CacheStatus streamingStatus)
  {
    CacheItem.CacheStatus status = this.audioCacheService != null ? this.audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
    if (status == CacheItem.CacheStatus.NONE)
    {
      status = streamingStatus;
    }
    return status;
  }


  /**
   * startService keeps the service alive past this activity's binding. If not yet connected, the
   * seek bar is set up later by onServiceConnected; when already connected it is set up right
   * away.
   */
  private void startAudioService(Intent intent)
  {
    this.startService(intent);
    if (! this.audioServiceConnected)
    {
      this.audioBindPending = true;
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      setupSeekBar();
    }
  }


  /**
   * Adds the entry only when no item with that id is present yet, so one id appears at most once
   * in the menu.
   */
  private static void addMenuItem(ContextMenu menu, int id, int labelId)
  {
    if (menu.findItem(id) == null)
    {
      menu.add(Menu.NONE, id, Menu.NONE, labelId);
    }
  }


  /**
   * The status view is looked up lazily and cached until onStop clears it. STOPPED and READY blank
   * the line; any other status shows its own label.
   */
  private void setStatusText(CacheItem.CacheStatus status)
  {
    if (this.statusText == null)
    {
      this.statusText = (TextView)findViewById(R.id.status_text);
    }
    if (this.statusText != null)
    {
      switch (status)
      {
        case STOPPED:
        case READY:
          this.statusText.setText("");
          break;

        default:
          this.statusText.setText(status.getLabel(this));
      }
    }
  }


  /**
   * Does nothing unless the shown index is valid. The service first receives this playlist and
   * player type, then the item is routed: local files and assets play at once; remote non-live
   * items play from the cached file if one exists, else stream in STREAM mode, else start a
   * download. Every PLAY intent carries the seek bar's position as SEEK_TO, and that position is
   * saved in the cache first so the resume point survives.
   */
  private void play(PlayMode playMode)
  {
    if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex))
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        // The same value 2 goes out as the PLAYER_TYPE extra and is what the STATE_CHANGED handler
        // and onServiceConnected compare against before treating service state as this screen's.
        this.audioService.playerType = 2;
        this.audioService.setActive(true);
      }
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      if (audioItem != null)
      {
        if (audioItem.isLocalFile() || audioItem.isAsset())
        {
          Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
          // The seek bar's progress is in milliseconds, so a user drag before pressing play makes
          // playback start there.
          int seekPosition = this.getSeekPosition();
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
          if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(audioItem.uri, seekPosition);
          }
          setStatusText(CacheItem.CacheStatus.PLAYING);
          startAudioService(intent);
        }
        else if (! (audioItem.isLiveStream() || ! audioItem.isRemote()))
        {
          if (this.audioCacheService != null)
          {
            if (this.audioCacheService.hasLocalFile(audioItem.uri))
            {
              Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
              int seekTo = this.getSeekPosition();
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
              this.audioCacheService.setProgress(audioItem.uri, seekTo);
              // The label stays STREAMING when the service is already streaming this same URI,
              // otherwise PLAYING.
              CacheItem.CacheStatus status = (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
              setStatusText(status);
              startAudioService(intent);
            }
            else if (playMode == PlayMode.STREAM)
            {
              Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
              int seekTo = this.getSeekPosition();
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
              this.audioCacheService.setProgress(audioItem.uri, seekTo);
              // The reverse choice of the cached branch: PLAYING only when the service is already
              // playing this URI from a local file, otherwise STREAMING.
              CacheItem.CacheStatus status = (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
              setStatusText(status);
              startAudioService(intent);
            }
            else if (canDownload(audioItem.uri))
            {
              String fromUri = audioItem.uri;
              if (fromUri != null && fromUri.length() > 0)
              {
                if (StorageUtils.isExternalStorageAvailable())
                {
                  // The position is saved before the download starts, and the true argument is the
                  // one startDownload takes here in play mode, unlike the plain menu download that
                  // passes false.
                  this.audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                  if (! this.audioCacheService.startDownload(fromUri, true))
                  {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                }
                else
                {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }


  /**
   * Exactly one of the play and pause buttons is visible, and the surrounding buttons view gets
   * the listener of the visible one, so tapping anywhere in it does what the shown button does.
   */
  private void updateControls(boolean isPlaying)
  {
    if (this.playButton == null)
    {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.buttonsView == null)
    {
      this.buttonsView = findViewById(R.id.buttons);
    }
    if (this.buttonsView != null)
    {
      View.OnClickListener listener = isPlaying ? this.pauseClickListener : this.playClickListener;
      this.buttonsView.setOnClickListener(listener);
    }
    if (this.playButton != null)
    {
      this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }


  /**
   * False without a cache service; otherwise true for any status other than QUEUED, DOWNLOADING,
   * DOWNLOADED and PLAYING, so a cancelled or failed download can be requested again.
   */
  private boolean canDownload(String url)
  {
    if (this.audioCacheService == null)
    {
      return false;
    }
    CacheItem.CacheStatus status = this.audioCacheService.getStatus(url);
    return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
  }


  /**
   * An index with no item is ignored and trackIndex keeps its old value. trackIndex is assigned
   * before anything else because every later helper reads the shown episode through
   * getCurrentFile. The refresh order matters: updateProgress restores the saved position first
   * and refreshPlayerState may then replace it with the live one from the service.
   */
  private void showTrack(int trackIndex)
  {
    if (this.playlist != null)
    {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null)
      {
        this.trackIndex = trackIndex;
        String title = audioItem.title;
        String summary = audioItem.description;
        // The artist section is never filled in on this screen
        String artist = "";
        String timeElapsed = "";
        Date publicationDate = null;
        String publicationDateString = audioItem.date;
        if (publicationDateString != null && publicationDateString.length() > 0)
        {
          // A parseable date becomes a span relative to now at minute resolution with abbreviated
          // units and month; an unparseable one is shown as the raw string.
          publicationDate = DateParser.parse(publicationDateString);
          Date now = new Date();
          if (publicationDate != null)
          {
            timeElapsed = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(),  now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else
          {
            timeElapsed = publicationDateString;
          }
        }
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(title);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex == -1 || this.playlist == null)
        {
          if (trackText != null)
          {
            trackText.setVisibility(View.GONE);
          }
        }
        else
        {
          // The number shown is one-based: index 2 in a 10-item playlist passes 3 and 10 to the
          // x_of_y string.
          String numberText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
          if (trackText != null)
          {
            trackText.setText(numberText);
            trackText.setVisibility(View.VISIBLE);
          }
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (timeElapsed == null || timeElapsed.length() <= 0)
        {
          if (dateText != null)
          {
            dateText.setVisibility(View.GONE);
          }
        }
        else
        {
          if (dateText != null)
          {
            dateText.setText(timeElapsed);
            dateText.setVisibility(View.VISIBLE);
          }
        }
        TextView summaryText = (TextView)findViewById(R.id.description_text);
        if (summaryText != null)
        {
          // Only a null description gets the placeholder text; an empty one is shown as empty.
          summaryText.setText(summary == null ? this.getString(R.string.no_description) : summary);
        }
        TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
          if (artistLabel != null)
          {
            artistLabel.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistLabel != null)
          {
            artistLabel.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        refreshStatus(audioItem.uri);
        // The progress bar stays only while the cache reports DOWNLOADING for this URI; during a
        // running download the next PROGRESS broadcast shows and updates it again.
        if (this.getItemStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
        {
          hideDownloadProgress();
        }
        // Duration is in seconds and the seek bar works in milliseconds: 1800 seconds shows as
        // total time from formatSeconds and sets the maximum to 1,800,000. With no duration the
        // previous maximum stays until setupSeekBar takes it from the prepared service.
        if (audioItem.duration > 0)
        {
          this.setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
          if (this.getSeekBar() != null)
          {
            this.seekBar.setMax(audioItem.duration * 1000);
          }
        }
        updateProgress(audioItem.uri);
        this.updateGotoButton();
        this.updateMenuItems();
        this.refreshPlayerState();
        String action = "Show Track";
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", action, title);
      }
    }
  }


  /**
   * Counts only an active download; isQueuedOrDownloading below also counts a queued one.
   */
  private boolean isDownloading(String url)
  {
    if (this.audioCacheService == null)
    {
      return false;
    }
    return (this.audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
  }


  private boolean isQueuedOrDownloading(String url)
  {
    if (this.audioCacheService == null)
    {
      return false;
    }
    CacheItem.CacheStatus status = this.audioCacheService.getStatus(url);
    return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
  }


  /**
   * Null and empty URIs never match, so a broadcast with no file cannot match the empty string
   * getCurrentFile returns when no track is shown.
   */
  private boolean isCurrentFile(String fromUri)
  {
    return (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.getCurrentFile()));
  }


  /**
   * NONE when no cache service is bound, which is the same value used when the cache has no entry.
   */
  private CacheItem.CacheStatus getItemStatus(String fileName)
  {
    return (this.audioCacheService != null) ? this.audioCacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE;
  }


  /**
   * Free text for the status line, used where no status constant fits: buffering, download
   * progress, error details and the deleted notice.
   */
  private void setStatusMessage(String message)
  {
    if (this.statusText == null)
    {
      this.statusText = (TextView)findViewById(R.id.status_text);
    }
    if (this.statusText != null)
    {
      this.statusText.setText(message);
    }
  }


  private void refreshStatus(String url)
  {
    if (this.audioCacheService != null)
    {
      this.setStatusText(this.audioCacheService.getStatus(url));
    }
  }


  /**
   * Without a cache service nothing changes, not even a reset. Positions are in milliseconds: a
   * saved 95000 puts the bar at 95000 and the time text at TimeFormatter's form of it.
   */
  private void updateProgress(String fileName)
  {
    int progress = 0;
    if (this.audioCacheService != null)
    {
      progress = this.audioCacheService.getProgress(fileName);
      // A saved position of 0 resets the seek bar and the time text to the start.
      if (progress > 0 && this.getSeekBar() != null)
      {
        this.seekBar.setProgress(progress);
        this.setCurrentTime(TimeFormatter.format(progress));
      }
      else
      {
        this.resetProgress();
      }
    }
  }


  private void setTotalTime(String timeText)
  {
    if (this.totalTimeText == null)
    {
      this.totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (this.totalTimeText != null)
    {
      this.totalTimeText.setText(timeText);
    }
  }


  private void setCurrentTime(String timeText)
  {
    if (this.currentTimeText == null)
    {
      this.currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (this.currentTimeText != null)
    {
      this.currentTimeText.setText(timeText);
    }
  }


  /**
   * Lazily found; onStop drops the reference so the next start looks the view up again.
   */
  private SeekBar getSeekBar()
  {
    if (this.seekBar == null)
    {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    return this.seekBar;
  }


  /**
   * True when the service holds the same playlist, whatever track it is on and whether or not it
   * is playing.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }


  /**
   * Compares the playlist's own current index with the shown track, without asking the service.
   */
  private boolean isCurrentTrack()
  {
    return (this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex);
  }


  /**
   * True when the service holds this playlist and its track index is the shown one; it does not
   * check whether playback is running.
   */
  private boolean isPlayingCurrentTrack()
  {
    return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex);
  }


  /**
   * Acts only when the service is on the shown track. The cache entry is marked PAUSED before the
   * PAUSE intent is sent; buttons and blinking follow when the service's STATE_CHANGED broadcast
   * arrives.
   */
  private void pausePlayback()
  {
    if (this.audioService != null && this.playlist != null)
    {
      boolean isCurrentTrack = (this.playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex);
      if (isCurrentTrack)
      {
        if (this.audioCacheService != null)
        {
          this.audioCacheService.setStatus(this.getCurrentFile(), CacheItem.CacheStatus.PAUSED);
        }
        startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
      }
    }
  }


  /**
   * Milliseconds from the seek bar, or 0 when the view cannot be found.
   */
  private int getSeekPosition()
  {
    int seekPosition = 0;
    if (this.getSeekBar() != null)
    {
      seekPosition = seekBar.getProgress();
    }
    return seekPosition;
  }


  /**
   * Returns the empty string, never null, when there is no playlist or the index yields no item;
   * callers compare and pass this value to the cache as is.
   */
  private String getCurrentFile()
  {
    String fileName = "";
    if (this.playlist != null)
    {
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      if (audioItem != null)
      {
        fileName = audioItem.uri;
      }
    }
    return fileName;
  }


  private void hideDownloadProgress()
  {
    if (this.downloadProgress == null)
    {
      this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }
    if (this.downloadProgress != null)
    {
      this.downloadProgress.setVisibility(View.GONE);
    }
  }


  /**
   * Here newVisible holds the item's present visibility and oldVisible the wanted one. The item
   * should show when the service holds this playlist and its current track is not the shown one;
   * the menu is invalidated only on an actual change, so frequent broadcasts do not rebuild it
   * each time.
   */
  private void updateGotoButton()
  {
    if (this.gotoCurrentTrackItem != null)
    {
      boolean newVisible = this.gotoCurrentTrackItem.isVisible();
      boolean oldVisible = (this.audioService != null && this.trackIndex != -1 && this.isPlayingThisPlaylist() && ! this.isCurrentTrack());
      if (newVisible != oldVisible)
      {
        this.gotoCurrentTrackItem.setVisible(oldVisible);
        this.supportInvalidateOptionsMenu();
      }
    }
  }


  /**
   * Keeps the download, cancel and delete items in step with broadcasts between menu openings,
   * flipping only items whose visibility changes and invalidating the menu once at the end if any
   * did. With no cache service or playlist all three are hidden.
   */
  private void updateMenuItems()
  {
    boolean shouldInvalidateMenu = false;
    if (this.audioCacheService != null && this.playlist != null)
    {
      String fileName = this.getCurrentFile();
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      boolean canDownloadItem = (audioItem != null && audioItem.isRemote());
      // Parsed as (item present and not remote) or a local file exists: a local episode, or a
      // remote one already cached, offers no download.
      if (audioItem != null && ! audioItem.isRemote() || this.audioCacheService.hasLocalFile(fileName))
      {
        canDownloadItem = false;
      }
      if (this.downloadItem != null)
      {
        boolean newVisible = this.downloadItem.isVisible();
        // As in updateGotoButton, newVisible is the present visibility and oldVisible the wanted
        // one.
        boolean oldVisible = canDownloadItem && this.canDownload(fileName);
        if (newVisible != oldVisible)
        {
          this.downloadItem.setVisible(oldVisible);
          shouldInvalidateMenu = true;
        }
      }
      if (this.cancelDownloadItem != null)
      {
        boolean newVisible = this.cancelDownloadItem.isVisible();
        boolean oldVisible = canDownloadItem && this.isDownloading(fileName);
        if (newVisible != oldVisible)
        {
          this.cancelDownloadItem.setVisible(oldVisible);
          shouldInvalidateMenu = true;
        }
      }
      if (this.deleteItem != null)
      {
        boolean newVisible = this.deleteItem.isVisible();
        // Delete is offered only for a remote episode whose file is in the cache; local files and
        // assets cannot be deleted here.
        boolean oldVisible = (audioItem != null && audioItem.isRemote()) && this.audioCacheService.hasLocalFile(this.getCurrentFile());
        if (newVisible != oldVisible)
        {
          this.deleteItem.setVisible(oldVisible);
          shouldInvalidateMenu = true;
        }
      }
    }
    else
    {
      if (this.downloadItem != null && this.downloadItem.isVisible())
      {
        this.downloadItem.setVisible(false);
        shouldInvalidateMenu = true;
      }
      if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible())
      {
        this.cancelDownloadItem.setVisible(false);
        shouldInvalidateMenu = true;
      }
      if (this.deleteItem != null && this.deleteItem.isVisible())
      {
        this.deleteItem.setVisible(false);
        shouldInvalidateMenu = true;
      }
    }
    if (shouldInvalidateMenu)
    {
      this.supportInvalidateOptionsMenu();
    }
  }


  /**
   * Applies the service's current state to this screen without waiting for a broadcast, with the
   * same mapping as the STATE_CHANGED handler: playing sets up the seek bar and stops blinking,
   * paused blinks, stopped resets the position, preparing shows buffering for a remote episode
   * that has no cached file.
   */
  private void refreshPlayerState()
  {
    if (this.audioService != null)
    {
      this.updateControls(this.audioService.isPlaying());
      AudioService.PlaybackState playbackState = this.audioService.getState();
      if (playbackState == AudioService.PlaybackState.Playing)
      {
        this.setupSeekBar();
        this.stopBlink();
        this.setStatusText(this.resolveStatus(this.getCurrentFile(), CacheItem.CacheStatus.PLAYING));
      }
      else if (playbackState == AudioService.PlaybackState.Paused)
      {
        this.startBlink();
        this.setStatusText(CacheItem.CacheStatus.PAUSED);
      }
      else if (playbackState == AudioService.PlaybackState.Stopped)
      {
        this.resetProgress();
        this.stopBlink();
        this.setStatusText(this.resolveStatus(this.getCurrentFile(), CacheItem.CacheStatus.STOPPED));
      }
      else if (playbackState == AudioService.PlaybackState.Preparing)
      {
        this.stopBlink();
        if (this.playlist != null)
        {
          AudioItem activeItem = this.playlist.getItem(this.trackIndex);
          if (activeItem != null && activeItem.isRemote() && (this.audioCacheService == null || ! this.audioCacheService.hasLocalFile(activeItem.uri)))
          {
            this.setStatusMessage(this.getString(R.string.buffering));
          }
        }
      }
    }
  }


  /**
   * Puts the bar at the start and the time text at "0:00"; the saved position in the cache is left
   * untouched.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
    {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (this.seekBar != null)
    {
      this.seekBar.setProgress(0);
    }
    this.setCurrentTime("0:00");
  }


  /**
   * Always looks the view up again and does nothing until both the view and the service exist.
   * When the prepared service is on the shown track, maximum and position come from it in
   * milliseconds and a one-second updater starts while it plays; otherwise the position saved in
   * the cache is restored. The change listener is replaced on every call, and the pause button
   * shows only while this very track plays.
   */
  private void setupSeekBar()
  {
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null && this.audioService != null)
    {
      boolean isCurrentTrack = (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex);
      if (this.audioService.isPrepared() && isCurrentTrack)
      {
        int max = this.audioService.getDuration();
        this.seekBar.setMax(max);
        int progress = this.audioService.getPosition();
        String progressText = "0:00";
        if (progress > 0)
        {
          this.seekBar.setProgress(progress);
          progressText = TimeFormatter.format(progress);
        }
        else
        {
         this. seekBar.setProgress(0);
        }
        this.setCurrentTime(progressText);
        // A duration of 0 or less leaves the total at "0:00" rather than formatting it.
        int mediaLength = this.audioService.getDuration();
        String totalText = "0:00";
        if (mediaLength > 0)
        {
          totalText = TimeFormatter.format(mediaLength);
        }
        this.setTotalTime(totalText);
        if (this.audioService.isPlaying())
        {
          // Starts the progressUpdater chain, which reposts itself each second for as long as the
          // service keeps playing.
          this.seekBar.postDelayed(this.progressUpdater, 1000);
        }
      }
      else
      {
       AudioItem audioItem = null;
        if (this.playlist != null)
        {
          audioItem = this.playlist.getItem(this.trackIndex);
        }
        if (this.audioCacheService != null && audioItem != null)
        {
          int position = this.audioCacheService.getProgress(audioItem.uri);
          String positionText = "0:00";
          if (position > 0)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
          }
          this.setCurrentTime(positionText);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onStopTrackingTouch(SeekBar touchedSeekBar)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar touchedSeekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar changedSeekBar, int progress, boolean fromUser)
        {
          // Only user drags act. The service seeks only if it is on the shown track; in every case
          // the new position is shown and saved in the cache, so a later play() starts from it.
          if (fromUser && audioService != null)
          {
            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
            if (isCurrentTrack)
            {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(getCurrentFile(), progress);
            }
          }
        }
      });
      // Unlike refreshPlayerState, this also requires the service to be on the shown track before
      // the pause button appears.
      this.updateControls(audioService.isPlaying() && isCurrentTrack);
    }
  }


  /**
   * The timer is created with the activity, so the null check only guards the calls.
   */
  private void startBlink()
  {
    if (this.blinkTimer != null)
    {
      this.blinkTimer.start();
    }
  }


  /**
   * Makes the time text visible again so a blink stopped mid-cycle cannot leave it hidden; nothing
   * happens before the time view has been found.
   */
  private void stopBlink()
  {
    if (this.blinkTimer != null && this.currentTimeText != null)
    {
      this.blinkTimer.stop();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }
  }


  @Override
  public String[] getActivityClasses()
  {
    // Activity class names come from a string array resource and are handed to the base activity.
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected String getActivityType()
  {
    return "Podcast Episode";
  }


  @Override
  protected String getActivityTitle()
  {
    return getString(R.string.Podcast24930_activity_title);
  }


  @Override
  protected boolean shouldShowAds()
  {
    // Ads depend on the shared static gate, queried with "none".
    return licenseChecker.isAllowed(this, "none");
  }


  @Override
  protected void setContentLayout()
  {
    setContentView(R.layout.audio_episode_main);
  }


  @Override
  protected boolean isHomeActivity()
  {
    return true;
  }


  /**
   * A background of -1 leaves the stored background and views as they are; otherwise both the
   * controls bar and the episode header take it. Text color is handled by applyColors either way.
   */
  @Override
  protected void applyThemeColors(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      this.backgroundColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.backgroundColor);
      }
      LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
      if (episodeHeader != null)
      {
        episodeHeader.setBackgroundColor(this.backgroundColor);
      }
    }
    this.applyColors(textColor);
  }


  /**
   * SRC_IN tinting keeps each icon's shape from its alpha and paints it in the text color. When
   * the toolbar theme attribute resolves to id 0, the stored textColor is left unchanged.
   */
  private void applyColors(int textColor)
  {
    // -1 means: take the text color from the toolbar theme
    if (textColor == -1)
    {
      int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (id != 0)
      {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
      }
    }
    else
    {
      this.textColor = textColor;
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null)
    {
      playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null)
    {
      pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(this.textColor);
    }
    TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null)
    {
      statusText.setTextColor(this.textColor);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(this.textColor);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null)
    {
      trackText.setTextColor(this.textColor);
    }
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null)
    {
      dateText.setTextColor(this.textColor);
    }
  }


  @Override
  public void onBackPressed()
  {
    // The activity is finished before the default back handling runs.
    this.finish();
    super.onBackPressed();
  }


  /**
   * The episode controls layout is inflated into the music_controls stub; NO_ID lets the inflated
   * root keep its own id, which applyThemeColors looks up later. Play, pause and the buttons
   * container are registered for the context menu, so a long press opens the menu built in
   * onCreateContextMenu. Tap listeners are the fields initialised at construction, so they already
   * exist here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Podcast24930_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }


    if (this.playButton == null)
    {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playClickListener);
      this.registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      this.registerForContextMenu(this.pauseButton);
    }
    if (this.buttonsView == null)
    {
      this.buttonsView = findViewById(R.id.buttons);
    }
    if (this.buttonsView != null)
    {
      this.registerForContextMenu(this.buttonsView);
    }
    if (this.podcastId == -1)
    {
      // Resolves this podcast's index by class name when none was set; it labels the analytics
      // events sent from showTrack.
      this.podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930");
    }
    if (savedInstanceState != null)
    {
      // Restores the index saved in onSaveInstanceState; onStart shows that track again once a
      // playlist is present.
      this.trackIndex = savedInstanceState.getInt("Track");
      if (this.playlist != null && this.trackIndex != -1)
      {
        this.showTrack(this.trackIndex);
      }
    }
    if (this.playlist != null && this.trackIndex == -1)
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
       this.playlist = Podcast24930_PlaylistManager.getCurrentPlaylist();
        this.showTrack(trackIndex);
      }
    }
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, layout);
    // Makes the hardware volume keys control the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    this.applyColors(-1);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // References to the four toggled items are kept so updateMenuItems and updateGotoButton can
    // change them between menu preparations. The share item is forced onto the action bar with its
    // icon, or removed when sharing is off.
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    if (this.showShareButton)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }


  /**
   * Recomputes visibility from scratch each time the menu is prepared. The go-to item needs a
   * current track that exists and differs from the shown one; cancel counts both queued and
   * running downloads; without downloadEnabled, a cache service or a playlist, all three download
   * items are hidden.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (this.gotoCurrentTrackItem != null)
    {
      if (this.playlist != null && this.audioService != null)
      {
        boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentTrack = this.playlist.getCurrentIndex();
        this.gotoCurrentTrackItem.setVisible(isPlayingPlaylist && currentTrack != -1 && currentTrack != this.trackIndex);
      }
      else
      {
        this.gotoCurrentTrackItem.setVisible(false);
      }
    }
    if (downloadEnabled && this.audioCacheService != null && this.playlist != null)
    {
      String fileName = this.getCurrentFile();
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      boolean canDownloadItem = (audioItem != null && audioItem.isRemote());
      if (audioItem != null && ! audioItem.isRemote() || this.audioCacheService.hasLocalFile(fileName))
      {
        canDownloadItem = false;
      }
      if (this.downloadItem != null)
      {
        this.downloadItem.setVisible(canDownloadItem && this.canDownload(fileName));
      }
      if (this.cancelDownloadItem != null)
      {
        this.cancelDownloadItem.setVisible(canDownloadItem && this.isQueuedOrDownloading(fileName));
      }
      if (this.deleteItem != null)
      {
        this.deleteItem.setVisible((audioItem != null && audioItem.isRemote()) && this.audioCacheService.hasLocalFile(this.getCurrentFile()));
      }
    }
    else
    {
      if (this.downloadItem != null)
      {
        this.downloadItem.setVisible(false);
      }
      if (this.cancelDownloadItem != null)
      {
        this.cancelDownloadItem.setVisible(false);
      }
      if (this.deleteItem != null)
      {
        this.deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Ids 11 to 19 are those added in onCreateContextMenu. Cases 14 and 15, and case 11 when it
   * found an item, break out to log a Play event; every other case returns without logging.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int menuItemId = item.getItemId();
    Intent intent = null;
    // Item ids as added in onCreateContextMenu
    switch (menuItemId)
    {
      case 11:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(this.trackIndex);
          if (audioItem != null)
          {
            // Each download-and-play asks RequestCodes for a new request code for its pending play
            // intent.
            int requestCode = RequestCodes.next();
            PendingIntent autoplayIntent = Podcast24930.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);
            if (this.audioCacheService != null)
            {
              // With the cache service bound it is called directly; otherwise the same request
              // goes out as a DOWNLOAD intent with the URI, autoplay flag and pending intent as
              // extras, which also starts the service.
              this.audioCacheService.startDownloadWithAutoplay(this.getCurrentFile(), false, true, autoplayIntent);
            }
            else
            {
              intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(intent);
            }
            break;
          }
        }
        return true;
      case 12:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownload(this.getCurrentFile(), false);
        }
        else
        {
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case 13:
        if (this.audioCacheService != null)
        {
          // Cancelling works only through a bound cache service; without one nothing happens.
          this.audioCacheService.cancelDownload(this.getCurrentFile());
        }
        return true;
      case 14:
        // Item 14 always streams, ignoring the play mode preference; item 15 follows the
        // preference.
        play(PlayMode.STREAM);
        break;
      case 15:
        play(this.playMode);
        break;
      case 16:
        if (this.isPlayingCurrentTrack())
        {
          this.pausePlayback();
        }
        return true;
      case 17:
        if (this.isPlayingThisPlaylist())
        {
          Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      case 18:
        if (this.isPlayingThisPlaylist())
        {
          // Rewind resets the saved position of the playlist's current item, which can differ from
          // the shown one, and moves the bar only when the service is on the shown track.
          this.audioService.seekTo(0);
          if (this.audioCacheService != null && this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getCurrentItem();
            if (audioItem != null)
            {
              this.audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (this.getSeekBar() != null && this.isPlayingCurrentTrack())
          {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }
        }
        return true;
      case 19:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.deleteItem(this.getCurrentFile());
        }
        else
        {
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
          startService(intent);
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    String action = "Play";
    Analytics.logEvent("Podcast Episode", action, "Podcast24930");
    return true;
  }

  /**
   * A tap on play uses the preference play mode and logs a Play event; pause sends no event.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      play(playMode);
      String action = "Play";
      Analytics.logEvent("Podcast Episode", action, "Podcast24930");
    }
  }

  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      pausePlayback();
    }
  }

  /**
   * Initialised during construction, before onCreate registers them on the buttons.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();


  /**
   * The header is always set; the entries need both a cache service and a playlist. A remote
   * episode with no cached file gets download, cancel, stream, pause and stop entries as its cache
   * status allows; any other episode gets play, pause and stop. Rewind appears when the seek bar
   * is past 0 and delete when a cached file exists.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null)
    {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (this.audioCacheService == null || this.playlist == null)
    {
      return;
    }
    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
    if (audioItem != null && audioItem.isRemote() && ! this.audioCacheService.hasLocalFile(this.getCurrentFile()))
    {
      if (downloadEnabled && this.canDownload(this.getCurrentFile()))
      {
        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }
      if (this.isQueuedOrDownloading(this.getCurrentFile()))
      {
        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      }
      boolean showStreamButton = false;
      String fromUri = this.getCurrentFile();
      if (this.audioCacheService != null)
      {
        CacheItem.CacheStatus status = this.audioCacheService.getStatus(fromUri);
        // Stream is offered only when the cache status is none of streaming, downloading,
        // downloaded, playing or paused.
        showStreamButton = !(status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED);
      }
      if (showStreamButton)
      {
        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
      }
      if (isPlayingCurrentTrack() && this.audioService.isPlaying())
      {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
      if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
      {
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
    }
    else
    {
      if (this.audioService == null)
      {
        if (! (isPlayingCurrentTrack() && this.audioService.isPlaying()))
        {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      }
      else
      {
        // Play is offered unless the shown track is playing now; pause only while it plays; stop
        // while it plays or is paused.
        if (! (isPlayingCurrentTrack() && this.audioService.isPlaying()))
        {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        if (isPlayingCurrentTrack() && this.audioService.isPlaying())
        {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
        {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
    }
    if (this.seekBar != null && seekBar.getProgress() > 0)
    {
      addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    }
    if (this.audioCacheService.hasLocalFile(this.getCurrentFile()))
    {
      addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }


  /**
   * The playlist manager's current playlist replaces this one when it has one. An intent without
   * TRACK_INDEX keeps the shown track.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      this.setIntent(intent);
      Playlist loadedPlaylist = Podcast24930_PlaylistManager.getCurrentPlaylist();
      if (loadedPlaylist != null)
      {
        this.playlist = loadedPlaylist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1)
      {
        this.showTrack(trackIndex);
      }
    }
  }


  /**
   * Preferences and share break out to start an activity with the built intent; every other
   * handled item returns on its own.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent = null;
    switch (item.getItemId())
    {
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;
      // Same steps as context item 18: the service seeks to 0, the playlist's current item loses
      // its saved position, and the bar moves only when the service is on the shown track.
      case R.id.rewind:
        if (this.isPlayingThisPlaylist())
        {
          this.audioService.seekTo(0);
          if (this.audioCacheService != null && this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getCurrentItem();
            if (audioItem != null)
            {
              this.audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (this.getSeekBar() != null && this.isPlayingCurrentTrack())
          {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }
        }
        return true;
      case R.id.stop:
        if (this.isPlayingThisPlaylist())
        {
          Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      case R.id.delete:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.deleteItem(this.getCurrentFile());
        }
        else
        {
          Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
          startService(deleteIntent);
        }
        return true;
      case R.id.download:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownload(this.getCurrentFile(), false);
        }
        else
        {
          Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFile());
          downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;
      case R.id.cancel_download:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.cancelDownload(this.getCurrentFile());
        }
        return true;
        // Builds "title (artist, album, date) uri" from whichever parts exist. Example: no artist,
        // album "Sunday", parseable date gives "title (Sunday, <short date>) uri"; with none of
        // the three it is "title uri". Without a playlist the activity title is shared; with a
        // playlist but no item, shareText stays empty and that is what goes out.
        case R.id.share:
          // Share text: "title (artist, album, date) url"
          String shareText = "";
          String share = this.getTitle().toString();
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null)
            {
              String title = audioItem.title;
              String artist = audioItem.artist;
              String album = audioItem.album;
              String rfc2822Date = audioItem.date;
              boolean hasArtist = (artist != null && artist.length() > 0);
              boolean hasAlbum = (album != null && album.length() > 0);
              boolean hasDate = (rfc2822Date != null && rfc2822Date.length() > 0);
              if (hasArtist || hasAlbum || hasDate)
              {
                String details = title + " (";
                Date date;
                if (hasArtist)
                {
                  details += artist;
                  if (hasAlbum)
                  {
                    details += ", " + album;
                  }
                  if (hasDate)
                  {
                    date = DateParser.parse(rfc2822Date);
                    if (date != null)
                    {
                      details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                }
                else if (hasAlbum)
                {
                  details += album;
                  if (hasDate)
                  {
                    date = DateParser.parse(rfc2822Date);
                    if (date != null)
                    {
                      details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                }
                else if (hasDate)
                {
                  date = DateParser.parse(rfc2822Date);
                  if (date != null)
                  {
                    details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                title = details + ")";
              }
              shareText = title + " " + audioItem.uri;
            }
            share = shareText;
          }
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          // The text is wrapped in the listening_to string and sent as plain text through the
          // system share chooser flow of ACTION_SEND.
          intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, share));
          break;
      case R.id.goto_current_track:
        if (this.playlist != null)
        {
          // Jumps to the playlist's current track; -1 means there is none and a toast says so.
          int currentTrack = this.playlist.getCurrentIndex();
          if (currentTrack != -1)
          {
            this.showTrack(currentTrack);
          }
          else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
    this.startActivity(intent);
    return true;
  }


  @Override
  public void loadAds()
  {
    // Reloads the banner into the same layout that onCreate filled.
    super.loadAds();
    LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }
  
  
  /**
   * Notifies us when the available cache contents have changed
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every branch first checks that the broadcast's URI is the shown episode's, so events for
      // other episodes leave this screen untouched.
      final String action = intent.getAction();
      String fromUri;
      String errorMessage;
      CacheItem.CacheStatus status;
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
      {
        final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Reacts to either of the two cache files this activity selects and merges when binding
        // the cache service.
        if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24930_cache.dat")))
        {
          updateMenuItems();
        }
      }
     else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        final String downloadingUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (downloadingUri != null && downloadingUri.length() > 0 && downloadingUri.equals(getCurrentFile()))
        {
          updateMenuItems();
        }
      }         
     else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        {
          // A finished download, or one found already cached, hides the bar, refreshes the menu
          // and marks the entry DOWNLOADED.
          hideDownloadProgress();
          updateMenuItems();
          setStatusText(CacheItem.CacheStatus.DOWNLOADED);
          // Store the new status together with the current playback position, if there is one
          if (audioCacheService != null && playlist != null)
          {
            // -1 marks "no position known". Without the audio service on this track, only the status is
            // stored and any saved position is left as it was.
            int progress = -1;
            if (isPlayingCurrentTrack())
            {
              progress = audioService.getPosition();
            }
            // When the service is on this track its live position is stored together with the
            // status, for example 61000 with DOWNLOADED.
            if (progress != -1)
            {
              audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
            }
            else
            {
              audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
      {
       fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        {
          // The deleted notice shows at once and is replaced 4.5 seconds later by the live state:
          // PLAYING or PAUSED from the service, otherwise the cache's status for the shown file.
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null)
          {
            handler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                if (audioService != null)
                {
                  if (audioService.isPlaying())
                  {
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                  }
                  else if (audioService.isPaused())
                  {
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                  }
                  else if (audioCacheService != null)
                  {
                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                  }
                }
                else
                {
                  if (audioCacheService != null)
                  {
                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                  }
                }
                updateMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast24930_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
      {
       fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        {
          setStatusText(CacheItem.CacheStatus.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
      {
       fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        {
          errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
          {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else
          {
            setStatusText(CacheItem.CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
       // This broadcast names the file in the FILE extra, not FROM_URI.
       fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        {
          String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
          if (statusText != null)
          {
            // A status name that is not a constant of CacheStatus makes valueOf throw.
            status = CacheItem.CacheStatus.valueOf(statusText);
            setStatusText(status);
            updateMenuItems();
          }
        }
      }
    }
  }


  /**
   * Receives playback state, position, track and error broadcasts from the audio service
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      String fromUri;
      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
      {
        fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        // Positions arrive in milliseconds; the bar and time text follow them and the cache stores
        // each one, so the last reported position is what the screen restores later.
        if (isCurrentFile(fromUri))
        {
          int progressMilliseconds = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(progressMilliseconds);
            setCurrentTime(TimeFormatter.format(progressMilliseconds));
          }
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(fromUri, progressMilliseconds);
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
      {
        final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
        // State is accepted only from player type 2 and only when the playlist's current track is
        // the shown one and the same item the service reports. Anything else resets the bar, shows
        // the play button and stops blinking.
        if (playerType == 2 && playlist != null && audioItem != null &&
        		playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()))
        {
          // An unknown state name makes valueOf throw.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          updateControls(playbackState == AudioService.PlaybackState.Playing);
          if (playbackState == AudioService.PlaybackState.Playing)
          {
            setupSeekBar();
            stopBlink();
            CacheItem.CacheStatus statusToSet = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            setStatusText(statusToSet);
            updateGotoButton();
          }
          else if (playbackState == AudioService.PlaybackState.Paused)
          {
            startBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
          }
          else if (playbackState == AudioService.PlaybackState.Stopped)
          {
            resetProgress();
            stopBlink();
            CacheItem.CacheStatus statusToSet = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            setStatusText(statusToSet);
          }
          else if (playbackState == AudioService.PlaybackState.Preparing)
          {
            stopBlink();
            if (playlist != null)
            {
              AudioItem activeItem = playlist.getItem(trackIndex);
              if (activeItem != null && activeItem.isRemote() && (audioCacheService == null || ! audioCacheService.hasLocalFile(activeItem.uri)))
              {
                  setStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
        else
        {
          resetProgress();
          updateControls(false);
          stopBlink();
        }
      } 
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
      {
        final int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
        // Follows the service to its new track, but only when it plays this playlist and the index
        // differs from the shown one.
        if (isPlayingThisPlaylist() && trackIndex != Podcast24930_Episode.this.trackIndex)
        {
          showTrack(trackIndex);
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
      {
        if (audioService != null)
        {
          setStatusText(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  
  /**
   * Receives download progress, cancellation and error broadcasts
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      String fromUri;
      String errorMessage;
      int progressValue;
      int maxValue;
      if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        {
          // Sizes are longs in bytes; with a known total they are converted by toProgressUnits for
          // the bar, which stays visible only until progress reaches its maximum. An unknown total
          // of 0 shows a byte count only and leaves the bar as it was.
          long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
          if (totalBytes > 0)
          {
            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            progressValue = TimeFormatter.toProgressUnits(progressBytes);
            maxValue = TimeFormatter.toProgressUnits(totalBytes);
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            if (downloadProgress != null)
            {
              downloadProgress.setMax(maxValue);
              downloadProgress.setProgress(progressValue);
              downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
            }
          }
          else
          {
            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        {
          setStatusText(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
      {
        fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        {
          errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
          {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else
          {
            setStatusText(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  // Toggles the current time text on and off while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      // Nothing toggles until the time view has been found, which setCurrentTime does on first
      // use.
      if (currentTimeText != null)
      {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = ! blinkVisible;
      }
    }
  });


  private Runnable progressUpdater = new Runnable()
  {
    // Repaints position every second from the service, but only while it is on the shown track.
    // The chain ends once playback is no longer playing; a paused service gets one final repaint,
    // and setupSeekBar starts a new chain.
    public void run()
    {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
      {
        boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        if (isCurrentTrack)
        {
          int progress = audioService.getPosition();
          if (progress > 0)
          {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };


  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder hands over the service through serviceRef; a null result returns early and
      // leaves the connection flag false.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      if (audioService == null)
      {
        return;
      }
      audioServiceConnected = true;
      setupSeekBar();
      // Playlist reconciliation: if the service holds the same playlist, this screen adopts the
      // service's instance so both see one current index; if it holds a different one that is not
      // preparing, playing or paused, it receives ours; if it holds none or an empty one, it
      // receives ours.
      if (playlist != null)
      {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(currentPlaylist))
          {
            playlist = currentPlaylist;
          }
          else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing && currentPlaylist.playbackState != AudioService.PlaybackState.Paused)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        supportInvalidateOptionsMenu();
        // Paused playback of the shown item resumes the time text blinking right after binding.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
            audioService.state == AudioService.PlaybackState.Paused)
        {
          AudioItem nowPlayingItem = playlist.getCurrentItem();
          if (nowPlayingItem != null && nowPlayingItem.isSameAs(audioService.getCurrentItem()))
          {
            startBlink();
          }
        }
      }
      else
      {
        // With no playlist of its own, this screen adopts the service's playlist when it was
        // started by player type 2 and its owner matches this activity's class name exactly or by
        // contained owner name, then shows its current track.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
        {
          String activityClassName = Podcast24930_Episode.this.getClass().getName();
          if (activityClassName.equals(currentPlaylist.activityClassName))
          {
            playlist = currentPlaylist;
            showTrack(playlist.getCurrentIndex());
          }
          else if (activityClassName.contains(currentPlaylist.ownerName))
          {
            playlist = currentPlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the references are dropped; nothing rebinds until the next onStart.
      audioServiceConnected = false;
      audioService = null;
    }
  };


  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      if (audioCacheService != null)
      {
        // The shared cache file is selected and the podcast's own cache file merged in, the same
        // pair the LOADED broadcast is checked against.
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast24930_cache.dat");
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            refreshStatus(audioItem.uri);
            // The saved position is restored only when the service is not on the shown track;
            // otherwise setupSeekBar shows the live position.
            if (audioService == null || (! (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)))
            {
              updateProgress(audioItem.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };


  /**
   * Stays -1 until onCreate resolves it from this class's name.
   */
  int podcastId = -1;
  /**
   * Created with the activity, so it posts to the looper of the thread that constructs it; used
   * for the delayed status refresh after a delete.
   */
  private Handler handler = new Handler();


  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onStart()
  {
    // The shown track comes from the kept trackIndex, or else from the launching intent's
    // TRACK_INDEX; a missing playlist is taken from the playlist manager first.
    super.onStart();
    if (playlist == null)
    {
     playlist = Podcast24930_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null)
    {
      int trackIndex = -1;
      if (this.trackIndex != -1)
      {
        trackIndex = this.trackIndex;
        showTrack(trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1)
          {
            showTrack(trackIndex);
          }
        }
      }
    }
    this.playMode = PodcastPreferences.getPlayMode(this);
    // The audio service is only bound here, with a START intent and player type 2; play() is what
    // also starts it.
    if (! this.audioServiceConnected && ! this.audioBindPending)
    {
      this.audioBindPending = true;
      Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
      startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (! this.cacheServiceBound && ! this.cacheBindPending)
    {
      this.cacheBindPending = true;
      Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      this.startService(cacheIntent);
      // BIND_IMPORTANT raises the cache service's priority while bound. When the binding survived,
      // the cache files are selected and merged again instead.
      bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheServiceBound && audioCacheService != null)
    {
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24930_cache.dat");
    }
    // Each receiver is registered once per start, through the local broadcast manager, and
    // unregistered in onStop.
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
      }
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
      }
    }
    // Does nothing until the audio service has connected; onServiceConnected calls it again.
    this.setupSeekBar();
  }


  @Override
  public void onStop()
  {
    super.onStop();
    // The cache save is requested before unbinding, while the cache service reference is still
    // held.
    AudioCacheService.requestSaveCache(this, this.audioCacheService);
    if (this.audioServiceConnected)
    {
      // Flags are cleared together with the references so the next onStart binds afresh.
      unbindService(this.audioConnection);
      this.audioServiceConnected = false;
      this.audioBindPending = false;
      this.audioService = null;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      this.cacheBindPending = false;
      this.audioCacheService = null;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.fileDownloaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    // Only these two cached views are dropped; the others keep their references across stop and
    // start.
    this.statusText = null;
    this.seekBar = null;
  }


  @Override
  public void onDestroy()
  {
    // Stops the blink timer before the base activity's own teardown.
    this.blinkTimer.stop();
    super.onDestroy();
  }


  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onCreate under the same "Track" key.
    outState.putInt("Track", this.trackIndex);
  }


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
}
