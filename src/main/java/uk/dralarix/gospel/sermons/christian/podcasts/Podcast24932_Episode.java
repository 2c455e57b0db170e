/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel and delete it. In onStart the activity binds to an audio playback
 * service and an audio cache service, and it drops both in onStop along with its three local
 * broadcast receivers. The receivers turn service broadcasts about playback state, position, track
 * changes, download progress and cache status into seek bar, time text, status text, button and
 * menu updates, and they act only when the broadcast concerns the episode on screen. showTrack is
 * the central refresh: it fills the episode views, then reapplies cache status, stored progress,
 * menu visibility and live service state. Each play request goes to the audio service as an intent
 * carrying the track index, player type 2 and the seek bar position, and that position is also
 * written as the file's cache progress.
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

public class Podcast24932_Episode extends AndromoActivity {

  /**
   * Bundle key under which onSaveInstanceState stores the shown track index and onCreate reads it
   * back.
   */
  private static final String    SAVED_TRACK_INDEX = "Track";
  /**
   * Read by onPrepareOptionsMenu and onCreateContextMenu to gate the download entries; nothing in
   * this class assigns it after initialisation.
   */
  private static boolean         downloadEnabled   = true;
  /**
   * Shared by every instance of the activity; shouldShowAds asks it whether ads may be shown here.
   */
  private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();

  /**
   * Resolved once in onCreate through AppUtils.getActivityIndex and used only to name the podcast
   * in the Show Track analytics event.
   */
  int                            podcastIndex      = -1;
  /**
   * Index into playlist of the episode on screen, or -1 until showTrack accepts an index; most
   * checks compare it with the service's or the playlist's current index.
   */
  private int                    trackIndex        = -1;
  private boolean                showShareOption   = true;

  /**
   * Captured in onCreateOptionsMenu and null until the menu exists, so every method that toggles
   * these items checks for null first.
   */
  private MenuItem               gotoTrackItem;
  private MenuItem               downloadItem;
  private MenuItem               cancelDownloadItem;
  private MenuItem               deleteItem;

  /**
   * The view fields below are looked up lazily with findViewById on first use; onStop clears
   * statusText and seekBar so they are found again after the activity restarts.
   */
  private ProgressBar            downloadProgress;
  private SeekBar                seekBar;
  private TextView               currentTimeText;
  private TextView               totalTimeText;
  private TextView               statusText;

  private ImageButton            playButton;
  private ImageButton            pauseButton;
  private View                   buttonsView;

  /**
   * Set only by applyThemeColors when it receives a colour other than -1, and then used as the
   * background of the controls and header panels.
   */
  private int                    headerColor;

  /**
   * Bound to the looper of the thread that constructs the activity; it posts the delayed status
   * restore after a cached file is deleted.
   */
  private final Handler          handler           = new Handler();
  /**
   * Blink phase: each blinker tick applies it to the time text and then flips it.
   */
  private boolean                statusBlinkOn;

  /**
   * Tint for the play and pause icons and the header texts; applyThemeColor replaces it, and it
   * keeps its current value when the toolbar theme attribute does not resolve.
   */
  private int themeColor           = -536870913;
  /**
   * Both listeners are created once and reused; updatePlayerButtons swaps which one handles clicks
   * on the buttons container.
   */
  private PlayClickListener      playClickListener = new PlayClickListener();

  private PauseClickListener     pauseClickListener = new PauseClickListener();
  /**
   * Episode list on screen; onServiceConnected may replace it with the service's own instance so
   * that the activity and the service share one current index.
   */
  private Playlist               playlist;
  /**
   * Set just before bindService and cleared in onStop; together with audioServiceConnected it
   * keeps onStart from binding a second time while a connection is still pending.
   */
  private boolean                audioServiceBinding;
  private boolean                audioServiceConnected;
  private AudioService           audioService;
  /**
   * Each receiver field is null while unregistered; onStart creates and registers a receiver only
   * when its field is null, and onStop unregisters it and nulls the field.
   */
  private Podcast24932_Episode.AudioServiceReceiver audioReceiver;
  private AudioCacheService      audioCacheService;
  /**
   * Cache service counterpart of the binding and connected flags above; cacheServiceBound is set
   * in onServiceConnected and both are cleared in onStop.
   */
  private boolean                cacheServiceBinding;
  private boolean                cacheServiceBound;

  private Podcast24932_Episode.AudioCacheServiceReceiver cacheReceiver;

  private Podcast24932_Episode.FileDownloaderReceiver    downloadReceiver;

  // toggles the current time text while playback is paused
  private BlinkTimer        blinker = new BlinkTimer(new Runnable() {
    public void run() {
      // Each tick shows or hides the current time text according to the blink phase and then flips
      // it, so the paused position flashes; stopBlinking forces it back to VISIBLE.
      if (currentTimeText != null) {
        currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
        statusBlinkOn = !statusBlinkOn;
      }
    }
  });

  /**
   * Defaults to streaming until onStart reads the preference; the play button and the context Play
   * entry pass it to playEpisode, while the Stream entry always passes STREAM.
   */
  private PlayMode          playMode          = PlayMode.STREAM;
  /**
   * Set in onCreate; all three receivers are registered through it, so only broadcasts sent inside
   * this process reach them.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Reacts to playback service broadcasts; every branch first makes sure the broadcast is about
   * the shown track, so events for other episodes or other players leave the screen alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // A state change is honoured only for player type 2, the value this activity puts in its own
      // play intents, when the playlist's current index is the shown track and the broadcast item
      // is that same item.
      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
        if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()) ) {
          // stateText must be the exact name of a PlaybackState constant, because valueOf throws
          // IllegalArgumentException for any other name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
          updatePlayerButtons(state == AudioService.PlaybackState.Playing);
          CacheStatus cacheStatus = null;
          if (state == AudioService.PlaybackState.Playing) {
            refreshPlayback();
            stopBlinking();
            String file = getCurrentFile();
            // While playing, a status already stored in the cache, such as DOWNLOADED, is kept;
            // PLAYING is used only when the cache reports NONE.
            cacheStatus = resolveCacheStatus(file, CacheStatus.PLAYING);
          } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            cacheStatus = CacheStatus.PAUSED;
          } else if (state == AudioService.PlaybackState.Stopped) {
            // A stopped track loses its shown position and returns to 0:00, and the status falls
            // back to the stored cache status or STOPPED, which setCacheStatus shows as blank
            // text.
            resetProgress();
            stopBlinking();
            String file = getCurrentFile();
            cacheStatus = resolveCacheStatus(file, CacheStatus.STOPPED);
          } else if (state == AudioService.PlaybackState.Preparing) {
        	stopBlinking();
        	cacheStatus = null;
        	 // While preparing, cacheStatus stays null so the buffering message is not
        	 // overwritten; buffering is shown only for a remote track that the cache service does
        	 // not hold or cannot be asked about.
        	 if (playlist != null) {
        	      AudioItem track = playlist.getItem(trackIndex);
        	      if (track != null) {
        	    	  if (track.isRemote()) {
        	    		// check if we are using the cache
        	    	      if (audioCacheService == null || !audioCacheService.isCached(track.uri)) {
        	    	    	  setStatusMessage(getString(R.string.buffering));
        	    	      }
        	    	  }
        	      }
        	 }
        	 }
          
          if (cacheStatus != null)
            setCacheStatus(cacheStatus);

          // The Go to current track menu item is re-evaluated only when playback starts, because
          // that is when the playlist's current index settles on a track.
          if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing)
            updateGotoTrackItem();
        } else {
          // Any state broadcast for a different player or track puts this screen into the idle
          // look: position cleared, play button shown and blinking stopped.
          resetProgress();
          updatePlayerButtons(false);
          stopBlinking();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        // Position updates for other files are ignored; for the shown file the seek bar, time text
        // and stored cache progress all move together.
        if (isCurrentFile(file)) {
          int seekPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          }
          // Writing the position into the cache lets updateProgressFromCache and refreshPlayback
          // restore it later when the service is not playing this track.
          if (audioCacheService != null)
            audioCacheService.setProgress(file, seekPos);
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
        // When the service moves on within this same playlist, the screen follows the new track;
        // showTrack is skipped if the index is unchanged or -1 is not valid in the playlist.
        int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
        if (isCurrentPlaylistPlaying() && newTrackIndex != trackIndex)
          showTrack(newTrackIndex);
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
        // The error status is shown only while the playback service is connected.
        if (audioService != null) {
          setCacheStatus(CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Reacts to cache service broadcasts; each branch compares the reported file with
   * getCurrentFile, and because empty names are rejected first, the empty result returned when no
   * track is shown never matches.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        if (filename != null) {
          // Either of the two cache files selected and merged in cacheServiceConnection triggers a
          // menu refresh once it has loaded.
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast24932_cache.dat")) {
            updateMenuItems();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (from.equals(getCurrentFile())) {
            updateMenuItems();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (from.equals(getCurrentFile())) {
            // A finished or already present download hides the byte progress bar and swaps
            // Download for Delete in the menu.
            hideDownloadProgress();
            updateMenuItems();
            setCacheStatus(CacheStatus.DOWNLOADED);
            // When the audio service is on this track, the finished download keeps the current playback
            // position alongside the DOWNLOADED status. The -1 sentinel means only the status is
            // written.
            if (audioCacheService != null && playlist != null) {
              int progress = -1;
              if (isCurrentTrackPlaying())
                progress = audioService.getPosition();
              if (progress != -1)
                audioCacheService.setProgressWithStatus(from, progress, CacheStatus.DOWNLOADED);
              else
                audioCacheService.setStatus(from, CacheStatus.DOWNLOADED);
            }
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (from.equals(getCurrentFile())) {
            // The deleted message stays visible for 4500 ms; the posted runnable then restores the
            // status from the live playback state or, when nothing is playing or paused, from the
            // cache.
            setStatusMessage(context.getString(R.string.status_deleted));
            // status messages:
            // successful delete: remove "downloaded" message from status display
            // paused: remove "downloaded message from status display
            // playing: set "playing" in status display
            if (handler != null) {
              // The runnable reads audioService and audioCacheService again when it runs, since
              // either may have been disconnected and set to null during the delay.
              handler.postDelayed(new Runnable() {
                public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setCacheStatus(CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    setCacheStatus(CacheStatus.PAUSED);
                  } else {
                    if (audioCacheService != null) {
                      setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                    }
                  }
                } else {
                  if (audioCacheService != null) {
                    setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                  }
                }
                updateMenuItems();
                }
              }, 4500);
            }
            // The toast is shown at once, independently of the delayed status restore.
            Toast.makeText(Podcast24932_Episode.this, 
                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (from.equals(getCurrentFile())) {
            // A cancelled download shows CANCELLED, and the menu refresh brings the Download item
            // back when canDownload allows it.
            setCacheStatus(CacheStatus.CANCELLED);
            updateMenuItems();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (from.equals(getCurrentFile())) {
            String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
            // A non-empty error message is shown through the error_message format string;
            // otherwise the generic ERROR label is used.
            if (message != null && message.length() > 0)
              setStatusMessage(context.getString(R.string.error_message, message));
            else
              setCacheStatus(CacheStatus.ERROR);
            updateMenuItems();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        if (file != null && file.length() > 0) {
          if (file.equals(getCurrentFile())) {
            String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
            if (status != null) {
              // The status extra must name a CacheStatus constant exactly, because valueOf throws
              // for any other text.
              CacheStatus cacheStatus = CacheStatus.valueOf(status);
              setCacheStatus(cacheStatus);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Reacts to byte-level downloader broadcasts for the shown file: progress text and bar,
   * cancellation and errors.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (from.equals(getCurrentFile())) {
            long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
            String msg;
            // With a known total the status shows a downloaded-of-total message and the progress
            // bar is sized in the units returned by TimeFormatter.toProgressUnits; without one,
            // only the downloaded amount is shown.
            if (total > 0) {
              msg = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
              setStatusMessage(msg);
              int i_progress = TimeFormatter.toProgressUnits(progress);
              int i_total = TimeFormatter.toProgressUnits(total);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(i_total);
                downloadProgress.setProgress(i_progress);
                // The bar hides itself once the converted progress reaches the converted total, so
                // a completed download leaves no bar behind.
                downloadProgress.setVisibility(i_progress < i_total ? View.VISIBLE : View.GONE);
              }
            } else {
              msg = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
              setStatusMessage(msg);
            }
            updateMenuItems();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (from.equals(getCurrentFile())) {
            setCacheStatus(CacheStatus.CANCELLED);
        	// Cancellation also hides the progress bar, which would otherwise keep showing the
        	// last reported size.
        	hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (from.equals(getCurrentFile())) {
            String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
              setStatusMessage(context.getString(R.string.error_message, message));
            else
              setCacheStatus(CacheStatus.ERROR);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Prefers the cache's stored status and falls back to the supplied playback status only when the
   * cache is absent or reports NONE; for example, a DOWNLOADED file that starts playing stays
   * DOWNLOADED, while an uncached one becomes PLAYING.
   */
  private CacheStatus resolveCacheStatus(String filename, CacheStatus playingStatus) {
    CacheStatus status = CacheStatus.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(filename);
    }
    // check if status has been reset, and if so override
    if (status == CacheStatus.NONE) {
      status = playingStatus;
    }
    return status;
  }

  /**
   * A colour of -1 means take the text colour of the toolbar theme; if that attribute resolves to
   * 0, the previous themeColor is kept. The colour then tints both button icons with SRC_IN and
   * colours five header texts.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int titleBackgroundTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (titleBackgroundTheme != 0) {
    	  themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, titleBackgroundTheme));
      }
    } else {
      themeColor = color;
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(themeColor);
    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null)
      textView.setTextColor(themeColor);
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(themeColor);
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null)
      textView.setTextColor(themeColor);
    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null)
      textView.setTextColor(themeColor);
  }

  /**
   * Pause handler used by the pause button and, while playing, by the buttons container.
   */
  final class PauseClickListener implements View.OnClickListener {
    public final void onClick(View v) {
      pausePlayback();
    }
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
    return getString(R.string.Podcast24932_activity_title);
  }

  /**
   * A header colour of -1 leaves the control and header panel backgrounds untouched; the theme
   * value is always passed on to applyThemeColor.
   */
  @Override
  protected final void applyThemeColors(int color, int theme) {
    if (color != -1) {
      headerColor = color;
      LinearLayout mediaPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (mediaPanel != null)
        mediaPanel.setBackgroundColor(headerColor);
      LinearLayout infoPanel = (LinearLayout) findViewById(R.id.episode_header);
      if (infoPanel != null)
        infoPanel.setBackgroundColor(headerColor);
    }
    applyThemeColor(theme);
  }

  /**
   * Plays with the preferred mode and logs a Play analytics event for each click.
   */
  final class PlayClickListener implements View.OnClickListener {
    public final void onClick(View v) {
      playEpisode(playMode);
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24932");
    }
  }

  /**
   * startService runs on every call so playback can outlive the binding; binding happens only
   * while unconnected, and if already connected the screen is refreshed at once instead of waiting
   * for onServiceConnected.
   */
  private void startAudioService(Intent serviceIntent) {
    startService(serviceIntent);
    if (!audioServiceConnected) {
      audioServiceBinding = true;
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlayback();
    }
  }

  /**
   * Runs when the audio service binding completes and decides whose playlist wins: the activity's
   * own, the service's existing one, or neither.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; if that reference yields null the method
      // returns early and the connected flag stays false.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      if (audioService == null) {
        return;
      }
      audioServiceConnected = true;

      refreshPlayback();

      // With a playlist of its own, an empty service adopts it as player type 2.
      if (playlist != null) {
    	Playlist servicePlaylist = audioService.getPlaylist();
    	if (servicePlaylist == null || servicePlaylist.size() == 0) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    	} else {
    	    // For the same playlist, the activity switches to the service's instance so its
    	    // current index reflects what is really playing.
    	    if (playlist.isSamePlaylist(servicePlaylist)) {
    	  	  // playing this podcast
    	  	  playlist = servicePlaylist;
    	    } else {
        		// A different playlist is replaced only when it is idle; preparing, playing or
        		// paused audio from another podcast is left running.
        		AudioService.PlaybackState state = servicePlaylist.playbackState;
        		if (state != AudioService.PlaybackState.Preparing
        			&& state != AudioService.PlaybackState.Playing
        			&& state != AudioService.PlaybackState.Paused) {
        			// playing another podcast that is not playing
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
        		} 	    		    	  	  
        	}
        }

        // The options menu is rebuilt so onPrepareOptionsMenu can see the newly connected service.
        supportInvalidateOptionsMenu();

        if (audioService != null) {
          // When the service is paused on the shown item, the paused position starts blinking
          // immediately instead of waiting for the next state broadcast.
          if (playlist.getCurrentIndex() == trackIndex) {
            if (audioService.state == AudioService.PlaybackState.Paused) {
              // paused - leave audio cache as it is
              AudioItem item = playlist.getCurrentItem();
              if (item != null) {
                if (item.isSameAs(audioService.getCurrentItem())) {
                  startBlinking();
                }
              }
            }
          }
        }
      } else {
    	// With no playlist of its own, the activity borrows the service's playlist only if it is
    	// non-empty, belongs to player type 2 and its owner name matches this class's name.
    	Playlist servicePlaylist = audioService.getPlaylist();
    	if (servicePlaylist != null && servicePlaylist.size() > 0) {
    		if (audioService.getPlayerType() == 2) {
          	// check if we can use the playlist
        		String className = Podcast24932_Episode.this.getClass().getName();
        		// contains lets an owner name that is any part of this class's full name match,
        		// for example the same name without the _Episode suffix.
        		if (className.equals(servicePlaylist.ownerName) ||
        				className.contains(servicePlaylist.ownerName)) {
            	playlist = servicePlaylist;
            	showTrack(playlist.getCurrentIndex());
        		}
          }
        }
      }
    }

    // Only the live reference is cleared here; the binding flag stays set until onStop.
    public final void onServiceDisconnected(ComponentName name) {
      audioServiceConnected = false;
      audioService = null;
    }
  };

  /**
   * Runs when the cache service binding completes; it loads the cache files and then pulls status,
   * progress and menu state for the shown track.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      if (audioCacheService != null) {
        // The shared audio_cache.dat is selected first and this podcast's own cache file is merged
        // into it; the LOADED receiver branch watches for exactly these two names.
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast24932_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            // If the service is playing this very track, the stored cache progress is skipped so
            // it cannot overwrite the live position.
            boolean isPlaying = false;
            if (audioService != null) {
              Playlist currentPlaylist = audioService.getPlaylist();
              if (playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex) {
                isPlaying = true;
              }
            }
            if (isPlaying == false)
              updateProgressFromCache(item.uri);
          }
          updateMenuItems();
        }
      }
    }

    // Clears the reference so that later code falls back to sending intents to the cache service
    // rather than calling it directly.
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Blocks a new download when the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, or when no
   * cache service is bound; any other status, for example PAUSED or ERROR, allows it.
   */
  private boolean canDownload(String filename) {
    if (audioCacheService == null) {
      return false;
    }

    CacheStatus status = audioCacheService.getStatus(filename);

    if (status == CacheStatus.QUEUED
        || status == CacheStatus.DOWNLOADING
        || status == CacheStatus.DOWNLOADED
        || status == CacheStatus.PLAYING) {
      return false;
    }
    return true;
  }

  /**
   * Starts the shown track in one of three ways: play a local file or asset directly, play a
   * cached copy or stream a remote file, or download it first with auto-play.
   */
  private void playEpisode(PlayMode mode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        // The service receives this playlist and auto-play before any intent is sent, so the
        // TRACK_INDEX in the intent refers to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }
      AudioItem track = playlist.getItem(trackIndex);
      if (track != null) {
        // Local files and assets skip every cache check and go to the else branch further down.
        if (!track.isLocalFile() && !track.isAsset()) {
          if (!track.isLiveStream() && track.isRemote()) {
            if (audioCacheService != null) {
              // A cached copy is played from the cache whatever the play mode.
              if (audioCacheService.isCached(track.uri)) {
                // play the cached copy
                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(track.uri, seekPosition);
                // STREAMING is shown only when the service is already on this file and streaming;
                // otherwise PLAYING.
                setCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                startAudioService(serviceIntent);
                return;
              }
              // In stream mode an uncached remote file is played straight from its URI.
              if (mode == PlayMode.STREAM) {
                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(track.uri, seekPosition);
                // The reverse of the cached case: PLAYING only if the service is already playing
                // this file from local storage, otherwise STREAMING.
                setCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                startAudioService(serviceIntent);
                return;
              }
              // download first, then play
              if (canDownload(track.uri)) {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                  // Without external storage the user gets a toast and no download starts; with
                  // it, the seek position is stored first so playback can resume there once the
                  // download completes.
                  if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(track.uri, getSeekPosition());
                    // The second argument asks the cache service to download with auto-play; a
                    // false return means the download could not be queued.
                    if (!audioCacheService.startDownload(uri, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                  }
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
                return;
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          // Local and asset tracks play at the seek bar position; the cache progress is updated
          // only when the cache service is bound.
          Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
          if (audioCacheService != null) {
            audioCacheService.setProgress(track.uri, seekPosition);
          }
          setCacheStatus(CacheStatus.PLAYING);
          startAudioService(serviceIntent);
        }
      }
    }
  }

  /**
   * Makes index the shown track and rebuilds the whole screen; an index with no item in the
   * playlist changes nothing, including trackIndex.
   */
  private void showTrack(int index) {
    if (playlist != null) {
      AudioItem track = playlist.getItem(index);
      if (track != null) {
        trackIndex = index;
        String title = track.title;
        String description = track.description;
        String artist = "";
        String dateText = "";
        // A parseable date becomes a relative span at minute resolution with abbreviated units and
        // month; an unparseable one is shown as the raw text.
        if (track.date != null && track.date.length() > 0) {
          Date date = DateParser.parse(track.date);
          Date now = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            dateText = track.date;
          }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
          textView.setText(title);
        String msg = "";
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The label is one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
          // x_of_y string.
          msg = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (textView != null) {
            textView.setText(msg);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
          if (textView != null) {
            textView.setText(dateText);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // The artist heading, line and text are shown together only for a non-empty artist and are
        // hidden together otherwise.
        if (artist != null && artist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        // A missing description is replaced by the no_description string.
        if (description == null) {
          description = getString(R.string.no_description);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null)
          textView.setText(description);
        
        // The stored cache status is applied first; the byte progress bar stays visible only while
        // that status is DOWNLOADING.
        updateCacheStatus(track.uri);
        if (this.getCacheStatus(track.uri) != CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }

        // The seek bar max is duration times 1000, so a track with duration 1800 gets a max of
        // 1,800,000; a duration of 0 leaves the previous max and total time in place.
        if (track.duration > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
          SeekBar seekBar = getSeekBar();
          if (seekBar != null) {
            seekBar.setMax(track.duration * 1000);
          }
        }

        // Stored progress is restored first and then updateFromService runs, so a live service
        // state overrides both the cache status and the cached position.
        updateProgressFromCache(track.uri);

        updateGotoTrackItem();
        updateMenuItems();
        updateFromService();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", title);
      }
    }
  }

  /**
   * Counts only an active DOWNLOADING status; QUEUED returns false, unlike isQueuedOrDownloading
   * below.
   */
  private boolean isDownloading(String filename) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(filename);
    return status == CacheStatus.DOWNLOADING;
  }

  private boolean isQueuedOrDownloading(String filename) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(filename);
    return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
  }

  /**
   * An empty or null name never matches, which keeps the empty result of getCurrentFile from
   * matching an empty broadcast extra.
   */
  private boolean isCurrentFile(String filename) {
    if (filename == null || filename.length() <= 0) {
      return false;
    }
    return filename.equals(getCurrentFile());
  }

  /**
   * Returns NONE while no cache service is bound.
   */
  private CacheStatus getCacheStatus(String filename) {
    if (audioCacheService != null) {
      return audioCacheService.getStatus(filename);
    }
    return CacheStatus.NONE;
  }

  /**
   * Does nothing while the cache service is unbound, leaving whatever status text is already
   * shown.
   */
  private void updateCacheStatus(String filename) {
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(filename);
      setCacheStatus(status);
    }
  }

  /**
   * A stored progress of 0 or less resets the bar and text to 0:00; with no cache service nothing
   * changes.
   */
  private void updateProgressFromCache(String filename) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(filename);
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      } else {
        resetProgress();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeText == null)
      totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(text);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeText == null)
      currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(text);
  }

  /**
   * Looks the seek bar up lazily; onStop clears the field and refreshPlayback always re-fetches
   * it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    return seekBar;
  }

  /**
   * True whenever the service holds this playlist, whichever track it is on.
   */
  private boolean isCurrentPlaylistPlaying() {
    if (audioService != null && playlist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(currentPlaylist)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares the playlist's own current index with the shown track and needs no service.
   */
  private boolean isCurrentTrack() {
    if (playlist != null) {
      return playlist.getCurrentIndex() == trackIndex;
    }
    return false;
  }

  /**
   * True only when the service holds this playlist and its track index equals the shown one.
   */
  private boolean isCurrentTrackPlaying() {
    if (audioService != null && playlist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex) {
        return true;
      }
    }
    return false;
  }

  /**
   * The pause intent is sent only when the service is on this playlist and track; the cache is
   * marked PAUSED first so the stored status agrees with the player.
   */
  private void pausePlayback() {
    boolean isPlaying = false;
    if (audioService != null && playlist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex) {
        isPlaying = true;
      }
    }
    if (isPlaying) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
      }
      Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class);
      startService(serviceIntent);
    }
  }

  /**
   * Returns 0 when no seek bar is found.
   */
  private int getSeekPosition() {
    SeekBar seekBar = getSeekBar();
    int progress = 0;
    if (seekBar != null) {
      progress = seekBar.getProgress();
    }
    return progress;
  }

  /**
   * Returns the shown track's URI, or an empty string when there is no playlist or no item at
   * trackIndex.
   */
  private String getCurrentFile() {
    String file = "";
    if (playlist != null) {
      AudioItem track = playlist.getItem(trackIndex);
      if (track != null) {
        file = track.uri;
      }
    }
    return file;
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * The Go to current track item is visible only when the service is connected, a track is shown,
   * the service holds this playlist and the shown track is not the playlist's current one; the
   * menu is invalidated only on a change.
   */
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean currentVisible = gotoTrackItem.isVisible();
      boolean newVisible = (audioService != null && trackIndex != -1 && isCurrentPlaylistPlaying() && !isCurrentTrack());
      if (currentVisible != newVisible) {
        gotoTrackItem.setVisible(newVisible);
        supportInvalidateOptionsMenu();
      }
    }

  }

  /**
   * Brings the download, cancel and delete items in line with the cache, and invalidates the
   * options menu only when at least one visibility actually changes; without a cache service or
   * playlist all three are hidden.
   */
  private void updateMenuItems() {
    boolean optionsInvalidated = false;
    if (audioCacheService != null && playlist != null) {
      String filename = getCurrentFile();
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Only remote files not yet in the cache can need a download.
      boolean requiresDownload = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(filename));
      if (downloadItem != null) {
        boolean currentDownloadVisible = downloadItem.isVisible();
        boolean newDownloadVisible = requiresDownload && canDownload(filename);
        if (currentDownloadVisible != newDownloadVisible) {
          downloadItem.setVisible(newDownloadVisible);
          optionsInvalidated = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean currentCancelDownloadVisible = cancelDownloadItem.isVisible();
        // Here Cancel is shown only for an active download, while onPrepareOptionsMenu also shows
        // it for a queued one.
        boolean newCancelDownloadVisible = requiresDownload && isDownloading(filename);
        if (currentCancelDownloadVisible != newCancelDownloadVisible) {
          cancelDownloadItem.setVisible(newCancelDownloadVisible);
          optionsInvalidated = true;
        }
      }
      if (deleteItem != null) {
        boolean currentDeleteVisible = deleteItem.isVisible();
        // Delete applies only to remote files that are cached.
        boolean newDeleteVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile());
        if (currentDeleteVisible != newDeleteVisible) {
          deleteItem.setVisible(newDeleteVisible);
          optionsInvalidated = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        optionsInvalidated = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        optionsInvalidated = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        optionsInvalidated = true;
      }
    }

    if (optionsInvalidated)
      supportInvalidateOptionsMenu();
  }

  /**
   * Applies the service's current state to the buttons, blinking and status text, mirroring the
   * STATE_CHANGED branch of the receiver without its same-track check.
   */
  private void updateFromService() {
    if (audioService != null) {
      updatePlayerButtons(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getState();
      CacheStatus cacheStatus = null;
      if (state == AudioService.PlaybackState.Playing) {
        refreshPlayback();
        stopBlinking();
        String file = getCurrentFile();
        cacheStatus = resolveCacheStatus(file, CacheStatus.PLAYING);
      } else if (state == AudioService.PlaybackState.Paused) {
        startBlinking();
        cacheStatus = CacheStatus.PAUSED;
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        stopBlinking();
        String file = getCurrentFile();
        cacheStatus = resolveCacheStatus(file, CacheStatus.STOPPED);
      } else if (state == AudioService.PlaybackState.Preparing) {
    	stopBlinking();
    	cacheStatus = null;
    	 if (playlist != null) {
    	      AudioItem track = playlist.getItem(trackIndex);
    	      if (track != null) {
    	    	  if (track.isRemote()) {
    	    		// check if we are using the cache
    	    	      if (audioCacheService == null || !audioCacheService.isCached(track.uri)) {
    	    	    	  setStatusMessage(getString(R.string.buffering));
    	    	      }
    	    	  }
    	      }
    	 }
      }
      if (cacheStatus != null)
        setCacheStatus(cacheStatus);
    }
  }

  /**
   * Recomputes menu item visibility each time the menu is prepared. Go to current track needs this
   * playlist in the service, a current index other than -1, and a current index different from the
   * shown track.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        boolean isPlaying = playlist.isSamePlaylist(currentPlaylist);
        int currentTrack = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(isPlaying && currentTrack != -1 && currentTrack != trackIndex);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    // The download items also depend on downloadEnabled here; with it false, or with no cache
    // service or playlist, all three are hidden.
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String filename = getCurrentFile();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean requiresDownload = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(filename);
      if (downloadItem != null) {
        downloadItem.setVisible(requiresDownload && canDownload(filename));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(requiresDownload && isQueuedOrDownloading(filename));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
      }
    } else {
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected final boolean shouldShowAds() {
    // The gate is asked with the key "none" to decide whether this screen shows ads.
    return activityHelper.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Clears both the seek bar and the current time text, looking the seek bar up if needed.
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
   * STOPPED and READY show blank text; every other status shows its label.
   */
  private void setCacheStatus(CacheStatus status) {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      if (status != CacheStatus.STOPPED && status != CacheStatus.READY) { // remove
                                                                          // STOPPED
                                                                          // from
                                                                          // status
                                                                          // bar
        statusText.setText(status.getLabel(this));
      } else {
        statusText.setText("");
      }
    }
  }

  /**
   * Unlike setCacheStatus, the text is shown exactly as passed, so callers use it for buffering,
   * progress and error messages.
   */
  private void setStatusMessage(String message) {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * Play and pause buttons are shown one at a time, and clicks on the surrounding buttons
   * container go to whichever action the visible button stands for.
   */
  private void updatePlayerButtons(boolean isPlaying) {
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null)
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  }

  /**
   * Builds the controls and restores the shown track where possible; services and receivers are
   * attached later in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Podcast24932_activity_title);
    // The stub is replaced by the episode controls layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Long-pressing either button or the container opens the context menu built in
      // onCreateContextMenu.
      registerForContextMenu(playButton);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (podcastIndex == -1) {
      podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932");
    }

    // The saved index is restored here, but showTrack runs only if a playlist already exists;
    // otherwise onStart shows the restored index once it has fetched the playlist.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt(SAVED_TRACK_INDEX);
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast24932_PlaylistManager.getCurrentPlaylist();
        showTrack(newTrackIndex);
      }
    }

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 makes applyThemeColor take its tint from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   * Adds an entry only if its id is not in the menu yet, so repeated calls never create
   * duplicates.
   */
  private static void addMenuItem(ContextMenu menu, int id, int resId) {
    MenuItem existingItem = menu.findItem(id);
    if (existingItem == null) {
      menu.add(0, id, 0, resId);
    }
  }

  /**
   * Entries depend on cache and playback state, and each id from 11 to 19 matches a case in
   * onContextItemSelected; nothing beyond the title is added while the cache service or playlist
   * is missing.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null)
      return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (audioCacheService != null && playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      // This branch covers remote files not yet cached; cached and local files go to the play,
      // pause and stop branch below.
      if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
        if (downloadEnabled && canDownload(getCurrentFile())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFile())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        // Streaming is offered only when the file is not already streaming, downloading,
        // downloaded, playing or paused.
        boolean isStreamable = false;
        String filename = getCurrentFile();
        if (audioCacheService != null) {
          CacheStatus status = audioCacheService.getStatus(filename);
          if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING 
        	&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
        	&& status != CacheStatus.PAUSED) {
            isStreamable = true;
          }
        }
        if (isStreamable) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying()
                && (audioService.isPlaying()
                || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      } else {
        // With no service connected, isCurrentTrackPlaying is false, so the short-circuit adds
        // Play without reaching audioService.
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
          if (isCurrentTrackPlaying() && (audioService.isPlaying() 
      		|| audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }
      // Rewind appears only when the seek bar is past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      // The cache service is known to be non-null here because of the enclosing check.
      if (audioCacheService.isCached(getCurrentFile())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Handles the context menu ids added in onCreateContextMenu and returns true for each of them;
   * download and delete send an intent to the cache service when it is not bound.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent serviceIntent;
    switch (item.getItemId()) {
    case 11: // play, with download
      if (playlist != null) {
        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
          // A fresh request code keeps this pending play intent distinct from earlier ones, so the
          // cache service can start playback once the download finishes.
          int requestCode = RequestCodes.next();
          PendingIntent startIntent = Podcast24932.buildPendingPlayIntent(this, playlist, trackIndex, track.title, requestCode);
          if (audioCacheService != null) {
            audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, startIntent);
          } else {
            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", startIntent);
            startService(serviceIntent);
          }
          Analytics.logEvent("Podcast Episode", "Play", "Podcast24932");
        }
      }
      break;
    case 12: // download
      if (audioCacheService != null) {
        // Plain download without auto-play; false is passed for the auto-play flag.
        audioCacheService.startDownload(getCurrentFile(), false);
      } else {
        serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
        startService(serviceIntent);
      }
      break;
    case 13: // cancel download
      if (audioCacheService != null) {
        audioCacheService.cancelDownload(getCurrentFile());
      }
      break;
    case 14: // stream
      playEpisode(PlayMode.STREAM);
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24932");
      break;
    case 15: // play - use existing play options
      playEpisode(playMode);
      Analytics.logEvent("Podcast Episode", "Play", "Podcast24932");
      break;
    case 16: // pause
      if (isCurrentTrackPlaying()) {
        pausePlayback();
      }
      break;
    case 17: // stop
      if (isCurrentPlaylistPlaying()) {
        serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
            getApplicationContext(), AudioService.class);
        startService(serviceIntent);
      }
      break;
    case 18: // rewind
      // Rewind works only when the service holds this playlist; it resets the stored progress of
      // the playlist's current item, and the seek bar only if the shown track is the one playing.
      if (isCurrentPlaylistPlaying()) {
        audioService.seekTo(0);
        if (audioCacheService != null && playlist != null) {
          AudioItem track = playlist.getCurrentItem();
          if (track != null) {
            audioCacheService.setProgress(track.uri, 0);
          }
        }
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
          if (isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }
      break;
    case 19: // delete
      if (audioCacheService != null) {
        // When bound the cache service deletes directly; either way the DELETED broadcast then
        // updates the status and menu.
        audioCacheService.deleteItem(getCurrentFile());
      } else {
        serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
        startService(serviceIntent);
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Inflates the episode options menu and keeps references to the items whose visibility other
   * methods change.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When sharing is on, the share item is always shown in the action bar with the share icon;
    // otherwise it is removed from the menu.
    if (showShareOption) {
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

    // The inflater and menu are passed to the base activity's createOptionsMenu, and its result is
    // returned.
    return super.createOptionsMenu(inflater, menu);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      int currentIndex = -1;
      // If the playlist exists but has no current track, the no_current_track toast is shown; if
      // there is no playlist, error_no_playlist is shown.
      int stringId = R.string.no_current_track;
      if (playlist != null) {
        currentIndex = playlist.getCurrentIndex();
        if (currentIndex != -1) {
          showTrack(currentIndex);
          return true;
        }
      } else {
        stringId = R.string.error_no_playlist;
      }
      Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
      return true;

    case R.id.rewind:
      if (isCurrentPlaylistPlaying()) {
        audioService.seekTo(0);
        if (audioCacheService != null && playlist != null) {
          AudioItem track = playlist.getCurrentItem();
          if (track != null) {
            audioCacheService.setProgress(track.uri, 0);
          }
        }
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
          if (isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }
      return true;

    case R.id.stop:
      if (isCurrentPlaylistPlaying()) {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
            getApplicationContext(), AudioService.class);
        startService(serviceIntent);
      }
      return true;

    case R.id.download:
      if (audioCacheService != null) {
        audioCacheService.startDownload(getCurrentFile(), false);
      } else {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
        startService(serviceIntent);
      }
      return true;
    case R.id.cancel_download:
      if (audioCacheService != null) {
        audioCacheService.cancelDownload(getCurrentFile());
      }
      return true;
    case R.id.delete:
      if (audioCacheService != null) {
        audioCacheService.deleteItem(getCurrentFile());
      } else {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
        startService(serviceIntent);
      }
      return true;
    case R.id.share:
      // Share text starts as the activity title and becomes the track title with artist, album and
      // date in parentheses, then the URI. For example, title T, artist A, no album and a
      // parseable date gives "T (A, date) uri"; a playlist with no item at trackIndex gives an
      // empty text.
      String text = getTitle().toString();
      if (playlist != null) {
        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
          text = track.title;
          boolean hasArtist = (track.artist != null && track.artist.length() > 0);
          boolean hasAlbum = (track.album != null && track.album.length() > 0);
          boolean hasDate = (track.date != null && track.date.length() > 0);
          if (hasArtist || hasAlbum || hasDate) {
            text += " (";
            if (hasArtist) {
              text += track.artist;
              if (hasAlbum)
                text += ", " + track.album;
              if (hasDate) {
                Date date = DateParser.parse(track.date);
                if (date != null) {
                  text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                      | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            } else if (hasAlbum) {
              text += track.album;
              if (hasDate) {
                Date date = DateParser.parse(track.date);
                if (date != null) {
                  text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                      | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            } else if (hasDate) {
              Date date = DateParser.parse(track.date);
              if (date != null) {
                text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
            text += ")";
          }
          text += " ";
          text += track.uri;
        } else {
          text = "";
        }
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      // The built text is wrapped in the listening_to string before it is sent as plain text.
      shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
      startActivity(shareIntent);
      return true;
    case R.id.preferences:
      Intent intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }

  }

  /**
   * Fetches the playlist if needed, shows a track, reads the play mode, binds both services,
   * registers the receivers and finally refreshes playback.
   */
  @Override
  public void onStart() {
    super.onStart();
    // A track is shown from the restored index or, failing that, from the intent's TRACK_INDEX
    // extra when it is not -1.
    if (playlist == null) {
      playlist = Podcast24932_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (newTrackIndex != -1) {
            showTrack(newTrackIndex);
          }
        }
      }
    }

    playMode = PodcastPreferences.getPlayMode(this);

    // The audio service is only bound here, not started; startAudioService starts it when the user
    // plays something.
    if (!audioServiceConnected && !audioServiceBinding) {
      audioServiceBinding = true;
      Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started and bound with BIND_IMPORTANT; if it is already bound, its
    // cache files are selected and merged again.
    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;
      Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(serviceIntent);
      bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound) {
      if (audioCacheService != null) {
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast24932_cache.dat");
      }
    }

    // The receivers are registered here and unregistered in onStop, so broadcasts reach this
    // screen only between those two calls.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (downloadReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null)
        broadcastManager.registerReceiver(downloadReceiver, filter);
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
      if (cacheReceiver != null)
        broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Runs before either service has connected on a fresh start, so at that point only the seek
    // bar lookup and default values apply.
    refreshPlayback();
  }

  /**
   * The activity reuses itself for a new intent: it takes the manager's current playlist when
   * there is one and shows TRACK_INDEX when given.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist newPlaylist = Podcast24932_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1) {
        showTrack(newTrackIndex);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves -1 when no track is shown; onCreate then leaves the index unset.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt(SAVED_TRACK_INDEX, trackIndex);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The cache is saved while the service reference is still held, then both bindings, all three
   * receivers and the cached status and seek bar views are released.
   */
  @Override
  public void onStop() {
    super.onStop();
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (audioServiceConnected) {
      unbindService(audioServiceConnection);
      audioServiceConnected = false;
      audioServiceBinding = false;
      audioService = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      audioCacheService = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloadReceiver != null) {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Clearing these views makes the lazy lookups find them again after a restart.
    statusText = null;
    seekBar = null;
  }

  @Override
  public void onDestroy() {
    // The blinker is stopped before teardown so it no longer toggles the time text.
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Starts the paused-position flashing; it is null-safe although blinker is always set.
   */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stops and restores the time text only once the view has been looked up; before that, neither
   * happens.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeText != null) {
      blinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Polls the service once a second while it is playing and copies its position onto the seek bar
   * and time text, but only for the shown track of this playlist.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (seekBar != null) {
        if (audioService != null) {
          if (audioService.isPlaying() || audioService.isPaused()) {
            boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isPlaying = isSamePlaylist && audioService.trackIndex == trackIndex;
            if (isPlaying) {
              int playPos = audioService.getPosition();
              // A position of 0 or less is shown as 0:00.
              if (playPos > 0) {
                seekBar.setProgress(playPos);
                setCurrentTimeText(TimeFormatter.format(playPos));
              } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
              }
            }
            // The runnable reposts itself only while playing, so pausing or stopping ends the
            // polling.
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    }
  };

  /**
   * Syncs the seek bar with the service when it is prepared on the shown track, otherwise with the
   * stored cache progress, then installs the touch seek listener and sets the play or pause
   * button.
   */
  private void refreshPlayback() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isSamePlaylist = (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
      boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
      // For the live track the seek bar max and total time come from the service duration, and
      // polling starts if audio is playing.
      if (audioService.isPrepared() && isCurrentTrack) {
        seekBar.setMax(audioService.getDuration());
        int seconds = audioService.getPosition();
        String text = "0:00";
        if (seconds > 0) {
          seekBar.setProgress(seconds);
          text = TimeFormatter.format(seconds);
        } else {
          seekBar.setProgress(0);
        }
        setCurrentTimeText(text);
        seconds = audioService.getDuration();
        text = seconds > 0 ? TimeFormatter.format(seconds) : "0:00";
        setTotalTimeText(text);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
    	  // Otherwise the seek bar shows the cached progress for the shown track, or 0 when there
    	  // is no cache service or track.
    	  AudioItem track = null;
    	  if (playlist != null) {
    	      track = playlist.getItem(trackIndex);
    	  }
      
      if (audioCacheService != null && track != null) {
        int seconds = audioCacheService.getProgress(track.uri);
        String text = "0:00";
        if (seconds > 0) {
          text = TimeFormatter.format(seconds);
          seekBar.setProgress(seconds);
        } else {
          seekBar.setProgress(0);
        }
        setCurrentTimeText(text);
      } else {
        seekBar.setProgress(0);
      }
      }
      // A fresh listener is set on every refresh; only user touches act, and they seek the service
      // only when it is on the shown track, while the time text and stored progress follow the
      // touch either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
          if (fromTouch) {
            if (audioService != null) {
              boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
              boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
              if (isCurrentTrack) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
              if (audioCacheService != null)
                audioCacheService.setProgress(getCurrentFile(), progress);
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
      // The pause button is shown only when the service is playing and is on the shown track.
      updatePlayerButtons(audioService.isPlaying() && isCurrentTrack);
    }
  }

}
