/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, rewind, stream,
 * download, cancel and delete it. In onStart the activity binds to an audio player service and an
 * audio cache service, and in onStop it unbinds from both, so either reference may be null at any
 * time and nearly every method checks for that. Three local broadcast receivers are registered in
 * onStart and removed in onStop. They react to player, cache and downloader events by refreshing
 * the status text, seek bar, play/pause buttons and menus, but only for the file of the episode at
 * currentTrackIndex. showTrack is the central refresh: it fills the views for one track and then
 * resyncs cache, progress, menus and playback state.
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

public class Podcast24786_Episode extends AndromoActivity {
   /**
    * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; it is read only to
    * build the analytics label in showTrack.
    */
   int trackingId = -1;

   /**
    * Shared with the audio service when both hold the same playlist: onServiceConnected replaces
    * this reference with the service's instance, so the current index and playback state seen here
    * are the service's own.
    */
   private Playlist playlist;
   /**
    * Index of the episode on screen, with -1 meaning none. It is saved under "Track" and compared
    * with the service's trackIndex and the playlist's current index to decide whether the player
    * is on this episode.
    */
   private int currentTrackIndex = -1;

   /**
    * Set only after onServiceConnected gets a live service. bindingRequested stops onStart from
    * binding a second time while a bind is still pending, and onStop clears both flags so the next
    * onStart binds again.
    */
   private boolean audioServiceBound;
   private boolean bindingRequested;
   private AudioService audioService;
   /**
    * Overwritten by applyThemeColor, which onCreate always calls, before any view is tinted with
    * it.
    */
   private int accentColor = 0xDFFFFFFF;

   /**
    * The same bound/pending pair as for the audio service, but for the cache service connection.
    */
   private boolean cacheServiceBound;
   private boolean cacheBindingRequested;
   private AudioCacheService audioCacheService;
   /**
    * Flipped by the blink timer's runnable on each tick so the current-time view alternates
    * between visible and invisible.
    */
   private boolean blinkVisible;

   /**
    * Gates the download entries in both the context menu and the options menu; when false,
    * onPrepareOptionsMenu hides the download, cancel and delete items.
    */
   private static boolean downloadsEnabled = true;
   private static AndromoActivity.AdGate adSettings = new AndromoActivity.AdGate();
   private boolean shareEnabled = true;

   /**
    * Last header background set by applyThemeColors; it is only assigned when a colour other than
    * -1 arrives.
    */
   private int headerColor;

   // widgets
   private TextView statusTextView;
   /**
    * Looked up lazily by getSeekBar and reset to null in onStop, so after a restart the next
    * lookup finds the view again. showTrack sets its maximum to item.duration * 1000, so a
    * 90-second item gives a maximum of 90000.
    */
   private SeekBar seekBar;
   /**
    * Found lazily; updateDownloadProgress and hideDownloadProgress control its visibility.
    */
   private ProgressBar downloadProgress;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;

   /**
    * Null until onCreateOptionsMenu runs, so code that changes the visibility of menu items does
    * nothing before the menu has been created.
    */
   private MenuItem gotoCurrentTrackItem;

   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;

   /**
    * A null receiver means it is not registered. onStart creates and registers each receiver only
    * when it is null, and onStop unregisters it and sets it back to null, so a receiver is never
    * registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   /**
    * Plays the shown track in the mode read from preferences in onStart and logs a Play event.
    * updatePlayPauseButtons swaps this listener with PauseClickListener on the buttons container.
    */
   final class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         playTrack(playMode);

         // Analytics event
         Analytics.logEvent(getActivityType(), "Play", "Podcast24786");
      }
   }

   /**
    * Pauses only when the service is playing this activity's playlist at the shown track;
    * otherwise pausePlayback does nothing.
    */
   final class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         pausePlayback();
      }
   }

   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();

   /**
    * STREAM until onStart replaces it with the value from PodcastPreferences.
    */
   private PlayMode playMode = PlayMode.STREAM;

   /**
    * Prefers the cache's own status and returns the fallback only when the cache reports NONE or
    * is unbound. For example, while a downloaded file is playing, the cache may report DOWNLOADED,
    * and that label is shown instead of the PLAYING fallback.
    */
   private CacheItem.CacheStatus resolveCacheState(String currentFile,
         CacheItem.CacheStatus fallbackState) {
      CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(currentFile)
            : CacheItem.CacheStatus.NONE;
      if (status != CacheItem.CacheStatus.NONE) {
         return status;
      }
      return fallbackState;
   }

   /**
    * Created on the thread that builds the activity; it runs the delayed status refresh after a
    * file is deleted.
    */
   private final Handler handler = new Handler();
   private LocalBroadcastManager broadcastManager;

   /**
    * The value 0xFFFFFFFF selects the branch that reads the text colour of the toolbar theme, and
    * any other value is used directly. If the theme attribute does not resolve, accentColor keeps
    * its previous value. onCreate calls this with 0xFFFFFFFF, and applyThemeColors calls it with
    * its theme index.
    */
   private void applyThemeColor(int color) {
      if (color == 0xFFFFFFFF) {
         // Resolves in two steps: first the attribute that names the toolbar theme, then that
         // theme's resource id, from whose themed context the text colour is read.
         int colorAttributeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

         if (colorAttributeId != 0) {
            int themeId = ThemeUtils.resolveAttribute(this, colorAttributeId);
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         accentColor = color;
      }

      // set buttons color
      ImageView playImage = (ImageView) findViewById(R.id.play);

      if (playImage != null) {
         // SRC_IN keeps the icon's shape and alpha but paints every opaque pixel in the accent
         // colour.
         playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView) findViewById(R.id.pause);

      if (pauseImage != null) {
         pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      // set text color
      TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

      if (currentTimeTextView != null) {
         currentTimeTextView.setTextColor(accentColor);
      }

      TextView statusTextView = (TextView) findViewById(R.id.status_text);

      if (statusTextView != null) {
         statusTextView.setTextColor(accentColor);
      }

      TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

      if (totalTimeTextView != null) {
         totalTimeTextView.setTextColor(accentColor);
      }

      TextView trackTextView = (TextView) findViewById(R.id.track_text);

      if (trackTextView != null) {
         trackTextView.setTextColor(accentColor);
      }

      TextView dateTextView = (TextView) findViewById(R.id.date_text);

      if (dateTextView != null) {
         dateTextView.setTextColor(accentColor);
      }

   }

   /**
    * startService always delivers the intent's PLAY command. A bind is requested only when not yet
    * bound. When already bound, onServiceConnected will not fire again, so setupSeekBar is called
    * here to resync the seek bar with the new playback.
    */
   private void startAndBindAudioService(Intent intent) {
      startService(intent);

      if (!audioServiceBound) {
         bindingRequested = true;
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
         setupSeekBar();
      }
   }

   /**
    * Checks the id first, because onCreateContextMenu can reach the same item, such as Pause or
    * Stop, from different branches and a menu would otherwise show it twice.
    */
   private static void addMenuItem(ContextMenu menu, int id, int textRes) {
      if (menu.findItem(id) == null) {
         menu.add(Menu.NONE, id, Menu.NONE, textRes);
      }

   }

   /**
    * Shows the status enum's label, while setStatusText writes raw text. Both look up the view
    * lazily and do nothing when the layout has no status view.
    */
   private void updateStatusText(CacheItem.CacheStatus cacheStatus) {
      if (statusTextView == null) {
         statusTextView = (TextView) findViewById(R.id.status_text);
      }

      if (statusTextView != null) {
         // never show messages for Stopped or Ready states as they are self-explanatory
         if ((cacheStatus == CacheItem.CacheStatus.STOPPED) || (cacheStatus == CacheItem.CacheStatus.READY)) {
            statusTextView.setText("");
         } else {
            statusTextView.setText(cacheStatus.getLabel(this));
         }
      }
   }

   /**
    * The bar is shown only while progress is below the maximum. For example, progress 50 with
    * maximum 100 is visible, and 100 with maximum 100 hides it.
    */
   private void updateDownloadProgress(int downloadProgressValue, int downloadMax) {
      if (downloadProgress == null) {
         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
      }

      if (downloadProgress != null) {
         downloadProgress.setMax(downloadMax);
         downloadProgress.setProgress(downloadProgressValue);
         downloadProgress.setVisibility((downloadProgressValue < downloadMax) ? View.VISIBLE
               : View.GONE);
      }
   }

   /**
    * Stores the player's position with the status when the audio service is on this track,
    * otherwise only the status. Nothing happens without a file, a cache service or a playlist.
    */
   private void setCacheStatus(String file, CacheItem.CacheStatus status) {
      if ((file != null) && (audioCacheService != null) && (playlist != null)) {
         // isCurrentTrackPlaying has already proved audioService is non-null. -1 marks "no
         // position", so the stored status then carries no progress.
         int progress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

         if (progress != -1) {
            audioCacheService.setProgressWithStatus(file, progress, status);
         } else {
            audioCacheService.setStatus(file, status);
         }
      }
   }

   // audio service receiver and connection
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // A state change applies only when it comes from player type 2 and the service's current
         // item is the episode shown. Any other state change, such as another playlist starting,
         // returns this screen to its idle look: zero progress, the play button and a blinking
         // time.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
            int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

            // player type 2 is the podcast player
            if ((playerType == 2) && (playlist != null) && (currentItem != null)
                  && (playlist.getCurrentIndex() == currentTrackIndex)
                  && currentItem.isSameAs(playlist.getCurrentItem())) {
               // Enum valueOf throws if the STATE extra is missing or is not a PlaybackState name.
               onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));

               if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                  updateGotoTrackItem();
               }
            } else {
               resetProgress();
               updatePlayPauseButtons(false);
               startBlinking();
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
            // Updates the seek bar and time only for the shown file. It also saves the position in
            // the cache, so that restoreProgress and setupSeekBar can find it after a restart.
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

            if (isCurrentFile(filename)) {
               int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

               // getSeekBar fills the field, so the following lines use the field directly.
               if (getSeekBar() != null) {
                  seekBar.setProgress(seekPosition);
                  showTimeCurrent(TimeFormatter.format(seekPosition));
               }

               if (audioCacheService != null) {
                  audioCacheService.setProgress(filename, seekPosition);
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // do nothing
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            // Follows the service to another track only when this activity's playlist is the one
            // loaded in the service. When the index equals the one already shown, nothing is
            // redrawn.
            int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

            if (trackIndex != currentTrackIndex && isCurrentPlaylistPlaying()) {
               showTrack(trackIndex);
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
            // A player error shows the ERROR label only while the service is bound.
            if (audioService != null) {
               updateStatusText(CacheItem.CacheStatus.ERROR);
            }
         }
      }
   }

   /**
    * Connects this screen to the player and reconciles the two playlists, depending on whether
    * this activity already has one.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The binder holds a reference that can yield null; in that case the connection is
         // ignored and audioServiceBound stays false.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         if (audioService == null) {
            return;
         }
         audioServiceBound = true;

         setupSeekBar();

         // There are three cases. If the service is empty, it receives this playlist and player
         // type 2. If it holds the same playlist, this activity adopts the service's instance. If
         // it holds a different playlist, that playlist is replaced only when it is not preparing,
         // playing or paused.
         if (playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
               playlist = audioServicePlaylist;
            } else {
               AudioService.PlaybackState state = audioServicePlaylist.playbackState;

               // a different playlist that is still active in the service is left alone
               if ((state != AudioService.PlaybackState.Preparing)
                     && (state != AudioService.PlaybackState.Playing)
                     && (state != AudioService.PlaybackState.Paused)) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
            }

            // Rebuilds the options menu so that onPrepareOptionsMenu recomputes the
            // go-to-current-track item against the service just bound.
            supportInvalidateOptionsMenu();

            // When the service is paused on the shown track, blinking stops so the paused position
            // stays steady on screen.
            if ((audioService != null)
                  && (playlist.getCurrentIndex() == currentTrackIndex)
                  && (audioService.state == AudioService.PlaybackState.Paused)) {
               AudioItem currentItem = playlist.getCurrentItem();

               if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                  // we are on paused state, so this is most likely last track that was paused
                  stopBlinking();
               }
            }

            return;
         }

         // playlist is null, adopt the service's podcast playlist if it belongs to this activity
         Playlist audioServicePlaylist = audioService.getPlaylist();

         // Adopts the service's podcast playlist only when it belongs to this activity: its
         // activityClassName equals this class name, or this class name contains its ownerName.
         // showTrack then displays the service's current index.
         if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0)
               && (audioService.getPlayerType() == 2)) {
            String activityName = getClass().getName();

            if (activityName.equals(audioServicePlaylist.activityClassName)
                  || activityName.contains(audioServicePlaylist.ownerName)) {
               playlist = audioServicePlaylist;
               showTrack(playlist.getCurrentIndex());
            }

         }
      }

      // Clearing the reference makes every helper fall back to its cache-only or no-service
      // branch.
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         audioServiceBound = false;
         audioService = null;
      }
   };

   // audio cache service receiver and connection
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

            if (filename != null) {
               // A load of either the shared cache file or this podcast's own cache file can
               // change which download items apply, so the menus are refreshed.
               if (filename.equals("audio_cache.dat")
                     || filename.equals("Podcast24786_cache.dat")) {
                  updateMenuItems();
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (url != null) {
               if (url.length() > 0) {
                  if (url.equals(getCurrentFile())) {
                     updateMenuItems();
                  }
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
               || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (url != null) {
               if (url.length() > 0) {
                  if (url.equals(getCurrentFile())) {
                     // Both a finished download and an already cached file end in the DOWNLOADED
                     // state. The progress bar is hidden, and the status is stored through
                     // setCacheStatus, which also records the playback position when the player is
                     // on this track.
                     hideDownloadProgress();
                     updateMenuItems();
                     updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                     setCacheStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                  }
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
            String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (url != null) {
               if (url.length() > 0) {
                  if (url.equals(getCurrentFile())) {
                     // Shows a "deleted" text at once. About 4.5 seconds later the runnable
                     // replaces it with the real status, then updates the menus.
                     setStatusText(context.getString(R.string.status_deleted));

                     if (handler != null) {
                        // The runnable reads the fields when it runs, not when it is posted. If
                        // onStop has unbound both services in the meantime, only updateMenuItems
                        // runs, and it then hides the download, cancel and delete items that are
                        // shown.
                        handler.postDelayed(new Runnable() {
                           @Override
                           public final void run() {

                              // The player's own state takes priority (PLAYING or PAUSED);
                              // otherwise the cache status of the shown file is used.
                              if (audioService != null) {
                                 if (audioService.isPlaying()) {
                                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                                 } else if (audioService.isPaused()) {
                                    updateStatusText(CacheItem.CacheStatus.PAUSED);
                                 } else {
                                    if (audioCacheService != null) {
                                       updateStatusText(audioCacheService
                                             .getStatus(getCurrentFile()));
                                    }
                                 }
                              } else {
                                 if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                 }
                              }

                              updateMenuItems();
                           }
                        }, 4500L);
                     }

                     Toast.makeText(Podcast24786_Episode.this,
                           context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                           .show();
                  }
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (url != null) {
               if (url.length() > 0) {
                  if (url.equals(getCurrentFile())) {
                     updateStatusText(CacheItem.CacheStatus.CANCELLED);
                     updateMenuItems();
                  }
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (url != null) {
               if (url.length() > 0) {
                  if (url.equals(getCurrentFile())) {
                     // A non-empty message from the cache is shown inside the error_message
                     // string; otherwise the generic ERROR label is used.
                     String errorMessage = intent
                           .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                     if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                     } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                     }

                     updateMenuItems();
                  }
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // valueOf turns the status name into the enum and throws when the name is not a
            // CacheStatus. A missing STATUS extra is skipped.
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

            if (filename != null) {
               if (filename.length() > 0) {
                  if (filename.equals(getCurrentFile())) {
                     String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                     if (statusName != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        updateStatusText(status);
                        updateMenuItems();
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Selects the shared cache file and then merges this podcast's own file into it; the same pair
    * of calls runs in onStart when the service is still bound. Once the cache is ready, the shown
    * track's status, progress and menus are refreshed.
    */
   private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceBound = true;

         if (audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24786_cache.dat");

            if (playlist != null) {
               AudioItem item = playlist.getItem(currentTrackIndex);

               if (item != null) {
                  updateCacheStatus(item.uri);

                  // The saved position is restored unless the player is on this same playlist and
                  // track, in which case setupSeekBar and the position broadcasts report the live
                  // position instead.
                  boolean restoreProgress = (audioService == null)
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || (audioService.trackIndex != currentTrackIndex);

                  // the player reports progress itself when it is on this track
                  if (restoreProgress) {
                     restoreProgress(item.uri);
                  }
               }

               updateMenuItems();
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         audioCacheService = null;
      }
   };

   /**
    * Returns NONE while the cache is unbound, so in showTrack the download bar is then hidden.
    */
   private CacheItem.CacheStatus getCacheState(String filename) {
      return (audioCacheService != null) ? audioCacheService.getStatus(filename)
            : CacheItem.CacheStatus.NONE;
   }

   /**
    * Writes arbitrary text, such as byte counts, error messages or "buffering", where
    * updateStatusText would show only an enum label.
    */
   private void setStatusText(String message) {
      if (statusTextView == null) {
         statusTextView = (TextView) findViewById(R.id.status_text);
      }

      if (statusTextView != null) {
         statusTextView.setText(message);
      }
   }

   /**
    * Maps a broadcast playback state onto the buttons, the blink timer and the status text.
    * syncPlaybackState applies the same mapping to the state read directly from the service.
    */
   private void onPlaybackStateChanged(AudioService.PlaybackState state) {
      updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

      // Playing re-reads the duration and position and starts the timed progress updates through
      // setupSeekBar.
      if (state == AudioService.PlaybackState.Playing) {
         setupSeekBar();
         startBlinking();
         updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
      } else if (state == AudioService.PlaybackState.Paused) {
         stopBlinking();
         updateStatusText(CacheItem.CacheStatus.PAUSED);

      } else if (state == AudioService.PlaybackState.Stopped) {
         // Stopped rewinds the display to 0:00 and shows the cache status, or STOPPED, which
         // updateStatusText writes as an empty string.
         resetProgress();
         startBlinking();
         updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
      } else if (state == AudioService.PlaybackState.Preparing) {
         startBlinking();

         if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);

            if (item != null) {
               if (item.isDownloadable()) {
                  if ((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri)) {
                     setStatusText(getString(R.string.buffering));
                  }
               }
            }
         }
      }
   }

   /**
    * Does nothing while the cache is unbound, so the status text keeps whatever was shown before.
    */
   private void updateCacheStatus(String filename) {
      if (audioCacheService != null) {
         updateStatusText(audioCacheService.getStatus(filename));
      }
   }

   /**
    * Only a positive saved position is applied. A value of 0 or less resets the seek bar and the
    * time to the start.
    */
   private void restoreProgress(String filename) {
      // reset progress indicators
      if (audioCacheService != null) {
         int progress = audioCacheService.getProgress(filename);

         // When the seek bar is missing, resetProgress runs instead, and it only sets the time
         // text to 0:00. A saved position of 0, as after a rewind, also shows 0:00.
         if ((progress > 0) && (getSeekBar() != null)) {
            seekBar.setProgress(progress);
            showTimeCurrent(TimeFormatter.format(progress));
         } else {
            resetProgress();
         }
      }
   }

   /**
    * Found lazily; showTrack and setupSeekBar set the text to the formatted duration, or to 0:00.
    */
   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }

   }

   private void showTimeCurrent(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Lazy lookup. After onStop clears the field, the next call finds the view again.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      return seekBar;
   }

   /**
    * True as soon as the service holds this playlist, whatever its state or track. isCurrentTrack
    * compares the playlist's current index, while isCurrentTrackPlaying also requires the
    * service's trackIndex to be the shown one; none of the three checks isPlaying.
    */
   private boolean isCurrentPlaylistPlaying() {
      return (audioService != null) && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   private boolean isCurrentTrack() {
      return (playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex);
   }

   private boolean isCurrentTrackPlaying() {
      return (audioService != null) && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist()))
            && (audioService.trackIndex == currentTrackIndex);
   }

   /**
    * Marks the cache entry PAUSED before sending the PAUSE intent, so the stored status matches by
    * the time the service broadcasts its state change.
    */
   private void pausePlayback() {
      if ((audioService != null) && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
         if (audioService.trackIndex == currentTrackIndex) {
            // pause only when the current activity's playlist is playing
            if (audioCacheService != null) {
               audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                  getApplicationContext(), AudioService.class));
         }
      }

   }

   /**
    * Returns 0 when there is no seek bar, so playback then starts from the beginning.
    */
   private int getSeekPosition() {
      if (getSeekBar() != null) {
         return seekBar.getProgress();
      }

      return 0;
   }

   /**
    * Never returns null. An empty string means no playlist or no item at currentTrackIndex, and
    * callers compare it with equals.
    */
   private String getCurrentFile() {
      if (playlist != null) {
         AudioItem item = playlist.getItem(currentTrackIndex);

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
    * Shown when the service is playing this playlist but its current track is not the one on
    * screen. The menu is invalidated only when visibility actually changes.
    */
   private void updateGotoTrackItem() {
      if (gotoCurrentTrackItem != null) {
         boolean currentVisibility = gotoCurrentTrackItem.isVisible();
         boolean newVisibility = (audioService != null) && (currentTrackIndex != -1)
               && isCurrentPlaylistPlaying() && !isCurrentTrack();

         if (currentVisibility != newVisibility) {
            gotoCurrentTrackItem.setVisible(newVisibility);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * validItem means downloadable and not yet on disk; download and cancel require it.
    */
   private void updateMenuItems() {
      // update download, cancel download and delete items, invalidating the menu on change
      boolean menuChanged = false;

      boolean validItem = false;

      // Visibility is computed only when both the cache service and the playlist are present;
      // otherwise every shown item is hidden. menuChanged ensures that at most one invalidation
      // happens per call.
      if ((audioCacheService != null) && (playlist != null)) {
         String file = getCurrentFile();

         AudioItem item = playlist.getItem(currentTrackIndex);
         validItem = (item != null) && item.isDownloadable()
               && !audioCacheService.hasLocalFile(file);

         if (downloadItem != null) {
            boolean currentValue = downloadItem.isVisible();
            // canDownload rules out the QUEUED, DOWNLOADING, DOWNLOADED and PLAYING states, so
            // Download disappears as soon as a download is queued.
            boolean newValue = validItem && canDownload(file);

            if (currentValue != newValue) {
               downloadItem.setVisible(newValue);
               menuChanged = true;
            }
         }

         if (cancelDownloadItem != null) {
            boolean currentValue = cancelDownloadItem.isVisible();
            // Here Cancel appears only while DOWNLOADING, whereas onPrepareOptionsMenu also shows
            // it for QUEUED.
            boolean newValue = validItem && isDownloading(file);

            if (currentValue != newValue) {
               cancelDownloadItem.setVisible(newValue);
               menuChanged = true;
            }
         }

         if (deleteItem != null) {
            boolean currentValue = deleteItem.isVisible();
            // Delete needs a downloadable item that already has a local file, which is the
            // opposite of validItem's on-disk test.
            boolean newValue = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile());

            if (currentValue != newValue) {
               deleteItem.setVisible(newValue);
               menuChanged = true;
            }
         }
      } else {
         if ((downloadItem != null) && (downloadItem.isVisible())) {
            downloadItem.setVisible(false);
            menuChanged = true;
         }

         if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
            cancelDownloadItem.setVisible(false);
            menuChanged = true;
         }

         if ((deleteItem != null) && (deleteItem.isVisible())) {
            // In this branch validItem is still false, so this hides Delete.
            deleteItem.setVisible(validItem);
            menuChanged = true;
         }

      }

      if (menuChanged) {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Reads the state straight from the service instead of waiting for a broadcast, so a freshly
    * shown track reflects playback that is already running.
    */
   private void syncPlaybackState() {
      if (audioService != null) {
         updatePlayPauseButtons(audioService.isPlaying());

         AudioService.PlaybackState state = audioService.getState();

         if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
            updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
         } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            updateStatusText(CacheItem.CacheStatus.PAUSED);
         } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
         } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();

            if (playlist != null) {
               AudioItem item = playlist.getItem(currentTrackIndex);

               if (item != null) {
                  if (item.isDownloadable()) {
                     if ((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri)) {
                        setStatusText(getString(R.string.buffering));
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Only the position and the current-time text are reset; the maximum and the total time are
    * left as they are.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      showTimeCurrent("0:00");
   }

   /**
    * Looks the view up again on every call, not lazily. The live duration and position are used
    * only when the service is prepared and on this playlist and track; otherwise the position
    * saved in the cache is shown.
    */
   private void setupSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if ((seekBar != null) && (audioService != null)) {
         // the player is only in sync when it plays this track of this playlist
         boolean isPlayerSync = (playlist != null)
               && (playlist.isSamePlaylist(audioService.getPlaylist()))
               && (audioService.trackIndex == currentTrackIndex);

         if ((audioService.isPrepared()) && isPlayerSync) {
            seekBar.setMax(audioService.getDuration());

            int seekPosition = audioService.getPosition();

            if (seekPosition > 0) {
               seekBar.setProgress(seekPosition);
               showTimeCurrent(TimeFormatter.format(seekPosition));
            } else {
               seekBar.setProgress(0);
               showTimeCurrent("0:00");
            }

            int totalDuration = audioService.getDuration();

            setTotalTimeText((totalDuration > 0) ? TimeFormatter.format(totalDuration) : "0:00");

            if (audioService.isPlaying()) {
               // Schedules the first tick one second later; from then on progressUpdater reposts
               // itself while the service keeps playing.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            // unable to fetch position and total duration
            // get position from cache manager instead

            AudioItem item = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;

            if (audioCacheService != null && item != null) {
               int progress = audioCacheService.getProgress(item.uri);

               if (progress > 0) {
                  seekBar.setProgress(progress);
                  showTimeCurrent(TimeFormatter.format(progress));
               } else {
                  seekBar.setProgress(0);
                  showTimeCurrent("0:00");
               }
            } else {
               // With no cache or no item, the bar goes to 0 but the time text is left unchanged.
               seekBar.setProgress(0);
            }
         }

         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Only drags by the user are handled, so the setProgress calls made by broadcasts
               // and the updater do not feed back into seekTo. The service seeks only when it is
               // on this track, but the time and the cached position are updated in every case.
               if (fromUser) {
                  if (audioService != null) {
                     boolean syncPlayers = (playlist != null)
                           && (playlist.isSamePlaylist(audioService.getPlaylist()))
                           && (audioService.trackIndex == currentTrackIndex);

                     if (syncPlayers) {
                        audioService.seekTo(progress);
                     }

                     showTimeCurrent(TimeFormatter.format(progress));

                     if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                     }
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

         // update the pause/play icons
         updatePlayPauseButtons((audioService.isPlaying() && isPlayerSync));
      }
   }

   /**
    * Ticks while the service is playing or paused but reposts only while it is playing, so pausing
    * ends the loop. A later Playing state restarts it through setupSeekBar.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if ((seekBar != null) && (audioService != null)) {
            boolean isPlaying = audioService.isPlaying() || audioService.isPaused();

            if (isPlaying) {
               boolean isPlayerSync = ((playlist != null) && (playlist
                     .isSamePlaylist(audioService.getPlaylist())))
                     && (audioService.trackIndex == currentTrackIndex);

               if (isPlayerSync) {
                  int currentPosition = audioService.getPosition();

                  // Positions of 0 or less display as 0:00.
                  if (currentPosition > 0) {
                     seekBar.setProgress(currentPosition);
                     showTimeCurrent(TimeFormatter.format(currentPosition));
                  } else {
                     seekBar.setProgress(0);
                     showTimeCurrent("0:00");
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
    * blinkHandler is created with the activity, so the null check only matters in theory.
    */
   private void stopBlinking() {
      if (blinkHandler != null) {
         blinkHandler.stop();
      }
   }

   /**
    * Does nothing until the current-time view has been found by showTimeCurrent. Starting forces
    * the view visible so that the blink begins from a shown state.
    */
   private void startBlinking() {
      if ((blinkHandler != null) && (currentTimeView != null)) {
         blinkHandler.start();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // toggles the current time view to make it blink
   private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Ignores an index that has no item. currentTrackIndex is set first because every helper called
    * later reads it. The order is: text views, cache status, duration, progress, menus, and
    * finally the live playback state.
    */
   private void showTrack(int trackIndex) {
      if (playlist != null) {
         AudioItem item = playlist.getItem(trackIndex);

         if (item != null) {
            currentTrackIndex = trackIndex;

            String title = item.title;
            String date = "";
            String description = item.description;

            // A parseable date is shown relative to now at minute resolution and in abbreviated
            // form; a date that DateParser cannot parse is shown as raw text.
            if ((item.date != null) && (item.date.length() > 0)) {
               Date dateObject = DateParser.parse(item.date);

               Date currentDate = new Date();

               if (dateObject != null) {
                  date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), currentDate
                        .getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
               } else {
                  date = item.date;
               }
            }

            TextView titleTextView = (TextView) findViewById(R.id.title_text);

            if (titleTextView != null) {
               titleTextView.setText(title);
            }

            TextView trackTextView = (TextView) findViewById(R.id.track_text);

            if ((currentTrackIndex != -1) && (playlist != null)) {
               // The index is shown 1-based. For example, index 0 in a 10-item playlist passes 1
               // and 10 to x_of_y.
               String text = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());

               if (trackTextView != null) {
                  trackTextView.setText(text);
                  trackTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (trackTextView != null) {
                  trackTextView.setVisibility(View.GONE);
               }
            }

            TextView dateTextView = (TextView) findViewById(R.id.date_text);

            if ((date == null) || (date.length() == 0)) {
               if (dateTextView != null) {
                  dateTextView.setVisibility(View.GONE);
               }
            } else {
               if (dateTextView != null) {
                  dateTextView.setText(date);
                  dateTextView.setVisibility(View.VISIBLE);
               }
            }

            TextView descriptionTextView = (TextView) findViewById(R.id.description_text);

            if (descriptionTextView != null) {
               // A missing description is replaced with the no_description text.
               if (description == null) {
                  description = getString(R.string.no_description);
               }

               descriptionTextView.setText(description);
            }

            // show and set or hide the artist views, depending on whether
            // or not we have an artist name specified

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);

            // no artist name is configured here, so the artist views stay hidden
            String artistMsg = "";

            // With an empty artistMsg, the else branch always hides all three artist views.
            if (artistMsg.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(artistMsg);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }

            }

            updateCacheStatus(item.uri);

            // The download bar stays visible only while this file is actually downloading.
            if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
               hideDownloadProgress();
            }

            // reset progress indicators

            if (item.duration > 0) {
               // item.duration is formatted with formatSeconds and multiplied by 1000 for the bar.
               // For example, 90 gives a maximum of 90000. A duration of 0 leaves the previous
               // maximum and total text untouched.
               setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

               if (getSeekBar() != null) {
                  seekBar.setMax(item.duration * 1000);
               }
            }
            // Runs after the new maximum is set, because a SeekBar clamps its progress to the
            // current maximum.
            restoreProgress(item.uri);

            updateGotoTrackItem();
            updateMenuItems();
            // Last, so the player's real state can override the status and progress just restored
            // from the cache.
            syncPlaybackState();

            // Analytics event
            Analytics.logEvent("Podcast" + " (" + AppUtils.getActivityName(this, trackingId)
                  + ")", "Show Track", title);
         }
      }
   }

   /**
    * Only DOWNLOADING counts here; isQueuedOrDownloading also accepts QUEUED. Both return false
    * while the cache is unbound.
    */
   private boolean isDownloading(String file) {
      if (audioCacheService == null) {
         return false;
      }

      return audioCacheService.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING;
   }

   private boolean isQueuedOrDownloading(String file) {
      if (audioCacheService == null) {
         return false;
      }

      CacheItem.CacheStatus status = audioCacheService.getStatus(file);

      return (status == CacheItem.CacheStatus.QUEUED)
            || (status == CacheItem.CacheStatus.DOWNLOADING);
   }

   /**
    * Null and empty names never match, even when no track is shown and getCurrentFile returns "".
    */
   private boolean isCurrentFile(String file) {
      return (file != null) && (file.length() > 0) && file.equals(getCurrentFile());
   }

   /**
    * First loads this playlist into the service and activates it. A local file or asset is played
    * directly. A non-live downloadable item is played from its cached copy, streamed in STREAM
    * mode, or otherwise downloaded. Live streams and items that cannot be downloaded start nothing
    * here.
    */
   private void playTrack(PlayMode mode) {
      if (playlist != null) {
         if (playlist.isValidIndex(currentTrackIndex)) {

            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrackIndex);

            if (item != null) {
               if (item.isLocalFile() || item.isAsset()) {
                  Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                  // The seek bar's position becomes SEEK_TO and is also saved in the cache, so
                  // playback resumes where the user left the bar.
                  int seekPosition = getSeekPosition();
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

                  if (audioCacheService != null) {
                     audioCacheService.setProgress(item.uri, seekPosition);
                  }

                  updateStatusText(CacheItem.CacheStatus.PLAYING);

                  startAndBindAudioService(intent);
               } else if (!item.isLiveStream() && item.isDownloadable()) {
                  if (audioCacheService != null) {
                     if (audioCacheService.hasLocalFile(item.uri)) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                              getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(item.uri, seekPosition);

                        // If the service is already streaming this same file, the status stays
                        // STREAMING rather than PLAYING.
                        boolean shouldWait = (audioService != null)
                              && isCurrentFile(audioService.getCurrentItem().uri)
                              && audioService.isStreaming();

                        updateStatusText(shouldWait ? CacheItem.CacheStatus.STREAMING
                              : CacheItem.CacheStatus.PLAYING);

                        startAndBindAudioService(intent);
                     } else if (mode == PlayMode.STREAM) {
                        // stream the file without downloading it first
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                              getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(item.uri, seekPosition);

                        // If the service is already playing a local copy of this file, PLAYING is
                        // shown; otherwise STREAMING.
                        boolean shouldShowStreamingMessage = (audioService != null)
                              && isCurrentFile(audioService.getCurrentItem().uri)
                              && audioService.isPlayingLocalFile();

                        updateStatusText(shouldShowStreamingMessage ? CacheItem.CacheStatus.PLAYING
                              : CacheItem.CacheStatus.STREAMING);

                        startAndBindAudioService(intent);
                     } else {
                        // download the file and play it once it is cached
                        if (canDownload(item.uri)) {
                           // The download branch runs only when canDownload allows it; a queued or
                           // running download is left alone and nothing is shown.
                           String file = item.uri;

                           if ((file != null) && (file.length() > 0)) {
                              if (StorageUtils.isExternalStorageAvailable()) {
                                 audioCacheService.setProgress(item.uri, getSeekPosition());

                                 // A false return from startDownload is reported with a toast. The
                                 // seek position has already been saved just before.
                                 if (!audioCacheService.startDownload(file, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                          Toast.LENGTH_LONG).show();
                                 }
                              } else {
                                 Toast.makeText(this, R.string.error_external_storage_not_available,
                                       Toast.LENGTH_LONG).show();
                              }
                           }
                        }
                     }
                  } else {
                     // Downloadable remote items cannot be played at all without the cache
                     // service.
                     Toast.makeText(this, R.string.error_unable_to_access_cache,
                           Toast.LENGTH_LONG).show();
                  }
               }

            }
         }
      }
   }

   /**
    * Swaps the click listener on the whole buttons container as well as the visible icon, so
    * tapping anywhere on the controls does what the icon shows.
    */
   private void updatePlayPauseButtons(boolean showPause) {
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      // play/pause button click handler
      if (buttonsView != null) {
         buttonsView
               .setOnClickListener(((showPause) ? pauseClickListener : playClickListener));
      }

      if (playButton != null) {
         playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
      }

      if (pauseButton != null) {
         pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
      }
   }

   /**
    * Returns false while the cache is unbound, which also hides every download entry.
    */
   private boolean canDownload(String file) {
      if (audioCacheService == null) {
         return false;
      }

      CacheItem.CacheStatus status = audioCacheService.getStatus(file);

      return (status != CacheItem.CacheStatus.QUEUED)
            && (status != CacheItem.CacheStatus.DOWNLOADING)
            && (status != CacheItem.CacheStatus.DOWNLOADED)
            && (status != CacheItem.CacheStatus.PLAYING);
   }

   @Override
   protected final void applyThemeColors(int colorARGB, int themeIndex) {
      // -1 leaves the header and control backgrounds unchanged; the accent colour is applied in
      // either case.
      if (colorARGB != -1) {
         headerColor = colorARGB;

         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(headerColor);
         }

         LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
         if (headerLayout != null) {
            headerLayout.setBackgroundColor(headerColor);
         }
      }

      applyThemeColor(themeIndex);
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
      return getString(R.string.Podcast24786_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      // Asks the shared AdGate with the key "none" whether ads may be shown on this screen.
      return adSettings.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * Loads the base ads and then the in-content banner.
    */
   @Override
   public final void loadAds() {
      super.loadAds();

      // content
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onBackPressed() {
      finish();
      super.onBackPressed();
   }

   /**
    * The ids are those added in onCreateContextMenu. Cases that return true skip the analytics
    * log. Stream, Play, and Download-and-play with a found item reach the Play event through
    * break.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case 16: // pause
            if (isCurrentTrackPlaying()) {
               pausePlayback();
            }
            return true;
         case 17: // stop
            if (isCurrentPlaylistPlaying()) {
               Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                     getApplicationContext(), AudioService.class);

               startService(audioIntent);
            }

            return true;
         case 18: // rewind
            // reset playhead to beginning
            if (isCurrentPlaylistPlaying()) {
               // Seeks the service directly. The cached position is reset for the playlist's
               // current item, which is the one the service plays, and the bar is reset only when
               // that item is the shown track.
               audioService.seekTo(0);

               if (audioCacheService != null) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getCurrentItem();

                     if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                     }
                  }
               }

               if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                  seekBar.setProgress(0);
                  showTimeCurrent("0:00");
               }
            }

            return true;
         case 19: // delete
            if (audioCacheService != null) {
               // Uses the bound cache service when there is one; otherwise a DELETE intent carries
               // the file to the cache service.
               audioCacheService.deleteItem(getCurrentFile());
            } else {
               Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
               cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
               startService(cacheIntent);
            }

            return true;
         case 12: // download
            if (audioCacheService != null) {
               audioCacheService.startDownload(getCurrentFile(), false);
            } else {
               Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
               cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
               cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
               startService(cacheIntent);
            }

            return true;
         case 11: // download and play
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(currentTrackIndex);

               if (audioItem != null) {
                  // A fresh request code keeps each pending intent distinct, so earlier autoplay
                  // intents are not replaced.
                  int requestCode = RequestCodes.next();
                  PendingIntent pendingIntent = Podcast24786.createPlayPendingIntent(this, playlist,
                        currentTrackIndex, audioItem.title, requestCode);

                  if (audioCacheService != null) {
                     audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true,
                           pendingIntent);
                  } else {
                     Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                     cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(cacheIntent);
                  }

                  break;
               }
            }

            return true;
         case 13: // cancel download
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFile());
            }

            return true;
         case 14: // stream
            playTrack(PlayMode.STREAM);
            break;
         case 15: // play
            playTrack(this.playMode);
            break;
         default:
            return super.onContextItemSelected(item);
      }

      // Analytics event
      Analytics.logEvent(getActivityType(), "Play", "Podcast24786");
      return true;
   }

   /**
    * Inflates the control bar, wires the play/pause buttons and their context menus, resolves the
    * tracking id and restores the saved track. It then loads ads, routes the volume keys to the
    * music stream and applies the theme colour.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setActivityTitle(R.string.Podcast24786_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.episode_controls);
         // -1 keeps the inflated layout's own ids, so findViewById(R.id.play) and the other
         // lookups still find the controls.
         stub.setInflatedId(-1);

         View inflated = stub.inflate();

         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // play/pause button click handler
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         // register a context menu for playing

         playButton.setOnClickListener(playClickListener);
         registerForContextMenu(playButton);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setOnClickListener(pauseClickListener);

         // register a context menu for stopping
         registerForContextMenu(pauseButton);
      }

      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      // context menu is registered on the buttons view
      if (buttonsView != null) {
         registerForContextMenu(buttonsView);
      }

      // tracking ids
      if (trackingId == -1) {
         trackingId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts"
               + '.' + "Podcast24786");
      }

      if (bundle != null) {
         // getInt returns 0 when "Track" is absent.
         currentTrackIndex = bundle.getInt("Track");

         if (playlist != null) {
            if (currentTrackIndex != -1) {
               showTrack(currentTrackIndex);
            }
         }
      }

      if (playlist != null) {
         if (currentTrackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
               int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               Playlist playlistObject = Podcast24786_PlaylistManager.getCurrentPlaylist();
               // assign locally
               playlist = playlistObject;
               showTrack(trackIndex);
            }
         }
      }

      // advertisements
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // hardware volume keys control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // 0xFFFFFFFF takes the theme-lookup branch of applyThemeColor.
      applyThemeColor(0xFFFFFFFF);
   }

   /**
    * Builds the long-press menu on the controls. Without both the cache service and a playlist,
    * only the header title is set. Each item goes through addMenuItem, so no id appears twice.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);

      if (menu == null) {
         return;
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if ((audioCacheService != null) && (playlist != null)) {
         AudioItem item = playlist.getItem(currentTrackIndex);

         // offer to download only when it is downloadable and not already downloaded
         if ((item != null) && item.isDownloadable()
               && !audioCacheService.hasLocalFile(getCurrentFile())) {
            if (downloadsEnabled) {
               if (canDownload(getCurrentFile())) {
                  addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                  addMenuItem(menu, 12, R.string.audio_context_menu_download);
               }
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
               addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String file = getCurrentFile();
            boolean addStreamMenuItem = true;

            if (audioCacheService != null) {
               CacheItem.CacheStatus status = audioCacheService.getStatus(file);
               // Stream is offered only when the file is not already streaming, downloading,
               // downloaded, playing or paused.
               addStreamMenuItem = !((status == CacheItem.CacheStatus.STREAMING)
                     || (status == CacheItem.CacheStatus.DOWNLOADING)
                     || (status == CacheItem.CacheStatus.DOWNLOADED)
                     || (status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.PAUSED));
            }

            if (addStreamMenuItem) {
               addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackPlaying has already proved audioService is non-null before isPlaying
            // is called.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

         } else {
            // add "Play" item only when it's not already playing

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

         // offer "Rewind" only when not on beginning of the track

         if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            // Uses the seek bar's current position, so Rewind is hidden at 0:00.
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
         }

         // offer to delete local files
         if (audioCacheService.hasLocalFile(getCurrentFile())) {
            // The outer check guarantees audioCacheService is non-null here.
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
         }

      }
   }

   /**
    * Keeps references to the go-to, download, cancel and delete items so that later visibility
    * updates need not search the menu. Share is forced into the action bar with an icon, or
    * removed when sharing is off.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // inflate
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

      // get downloads and cancel downloads items
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      // share
      if (shareEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

               // provide icon
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   @Override
   public void onDestroy() {
      // Stopping the blink timer keeps its runnable from touching views after the activity is
      // gone.
      blinkHandler.stop();
      super.onDestroy();
   }

   /**
    * Takes the manager's current playlist if it has one. A missing TRACK_INDEX leaves the shown
    * track as it is.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if (intent != null) {
         setIntent(intent);

         Playlist currentPlaylist = Podcast24786_PlaylistManager.getCurrentPlaylist();

         if (currentPlaylist != null) {
            playlist = currentPlaylist;
         }

         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

         if (trackIndex != -1) {
            showTrack(trackIndex);
         }
      }
   }

   /**
    * handled stays true for every listed id; unknown ids go to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;

      switch (item.getItemId()) {
         case R.id.download:
            if (audioCacheService != null) {
               audioCacheService.startDownload(getCurrentFile(), false);
            } else {
               Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
               cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
               cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
               startService(cacheIntent);
            }
            break;
         case R.id.cancel_download:
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFile());
            }

            break;
         case R.id.delete:
            if (audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentFile());
            } else {
               Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
               cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
               startService(cacheIntent);
            }

            break;
         case R.id.preferences:
            // start preferences activity
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
         // Builds "title (artist, album, date) uri", keeping only the parts that are present. For
         // example, only a parseable date gives "Title (date) uri", and a date DateParser cannot
         // parse is left out. With a playlist but no item, the subject becomes "".
         case R.id.share:
            String text = "";
            String subject = getTitle().toString();

            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(currentTrackIndex);

               if (audioItem != null) {
                  String title = audioItem.title;
                  String artist = audioItem.artist;
                  String album = audioItem.album;
                  String date = audioItem.date;

                  boolean showArtist = (artist != null) && (artist.length() > 0);
                  boolean showAlbum = (album != null) && (album.length() > 0);
                  boolean showDate = (date != null) && (date.length() > 0);

                  if (showArtist || showAlbum || showDate) {
                     String details = title + " (";

                     if (showArtist) {
                        details = details + artist;

                        if (showAlbum) {
                           details = details + ", " + album;
                        }

                        if (showDate) {
                           Date parsedDate = DateParser.parse(date);

                           if (parsedDate != null) {
                              details = details
                                    + ", "
                                    + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (showAlbum) {
                        details = details + album;

                        if (showDate) {
                           Date parsedDate = DateParser.parse(date);

                           if (parsedDate != null) {
                              details = details
                                    + ", "
                                    + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (showDate) {
                        Date parsedDate = DateParser.parse(date);

                        if (parsedDate != null) {
                           details = details
                                 + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                       DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }

                     title = details + ")";
                  }

                  text = title + " ";
                  text += audioItem.uri;
               }

               subject = text;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // The subject is wrapped in the listening_to string and sent as plain text to any app
            // that can handle ACTION_SEND.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                  subject));

            startActivity(intent);
            break;
         case R.id.stop:
            if (isCurrentPlaylistPlaying()) {
               startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                     getApplicationContext(), AudioService.class));
            }
            break;
         case R.id.rewind:
            // reset playhead to beginning
            if (isCurrentPlaylistPlaying()) {
               audioService.seekTo(0);

               if (audioCacheService != null) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getCurrentItem();

                     if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                     }
                  }
               }

               if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                  seekBar.setProgress(0);
                  showTimeCurrent("0:00");
               }
            }

            break;
         // Jumps to the playlist's current track, or shows a toast when there is no playlist or no
         // current track.
         case R.id.goto_current_track:
            int index = -1;
            int message = 0;

            if (playlist != null) {
               index = playlist.getCurrentIndex();

               if (index == -1) {
                  message = R.string.no_current_track;
               }
            } else {
               message = R.string.error_no_playlist;
            }

            if (index != -1) {
               showTrack(index);
            } else if (message != 0) {
               Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            break;
         default:
            handled = super.onOptionsItemSelected(item);
            break;
      }
      return handled;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   /**
    * Recomputes visibility from scratch on each menu preparation, whereas updateMenuItems only
    * flags changes. Here Cancel also appears for QUEUED files, and downloadsEnabled can hide all
    * three download items.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (gotoCurrentTrackItem != null) {
         if ((playlist != null) && (audioService != null)) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // This is the playlist's current index, which is shared with the service when
            // onServiceConnected adopted the service's instance.
            int currentServiceTrack = playlist.getCurrentIndex();
            boolean isDifferentTrack = (currentServiceTrack != -1)
                  && (currentServiceTrack != currentTrackIndex);
            gotoCurrentTrackItem.setVisible(isSamePlaylist && isDifferentTrack);
         } else {
            gotoCurrentTrackItem.setVisible(false);
         }
      }

      // update download, cancel download and delete items from the current cache status
      if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
         String file = getCurrentFile();

         AudioItem item = playlist.getItem(currentTrackIndex);
         boolean validItem = (item != null) && item.isDownloadable()
               && !audioCacheService.hasLocalFile(file);

         if (downloadItem != null) {
            downloadItem.setVisible(validItem && canDownload(file));
         }

         if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(validItem && isQueuedOrDownloading(file));
         }

         if (deleteItem != null) {
            deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile()));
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
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * The track index is the only state saved; the playlist is fetched again from the manager in
    * onStart.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);

      // only the track index is saved
      bundle.putInt("Track", currentTrackIndex);
   }

   /**
    * Restores the playlist and shown track, reads the play mode, binds the player, starts and
    * binds the cache service, registers the three receivers and resyncs the seek bar. Every step
    * is guarded by a flag or a null check, so repeated starts do not bind or register twice.
    */
   @Override
   public void onStart() {
      super.onStart();

      if (playlist == null) {
         playlist = Podcast24786_PlaylistManager.getCurrentPlaylist();
      }

      if (playlist != null) {
         // This local copy shadows the field; showTrack updates the field.
         int currentTrackIndex = this.currentTrackIndex;

         if (currentTrackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
               currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

               if (currentTrackIndex != -1) {
                  showTrack(currentTrackIndex);
               }
            }
         } else {
            showTrack(currentTrackIndex);
         }
      }

      playMode = PodcastPreferences.getPlayMode(this);

      // bind to audio service
      if (!audioServiceBound && !bindingRequested) {
         bindingRequested = true;

         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
               getApplicationContext(), AudioService.class);

         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

         // The service is only bound here, not started; startAndBindAudioService starts it when
         // playback is requested.
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // start and bind to cache service, or reload the cache files when already bound
      if (!cacheServiceBound && !cacheBindingRequested) {
         cacheBindingRequested = true;

         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
               getApplicationContext(), AudioCacheService.class);
         startService(intent);
         // Unlike the player, the cache service is started as well as bound. If it is still bound
         // from before, its two cache files are simply reloaded.
         bindService(intent, audioCacheServiceConnection,
               Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (cacheServiceBound && (audioCacheService != null)) {
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast24786_cache.dat");
      }

      // create receivers
      if (audioServiceReceiver == null) {
         IntentFilter statusIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
         statusIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
         statusIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
         statusIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
         statusIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
         statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
         }
      }

      if (fileDownloaderReceiver == null) {
         IntentFilter statusFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
         statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
         statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
         statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
         statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

         fileDownloaderReceiver = new FileDownloaderReceiver();

         if (fileDownloaderReceiver != null) {
            broadcastManager.registerReceiver(fileDownloaderReceiver, statusFilter);
         }
      }

      if (audioCacheServiceReceiver == null) {
         IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
         cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
         cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
         cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
         cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
         cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioCacheServiceReceiver = new AudioCacheServiceReceiver();

         if (audioCacheServiceReceiver != null) {
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
         }
      }

      // Runs even before the player connects; with no service it does nothing, and
      // onServiceConnected calls it again.
      setupSeekBar();
   }

   @Override
   public void onStop() {
      super.onStop();

      // Saves the cache while the service reference is still set, because unbinding below clears
      // it.
      AudioCacheService.requestSaveCache(this, audioCacheService);

      // unbind from the audio service
      if (audioServiceBound) {
         // Clearing both flags lets the next onStart bind again.
         unbindService(audioServiceConnection);
         audioServiceBound = false;
         bindingRequested = false;
         audioService = null;
      }

      // unbind from the audio cache service
      if (cacheServiceBound) {
         unbindService(audioCacheServiceConnection);
         cacheServiceBound = false;
         cacheBindingRequested = false;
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

      if (audioCacheServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // The cached views are dropped so that the lazy getters look them up again after a restart.
      statusTextView = null;
      seekBar = null;
   }

   /**
    * Handles raw downloader events for the shown file: progress updates, cancellation and errors.
    * Each one ends by refreshing the menus.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (url != null) {
               if (url.length() > 0) {
                  if (url.equals(getCurrentFile())) {
                     long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES",
                           0);
                     long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                     // With a known total, both the byte text and the bar are updated, with byte
                     // counts converted by toProgressUnits. With an unknown total, only the
                     // downloaded byte count is shown and the bar is left as it is.
                     if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes,
                              totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
                              TimeFormatter.toProgressUnits(totalBytes));
                     } else {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, context
                              .getString(R.string.downloading_x_bytesize)));
                     }

                     updateMenuItems();
                  }
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (url != null) {
               if (url.length() > 0) {
                  if (url.equals(getCurrentFile())) {
                     updateStatusText(CacheItem.CacheStatus.CANCELLED);

                     hideDownloadProgress();
                     updateMenuItems();
                  }
               }
            }
         } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            if (url != null) {
               if (url.length() > 0) {
                  if (url.equals(getCurrentFile())) {
                     String errorMessage = intent
                           .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                     // A non-empty error message is shown inside error_message; otherwise the
                     // generic ERROR label is used. In both cases the progress bar is hidden.
                     if ((errorMessage != null) && (errorMessage.length() > 0)) {

                        setStatusText(context.getString(R.string.error_message, errorMessage));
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
   }

}
