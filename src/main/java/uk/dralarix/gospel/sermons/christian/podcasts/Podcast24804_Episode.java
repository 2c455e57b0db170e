/*
 * Activity that shows one episode from a playlist and lets the user play, pause, stop, rewind,
 * download or delete it. In onStart it binds to two services, a player service and a download
 * cache service, and in onStop it unbinds both. The ServiceConnection callbacks reconcile this
 * screen's playlist with the one the player already holds. Three local broadcast receivers,
 * registered in onStart and removed in onStop, turn player state, position, track, download
 * progress and cache status broadcasts into seek bar, status text, button and menu updates,
 * matching each broadcast against the track at trackIndex. Requests go to the services by direct
 * calls when they are bound, or otherwise as action intents passed to startService.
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

public class Podcast24804_Episode
        extends AndromoActivity {

  /**
   * Starts as STREAM but is read again from PodcastPreferences in each onStart. It is the mode
   * used by the play button and the context menu Play entry.
   */
  private PlayMode playerMode = PlayMode.STREAM;

  /**
   * Position in playlist of the episode on screen, or -1 before any episode is shown. Only
   * showTrack (for an index whose item exists) and state restore in onCreate change it, and
   * onSaveInstanceState keeps it under "Track".
   */
  private int trackIndex = -1;

  /**
   * Resolved once in onCreate from AppUtils.getActivityIndex and used by showTrack to build the
   * event label from the activity name.
   */
  int podcastId = -1;

  /**
   * Can be swapped for the player's own Playlist instance in onServiceConnected or onStart, so
   * that both sides read one shared current index and state.
   */
  private Playlist playlist;

  private AudioService audioService;

  /**
   * Set by the audio connection callback and cleared on disconnect or in onStop. Together with
   * audioBindPending it keeps onStart from binding a second time while a bind is in flight.
   */
  private boolean audioServiceConnected;

  private boolean audioBindPending;

  /**
   * Flipped on each blink tick, so successive ticks alternate the current-time text between shown
   * and hidden.
   */
  private boolean blinkVisible;

  private boolean showShareButton = true;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Container around the buttons. updatePlayPauseButtons swaps its click listener between play and
   * pause, so tapping anywhere on it matches the visible button.
   */
  private View buttonsView;

  private PlayClickListener playClickListener = new PlayClickListener();

  private PauseClickListener pauseClickListener = new PauseClickListener();

  private TextView statusText;

  private TextView currentTimeText;

  private TextView totalTimeText;

  private SeekBar seekBar;
  /**
   * Looked up lazily by the download receiver and hideDownloadProgress, because it may not exist
   * until the controls stub has been inflated.
   */
  private ProgressBar downloadProgress;

  private int backgroundColor;

  /**
   * Runs when the player service binds. It adopts, hands over or keeps a playlist, depending on
   * what the service is already playing.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentnam, IBinder ibind)
    {
      // The binder must be a ServiceBinder. If its reference yields no service, the callback
      // returns without marking the connection, so a later onStart can try to bind again.
      audioService = (AudioService) ((ServiceBinder) ibind).serviceRef.get();
      if (audioService == null)
      {
        return;
      }
      else
      {
        audioServiceConnected = true;
        // The seek bar and buttons are refreshed first, while the screen still has its own
        // playlist.
        refreshPlaybackUi();
        if (playlist != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // The service holds nothing, so it takes this playlist. Player type 2 is the same value
          // this screen sends as PLAYER_TYPE and requires in STATE_CHANGED broadcasts.
          if (servicePlaylist == null || servicePlaylist.size() == 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          else
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Same playlist, so the service's instance replaces the local one and its current
            // index and playback state become the screen's.
            playlist = servicePlaylist;
          }
          else
          if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
          // If the shown track is the service's current item and playback is paused, the time text
          // stops blinking and the callback ends here.
          if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
            {
              stopBlinking();
              return;
            }
          }
        } else
        {
          // With no playlist of its own, the screen takes over the service's playlist. This
          // happens only if the playlist was started by player type 2 and belongs to this activity
          // class, matched by exact class name or by owner name contained in it. The service's
          // current track is then shown.
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
          {
            String ownClassName = Podcast24804_Episode.this.getClass().getName();
            if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.ownerName))
            {
              playlist = servicePlaylist;
              showTrack(playlist.getCurrentIndex());
              return;
            }
          }
        }
        return;
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
      // The service died or was unbound by the system. Only the reference and flag are cleared,
      // and audioBindPending stays as it was.
      audioServiceConnected = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
      // The flag is set even if the reference is empty, so onStart will not bind again until
      // onStop clears it.
      cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
      cacheServiceConnected = true;
      if (cacheService != null)
      {
        // The shared cache file is loaded first and the podcast-specific file is merged into it.
        // Status and progress lookups below read the merged result.
        cacheService.loadCache("audio_cache.dat");
        cacheService.loadAndMerge("Podcast24804_cache.dat");
        if (playlist != null)
        {
          // Status text always comes from the cache. The stored position is applied only when the
          // player is not on this very track, because in that case refreshPlaybackUi and
          // POSITION_CHANGED broadcasts drive the seek bar with live values.
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null)
          {
            refreshStatus(currentItem.uri);
            boolean flag;
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            {
              flag = true;
            } else
            {
              flag = false;
            }
            if (!flag)
            {
              refreshProgress(currentItem.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
      // Clearing cacheService makes every cache-dependent helper fall back to its no-cache branch,
      // for example getItemStatus returning NONE.
      cacheServiceConnected = false;
      cacheService = null;
    }
  };

  /**
   * The runnable toggles the current-time text. With blinkVisible true it sets visibility 0
   * (View.VISIBLE) and flips the flag, so the next tick sets 4 (View.INVISIBLE). Nothing happens
   * until the text view has been looked up.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    public final void run()
    {
      if (currentTimeText != null)
      {
        TextView textview = currentTimeText;
        int i;
        if (blinkVisible)
        {
          i = 0;
        } else
        {
          i = 4;
        }
        textview.setVisibility(i);
        blinkVisible = !blinkVisible;
      }
    }

  }
  );

  /**
   * Created on the activity's main thread, so the delayed status-restore runnable posted after a
   * deletion runs on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Prefers the cache's recorded status and falls back to defaultStatus when there is no cache
   * service or the cache reports NONE. For example, NONE with default PLAYING gives PLAYING, while
   * a cached DOWNLOADED is returned as is.
   */
  private CacheItem.CacheStatus getStatusOrDefault(String fileKey, CacheItem.CacheStatus defaultStatus)
  {
    CacheItem.CacheStatus status =
            cacheService != null ? cacheService.getStatus(fileKey) : CacheItem.CacheStatus.NONE;

    return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
  }
  /**
   * A color of -1 means "take it from the theme". The toolbar theme attribute is resolved and that
   * theme's text color is used. If the attribute resolves to 0, tintColor keeps its previous
   * value. Any other color is used directly.
   */
  private void applyTintColor(int color) {
    if (color == -1) {
      int semtColor = ThemeUtils.resolveAttribute(
              this,
              R.attr.toolbar_theme
      );
      if (semtColor != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, semtColor));
        tintColor = color;
      }
    } else {
      tintColor = color;
    }

    // SRC_IN recolors the icon pixels with the tint while keeping the icon's shape and alpha.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView t;

    // The same tint is applied to the current time, status, total time, track counter and date
    // texts, skipping any that are missing from the layout.
    t = (TextView) findViewById(R.id.time_current);
    if (t != null) t.setTextColor(tintColor);

    t = (TextView) findViewById(R.id.status_text);
    if (t != null) t.setTextColor(tintColor);

    t = (TextView) findViewById(R.id.time_total);
    if (t != null) t.setTextColor(tintColor);

    t = (TextView) findViewById(R.id.track_text);
    if (t != null) t.setTextColor(tintColor);

    t = (TextView) findViewById(R.id.date_text);
    if (t != null) t.setTextColor(tintColor);
  }
  private AudioServiceReceiver audioServiceReceiver;

  private FileDownloaderReceiver fileDownloaderReceiver;

  /**
   * Receives player broadcasts (state, position, track, error) through the local broadcast manager
   * and updates the screen for the shown track.
   */
  public class AudioServiceReceiver
          extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
      {
        // Check which player is changing state
        String stateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        AudioItem currentItem =
                (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

        // Acts on a state change only if it comes from player type 2, carries an item, the
        // playlist's current index is the shown track, and the item matches that current item. Any
        // other state change falls through to the idle reset below.
        if (playerType == 2 &&
                playlist != null &&
                currentItem != null &&
                playlist.getCurrentIndex() == trackIndex &&
                currentItem.isSameAs(playlist.getCurrentItem())) {

          // The STATE extra must hold the exact name of a PlaybackState constant, since
          // Enum.valueOf throws for any other text.
          AudioService.PlaybackState newState =
                  AudioService.PlaybackState.valueOf(stateStr);

          boolean isPlaying = (newState == AudioService.PlaybackState.Playing);
          updatePlayPauseButtons(isPlaying);

          // Playing restarts the one-second progress polling through refreshPlaybackUi. The status
          // shows the cache's own status if it has one, such as DOWNLOADED, and PLAYING otherwise.
          if (newState == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startBlinking();

            CacheItem.CacheStatus cacheStatus =
                    getStatusOrDefault(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
            updateStatusText(cacheStatus);

          } else if (newState == AudioService.PlaybackState.Paused) {
            // While paused, blinking stops so the time text stays steady.
            stopBlinking();
            updateStatusText(CacheItem.CacheStatus.PAUSED);

          } else if (newState == AudioService.PlaybackState.Stopped) {
            // A stop puts the seek bar back to 0:00 before the status is updated. STOPPED is used
            // when the cache has no status, and updateStatusText shows it as blank.
            resetProgress();
            startBlinking();

            CacheItem.CacheStatus cacheStatus =
                    getStatusOrDefault(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
            updateStatusText(cacheStatus);

          } else if (newState == AudioService.PlaybackState.Preparing) {
            // "Buffering" is shown only for a remote item that is not in the cache yet. A cached
            // or local item starts without that message.
            startBlinking();

            if (playlist != null) {
              AudioItem item =
                      playlist.getItem(trackIndex);
              if (item != null && item.isRemote()) {
                if (cacheService == null || !cacheService.isCached(item.uri)) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }

          if (AudioService.PlaybackState.valueOf(stateStr) ==
                  AudioService.PlaybackState.Playing) {
            updateGotoCurrentVisibility();
          }

        } else {
          // The broadcast concerns another player or another track, so this screen returns to its
          // idle look: zero progress, play button visible and blinking time text.
          resetProgress();
          updatePlayPauseButtons(false);
          startBlinking();
        }

      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

        // The FILE extra is compared with the shown track's URI. Positions for other files are
        // ignored.
        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (isCurrentFile(file)) {

          int seekPos =
                  intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          }

          // The position is also stored in the cache, so reopening the episode later restores the
          // seek bar from getProgress.
          if (cacheService != null) {
            cacheService.setProgress(file, seekPos);
          }
        }

      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

        // Follows the player to its new track only when the service holds this screen's playlist
        // and the index differs from the one shown.
        int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
        if (index != trackIndex && isPlaylistActive()) {
          showTrack(index);
        }

      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {

        if (audioService != null) {
          updateStatusText(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }


  /**
   * Receives cache service broadcasts about loading, downloads, deletions, cancellations, errors
   * and status changes. Each one is matched to the shown track by URI before it touches the UI.
   */
  public class AudioCacheServiceReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
      {
        // A cache file has been loaded
        String loadedFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Only the two cache files this screen loads in onStart and in the cache connection
        // callback trigger a menu refresh.
        if (loadedFileName != null &&
                (loadedFileName.equals("audio_cache.dat") || loadedFileName.equals("Podcast24804_cache.dat"))) {
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
              || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        // A finished download and an "already cached" reply are handled alike: the progress bar is
        // hidden and the status reads DOWNLOADED.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          hideDownloadProgress();
          updateMenuItems();
          updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

          // Store the new status in the cache, with the current position if there is one
          if (fromUri != null) {
            if (cacheService != null && playlist != null) {
              // -1 means no audio service on this track. In that case only the status is written,
              // and the cache keeps whatever position it already holds.
              int currentPosition = -1;
              // The live position is used only when the player is on this track. For example, a
              // position of 125000 is saved together with DOWNLOADED, while -1 leaves the stored
              // position untouched.
              if (isCurrentTrackActive()) {
                currentPosition = audioService.getPosition();
              }
              if (currentPosition != -1) {
                cacheService.setProgressWithStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
              } else {
                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
      {
        // Check if it is for the current URI. If so, update the status text.
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          // The "deleted" message replaces the status for 4500 ms. The runnable then restores it
          // in this order of priority: player playing, player paused, otherwise whatever status
          // the cache reports.
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null) {
            // Restore the status text after 4.5 seconds
            handler.postDelayed(new Runnable() {
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    updateStatusText(CacheItem.CacheStatus.PAUSED);
                  } else if (cacheService != null) {
                    updateStatusText(cacheService.getStatus(getCurrentUrl()));
                  }
                } else if (cacheService != null) {
                  updateStatusText(cacheService.getStatus(getCurrentUrl()));
                }
                updateMenuItems();
              }
            }, 4500);
          }

          Toast.makeText(Podcast24804_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
        {
          // Only the status and menu change here. The download progress bar is not touched, unlike
          // the downloader's own CANCELLED broadcast.
          updateStatusText(CacheItem.CacheStatus.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
        {
          // A non-empty ERROR_MESSAGE is shown through the error_message format string. Without
          // one, the generic ERROR label is shown.
          String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
            updateStatusText(CacheItem.CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // This broadcast names the file in the FILE extra instead of FROM_URI. STATUS must be a
        // CacheStatus constant name for valueOf to succeed.
        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl()))
        {
          String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
          if (statusStr != null)
          {
            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
            updateStatusText(status);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Receives download progress, cancellation and error broadcasts from the file downloader for the
   * shown track's URI.
   */
  public class FileDownloaderReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
        {
          long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
          // A total of 0 means the size is unknown. In that case only the downloaded byte count is
          // shown and the progress bar is left as it is.
          if (totalBytes > 0)
          {
            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(
                    R.string.downloading_x_of_y_bytesize)));
            // Both byte counts go through the same conversion, so max and progress share one
            // scale. The bar stays visible while progress is below total and hides once they are
            // equal.
            int progress = TimeFormatter.toProgressUnits(progressBytes);
            int total = TimeFormatter.toProgressUnits(totalBytes);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(total);
              downloadProgress.setProgress(progress);
              downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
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
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
        {
          updateStatusText(CacheItem.CacheStatus.CANCELLED);
          // Unlike the cache service's CANCELLED broadcast, this one also hides the download
          // progress bar.
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
        {
          String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
            updateStatusText(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * ARGB text and icon tint used until applyTintColor replaces it with a theme or explicit color.
   */
  private int tintColor = 0xDFFFFFFF;

  @Override
  public final String[] getActivityClasses() {
    // Activity class names come from the string array resource activity_000_classes.
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected final String getActivityType()
  {
    return "Podcast Episode";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Podcast24804_activity_title);
  }

  @Override
  protected final boolean isHomeActivity()
  {
    // Returns true, so this screen reports itself as a home activity to the base class.
    return true;
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    // Ad display is decided by the shared AdGate for this activity, passing the key "none".
    return adGate.isAllowed(this, "none");
  }

  /**
   * Both fields are static, so every instance of this screen shares one AdGate and one download
   * switch.
   */
  private static AdGate adGate = new AdGate();

  /**
   * When false, onCreateOptionsMenu-based and context menu download entries are hidden and
   * onPrepareOptionsMenu hides download, cancel and delete.
   */
  private static boolean downloadsEnabled = true;

  /**
   * Item ids for the context menu built in onCreateContextMenu and dispatched in
   * onContextItemSelected. They must not clash with ids that the superclass handles.
   */
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_STREAM = 14;
  private static final int CONTEXT_MENU_PLAY = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_REWIND = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must be set before onStart registers the three receivers, and it is used again in onStop to
    // remove them.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Podcast24804_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their own
      // layout. If inflation yields nothing, the stub is hidden.
      viewStub.setLayoutResource(R.layout.episode_controls);
      viewStub.setInflatedId(-1);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The buttons exist only after the stub has been inflated. Registering them for a context menu
    // makes a long press open the menu from onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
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

    // Determine which podcast we are dealing with
    if (podcastId == -1) {
      podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804");
    }


    if (savedInstanceState != null)
    {
      // Restores the shown index after recreation. onStart then calls showTrack with it once the
      // playlist is fetched.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
      {
        showTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1)
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast24804_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, contentAdLayout);

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 makes applyTintColor take the tint from the toolbar theme.
    applyTintColor(-1);
  }
  private LocalBroadcastManager broadcastManager;

  /**
   * Adds the entry only if no item with that id exists yet, so building the menu again does not
   * create duplicates. All entries use group 0 and order 0.
   */
  private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes)
  {
    if (menu.findItem(id) == null) {
      menu.add(0, id, 0, titleRes);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // Entries depend on the item kind, cache state and whether the player is on this track.
    // Without a bound cache service or a playlist, only the header title is set.
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (cacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      // A remote item that is not cached can offer download, cancel, stream, pause and stop,
      // according to its cache status and the player state.
      if (item != null && item.isRemote()) {
        if (!cacheService.isCached(getCurrentUrl())) {
          // Not downloaded yet
          if (downloadsEnabled && canDownload(getCurrentUrl())) {
            addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
          }

          if (isQueuedOrDownloading(getCurrentUrl())) {
            addMenuItemIfMissing(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
          }

          // The "Stream" menu item is only shown if the current file does not have a status of "streaming",
          // "downloading", "playing", "paused" or "downloaded".
          String fileName = getCurrentUrl();
          boolean showStream = true;
          if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(fileName);
            if (status == CacheItem.CacheStatus.STREAMING ||
                    status == CacheItem.CacheStatus.DOWNLOADING ||
                    status == CacheItem.CacheStatus.DOWNLOADED ||
                    status == CacheItem.CacheStatus.PLAYING ||
                    status == CacheItem.CacheStatus.PAUSED) {
              showStream = false;
            }
          }
          if (showStream) {
            addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
          }

          // Pause is offered only while the player is playing this exact track. Stop is offered
          // while it is playing or paused.
          if (isCurrentTrackActive() && audioService.isPlaying()) {
            addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
          }

          if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
          }
        } else {
          // Already in cache
          if (audioService != null) {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
              addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }

            if (isCurrentTrackActive() && audioService.isPlaying()) {
              addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
          } else {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
              addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }
          }
        }
      } else {
        // Not a remote item
        if (audioService != null) {
          if (!isCurrentTrackActive() || !audioService.isPlaying()) {
            addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
          }

          if (isCurrentTrackActive() && audioService.isPlaying()) {
            addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
          }

          if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
          }
        } else {
          addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
        }
      }

      // Rewind appears only when the seek bar is past its start, whether that position is live or
      // restored from the cache.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
      }

      // Delete is offered for any cached URI, whether or not the item is remote.
      boolean hasFileOnDisk = cacheService.isCached(getCurrentUrl());
      if (hasFileOnDisk) {
        addMenuItemIfMissing(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }
  /**
   * Keeps references to the goto, download, cancel and delete items, so updateMenuItems and
   * updateGotoCurrentVisibility can toggle them later without rebuilding the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // Share is pinned to the action bar with its own icon when enabled. Otherwise it is removed
    // from the inflated menu.
    if (showShareButton) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stored under "Track" and read back in onCreate.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);
      // A reused instance takes the manager's current playlist if there is one. A missing
      // TRACK_INDEX (-1) leaves the shown track as it is.
      Playlist playlist = Podcast24804_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.playlist = playlist;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1) {
        showTrack(index);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Cases that return true end here. STREAM, PLAY and DOWNLOAD_AND_PLAY with an existing item
    // break out of the switch and reach the Play event logging below it.
    Intent intent;
    // Handle item selection
    switch (item.getItemId())
    {
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            int nextRequestCode = RequestCodes.next();
            // The pending intent replays this playlist and track once the download finishes, and
            // the new request code is passed along with it.
            PendingIntent playIntent = Podcast24804.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, nextRequestCode);
            // With the cache bound, the download starts directly with autoplay. Otherwise the
            // cache service is started with a DOWNLOAD action carrying the URI, the autoplay flag
            // and the pending intent.
            if (cacheService != null) {
              cacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, playIntent);
            } else {
              // Try and start the caching service first.
              intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            break;
          }
        }
        return true;

      case CONTEXT_MENU_DOWNLOAD:
        if (cacheService != null) {
          cacheService.startDownload(getCurrentUrl(), false);
        } else {
          // Try and start the caching service first.
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case CONTEXT_MENU_CANCEL_DOWNLOAD:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUrl());
        }
        return true;

      case CONTEXT_MENU_STREAM:
        // Streams regardless of the preferred mode. Play uses playerMode, which may start a
        // download instead.
        playWithMode(PlayMode.STREAM);
        break;

      case CONTEXT_MENU_PLAY:
        playWithMode(playerMode);
        break;

      case CONTEXT_MENU_PAUSE:
        if (isCurrentTrackActive()) {
          pausePlayback();
        }
        return true;

      case CONTEXT_MENU_STOP:
        if (isPlaylistActive()) {
          // Stop is sent as an action intent to the player and is skipped unless the service holds
          // this screen's playlist.
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      // Rewind seeks the player to 0 and clears the stored position of the playlist's current
      // item. The seek bar is reset only when that item is also the one on screen.
      case CONTEXT_MENU_REWIND:
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      case CONTEXT_MENU_DELETE:
        if (cacheService != null) {
          cacheService.deleteItem(getCurrentUrl());
        } else {
          // Try and start the caching service first.
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
          startService(intent);
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
    Analytics.logEvent("Podcast Episode", "Play", "Podcast24804");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only share and preferences leave intent set and break, and they reach startActivity after
    // the switch. Every other case returns on its own.
    Intent intent = null;
    switch (item.getItemId())
    {
      case R.id.share:
        // Share intent, so the user can send a web link to a friend
        String msg = "";

        // Without a playlist, the message is just the screen title.
        String podcastName = getTitle().toString();

        msg = podcastName;

        if (playlist != null) {
          msg = "";
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            msg = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String dt = audioItem.date;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (dt != null && dt.length() > 0);

            // Builds a parenthesised suffix. Title "Ep 5", artist "A", no album and a parsable
            // date give "Ep 5 (A, <short date>) <uri>". A date that cannot be parsed is dropped,
            // leaving "Ep 5 (A) <uri>".
            if (hasArtist || hasAlbum || hasDate) {
              msg += " (";
              if (hasArtist) {
                msg = msg + artist;
                if (hasAlbum) {
                  msg = msg + ", " + album;
                }
                if (hasDate) {
                  Date date = DateParser.parse(dt);
                  if (date != null) {
                    msg = msg + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasAlbum) {
                msg = msg + album;
                if (hasDate) {
                  Date date = DateParser.parse(dt);
                  if (date != null) {
                    msg = msg + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date date = DateParser.parse(dt);
                if (date != null) {
                  msg = msg + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              msg += ")";
            }
            // The episode URI is appended after a space whenever an item exists, with or without
            // the suffix.
            msg += " ";
            msg += audioItem.uri;
          }
        }

        // Share the episode as plain text
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The message is wrapped in the listening_to format string and sent as plain text through
        // ACTION_SEND.
        String listeningTo = getString(R.string.listening_to, msg);
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        break;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;

      case R.id.goto_current_track:
        int message = 0;
        if (playlist != null) {
          // Jumps to the playlist's current index. A toast explains when there is no current track
          // or no playlist.
          int position = playlist.getCurrentIndex();
          if (position != -1) {
            showTrack(position);
          } else {
            message = R.string.no_current_track;
          }
        } else {
          message = R.string.error_no_playlist;
        }
        if (message != 0) {
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.rewind:
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      case R.id.stop:
        if (isPlaylistActive()) {
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case R.id.cancel_download:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUrl());
        }
        return true;

      case R.id.download:
        if (cacheService != null) {
          cacheService.startDownload(getCurrentUrl(), false);
        } else {
          // Try and start the caching service first.
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case R.id.delete:
        if (cacheService != null) {
          cacheService.deleteItem(getCurrentUrl());
        } else {
          // Try and start the caching service first.
          intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
          startService(intent);
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
    startActivity(intent);
    return true;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The playlist comes from Podcast24804_PlaylistManager when none was set earlier, for instance
    // on first start after onCreate.
    if (playlist == null) {
      playlist = Podcast24804_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // A remembered trackIndex wins over the launch intent's TRACK_INDEX, so returning to the
      // screen keeps the episode that was last shown.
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

    // Read on every start, so a mode changed in the preferences screen applies when the user comes
    // back.
    playerMode = PodcastPreferences.getPlayMode(this);

    // Binds with the START action and player type 2. BIND_AUTO_CREATE creates the service if
    // needed, and audioBindPending blocks another bind until the callback or onStop.
    if (!audioServiceConnected && !audioBindPending) {
      audioBindPending = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceConnected && !cacheBindPending) {
      cacheBindPending = true;
      // Try and start the caching service first.
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is both started and bound, so it stays alive as a started service after
      // onStop unbinds. If it is already connected, the cache files are reloaded and merged
      // instead.
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceConnected && cacheService != null) {
      cacheService.loadCache("audio_cache.dat");
      cacheService.loadAndMerge("Podcast24804_cache.dat");
    }

    // Each receiver is created and registered only if onStop has released the previous one, so a
    // receiver is never registered twice.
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

    if (cacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) {
        broadcastManager.registerReceiver(cacheServiceReceiver, filter);
      }
    }

    // Adapt UI
    refreshPlaybackUi();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // "Go to current" is shown only when the service holds this playlist and its current index is
    // set and differs from the shown track.
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
        int position = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(playlistIsActive && (position != -1) && (position != trackIndex));
      }
      else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    if (downloadsEnabled && cacheService != null && playlist != null) {
      String uriStr = getCurrentUrl();
      AudioItem item = playlist.getItem(trackIndex);
      // Download is possible only for a remote, uncached item whose status canDownload accepts.
      // Cancel needs the item queued or downloading, and delete needs a remote item that is
      // cached.
      boolean canDownload = (item != null && item.isRemote() && !cacheService.isCached(uriStr));
      if (downloadItem != null) {
        downloadItem.setVisible(canDownload && canDownload(uriStr));
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uriStr));
      }

      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUrl()));
      }
    }
    else {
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

  private void showTrack(int index)
  {
    // An index with no item is ignored, so trackIndex never points past the playlist through this
    // method.
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A parsable date becomes a short relative span measured in minutes or larger units. An
        // unparsable one is shown as raw text, and an empty one hides the date view.
        if (item.date != null && item.date.length() > 0) {
          Date date = DateParser.parse(item.date);
          Date now = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            dateText = item.date;
          }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The counter is 1-based: index 0 in a 12-item playlist reads with 1 and 12 in the
          // x_of_y format.
          String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (trackView != null) {
            trackView.setText(trackText);
            trackView.setVisibility(View.VISIBLE);
          }
        } else if (trackView != null) {
          trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
          if (dateView != null) {
            dateView.setText(dateText);
            dateView.setVisibility(View.VISIBLE);
          }
        } else if (dateView != null) {
          dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
          // A null description shows the no_description string instead.
          descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        // The artist heading, divider line and text are shown or hidden together.
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(artist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        // Status is refreshed before the progress bar check, and the bar stays visible only while
        // the cache reports DOWNLOADING.
        refreshStatus(item.uri);
        if (getItemStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }
        // The item duration is scaled by 1000 for the seek bar: a duration of 90 gives a max of
        // 90000. Nothing changes when the duration is 0 or less.
        if (item.duration > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        refreshProgress(item.uri);
        updateGotoCurrentVisibility();
        updateMenuItems();
        // Brings the buttons, blinking and status in line with the player's present state.
        refreshPlaybackState();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
      }
    }
  }

  private boolean isDownloading(String fileName)
  {
    if (cacheService == null) return false;
    CacheItem.CacheStatus status = cacheService.getStatus(fileName);
    return (status == CacheItem.CacheStatus.DOWNLOADING);
  }

  /**
   * QUEUED counts as well as DOWNLOADING, so a download that has not started yet can still be
   * cancelled from the menus.
   */
  private boolean isQueuedOrDownloading(String fileName)
  {
    if (cacheService == null) return false;
    CacheItem.CacheStatus status = cacheService.getStatus(fileName);
    return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
  }

  private boolean isCurrentFile(String uri)
  {
    // Null or empty URIs never match, so broadcasts that lack the URI are ignored even when no
    // track is shown.
    return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
  }

  private CacheItem.CacheStatus getItemStatus(String uri)
  {
    if (cacheService != null)
    {
      // Returns NONE without a bound cache service, so callers such as showTrack hide the download
      // bar.
      return cacheService.getStatus(uri);
    }
    return CacheItem.CacheStatus.NONE;
  }

  private void setStatusMessage(String message)
  {
    // The view is looked up lazily because onStop clears statusText.
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  private void refreshStatus(String fileName)
  {
    // Without a bound cache service the status text is left unchanged.
    if (cacheService != null)
    {
      CacheItem.CacheStatus status = cacheService.getStatus(fileName);
      updateStatusText(status);
    }
  }

  private void updateStatusText(CacheItem.CacheStatus status)
  {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY both blank the status. Every other status shows its own label text.
      if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
        // "Stopped" or "Ready"
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  private void setTotalTimeText(String timeText)
  {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(timeText);
    }
  }

  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(timeText);
    }
  }

  /**
   * A stored position of 0 or less resets the seek bar and time text to the start.
   */
  private void refreshProgress(String fileName)
  {
    // Without a bound cache service, the seek bar and time text are left untouched.
    if (cacheService != null)
    {
      int progress = cacheService.getProgress(fileName);
      if (progress > 0 && getSeekBar() != null)
      {
        seekBar.setProgress(progress);
        setCurrentTimeText(TimeFormatter.format(progress));
      }
      else
      {
        resetProgress();
      }
    }
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Reads the state straight from the bound service, using the same rules the state broadcast
   * handler applies. It does nothing when the player is not bound.
   */
  private void refreshPlaybackState()
  {
    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getState();
      if (state == AudioService.PlaybackState.Playing) {
        refreshPlaybackUi();
        startBlinking();
        updateStatusText(getStatusOrDefault(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
      } else if (state == AudioService.PlaybackState.Paused) {
        stopBlinking();
        updateStatusText(CacheItem.CacheStatus.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        startBlinking();
        updateStatusText(getStatusOrDefault(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
      } else if (state == AudioService.PlaybackState.Preparing) {
        startBlinking();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  private void refreshPlaybackUi()
  {
    // The seek bar is looked up again on every call, because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
    {
      return;
    }
    if (audioService == null) {
      return;
    }
    boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    boolean currentTrackActive = false;
    if (playlistActive && audioService.trackIndex == trackIndex) {
      currentTrackActive = true;
    }
    // A prepared player on this track supplies the live duration and position. For example, a
    // position of 0 shows "0:00" and a duration of 0 shows "0:00" as total.
    if (audioService.isPrepared() && currentTrackActive) {
      seekBar.setMax(audioService.getDuration());
      int position = audioService.getPosition();
      if (position > 0) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      int total = audioService.getDuration();
      if (total > 0) {
        setTotalTimeText(TimeFormatter.format(total));
      } else {
        setTotalTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        // Starts the one-second polling loop in progressUpdater, which keeps rescheduling itself
        // only while playback continues.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      // Otherwise the seek bar shows the position stored in the cache for this item, or zero. The
      // max value is not changed here.
      AudioItem item = null;
      if (playlist != null) {
        item = playlist.getItem(trackIndex);
      }
      if (cacheService != null && item != null) {
        int position = cacheService.getProgress(item.uri);
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      } else {
        seekBar.setProgress(0);
      }
    }

    // A fresh listener is installed on each refresh. Only drags by the user count: they seek the
    // player when it is on this track, and they always update the time text and the cache
    // position.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
          boolean currentTrackActive = false;
          if (playlistActive && audioService.trackIndex == trackIndex) {
            currentTrackActive = true;
          }
          if (currentTrackActive) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormatter.format(progress));
          if (cacheService != null) {
            cacheService.setProgress(getCurrentUrl(), progress);
          }
        }
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // The pause button shows only if the player is playing this track. Playback of a different
    // track leaves the play button visible.
    updatePlayPauseButtons(audioService.isPlaying() && currentTrackActive);
  }

  /**
   * Polls the player once a second through the seek bar's message queue. A paused player gets one
   * last update and the loop ends, since only isPlaying() reschedules it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (seekBar == null) return;
      if (audioService == null) {
        return;
      }
      if (audioService.isPlaying() || audioService.isPaused()) {
        boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean currentTrackActive = false;
        if (playlistActive && audioService.trackIndex == trackIndex) {
          currentTrackActive = true;
        }
        if (currentTrackActive) {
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

  };


  private void startAudioService(Intent intent)
  {
    // The service is started so it keeps playing without this screen. It is also bound when not
    // yet connected, so the connection callback can sync the UI.
    startService(intent);

    if (!audioServiceConnected) {
      audioBindPending = true;
      // Also bind, so that we can get notified of when the service state changes
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      // Adapt UI
      refreshPlaybackUi();
    }
  }

  private void playWithMode(PlayMode mode)
  {
    // Needs a playlist and a valid trackIndex. The bound service gets this playlist, player type 2
    // and autoplay before any play intent is sent.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        // Local files and assets play directly, starting at the seek bar's position. That position
        // is also written to the cache, so both agree.
        if (item.isLocalFile() || item.isAsset())
        {
          Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
          int seekTo = getSeekProgress();
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

          if (cacheService != null) {
            cacheService.setProgress(item.uri, seekTo);
          }
          updateStatusText(CacheItem.CacheStatus.PLAYING);
          // Live streams and items that are neither local nor remote are left alone.
          startAudioService(intent);
        } else if (item.isLiveStream() || !item.isRemote()) {
          // Nothing to do for this kind of item
        } else if (cacheService != null) {
          // Download and Play mode
          if (cacheService.isCached(item.uri)) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

            cacheService.setProgress(item.uri, seekTo);
            // Shows STREAMING when the service's current item is this file and it is streaming,
            // and PLAYING otherwise.
            CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            updateStatusText(status);
            startAudioService(intent);

          } else {
            if (mode == PlayMode.STREAM) {

              Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekProgress();
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

              cacheService.setProgress(item.uri, seekTo);
              // The reverse case: shows PLAYING only if the service is already playing this file
              // from a local copy, and STREAMING otherwise.
              CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
              updateStatusText(status);
              startAudioService(intent);

            } else {
              // In download mode, an uncached item is downloaded with autoplay after the current
              // seek position is saved. A refused start or missing external storage shows a toast.
              if (canDownload(item.uri)) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                  if (StorageUtils.isExternalStorageAvailable()) {
                    int seekTo = getSeekProgress();
                    cacheService.setProgress(item.uri, seekTo);
                    if (!cacheService.startDownload(uri, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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

  private int getSeekProgress()
  {
    // Returns 0 when no seek bar exists, so playback then starts from the beginning.
    int seekTo = 0;
    if (getSeekBar() != null) {
      seekTo = seekBar.getProgress();
    }
    return seekTo;
  }

  private String getCurrentUrl() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    // An empty URI is returned when no item is shown. Since isCurrentFile and the receivers
    // require a non-empty URI, such a screen matches no broadcast.
    return "";
  }

  private boolean canDownload(String uriStr)
  {
    if (cacheService == null) return false;
    CacheItem.CacheStatus status = cacheService.getStatus(uriStr);
    // Statuses QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new download. Any other status,
    // including NONE, ERROR and CANCELLED, allows one. A missing cache service allows none.
    if (status == CacheItem.CacheStatus.QUEUED ||
            status == CacheItem.CacheStatus.DOWNLOADING ||
            status == CacheItem.CacheStatus.DOWNLOADED ||
            status == CacheItem.CacheStatus.PLAYING) {
      return false;
    }
    return true;
  }

  private boolean isCurrentTrack() {
    // Compares the playlist's own current index with the shown track. It does not check whether
    // the service is using this playlist.
    return (playlist != null && playlist.getCurrentIndex() == trackIndex);
  }

  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean isCurrentTrackActive() {
    // The strictest check: the service holds this playlist and its trackIndex equals the shown
    // track.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
  }

  private void updatePlayPauseButtons(boolean isPlaying)
  {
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
      // Exactly one of play and pause is visible, and the container's tap action matches that
      // button.
      buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private void pausePlayback() {
    if (audioService != null && playlist != null) {
      // Check if this player is the same as what is currently playing
      boolean isLoaded = (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
      // Pause acts only when the service is on this exact track. The cache status is set to PAUSED
      // before the PAUSE action is sent.
      if (isLoaded) {
        if (cacheService != null) {
          cacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
        }
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
    }
  }

  private void resetProgress()
  {
    // Uses the same lazy lookup as getSeekBar, and resets the time text even when no seek bar
    // exists.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Guards the cache service bind in onStart in the same way audioBindPending guards the player
   * bind.
   */
  private boolean cacheBindPending;

  private boolean cacheServiceConnected;
  private AudioCacheService cacheService;

  private AudioCacheServiceReceiver cacheServiceReceiver;
  @Override
  public void onStop()
  {
    super.onStop();

    // The save is requested while cacheService still refers to the bound instance, which is
    // cleared a few steps later.
    AudioCacheService.requestSaveCache(this, cacheService);

    // Unbinding resets the connected and pending flags, so the next onStart binds again from
    // scratch.
    if (audioServiceConnected) {
      unbindService(audioConnection);
      audioServiceConnected = false;
      audioBindPending = false;
      audioService = null;
    }

    if (cacheServiceConnected) {
      unbindService(cacheConnection);
      cacheServiceConnected = false;
      cacheBindPending = false;
      cacheService = null;
    }

    // All three receivers are removed and nulled, which lets onStart register fresh ones.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (cacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // These cached views are cleared so later calls look them up again.
    statusText = null;
    seekBar = null;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Stops the blink timer so its runnable does not keep toggling a destroyed view.
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public void onBackPressed () {
    this.finish();
    super.onBackPressed();
  }

  @Override
  public final void loadAds()
  {
    super.loadAds();

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, contentAdLayout);
  }

  private class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Plays in the preferred mode, then records the Play event, the same path as the context
      // menu Play entry.
      playWithMode(playerMode);
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24804");
    }
  }

  private class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    };
  }

  private void startBlinking()
  {
    if (blinker != null) {
      // Blinking starts only if the time text view has already been looked up. The text is made
      // visible at once so it does not begin in the hidden phase.
      if (currentTimeText != null) {
        blinker.start();
        // Start with the text showing. Otherwise it may stay hidden for a second before
        // it starts blinking.
        currentTimeText.setVisibility(View.VISIBLE);
      }
    }
  }

  private void stopBlinking()
  {
    if (blinker != null) {
      blinker.stop();
    }
  }

  @Override
  protected final void applyThemeColors(int backgroundColor, int textColor)
  {
    // A background of -1 keeps the current backgrounds. The text color, including -1 for the theme
    // default, is always passed on to applyTintColor.
    if (backgroundColor != -1)
    {
      this.backgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(this.backgroundColor);
      }
      layout = (LinearLayout) findViewById(R.id.episode_header);
      if (layout != null)
      {
        layout.setBackgroundColor(this.backgroundColor);
      }
    }
    applyTintColor(textColor);
  }

  private void updateGotoCurrentVisibility() {
    if (gotoCurrentTrackItem != null) {
      boolean currentState = gotoCurrentTrackItem.isVisible();
      // Visible when a player is bound, a track is shown, the service holds this playlist and its
      // current index is a different track. The menu is invalidated only when visibility actually
      // changes.
      boolean newState = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
      if (currentState != newState) {
        gotoCurrentTrackItem.setVisible(newState);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void updateMenuItems() {
    // Without a cache service or playlist, all three download-related items are hidden. The menu
    // is invalidated only if one of them was visible.
    if (cacheService != null && playlist != null) {
      boolean changed = false;

      // The download operations only apply to remote items that are not cached yet.
      String uriStr = getCurrentUrl();
      AudioItem item = playlist.getItem(trackIndex);
      // Download needs a remote, uncached item that canDownload accepts, and cancel needs it to be
      // actively downloading. Each change sets changed, so the menu is invalidated once at the
      // end.
      boolean canDownload = (item != null && item.isRemote() && !cacheService.isCached(uriStr));
      if (downloadItem != null) {
        boolean currentState = downloadItem.isVisible();
        boolean newState = (canDownload && canDownload(uriStr));
        if (currentState != newState) {
          downloadItem.setVisible(newState);
          changed = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean currentState = cancelDownloadItem.isVisible();
        boolean newState = (canDownload && isDownloading(uriStr));
        if (currentState != newState) {
          cancelDownloadItem.setVisible(newState);
          changed = true;
        }
      }
      if (deleteItem != null) {
        boolean currentState = deleteItem.isVisible();
        boolean newState = (item != null && item.isRemote() && cacheService.isCached(getCurrentUrl()));
        if (currentState != newState) {
          deleteItem.setVisible(newState);
          changed = true;
        }
      }

      if (changed) {
        supportInvalidateOptionsMenu();
      }
    }
    else {
      boolean changed = false;

      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          changed = true;
        }
      }

      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          changed = true;
        }
      }

      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          changed = true;
        }
      }

      if (changed) {
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Looks up the seek bar lazily and returns null when the layout has none, so callers check the
   * result before using it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * These fields are null until onCreateOptionsMenu runs, which is why every user checks them
   * first.
   */
  private MenuItem cancelDownloadItem, gotoCurrentTrackItem;

  private MenuItem downloadItem;

  private MenuItem deleteItem;

}
