/*
 * Shows one episode of a playlist and keeps its on-screen controls in step with two bound
 * services. AudioService plays the audio, and AudioCacheService holds an offline copy of the file
 * and the saved position. onCreate prepares the broadcast manager and inflates the controls.
 * onStart picks the playlist and track, binds both services and registers three local broadcast
 * receivers, and onStop saves the cache, unbinds and unregisters them again. Service callbacks and
 * broadcasts are compared against the URL or index of the shown track, so events for other tracks
 * do not change this screen. Play requests go through startPlayback, which chooses direct play,
 * streaming or download-then-play, and showTrack redraws the screen whenever the shown track
 * changes.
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
 * Activity that presents an audio episode and controls its playback.
 */
public class Podcast24877_Episode extends AndromoActivity
{
   /**
    * Resolved in onCreate from the activity index when still -1, and used only to name the podcast
    * in the analytics category that showTrack logs.
    */
   int                        podcastId             = -1;
   /**
    * Index of the shown track in playlist, or -1 while none is shown. showTrack sets it only after
    * playlist.getItem returns an item, and every check of whether the service is on this track
    * compares against it.
    */
   private int                trackIndex            = -1;
   /**
    * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
    * bar.
    */
   private boolean            shareEnabled          = true;
   /**
    * Mode used by the play button and the CM_PLAY entry. onStart overwrites this default with the
    * stored preference, while CM_STREAM always passes STREAM itself.
    */
   private         PlayMode           playMode              = PlayMode.STREAM;

   /**
    * Created together with the activity, so the delayed status restore posted after a DELETED
    * broadcast runs on the activity's thread.
    */
   private final Handler              handler               = new Handler();
   /**
    * Tint for the controls and labels. applyTextColor replaces it only when a color is passed in
    * or the theme yields one; otherwise this initial value stays.
    */
   private int                        textColor             = 0xdfffffff;

   /**
    * Both listeners are kept as fields so updateControls can swap them on the controls area
    * without creating new ones each time.
    */
   private         PlayClickListener      playClickListener     = new PlayClickListener();
   private         PauseClickListener     pauseClickListener    = new PauseClickListener();
   /**
    * May be replaced in onServiceConnected by the playlist object the service returns, when both
    * describe the same list, so later reads of the current index come from the service's list.
    */
   private         Playlist               playlist              = null;
   private         AudioService           audioService          = null;
   private         AudioCacheService      audioCacheService     = null;
   /**
    * The Pending flags are set before bindService, so a second onStart does not bind again while a
    * connection is outstanding. The Connected and Bound flags tell onStop that unbindService is
    * needed.
    */
   private         boolean                audioServiceConnected = false;
   private         boolean                audioBindPending      = false;
   private         boolean                audioCacheBound       = false;
   private         boolean                audioCacheBindPending = false;
   /**
    * Non-null only between onStart and onStop. onStart creates and registers a receiver only when
    * its field is null, and onStop unregisters it and clears the field.
    */
   private         AudioServiceReceiver   audioServiceReceiver;
   private         FileDownloaderReceiver fileDownloaderReceiver;
   private         AudioCacheServiceReceiver audioCacheReceiver;
   /**
    * Each run flips the current-time label's visibility and then flips statusBlinkVisible, so
    * consecutive runs alternate between shown and hidden.
    */
   private         BlinkTimer             blinkController       = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // The label is looked up lazily by setCurrentTime, so runs before that lookup change
         // nothing.
         if ( currentTimeText != null )
         {
            currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            statusBlinkVisible = !statusBlinkVisible;
         }
      }
   });
   /**
    * Obtained in onCreate; onStart registers receivers with it and onStop unregisters them, so it
    * must be set before the first onStart.
    */
   private         LocalBroadcastManager localBroadcastManager;

   // --------------------------------------------------------------------------------------------------
   // AudioServiceReceiver
   // --------------------------------------------------------------------------------------------------
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * onStart creates one instance and registers it for the audio service's state, now-playing
       * text, position, track and error actions.
       */
      public AudioServiceReceiver() {}

      /**
       * Reacts to playback broadcasts from AudioService. Each branch first checks that the event
       * concerns the track shown here, because the service may be playing another track or another
       * playlist.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action) )
         {
            String            state       = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
            int               playerType  = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
            AudioItem         currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
            // Only broadcasts that carry player type 2 and a current item are matched against the
            // shown track. Type 2 is the value this activity puts in every PLAY intent. Any other
            // state change falls through to the reset at the end.
            if ( playerType == 2 && playlist != null && currentItem != null )
            {
               // Both the playlist's current index and the item itself must match, so an equal
               // index on a different item does not count as this track.
               if ( playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()) )
               {
                  // Enum.valueOf throws if the STATE extra is null or names no PlaybackState
                  // constant, so the sender must put one of the constant names there.
                  AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                  // The pause button shows only in the Playing state. Paused, Stopped and
                  // Preparing all show the play button.
                  updateControls(playbackState == AudioService.PlaybackState.Playing);
                  if ( playbackState == AudioService.PlaybackState.Playing )
                  {
                     // Playing reloads duration and position from the service and restarts the
                     // once-per-second progressUpdater. The status prefers the cache's own status,
                     // so a downloaded file shows DOWNLOADED rather than PLAYING.
                     refreshPlaybackUi();
                     startStatusBlink();
                     showCacheState(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                  }
                  else if ( playbackState == AudioService.PlaybackState.Paused  )
                  {
                     // Pausing stops the blink, so the time label stays still on the paused
                     // position.
                     stopStatusBlink();
                     showCacheState(CacheItem.CacheStatus.PAUSED);
                  }
                  else if ( playbackState == AudioService.PlaybackState.Stopped )
                  {
                     // Stopped puts the bar back to 0:00. The status falls back to the cache's
                     // status, or to STOPPED, which showCacheState renders as empty text.
                     resetProgress();
                     startStatusBlink();
                     showCacheState(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                  }
                  else if ( playbackState == AudioService.PlaybackState.Preparing )
                  {
                     // While preparing, the buffering message appears only for a downloadable item
                     // with no local copy. For a local or cached file the status from before is
                     // kept.
                     startStatusBlink();
                     if ( playlist != null )
                     {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ( item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) )
                           setStatusMessage(getString(R.string.buffering));
                     }
                     // Returning here skips the go-to-track menu update below.
                     return;
                  }
                  // Paused and Stopped also reach this line, but the state is checked again, so
                  // only Playing updates the go-to-current-track menu item.
                  if ( AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing )
                     updateGotoTrackItem();
                  return;
               }
            }

            // Reached for another player type, another track or a missing item. The screen then
            // shows this track as idle: the bar at 0:00, the play button, and a blinking time.
            resetProgress();
            updateControls(false);
            startStatusBlink();
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) )
         {
            String           file     = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
            // isCurrentFile also rejects a null or empty FILE extra, so only positions for the
            // shown track's URL are applied.
            if ( isCurrentFile(file) )
            {
               // The position is written both to the bar and to the cache, so restoreSavedPosition
               // can bring it back when the episode is shown again.
               int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
               if ( getSeekBar() != null )
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.format(seekPosition));
               }
               if ( audioCacheService != null )
                  audioCacheService.setProgress(file, seekPosition);
            }
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
         {
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action) )
         {
            // This local shadows the field. The comparison uses the activity's own trackIndex, so
            // the screen follows the service to a new track only when our playlist is active and
            // the index really changed.
            int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
            if ( isPlaylistActive() && trackIndex != Podcast24877_Episode.this.trackIndex )
               showTrack(trackIndex);
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) )
         {
            // ERROR is shown only while the audio service is bound; otherwise the status text is
            // left as it was.
            if ( audioService != null )
               showCacheState(CacheItem.CacheStatus.ERROR);
         }
      }
   }

   // --------------------------------------------------------------------------------------------------
   // FileDownloaderReceiver
   // --------------------------------------------------------------------------------------------------
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      /**
       * onStart creates one instance and registers it for the downloader's downloaded, progress,
       * cancelled and error actions.
       */
      public FileDownloaderReceiver() {}

      /**
       * Handles download broadcasts. Each handled action acts only when FROM_URI is non-empty and
       * equals the shown track's URL, so downloads of other episodes leave this screen alone.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action) )
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()) )
            {
               long bytes      = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
               // A total above 0 gives an "x of y" message and a progress bar. A total of 0 or
               // less gives a message with the byte count only.
               if ( totalBytes > 0 )
               {
                  setStatusMessage(
                     TimeFormatter.formatProgress(
                        context,
                        /* current = */ bytes,
                        /* total   = */ totalBytes,
                        context.getString(R.string.downloading_x_of_y_bytesize)
                     )
                  );

                  // Both byte counts go through the same toProgressUnits call, so the bar's
                  // maximum and its progress are on one int scale.
                  int bytesScaled      = TimeFormatter.toProgressUnits(bytes);
                  int totalBytesScaled = TimeFormatter.toProgressUnits(totalBytes);
                  // The bar lives in the inflated controls and is looked up on first use.
                  if ( downloadProgress == null )
                     downloadProgress = (ProgressBar)Podcast24877_Episode.this.findViewById(R.id.download_progress);
                  if ( downloadProgress != null )
                  {
                     downloadProgress.setMax(totalBytesScaled);
                     downloadProgress.setProgress(bytesScaled);
                     // The bar hides once the scaled count reaches the scaled total. For example,
                     // 500 of 500 units hides it, while 499 of 500 keeps it visible.
                     downloadProgress.setVisibility(bytesScaled < totalBytesScaled ? View.VISIBLE : View.GONE);
                  }
               }
               else
               {
                  setStatusMessage(
                     TimeFormatter.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize))
                  );
               }
               // Menu items are re-evaluated on every progress broadcast, so download, cancel and
               // delete follow the cache status as it changes.
               updateDownloadMenuItems();
            }
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action) )
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()) )
            {
               // A cancelled download removes the progress bar and lets the menu offer download
               // again.
               showCacheState(CacheItem.CacheStatus.CANCELLED);
               hideDownloadProgress();
               updateDownloadMenuItems();
            }
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action) )
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()) )
            {
               String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
               // A non-empty error text from the sender is inserted into the error_message string;
               // without one, the generic ERROR status label is shown.
               if ( errorMessage != null && errorMessage.length() > 0 )
                  setStatusMessage(context.getString(R.string.error_message, errorMessage));
               else
                  showCacheState(CacheItem.CacheStatus.ERROR);
               hideDownloadProgress();
               updateDownloadMenuItems();
            }
         }
      }
   };

   // --------------------------------------------------------------------------------------------------
   // AudioCacheServiceReceiver
   // --------------------------------------------------------------------------------------------------
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      /**
       * onStart creates one instance and registers it for the cache's downloaded, status-change,
       * already-in-cache, deleted, cancelled and error actions.
       */
      public AudioCacheServiceReceiver() {}

      /**
       * Handles AudioCacheService broadcasts. Apart from LOADED, each branch acts only when the
       * URL or file extra equals the shown track's URL.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) )
         {
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
            // Only the two cache files that this activity selects and merges trigger a menu
            // refresh.
            if ( filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24877_cache.dat")) )
               updateDownloadMenuItems();
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action) )
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()) )
               updateDownloadMenuItems();
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
         {
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The file is now local, so the
            // progress bar goes away, the menu swaps download for delete, and the status reads
            // DOWNLOADED.
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()) )
            {
               hideDownloadProgress();
               updateDownloadMenuItems();
               showCacheState(CacheItem.CacheStatus.DOWNLOADED);
               if ( audioCacheService != null && playlist != null )
               {
                  // -1 stands for "no audio service on this track". In that case only the status is stored, not
                  // a position.
                  int symbolicValue = (isThisTrackActive()) ? audioService.getPosition() : -1;
                  if ( symbolicValue != -1 )
                     audioCacheService.setProgressWithStatus(fromUri, symbolicValue, CacheItem.CacheStatus.DOWNLOADED);
                  else
                     audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
               }
            }
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) )
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()) )
            {
               // The deleted message stays for 4500 ms. Then the posted runnable replaces it with
               // the real state: playing or paused while the bound service reports so, otherwise
               // the cache's status for the shown URL.
               setStatusMessage(context.getString(R.string.status_deleted));
               if ( handler != null )
                  handler.postDelayed(new Runnable() { @Override public void run()
                  {
                     if ( audioService != null )
                     {
                        if ( audioService.isPlaying() )
                           showCacheState(CacheItem.CacheStatus.PLAYING);
                        else if ( audioService.isPaused() )
                           showCacheState(CacheItem.CacheStatus.PAUSED);
                        else if ( audioCacheService != null )
                           showCacheState(audioCacheService.getStatus(getCurrentUrl()));
                     }
                     else if ( audioCacheService != null )
                        showCacheState(audioCacheService.getStatus(getCurrentUrl()));
                     updateDownloadMenuItems();
                  }},
                     4500L);
               // The toast confirms the deletion at once, while the status line waits for the
               // delayed restore.
               Toast.makeText(Podcast24877_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action) )
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()) )
            {
               // A cancelled cache download shows CANCELLED and lets the menu offer download
               // again.
               showCacheState(CacheItem.CacheStatus.CANCELLED);
               updateDownloadMenuItems();
            }
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action) )
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()) )
            {
               // Same rule as the downloader's error: a non-empty message is shown inside
               // error_message, otherwise the ERROR label is used.
               String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
               if ( errorMessage != null && errorMessage.length() > 0 )
                  setStatusMessage(context.getString(R.string.error_message, errorMessage));
               else
                  showCacheState(CacheItem.CacheStatus.ERROR);
               updateDownloadMenuItems();
            }
         }

         else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
         {
            String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
            // STATUS_CHANGE carries the URL in the FILE extra rather than FROM_URI; the same
            // non-empty equality check applies.
            if ( file != null && file.length() > 0 && file.equals(getCurrentUrl()) )
            {
               String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
               if ( statusText != null )
               {
                  // valueOf throws unless STATUS names a CacheStatus constant. A missing STATUS
                  // extra is skipped by the null check above.
                  CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                  showCacheState(status);
                  updateDownloadMenuItems();
               }
            }
         }
      }
   }

   // Progress-updating Runnable
   private Runnable progressUpdater = new Runnable()
   {
      // Copies the service's position into the bar and time label, then reposts itself after 1000
      // ms for as long as the service reports playing. It therefore ends by itself on pause or
      // stop. refreshPlaybackUi starts it.
      @Override public void run()
      {
         if ( seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()) )
         {
            // The bar moves only when the service is on this playlist and track. While another
            // episode plays, the loop keeps running but leaves this bar alone.
            boolean isForThisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
               && audioService.trackIndex == trackIndex;
            if ( isForThisTrack )
            {
               int progress = audioService.getPosition();
               // A position of 0 or less is shown as 0:00 instead of being formatted.
               if ( progress > 0 )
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
            if ( audioService.isPlaying() )
               seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
   };

   // --------------------------------------------------------------------------------------------------
   // Activity-specific abstractions
   // --------------------------------------------------------------------------------------------------
   /** Decides whether ads are shown. */
   static private AdGate adHelper = new AdGate();

   // --------------------------------------------------------------------------------------------------
   // AndromoActivity
   // --------------------------------------------------------------------------------------------------
   @Override protected boolean isHomeActivity()
   {
      return true;
   }

   @Override protected boolean shouldShowAds()
   {
      return adHelper.isAllowed(this, "none");
   }

   @Override protected String getActivityTitle()
   {
      return getString(R.string.Podcast24877_activity_title);
   }

   @Override protected String getActivityType()
   {
      return "Podcast Episode";
   }

   @Override protected void setContentLayout()
   {
      // The episode layout contains the ViewStub that onCreate replaces with the playback
      // controls.
      setContentView(R.layout.audio_episode_main);
   }

   @Override public String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   /**
    * Static switch shared by every instance. When false, onPrepareOptionsMenu hides download,
    * cancel and delete, and the context menu offers no download entries.
    */
   private static boolean downloadsEnabled = true;

   // --------------------------------------------------------------------------------------------------
   // Controls
   // --------------------------------------------------------------------------------------------------
   private View           controlsView;
   /**
    * Views are looked up lazily by the helpers that use them. onStop clears statusText and
    * seekBar, so the next use looks them up again.
    */
   private ImageButton    playButton;
   private ImageButton    pauseButton;
   private SeekBar        seekBar;
   private TextView       totalTimeText;
   private TextView       currentTimeText;
   private TextView       statusText;
   private ProgressBar    downloadProgress;
   /**
    * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
    * every update checks them first.
    */
   private MenuItem       downloadItem;
   private MenuItem       cancelDownloadItem;
   private MenuItem       deleteItem;
   private MenuItem       gotoCurrentTrackItem;
   /**
    * Visibility that the blink runnable applies on its next run.
    */
   private boolean        statusBlinkVisible;

   @Override public void loadAds()
   {
      super.loadAds();
      // The content banner is loaded after the base class's own ad loading.
      AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   // --------------------------------------------------------------------------------------------------
   // Helper functions
   // --------------------------------------------------------------------------------------------------
   private CacheItem.CacheStatus getCacheState(String url)
   {
      // Returns NONE while the cache service is unbound, so callers always get a status to
      // compare.
      return (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
   }


   /**
    * Starts the shown track by one of three routes: direct play of a local file or asset, play of
    * a cached copy or a stream through AudioService, or a download with autoplay through
    * AudioCacheService. Each play route sends a PLAY intent with the track index, player type 2
    * and the bar's position, so playback begins where the bar stands.
    */
   private void startPlayback(PlayMode playMode)
   {
      // A missing playlist or an invalid index makes the call a no-op.
      if ( playlist == null || !playlist.isValidIndex(trackIndex) )
         return;

      // An already bound service gets our playlist before the intent is sent, so the TRACK_INDEX
      // extra refers to our list.
      if ( audioService != null )
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setAutoPlay(true);
      }

      AudioItem audioItem = playlist.getItem(trackIndex);
      if ( audioItem == null )
         return;

      // Local files and assets need neither the cache nor storage, so they play even when the
      // cache service is unbound.
      if ( audioItem.isLocalFile() || audioItem.isAsset() )
      {
         // Play directly, passing the current track index and seek position:
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

         // The bar position is also saved in the cache, so the same point is restored if the
         // screen is reopened before the service reports progress.
         int seekPosition = getSeekProgress();
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
         if ( audioCacheService != null )
            audioCacheService.setProgress(audioItem.uri, seekPosition);
         showCacheState(CacheItem.CacheStatus.PLAYING);
         startAudioService(intent);
         return;
      }

      // Live streams and items that are not downloadable have no route below and are ignored.
      if ( audioItem.isLiveStream() || !audioItem.isDownloadable() )
         return;

      if ( audioCacheService != null )
      {
         // A local copy is played whatever the play mode.
         if ( audioCacheService.hasLocalFile(audioItem.uri) )
         {
            // Cached file is present: play it, passing the current track index and seek position:
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(audioItem.uri, seekPosition);
            // The status reads STREAMING only when the service is already streaming this same URL;
            // otherwise it reads PLAYING.
            showCacheState(
               audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
               CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
         }

         // In STREAM mode, an uncached file is played over the network instead of being downloaded
         // first.
         if ( playMode == PlayMode.STREAM )
         {
            // Stream the file, passing the current track index and seek position:
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(audioItem.uri, seekPosition);
            // The opposite check: PLAYING only if the service already plays this URL from a local
            // file, otherwise STREAMING.
            showCacheState(
               audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
               CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAudioService(intent);
            return;
         }

         // In download mode, nothing happens if the file is already queued, downloading,
         // downloaded or playing. For example, a second tap on play during a download starts no
         // second download.
         if ( !canDownload(audioItem.uri) )
            return;

         String url = audioItem.uri;
         if ( url != null && url.length() > 0 )
         {
            if ( StorageUtils.isExternalStorageAvailable() )
            {
               // The current bar position is saved before the download, so the autoplay that
               // follows can start from there.
               audioCacheService.setProgress(audioItem.uri, getSeekProgress());
               // The download is requested with autoplay on. A false return is reported with a
               // toast.
               if ( !audioCacheService.startDownload(url, /* autoplay = */ true) )
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
            else
               Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
         }
      }
      else
         Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
   }


   /**
    * Adds the specified menuItem to the specified contextMenu, if a menuItem with the same ID is
    * not already present.
    *
    * @param menu       Context menu to check and update.
    * @param menuItem   ID of the menu item which will be added if not already present.
    * @param title      Title of the added menu item.
    */
   private static void addMenuItemIfAbsent(ContextMenu menu, int menuItem, int title)
   {
      // The lookup is by item ID only, so a second entry with the same ID is suppressed even if
      // its title differs.
      if ( menu.findItem(menuItem) == null )
         menu.add(Menu.NONE, menuItem, Menu.NONE, title);
   }


   /**
    * Downloading needs a bound cache service and a status other than QUEUED, DOWNLOADING,
    * DOWNLOADED or PLAYING. Any other status, such as CANCELLED or ERROR, allows a new download.
    */
   private boolean canDownload(String url)
   {
      if ( audioCacheService == null )
         return false;

      CacheItem.CacheStatus status = audioCacheService.getStatus(url);
      return status != CacheItem.CacheStatus.QUEUED &&
         status != CacheItem.CacheStatus.DOWNLOADING &&
         status != CacheItem.CacheStatus.DOWNLOADED &&
         status != CacheItem.CacheStatus.PLAYING;
   }


   private boolean isCurrentFile(String fileName)
   {
      // Null and empty names never match, so an empty URL from getCurrentUrl can never count as
      // the current file.
      return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl());
   }


   private boolean isDownloading(String fileName)
   {
      if ( audioCacheService == null )
         return false;
      // Counts only DOWNLOADING, unlike isQueuedOrDownloading, which also counts QUEUED.
      return audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING;
   }


   private boolean isQueuedOrDownloading(String fileName)
   {
      if ( audioCacheService == null )
         return false;
      CacheItem.CacheStatus state = audioCacheService.getStatus(fileName);
      return state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING;
   }

   private boolean isPlaylistActive()
   {
      // True when the service holds a playlist that isSamePlaylist equates with ours, whichever
      // track the service is on.
      return  audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean isPlaylistCurrentTrack()
   {
      // Compares the playlist's own current index with the shown track, without asking the
      // service.
      return  (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
   }

   private boolean isThisTrackActive()
   {
      // Narrower than isPlaylistActive: the service must also be on the shown index. A true result
      // implies a non-null audioService, which callers rely on before calling into it.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
   }

   private void updateGotoTrackItem()
   {
      // Show the "go to current track" item only while our playlist is active and
      // another track of it is the current one.
      if ( gotoCurrentTrackItem != null )
      {
         boolean isMenuItemShown = gotoCurrentTrackItem.isVisible();
         // For example, if the service plays track 3 of our playlist while track 5 is shown, the
         // item appears; showing track 3 hides it again.
         boolean shouldBeShown   = audioService != null && trackIndex != -1 &&
            isPlaylistActive() && !isPlaylistCurrentTrack();

         // The menu is invalidated only on a real change, since each invalidation runs
         // onPrepareOptionsMenu again.
         if ( isMenuItemShown != shouldBeShown )
         {
            gotoCurrentTrackItem.setVisible(shouldBeShown);
            supportInvalidateOptionsMenu();
         }
      }
   }


   /**
    * Looks the views up lazily and switches them together. While playing, the pause button shows
    * and a tap on the controls area pauses. Otherwise the play button shows and a tap starts
    * playback.
    */
   private void updateControls(boolean isPlaying)
   {
      if ( playButton == null )
         playButton = (ImageButton)findViewById(R.id.play);
      if ( pauseButton == null )
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if ( controlsView == null )
         controlsView = findViewById(R.id.buttons);
      if ( controlsView != null )
         controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
      if ( playButton != null )
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      if ( pauseButton != null )
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
   }


   /**
    * Matches download, cancel and delete to the cache and the shown item, and invalidates the menu
    * only when a visibility actually changed. Here cancel shows only for DOWNLOADING, while
    * onPrepareOptionsMenu also shows it for QUEUED.
    */
   private void updateDownloadMenuItems()
   {
      boolean update = false;

      if ( audioCacheService != null && playlist != null )
      {
         String    fileName  = getCurrentUrl();
         AudioItem audioItem = playlist.getItem(trackIndex);
         // A download is needed only for a downloadable item without a local copy. Delete covers
         // the opposite case: downloadable and already local.
         boolean requiresDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(fileName);

         if ( downloadItem != null )
         {
            boolean newVisibility = requiresDownload && canDownload(fileName);
            if ( downloadItem.isVisible() != newVisibility )
            {
               downloadItem.setVisible(newVisibility);
               update = true;
            }
         }
         if ( cancelDownloadItem != null )
         {
            boolean newVisibility = requiresDownload && isDownloading(fileName);
            if ( cancelDownloadItem.isVisible() != newVisibility )
            {
               cancelDownloadItem.setVisible(newVisibility);
               update = true;
            }
         }
         if ( deleteItem != null )
         {
            boolean newVisibility = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUrl());
            if ( deleteItem.isVisible() != newVisibility )
            {
               deleteItem.setVisible(newVisibility);
               update = true;
            }
         }
      }
      else
      {
         // Without the cache service or a playlist, all three items are hidden.
         if ( downloadItem != null && downloadItem.isVisible() )
         {
            downloadItem.setVisible(false);
            update = true;
         }
         if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
         {
            cancelDownloadItem.setVisible(false);
            update = true;
         }
         if ( deleteItem != null && deleteItem.isVisible() )
         {
            deleteItem.setVisible(false);
            update = true;
         }
      }

      if ( update )
         supportInvalidateOptionsMenu();
   }


   /**
    * Shows the cache status of the specified file, if the audio cache service is available.
    *
    * @param fileName File name to use when checking the cached state.
    */
   private void updateCacheState(String fileName)
   {
      if ( audioCacheService != null )
         showCacheState(audioCacheService.getStatus(fileName));
   }


   /**
    * A stored progress of 0 or less resets the seek bar to the start.
    */
   private void restoreSavedPosition(String fileName)
   {
      // Does nothing while the cache service is unbound, so the bar keeps whatever position it
      // had.
      if ( audioCacheService != null )
      {
         int symbolicValue = audioCacheService.getProgress(fileName);
         if ( symbolicValue > 0 )
         {
            if ( getSeekBar() != null )
            {
               seekBar.setProgress(symbolicValue);
               setCurrentTime(TimeFormatter.format(symbolicValue));
            }
         }
         else
         {
            resetProgress();
         }
      }
   }

   /**
    * Resets the bar and the time label to the start. The label is set even if the bar cannot be
    * found.
    */
   private void resetProgress()
   {
      if ( seekBar == null )
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if ( seekBar != null )
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }


   /**
    * Shows a cache status as its label, except that STOPPED and READY give an empty status line.
    * For example, an idle episode whose cache status is STOPPED shows no status at all.
    */
   private void showCacheState(CacheItem.CacheStatus status)
   {
      if ( statusText == null )
         statusText = (TextView)findViewById(R.id.status_text);
      if ( statusText != null )
      {
         String statusString = "";
         if ( status != CacheItem.CacheStatus.STOPPED &&
            status != CacheItem.CacheStatus.READY )
         {
            statusString = status.getLabel(this);
         }
         statusText.setText(statusString);
      }
   }

   /**
    * Shows free text such as buffering, download progress or an error. The next showCacheState
    * call replaces it.
    */
   private void setStatusMessage(String statusString)
   {
      if ( statusText == null )
         statusText = (TextView)findViewById(R.id.status_text);
      if ( statusText != null )
         statusText.setText(statusString);
   }


   private void setTotalTime(String totalTime)
   {
      if ( totalTimeText == null )
         totalTimeText = (TextView)findViewById(R.id.time_total);
      if ( totalTimeText != null )
         totalTimeText.setText(totalTime);
   }


   private void setCurrentTime(String currentTime)
   {
      if ( currentTimeText == null )
         currentTimeText = (TextView)findViewById(R.id.time_current);
      if ( currentTimeText != null )
         currentTimeText.setText(currentTime);
   }


   /**
    * Returns the bar, looking it up on first use. Callers check for null because the controls may
    * not have been inflated.
    */
   private SeekBar getSeekBar()
   {
      if ( seekBar == null )
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      return seekBar;
   }

   /**
    * Pauses only when the service is on this playlist and track, so the pause controls never pause
    * another episode. The cache entry is marked PAUSED before the PAUSE intent is sent.
    */
   private void pausePlayback()
   {
      if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex )
      {
         if ( audioCacheService != null )
         {
            audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
         }
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   /**
    * Returns 0 when the bar is missing, so playback then starts from the beginning.
    */
   private int getSeekProgress()
   {
      return (getSeekBar() != null) ? seekBar.getProgress() : 0;
   }

   /**
    * URL of the shown track, or an empty string when there is no playlist or item. The receivers
    * and menu helpers compare against this value.
    */
   private String getCurrentUrl()
   {
      if ( playlist != null )
      {
         AudioItem item = playlist.getItem(trackIndex);
         if ( item != null )
            return item.uri;
      }
      return "";
   }

   private void hideDownloadProgress()
   {
      // Looked up on first use, like the other control views.
      if ( downloadProgress == null )
         downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
      if ( downloadProgress != null )
         downloadProgress.setVisibility(View.GONE);
   }


   /**
    * Sets buttons, progress, blink and status from the state read directly from the service. The
    * branches mirror the STATE_CHANGED handling for Playing, Paused, Stopped and Preparing; other
    * states change only the buttons.
    */
   private void syncPlaybackState()
   {
      if ( audioService != null)
      {
         updateControls(audioService.isPlaying());

         AudioService.PlaybackState state = audioService.getState();

         if ( state == AudioService.PlaybackState.Playing )
         {
            refreshPlaybackUi();
            startStatusBlink();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
            showCacheState(status);
         }
         else if ( state == AudioService.PlaybackState.Paused )
         {
            stopStatusBlink();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            showCacheState(status);
         }
         else if ( state == AudioService.PlaybackState.Stopped )
         {
            resetProgress();
            startStatusBlink();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
            showCacheState(status);
         }
         else if ( state == AudioService.PlaybackState.Preparing )
         {
            startStatusBlink();
            if ( playlist != null )
            {
               AudioItem item = playlist.getItem(trackIndex);
               // As in the broadcast handler, buffering is shown only for a downloadable item that
               // has no local copy.
               if ( item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) )
                  setStatusMessage(getString(R.string.buffering));
            }
         }
      }
   }

   /**
    * Returns the cache's status unless it is NONE or the cache is unbound, in which case the given
    * fallback is returned. For example, resolveCacheState(url, PLAYING) gives DOWNLOADED for a
    * downloaded file and PLAYING for a URL whose cache status is NONE.
    */
   private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus cacheState)
   {
      CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
      if ( status != CacheItem.CacheStatus.NONE )
         cacheState = status;
      return cacheState;
   }

   /**
    * Starts the service with the PLAY intent and binds if not yet connected; onServiceConnected
    * then refreshes the UI. When already connected, the UI is refreshed right away.
    */
   private void startAudioService(Intent intent)
   {
      startService(intent);
      if ( !audioServiceConnected )
      {
         audioBindPending = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
         refreshPlaybackUi();
   }

   /**
    * Rebuilds the seek bar from the service. If the service is prepared on this track, the bar
    * takes its duration and position and the progress loop restarts; otherwise the position saved
    * in the cache is shown. It also installs the drag listener and shows pause only when the
    * service plays this track.
    */
   private void refreshPlaybackUi()
   {
      // The bar is looked up on every call, replacing whatever earlier calls or onStop left in the
      // field.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if ( seekBar != null && audioService != null )
      {
         boolean containsCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
         if ( audioService.isPrepared() && containsCurrentTrack )
         {
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getPosition();
            if ( progress > 0 )
            {
               seekBar.setProgress(progress);
               setCurrentTime(TimeFormatter.format(progress));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of 0 or less shows 0:00 as the total.
            setTotalTime((duration > 0) ? TimeFormatter.format(duration) : "0:00");
            if ( audioService.isPlaying() )
               seekBar.postDelayed(progressUpdater, 1000L);
         }
         else
         {
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if ( audioCacheService != null && item != null )
            {
               // When not prepared on this track, the cache's saved position is shown. With no
               // cache service or no item, the bar drops to 0 but the time label is left as it
               // was.
               int progress = audioCacheService.getProgress(item.uri);
               if ( progress > 0 )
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
            else
               seekBar.setProgress(0);
         }

         // A new listener replaces the previous one on each refresh. It reads playlist and
         // trackIndex when the user drags, not when it is installed.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               // Only user drags act. The setProgress calls in this class also fire
               // onProgressChanged, but with fromUser false, so they do not seek.
               if ( fromUser && (audioService != null) )
               {
                  boolean containsCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                  // Dragging while another track plays only moves this bar and saves the position
                  // for this track; the other track is not seeked.
                  if ( containsCurrentTrack )
                     audioService.seekTo(progress);
                  setCurrentTime(TimeFormatter.format(progress));
                  if ( audioCacheService != null )
                     audioCacheService.setProgress(getCurrentUrl(), progress);
               }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
         });

         boolean isPlaying = audioService.isPlaying() && containsCurrentTrack;
         updateControls(isPlaying);
      }
   }

   private void stopStatusBlink()
   {
      if ( blinkController != null )
         blinkController.stop();
   }

   private void startStatusBlink()
   {
      // Does nothing until the time label has been looked up. The label is forced visible after
      // the blink starts, so blinking begins from a shown label.
      if ( blinkController != null && currentTimeText != null )
      {
         blinkController.start();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }


   /**
    * A color of -1 asks for the toolbar theme's text color; any other value is used as is. The
    * result tints the play and pause icons and colors the time, status, track number and date
    * labels.
    */
   private void applyTextColor(int color)
   {
      if ( color == -1 )
      {
         int themeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         // If the theme attribute cannot be resolved, textColor keeps its previous value, at first
         // the field's initial value.
         if ( themeAttrId != 0 )
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrId));
            textColor = color;
         }
      }
      else
         textColor = color;
      ImageView iv = (ImageView)findViewById(R.id.play);
      if ( iv != null )
         iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.pause);
      if ( iv != null )
         iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      TextView tv = (TextView)findViewById(R.id.time_current);
      if ( tv != null )
         tv.setTextColor(textColor);
      tv = (TextView)findViewById(R.id.status_text);
      if ( tv != null )
         tv.setTextColor(textColor);
      tv = (TextView)findViewById(R.id.time_total);
      if ( tv != null )
         tv.setTextColor(textColor);

      tv = (TextView)findViewById(R.id.track_text);
      if ( tv != null )
         tv.setTextColor(textColor);

      tv = (TextView)findViewById(R.id.date_text);
      if ( tv != null )
         tv.setTextColor(textColor);
   }


   /**
    * Last primary theme color, set only when a value other than -1 arrives.
    */
   private int backgroundColor;

   /**
    * Paints the controls bar and the episode header with the primary color unless it is -1. The
    * secondary color is passed on as the text color, where -1 again means take it from the theme.
    */
   @Override protected void applyThemeColors(int primaryColor, int secondaryColor)
   {
      if ( primaryColor != -1 )
      {
         backgroundColor = primaryColor;
         LinearLayout ll;
         ll = (LinearLayout)findViewById(R.id.music_controls);
         if ( ll != null )
            ll.setBackgroundColor(backgroundColor);
         ll = (LinearLayout)findViewById(R.id.episode_header);
         if ( ll != null )
            ll.setBackgroundColor(backgroundColor);
      }
      applyTextColor(secondaryColor);
   }

   private ServiceConnection audioConnection = new ServiceConnection()
   {
      // Takes the service from the binder and reconciles playlists. Our list goes to a service
      // that has none or an idle foreign one, the service's object is adopted when it holds the
      // same list, and a busy foreign list is left alone. Without a playlist of our own, the
      // service's list is adopted if this activity owns it.
      @Override public void onServiceConnected(ComponentName componentName, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         // An empty reference ends the callback, and audioServiceConnected stays false.
         if ( audioService == null )
            return;

         audioServiceConnected = true;
         // The UI is refreshed before the playlist reconciliation below, so it reflects the
         // playlist the activity held when the connection arrived.
         refreshPlaybackUi();

         if ( playlist != null )
         {
            // Hand our playlist to the service, unless the service is busy with another one:
            Playlist rServicePlaylist = audioService.getPlaylist();
            if ( rServicePlaylist == null || rServicePlaylist.size() == 0 )
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }
            else
            {
               boolean isSamePlaylistAsOurs = playlist.isSamePlaylist(rServicePlaylist);
               if ( isSamePlaylistAsOurs )
                  playlist = rServicePlaylist; // use the service's instance of the same playlist
               else if ( rServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                  rServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                  rServicePlaylist.playbackState != AudioService.PlaybackState.Paused
               )
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
            }
            // The menu is invalidated because the go-to-current-track item depends on which
            // playlist the service now holds.
            supportInvalidateOptionsMenu();
            if ( audioService != null )
            {
               // When the service is paused on the very item shown here, the blink stops so the
               // paused time stays visible.
               if ( playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused )
               {
                  AudioItem item = playlist.getCurrentItem();
                  if ( item != null && item.isSameAs(audioService.getCurrentItem()) )
                     stopStatusBlink();
               }
            }
         }
         else
         {
            // No playlist of our own yet: adopt the service's playlist if it was started
            // by this activity.
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if ( audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2 )
            {
               // The service's list is adopted only if its player type is 2 and it records this
               // class's name, or this class name contains its owner name.
               String className = getClass().getName();
               if ( className.equals(audioServicePlaylist.activityClassName) ||
                  className.contains(audioServicePlaylist.ownerName) )
               {
                  playlist = audioServicePlaylist;
                  // The screen opens on the adopted playlist's current index, that is, the track
                  // the service is on.
                  showTrack(playlist.getCurrentIndex());
               }
            }
         }
      }

      @Override public void onServiceDisconnected(ComponentName className)
      {
         // Clearing the reference makes every later null check treat playback as unavailable until
         // a new connection arrives.
         audioServiceConnected = false;
         audioService = null;
      }
   };

   /**
    * Connection to AudioCacheService, which onStart also starts with startService, so the service
    * keeps running after this activity unbinds.
    */
   private ServiceConnection audioCacheConnection = new ServiceConnection()
   {
      // Called when the connection to AudioCacheService is established
      @Override public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         // audioCacheBound is set even when the reference is empty, so onStop still unbinds.
         audioCacheBound   = true;

         if ( audioCacheService != null )
         {
            // The shared cache file is selected and this podcast's own cache file merged into it.
            // The cache receiver's LOADED branch watches for the same pair of names.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24877_cache.dat");
            if ( playlist != null )
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if ( audioItem != null )
               {
                   updateCacheState(audioItem.uri);
                   // The saved position is restored only when the service is not on this track;
                   // otherwise refreshPlaybackUi already shows the live position.
                   boolean isSamePlaylistAsOurs = audioService != null &&
                      (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
                   if ( !isSamePlaylistAsOurs )
                      restoreSavedPosition(audioItem.uri);
               }
               // Download, cancel and delete depend on the cache, so they are re-evaluated as soon
               // as it is available.
               updateDownloadMenuItems();
            }
         }
      }

      // Called when the connection to AudioCacheService is lost.
      @Override public void onServiceDisconnected(ComponentName className)
      {
         audioCacheBound = false;
         // Clearing the reference makes download actions fall back to service intents until the
         // next connection.
         audioCacheService    = null;
      }
   };


   @Override
   public void onStart()
   {
      super.onStart();

      // An existing playlist is kept, so a list adopted from the service survives a stop and
      // start.
      if ( playlist == null )
         playlist = Podcast24877_PlaylistManager.getCurrentPlaylist();
      if ( playlist != null )
      {
         int track = -1;
         // A track already shown, or restored from saved state in onCreate, takes precedence over
         // the intent's TRACK_INDEX extra. If both are -1, nothing is shown.
         if ( trackIndex != -1 )
            track = trackIndex;
         else
         {
            Intent intent = getIntent();
            if ( intent != null )
               track = intent.getIntExtra("TRACK_INDEX", -1);
         }
         if ( track != -1 )
            showTrack(track);
      }


      // The play mode is read on every start, so a change made on the preferences screen applies
      // on return.
      playMode = PodcastPreferences.getPlayMode(this);

      // Bind to audio service so we can monitor playback state:
      if ( !audioServiceConnected && !audioBindPending )
      {
         audioBindPending = true;
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // Start and bind the audio cache service:
      if ( !audioCacheBound && !audioCacheBindPending )
      {
         audioCacheBindPending = true;
         Intent audioCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(audioCacheIntent);
         bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else
      {
         // On a later start with the cache still bound, the files are selected and merged again,
         // because the connection callback does not run a second time.
         if ( audioCacheBound && audioCacheService != null )
         {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24877_cache.dat");
         }
      }

      if ( audioServiceReceiver == null )
      {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
         // Each filter also requires the default category, which LocalBroadcastManager matches
         // against the categories of each sent intent.
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if ( audioServiceReceiver != null )
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if ( fileDownloaderReceiver == null )
      {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         fileDownloaderReceiver = new FileDownloaderReceiver();
         if ( fileDownloaderReceiver != null )
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }

      if ( audioCacheReceiver == null )
      {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioCacheReceiver = new AudioCacheServiceReceiver();
         if ( audioCacheReceiver != null )
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }

      // Uses whatever service is already bound. While a bind is still pending, onServiceConnected
      // refreshes again once it completes.
      refreshPlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The cache is saved first, while audioCacheService still refers to the bound service; the
      // field is cleared further down.
      AudioCacheService.requestSaveCache(this, audioCacheService);

      // Unbinding also resets the pending flag, so the next onStart binds again.
      if ( audioServiceConnected )
      {
         unbindService(audioConnection);
         audioServiceConnected = false;
         audioBindPending      = false;
         audioService          = null;
      }
      if ( audioCacheBound )
      {
         unbindService(audioCacheConnection);
         audioCacheBound = false;
         audioCacheBindPending = false;
         audioCacheService  = null;
      }

      // Each receiver is unregistered and its field cleared, so the next onStart registers a fresh
      // one.
      if ( audioServiceReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if ( fileDownloaderReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }
      if ( audioCacheReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }

      // The cached views are dropped so the next use looks them up again.
      statusText = null;
      seekBar    = null;
   }


   /**
    * Makes tIndex the shown track and redraws title, track number, date, description, cache
    * status, duration and saved position. It then syncs the buttons with the service and logs a
    * Show Track event. An index with no item leaves the screen and trackIndex unchanged.
    */
   private void showTrack(int tIndex)
   {
      if ( playlist == null )
         return;

      AudioItem item = playlist.getItem(tIndex);
      if ( item == null )
         return;

      // trackIndex changes before the helpers below run, because getCurrentUrl and every track
      // check read it.
      trackIndex = tIndex;

      String title       = item.title;
      String description = item.description;

      // PUBLICATION DATE
      String pubDate = "";
      // A parsable date is shown relative to now at minute resolution, with abbreviated units and
      // months. An unparsable date is shown as the raw string.
      if ( item.date != null && item.date.length() > 0 )
      {
         Date itemPubDate = DateParser.parse(item.date);
         Date now         = new Date();
         if ( itemPubDate != null )
            pubDate = DateUtils.getRelativeTimeSpanString(itemPubDate.getTime(),
               now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
         else
            pubDate = item.date;
      }

      TextView titleView = (TextView)findViewById(R.id.title_text);
      if ( titleView != null )
         titleView.setText(title);

      TextView tv = (TextView)findViewById(R.id.track_text);
      if ( trackIndex != -1 && playlist != null )
      {
         // The number is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to x_of_y.
         String trackNr = getString(R.string.x_of_y, trackIndex+1, playlist.size());
         if ( tv != null )
         {
            tv.setText(trackNr);
            tv.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         if ( tv != null )
            tv.setVisibility(View.GONE);
      }

      tv = (TextView)findViewById(R.id.date_text);
      if ( pubDate != null && pubDate.length() > 0 )
      {
         if ( tv != null )
         {
            tv.setText(pubDate);
            tv.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         if ( tv != null )
            tv.setVisibility(View.GONE);
      }

      tv = (TextView)findViewById(R.id.description_text);
      if ( tv != null )
      {
         // A null description shows no_description; an empty one is shown as it is.
         String descriptionText = (description != null) ?
            description :
            Podcast24877_Episode.this.getString(R.string.no_description);
         tv.setText(descriptionText);
      }

      // Hide the artist views when no artist is set:
      TextView artistLabelView = (TextView)findViewById(R.id.artist_heading);
      View     artistLineView  = findViewById(R.id.artist_line);
      TextView artistTextView  = (TextView)findViewById(R.id.artist_text);

      if ( "".length() > 0 )
      {
         if ( artistLabelView != null )
            artistLabelView.setVisibility(View.VISIBLE);
         if ( artistLineView != null )
            artistLineView.setVisibility(View.VISIBLE);
         if ( artistTextView != null )
         {
            artistTextView.setText("");
            artistTextView.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         if ( artistLabelView != null )
            artistLabelView.setVisibility(View.GONE);
         if ( artistLineView != null )
            artistLineView.setVisibility(View.GONE);
         if ( artistTextView != null )
            artistTextView.setVisibility(View.GONE);
      }


      updateCacheState(item.uri);
      // The download bar stays only while this item is DOWNLOADING, so switching tracks hides
      // another item's progress.
      CacheItem.CacheStatus state = getCacheState(item.uri);
      if ( state != CacheItem.CacheStatus.DOWNLOADING )
         hideDownloadProgress();

      // The total is formatted with formatSeconds and the bar maximum becomes duration * 1000, so
      // 90 gives a maximum of 90000. A duration of 0 or less leaves the total and maximum as they
      // were.
      int duration = item.duration;
      if ( duration > 0 )
      {
         setTotalTime(TimeFormatter.formatSeconds(duration));
         if ( getSeekBar() != null )
            seekBar.setMax(duration * 1000);
      }

      // A saved position of 0 or less resets the bar; a higher one moves the bar and the time to
      // it.
      restoreSavedPosition(item.uri);

      updateGotoTrackItem();
      updateDownloadMenuItems();
      // syncPlaybackState runs after updateCacheState, so with a bound service its status, such as
      // buffering, replaces the cache label set above.
      syncPlaybackState();

      // Log analytics
      // Each shown track logs one "Show Track" event labelled with its title.
      String podcastTitle = AppUtils.getActivityName(this, podcastId);

      // For example, a podcast titled Talks gives the category "Podcast (Talks)", and the episode
      // title becomes the event label.
      String category = "Podcast (" + podcastTitle + ")";
      String action = "Show Track";
      String label = title;

      Analytics.logEvent(category, action, label);
   }


   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }


   /**
    * Reuses the running activity. The new intent is stored so later getIntent calls see it, the
    * current playlist replaces ours when there is one, and a TRACK_INDEX other than -1 is shown at
    * once.
    */
   @Override
   public void onNewIntent(Intent intent)
   {
      if ( intent != null )
      {
         setIntent(intent);

         Playlist currentPlaylist = Podcast24877_PlaylistManager.getCurrentPlaylist();
         if ( currentPlaylist != null )
            playlist = currentPlaylist;

         int track = intent.getIntExtra("TRACK_INDEX", -1);
         if ( track != -1 )
            showTrack(track);
      }
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be set before onStart registers receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Podcast24877_activity_title);

      // Inflate the playback controls
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The controls layout replaces the stub. setInflatedId(-1), the value of View.NO_ID, keeps
      // the inflated root's own id instead of giving it the stub's id.
      if ( stub != null )
      {
         stub.setLayoutResource(R.layout.episode_controls);
         stub.setInflatedId(-1);
         // If inflation yields nothing, the stub is hidden so no empty control bar is shown.
         if ( stub.inflate() == null )
            stub.setVisibility(View.GONE);
      }

      // Both buttons and the controls area get the context menu. The buttons get their click
      // listeners here, while updateControls later swaps only the area's listener.
      if ( playButton == null )
         playButton = (ImageButton)findViewById(R.id.play);
      if ( playButton != null )
      {
         playButton.setOnClickListener(playClickListener);
         registerForContextMenu(playButton);
      }
      if ( pauseButton == null )
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if ( pauseButton != null )
      {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }
      if ( controlsView == null )
         controlsView = findViewById(R.id.buttons);
      if ( controlsView != null )
      {
         registerForContextMenu(controlsView);
      }

      if ( podcastId == -1 )
         podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877");

      // The shown track index is restored from the saved state, and onStart then prefers it to the
      // intent's extra.
      if ( savedInstanceState != null )
      {
         trackIndex = savedInstanceState.getInt("Track");
         if ( playlist != null && trackIndex != -1 )
            showTrack(trackIndex);
      }

      if ( playlist != null && trackIndex == -1 )
      {
         Intent intent = getIntent();
         if ( intent != null )
         {
            int index    = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast24877_PlaylistManager.getCurrentPlaylist();
            showTrack(index);
         }
      }

      AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 takes the text color from the toolbar theme.
      applyTextColor(-1);
   }


   @Override
   public void onBackPressed()
   {
      finish();
      super.onBackPressed();
   }


   @Override
   public void onDestroy()
   {
      // Stopping the blink keeps its runnable from touching the label after the activity is gone.
      stopStatusBlink();
      super.onDestroy();
   }


   @Override
   public void onPause()
   {
      super.onPause();
   }


   @Override
   public void onResume()
   {
      super.onResume();
   }


   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      // Saves the shown track index for onCreate to restore.
      savedInstanceState.putInt("Track", trackIndex);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflates the episode menu and keeps references to the go-to, download, cancel and delete
      // items, whose visibility is set later in onPrepareOptionsMenu and the update helpers.
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

      downloadItem    = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem      = menu.findItem(R.id.delete);

      if ( !shareEnabled )
         menu.removeItem(R.id.share);
      else
      {
         MenuItem share = menu.findItem(R.id.share);
         if ( share != null )
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if ( share != null )
            {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      return super.createOptionsMenu(menuInflater, menu);
   }


   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The go-to item shows when the service holds our playlist and the playlist's current index
      // is valid and differs from the shown track.
      if ( gotoCurrentTrackItem != null )
      {
         if ( playlist != null && audioService != null )
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int     currentIndex = playlist.getCurrentIndex();

            gotoCurrentTrackItem.setVisible(samePlaylist && (currentIndex != -1 && currentIndex != trackIndex));
         }
         else
            gotoCurrentTrackItem.setVisible(false);
      }

      // Here cancel also covers QUEUED downloads, and the downloadsEnabled switch hides all three
      // items when off.
      if ( downloadsEnabled && audioCacheService != null && playlist != null )
      {
         String    fileName  = getCurrentUrl();
         AudioItem audioItem = playlist.getItem(trackIndex);
         boolean requiresDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(fileName);

         if ( downloadItem != null )
            downloadItem.setVisible(requiresDownload && canDownload(fileName));
         if ( cancelDownloadItem != null )
            cancelDownloadItem.setVisible(requiresDownload && isQueuedOrDownloading(fileName));
         if ( deleteItem != null )
            deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUrl()));
      }
      else
      {
         if ( downloadItem != null )
            downloadItem.setVisible(false);
         if ( cancelDownloadItem != null )
            cancelDownloadItem.setVisible(false);
         if ( deleteItem != null )
            deleteItem.setVisible(false);
      }

      return super.onPrepareOptionsMenu(menu);
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent intent;
      // Share and preferences break out to the startActivity call at the end; every other handled
      // case returns directly.
      switch( item.getItemId() )
      {
      case R.id.goto_current_track:
         {
            // idx first holds the current track index and is then reused for the toast's string
            // resource id.
            int idx = -1;
            if ( playlist != null )
            {
               idx = playlist.getCurrentIndex();
               if ( idx != -1 )
               {
                  showTrack(idx);
                  return true;
               }
               idx = R.string.no_current_track;
            }
            else
               idx = R.string.error_no_playlist;
            Toast.makeText(this, idx, Toast.LENGTH_LONG).show();
            return true;
         }

      case R.id.rewind:
         // Rewind seeks the service to 0 and clears the cache position of the playlist's current
         // item. The bar resets only if that track is the one shown.
         if ( isPlaylistActive() )
         {
            audioService.seekTo(0);
            if ( audioCacheService != null && playlist != null )
            {
               AudioItem audioItem = playlist.getCurrentItem();
               if ( audioItem != null )
                  audioCacheService.setProgress(audioItem.uri, 0);
            }
            if ( getSeekBar() != null && isThisTrackActive() )
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
         }
         return true;

      case R.id.stop:
         // Stop acts whenever the service holds our playlist, even if it is on a different track
         // from the one shown.
         if ( isPlaylistActive() )
         {
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            startService(intent);
         }
         return true;

      case R.id.share:
         {
            // Builds title, the parts in brackets, then the URL. For example, title Episode with
            // author X and a parsable date gives "Episode (X, date) url", and with only an album
            // gives "Episode (album) url". Without a playlist the activity title is shared; with a
            // playlist but no item the text is empty.
            String itemText = "";
            String title = Podcast24877_Episode.this.getTitle().toString();
            if ( playlist != null )
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if ( audioItem != null )
               {
                  String  trackTitle = audioItem.title;
                  String  author     = audioItem.artist;
                  String  category   = audioItem.album;
                  String  pubDate    = audioItem.date;
                  boolean hasAuthor  = author   != null && author.length()   > 0;
                  boolean hasAlbum   = category != null && category.length() > 0;
                  boolean hasPubDate = pubDate  != null && pubDate.length()  > 0;

                  if ( hasAuthor || hasAlbum || hasPubDate )
                  {
                     trackTitle += " (";
                     if ( hasAuthor )
                     {
                        trackTitle += author;
                        if ( hasAlbum )
                           trackTitle += ", " + category;
                        if ( hasPubDate )
                        {
                           Date itemPubDate = DateParser.parse(pubDate);
                           if ( itemPubDate != null )
                              trackTitle += ", " + DateUtils.formatDateTime(Podcast24877_Episode.this, itemPubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     else if ( hasAlbum )
                     {
                        trackTitle += category;
                        if ( hasPubDate )
                        {
                           Date itemPubDate = DateParser.parse(pubDate);
                           if ( itemPubDate != null )
                              trackTitle += ", " + DateUtils.formatDateTime(Podcast24877_Episode.this, itemPubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     else if ( hasPubDate )
                     {
                        Date itemPubDate = DateParser.parse(pubDate);
                        if ( itemPubDate != null )
                           trackTitle += DateUtils.formatDateTime(Podcast24877_Episode.this, itemPubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                     trackTitle += ")";
                  }

                  itemText = trackTitle + " " + audioItem.uri;
               }
               title = itemText;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The chosen text is inserted into the listening_to string and sent as plain text
            // through ACTION_SEND.
            String text = getString(R.string.listening_to, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            break;
         }

      case R.id.download:
         // Without the bound cache service, the download goes to AudioCacheService as a DOWNLOAD
         // intent with autoplay off.
         if ( audioCacheService != null )
            audioCacheService.startDownload(getCurrentUrl(), /* autoplay = */ false);
         else
         {
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",  getCurrentUrl());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
            startService(intent);
         }
         return true;

      case R.id.cancel_download:
         // Cancel works only through the bound cache service; otherwise the choice is consumed
         // without effect.
         if ( audioCacheService != null )
            audioCacheService.cancelDownload(getCurrentUrl());
         return true;

      case R.id.delete:
         if ( audioCacheService != null )
            audioCacheService.deleteItem(getCurrentUrl());
         else
         {
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
            startService(intent);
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
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      // Builds the context menu for the buttons and controls area from the cache and player state.
      // With no cache service or playlist, only the header title is set.
      super.onCreateContextMenu(menu, v, menuInfo);

      if ( menu == null )
         return;


      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if ( audioCacheService == null || playlist == null )
         return;

      AudioItem audioItem = playlist.getItem(trackIndex);

      // Items that are missing, not downloadable or already local get play, pause and stop
      // entries. Other items get download, cancel and stream entries.
      if ( audioItem == null || !audioItem.isDownloadable() || audioCacheService.hasLocalFile(getCurrentUrl()) )
      {
         // Playable without a download
         if ( audioService == null )
         {
            if ( !isThisTrackActive() || !audioService.isPlaying() )
               addMenuItemIfAbsent(menu, CM_PLAY, R.string.audio_context_menu_play);
         }
         else
         {
            // For example, this track playing shows pause and stop, paused shows play and stop,
            // and idle shows play only.
            if ( !isThisTrackActive() || !audioService.isPlaying() )
               addMenuItemIfAbsent(menu, CM_PLAY, R.string.audio_context_menu_play);
            if ( isThisTrackActive() && audioService.isPlaying() )
               addMenuItemIfAbsent(menu, CM_PAUSE, R.string.audio_context_menu_pause);
            if ( isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()) )
               addMenuItemIfAbsent(menu, CM_STOP, R.string.audio_context_menu_stop);
         }
      }
      else
      {
         // Not in local cache
         if ( downloadsEnabled && canDownload(getCurrentUrl()) )
         {
            addMenuItemIfAbsent(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            addMenuItemIfAbsent(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
         }

         if ( isQueuedOrDownloading(getCurrentUrl()) )
            addMenuItemIfAbsent(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

         boolean canStream = false;
         if ( audioCacheService != null )
         {
            CacheItem.CacheStatus state = audioCacheService.getStatus(getCurrentUrl());
            // Streaming is offered unless the item is already streaming, downloading, downloaded,
            // playing or paused.
            canStream = state != CacheItem.CacheStatus.STREAMING &&
               state != CacheItem.CacheStatus.DOWNLOADING &&
               state != CacheItem.CacheStatus.DOWNLOADED &&
               state != CacheItem.CacheStatus.PLAYING &&
               state != CacheItem.CacheStatus.PAUSED;
         }
         if ( canStream )
            addMenuItemIfAbsent(menu, CM_STREAM, R.string.audio_context_menu_stream);

         if ( isThisTrackActive() && audioService.isPlaying() )
            addMenuItemIfAbsent(menu, CM_PAUSE, R.string.audio_context_menu_pause);

         if ( isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()) )
            addMenuItemIfAbsent(menu, CM_STOP, R.string.audio_context_menu_stop);
      }
      // Rewind is offered whenever the bar is past the start, whichever track the service is on.
      if ( seekBar != null && seekBar.getProgress() > 0 )
         addMenuItemIfAbsent(menu, CM_REWIND, R.string.audio_context_menu_rewind);

      if ( audioCacheService.hasLocalFile(getCurrentUrl()) )
         addMenuItemIfAbsent(menu, CM_DELETE, R.string.audio_context_menu_delete);
   }


   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      Intent   intent;
      int      requestCode;
      PendingIntent pendingIntent;

      // Stream, play and download-and-play break to the analytics event at the end; every other
      // case returns directly. Download-and-play also returns early when there is no playlist or
      // item.
      switch (item.getItemId())
      {
      case CM_STREAM:
         startPlayback(PlayMode.STREAM);
         break;

      case CM_PLAY:
         startPlayback(playMode);
         break;

      case CM_PAUSE:
         if ( isThisTrackActive() )
            pausePlayback();
         return true;

      case CM_STOP:
         if ( isPlaylistActive() )
         {
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            startService(intent);
         }
         return true;

      case CM_REWIND:
         if ( isPlaylistActive() )
         {
            audioService.seekTo(0);
            if ( audioCacheService != null && playlist != null )
            {
               AudioItem audioItem = playlist.getCurrentItem();
               if ( audioItem != null )
                  audioCacheService.setProgress(audioItem.uri, 0);
            }
            if ( getSeekBar() != null && isThisTrackActive() )
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
         }
         return true;

      case CM_DOWNLOAD_AND_PLAY:
         if ( playlist != null )
         {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ( audioItem != null )
            {
               // The PendingIntent built with a fresh request code is handed to the cache service
               // with autoplay on, either directly or as the AUTOPLAY_INTENT extra of a DOWNLOAD
               // intent.
               requestCode  = RequestCodes.next();
               pendingIntent = Podcast24877.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
               if ( audioCacheService != null )
                  audioCacheService.startDownloadWithAutoplay(
                     getCurrentUrl(),
                     /* downloadOnly     = */ false,
                     /* autoplay         = */ true,
                     pendingIntent
                  );
               else
               {
                  intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
               }
               break;
            }
         }
         return true;

      case CM_DOWNLOAD:
         if ( audioCacheService != null )
            audioCacheService.startDownload(getCurrentUrl(), /* autoplay = */ false);
         else
         {
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",  getCurrentUrl());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
            startService(intent);
         }
         return true;

      case CM_CANCEL_DOWNLOAD:
         if ( audioCacheService != null )
            audioCacheService.cancelDownload(getCurrentUrl());
         return true;

      case CM_DELETE:
         if ( audioCacheService != null )
            audioCacheService.deleteItem(getCurrentUrl());
         else
         {
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",  getCurrentUrl());
            startService(intent);
         }
         return true;

      default:
         return super.onContextItemSelected(item);
      }

      // Every choice that reaches this event logs the same fixed category, action and label.
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24877");
      return true;
   }



   final class PlayClickListener implements View.OnClickListener
   {
      /**
       * Starts playback in the preferred mode and logs a fixed Play event.
       */
      @Override public void onClick(View v)
      {
         startPlayback(playMode);
         Podcast24877_Episode.this.getActivityTitle();
         String category = "Podcast Episode";
         String action   = "Play";
         String label    = "Podcast24877";

         Analytics.logEvent(category, action, label);
      }
   }


   final class PauseClickListener implements View.OnClickListener
   {
      /**
       * Pauses only if the service is on this track, through pausePlayback's own check.
       */
      @Override public void onClick(View v)
      {
         pausePlayback();
      }
   }
   /**
    * Context-menu item IDs, all distinct, used by both onCreateContextMenu and
    * onContextItemSelected.
    */
   private static final int CM_PLAY              = 15;
   private static final int CM_PAUSE             = 16;
   private static final int CM_STOP              = 17;
   private static final int CM_REWIND            = 18;
   private static final int CM_DELETE            = 19;
   private static final int CM_DOWNLOAD          = 12;
   private static final int CM_CANCEL_DOWNLOAD   = 13;
   private static final int CM_STREAM            = 14;
   private static final int CM_DOWNLOAD_AND_PLAY = 11;
}
