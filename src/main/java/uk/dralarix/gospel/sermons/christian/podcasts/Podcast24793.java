/*
 * Shows a podcast's episode list and drives playback and downloads through two bound services, an
 * audio service and an audio cache service. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves state, cancels the refresh task, unbinds and unregisters
 * in a fixed order. The playlist either comes back asynchronously from the playlist manager
 * service, which answers a load or expand request with broadcasts, or is built at once from
 * resource arrays; the result then goes to the list adapter and is lined up with whatever the
 * audio service already holds. RefreshCacheStatusTask checks cache entries against files on disk
 * and the service's playback state. Context-menu group ids route row actions. The ringtone
 * permission steps carry their request code and row index between callbacks in pendingRequestCode
 * and pendingPosition.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast episode list activity.
 */
public class Podcast24793 extends AndromoActivity implements
    View.OnClickListener,
    EpisodeListeners.ItemClickListener,
    EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
    PlaylistAdapter.AdapterCacheListener {
  /**
   * Gates the download entries in the row context menu. It is static, so every instance of this
   * activity sees the same value.
   */
  private static boolean cacheOptionsEnabled = true;
  private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
  /**
   * Passed to AppUtils.getActivityName when a share message has to fall back to the activity name.
   */
  int selectedIndex = -1;
  /**
   * Vertical scroll offset of the track-info dialog's description. It is saved in instance state
   * and applied when the dialog is prepared again.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are filled by showTrackInfo, saved and restored across recreation, and
   * copied into the track-info dialog by onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details the progress dialog (id 3) is fetching. It is saved as "GettingTrackInfo"
   * so that onCreate can tell a fetch was under way.
   */
  AudioItem pendingTrack;
  /**
   * The running info task. It is cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask currentTask;
  /**
   * Compared against a stream uri by isNewHtml to decide whether to fetch remote info. It is
   * declared volatile so writes from one thread are visible to readers on another.
   */
  volatile String lastBadHtml;
  /**
   * True from the moment showTrackInfo fills the dialog fields until the user dismisses dialog 2.
   * onPrepareDialog only fills the views while it is true.
   */
  boolean showingTrackInfo;
  /**
   * Last text shown in the title view. It is kept so onCreate can restore it after recreation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * cacheBound is true once the cache service connection reports in. cacheConnecting stops onStart
   * from binding a second time while a bind is outstanding.
   */
  private boolean cacheBound;
  private boolean cacheConnecting;
  /**
   * Latest cache-status task. onStop cancels it and clears the field.
   */
  private RefreshCacheStatusTask refreshTask;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True when the track resources describe a playlist the playlist manager must expand. It decides
   * between loading and building in onCreate, and it drives saving in onStop and reloading in
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the service and the playlist are ready. onCreate
   * resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * Set when a non-configuration instance is being retained, and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item from the options menu. It is null before the menu exists or when the
   * menu removes the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
   * replays the request once the item is found.
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
   */
  private boolean needRefresh;
  private View trackInfoView;
  private Playlist playlist;
  private CacheSnapshot cacheStatus;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * Last progress value reported by onPositionChanged. A value of -1 never overwrites it.
   */
  private int seekPosition;
  /**
   * Permission request code (1 ringtone, 2 notification, 3 alarm) and row index, held while a
   * rationale dialog, the system permission prompt or the write-settings screen is open. Both
   * fields go back to -1 once the flow ends.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;
  /**
   * Play mode read from the podcast preferences on each onStart.
   */
  private PlayMode playerMode = PlayMode.STREAM;
  /**
   * A single Toast that is reused, so repeated repeat-mode taps replace the shown message instead
   * of queueing new toasts.
   */
  private Toast toast = null;
  private int defaultFlagsA = -536870913;
  private int defaultFlagsB = -536870913;
  /**
   * audioBound is true while connected to the audio service. audioBinding is true once a bind has
   * been requested, which stops onStart from binding again.
   */
  private boolean audioBound = false;
  private boolean audioBinding = false;
  /**
   * Feature switches for the ringtone, notification, alarm and share context actions, and for the
   * share item in the options menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareOption = true;
  /**
   * Flipped on every tick of blinkRunnable, so the current-time label alternates between visible
   * and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is being constructed, so work posted to it runs on the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation captured at the end of onCreate. It stays -1 if no display is returned.
   */
  private int displayRotation = -1;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It
   * is used once and then reset.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to the audio service. On connect it either adopts the service's playlist or hands
   * the activity's playlist to the service, then refreshes cache status and runs any pending
   * autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder holds a reference to the service. If that reference is gone, the null check
      // below skips all of the playlist work.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service that already holds a non-empty but different playlist is left alone, so
        // playback of another list is not disturbed.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // When both hold the same list, the activity switches to the service's instance, so
            // the current index and playback state are shared rather than copied.
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(isCacheEnabled());

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // The service has no playlist or an empty one, so it receives the activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(isCacheEnabled());
        }


        // Row status depends on what the service is playing, so the cache status is recomputed now
        // that the service is reachable.
        refreshTask = new RefreshCacheStatusTask();
        if (refreshTask != null) {
          refreshTask.execute();
        }

        // An explicit autoplay track takes precedence over the generic play-from-start request,
        // and both are cleared after use so the play happens only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The menu is rebuilt so that the goto-current-track item reflects whether the service now
      // holds this list.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. The audioService reference itself stays set here.
      audioBound = false;
    }
  };
  /**
   * Connection to the audio cache service. On connect it loads the cache files, gives the cache to
   * the adapter and starts a status refresh.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // The shared cache file is selected first and this podcast's own cache file is merged into
      // it. The LOADED receiver branch reacts to both file names.
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge("Podcast24793_cache.dat");

      // The audio service is marked active only when it is playing this same playlist.
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      // The adapter reads download status for each row from the cache, so it needs the cache as
      // soon as it exists.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(cacheService);
      }

      refreshTask = new RefreshCacheStatusTask();
      if (refreshTask != null) {
        refreshTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The snapshot and the adapter's cache are cleared together, so rows stop showing status
      // from a service that has gone.
      cacheBound = false;
      cacheStatus = null;

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache((CacheSnapshot) null);
      }
    }
  };
  /**
   * Each tick toggles the current-time label between visible and invisible. Nothing changes if the
   * label has not been looked up yet.
   */
  private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Updates the seek bar and the current time while playing.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          // A position of -1 is still sent to the seek bar, but the label shows 0:00 instead of a
          // formatted time.
          if (position != -1) {
            seekBar.setProgress(position);

            // The label is looked up lazily, because the view may not exist when the runnable is
            // created.
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }

            if (currentTimeView != null) {
              currentTimeView.setText(TimeFormatter.format(position));
            }
          }
          else {
            seekBar.setProgress(position);

            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }

            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
          }

          if (audioService.isPlaying()) {
            // This delay makes the update loop tick every 1000 ms. Once playback stops, the loop
            // ends because nothing reposts it.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }

      }
    }
  };

  /**
   * Passed to setActive on the audio service whenever this playlist is handed over or adopted.
   */
  private static boolean isCacheEnabled() {
    return true;
  }

  /**
   * Collapses the refresh action view, which hides the progress indicator, and clears any deferred
   * request to show it.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshPending = false;
  }

  /**
   * Expands the refresh action view if the menu item exists. Otherwise it records the request so
   * onCreateOptionsMenu can apply it once the menu is built.
   */
  private void showRefreshAction() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else {
      pending = true;
    }

    refreshPending = pending;
  }

  /**
   * The playlist travels to the manager through its static setCurrentPlaylist, not inside the
   * intent. The intent carries only the action and the JSON file name to write.
   */
  private void savePlaylist() {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.SAVE", null, this, Podcast24793_PlaylistManager.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24793_playlist.json");
    Podcast24793_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Creates a PendingIntent to start the AudioService for a given track index.
   *
   * @param context      the context to use
   * @param playlist     the playlist to play
   * @param trackIndex   the track index to play
   * @param trackTitle   the title of the track to play
   * @param requestCode  the request code for the PendingIntent
   *
   * @return             the PendingIntent created
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
    PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode,
        createPlayIntent(context, playlist, trackIndex, trackTitle),
        0
    );
    return playPendingIntent;
  }

  /**
   * Creates an intent to start the AudioService for a given track index.
   *
   * @param context      the context to use
   * @param playlist     the playlist to play
   * @param trackIndex   the track index to play
   * @param trackTitle   the title of the track to play
   *
   * @return             the intent created
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
    // The play intent carries the track index, player type 2, the playlist id when there is a
    // playlist, the playlist manager's action prefix and an optional title.
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24793_PlaylistManager.getActionPrefix());
    // The title extra is added only when the title is non-empty.
    if (trackTitle != null && !trackTitle.isEmpty()) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
    }
    // Also attaches a PendingIntent that asks the playlist manager to load the saved playlist
    // file. Its request code comes from RequestCodes.next().
    Intent loadIntent = Podcast24793_PlaylistManager.createLoadIntent(context, "Podcast24793_playlist.json");
    PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

    return intent;
  }

  /**
   * Builds a row's context menu using menu group ids as action codes and the row position as the
   * item id. onContextItemSelected maps them back: 11 download and play, 12 download, 13 cancel,
   * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Cache-related entries need a bound cache service. Without one, only the header and the
      // share entry can appear.
      if (cacheService != null) {
        boolean showControls;
        // This first branch covers remote items that are not local files and have no cached file.
        // The else branch covers local and downloaded items.
        if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
          if (cacheOptionsEnabled) {
            CacheItem.CacheStatus downloadState = cacheService.getStatus(item.uri);
            // Download is offered unless the item is queued, downloading, downloaded or playing.
            // Download-and-play is also hidden while the item is streaming.
            boolean canDownload = downloadState != CacheItem.CacheStatus.QUEUED
                && downloadState != CacheItem.CacheStatus.DOWNLOADING
                && downloadState != CacheItem.CacheStatus.DOWNLOADED
                && downloadState != CacheItem.CacheStatus.PLAYING;
            if (canDownload) {
              if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }

          // Cancel appears only while a download is actually in progress.
          boolean showCancel = cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
          if (showCancel) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }

          CacheItem.CacheStatus streamState = cacheService.getStatus(item.uri);
          // Streaming is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = streamState != CacheItem.CacheStatus.STREAMING
              && streamState != CacheItem.CacheStatus.DOWNLOADING
              && streamState != CacheItem.CacheStatus.DOWNLOADED
              && streamState != CacheItem.CacheStatus.PLAYING;
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }

          // Pause, stop and rewind act on the service, so they appear only for the row that is the
          // current index of a playlist the service is playing.
          showControls = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position);
          if (showControls && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if (showControls && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            // Rewind needs progress to undo: the live player position for the current row, or
            // saved cache progress for any other row.
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getProgress(item.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else {
          showControls = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position);
          // For local and downloaded items, this branch reads the playlist's own playbackState
          // instead of asking the service.
          AudioService.PlaybackState playbackState = playlist.playbackState;
          // Play is offered unless this row is the current one and is already playing.
          if (showControls == false || playbackState != AudioService.PlaybackState.Playing) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (showControls) {
            // Pause is also offered while the track is preparing, not only while it plays.
            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getProgress(item.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }

          // Delete appears only when the cache holds a local file for the uri.
          if (item != null && cacheService.hasLocalFile(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds the share text: the title, optional details in parentheses, then the uri. For example,
   * title "Episode 1", no album, artist "Host" and no date give "Episode 1 (Host) " followed by
   * the uri. With no title it uses the uri alone. The result is always passed through the
   * listening_to string resource.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        nowPlaying = item.title;
        String album = item.album;
        String artist = item.artist;
        String year = item.date;
        boolean showAlbum = album != null && album.length() > 0;
        boolean showArtist = artist != null && artist.length() > 0;
        boolean showYear = year != null && year.length() > 0;

        if (showAlbum || showArtist || showYear) {
          nowPlaying += " (";

          // Details are joined with ", " in the order album, artist, date, and the first detail
          // present opens the list without a leading comma.
          if (showAlbum) {
            nowPlaying += album;
            if (showArtist) {
              nowPlaying += ", " + artist;
            }
            if (showYear) {
              // The item's date string goes through DateParser and is shown as an abbreviated date
              // in the device's locale format.
              Date date = DateParser.parse(year);
              nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (showArtist) {
            nowPlaying += artist;
            if (showYear) {
              Date date = DateParser.parse(year);
              nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (showYear) {
            Date date = DateParser.parse(year);
            nowPlaying += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          nowPlaying += ")";
        }

        // In this branch the title is non-empty, so a space always separates the text from the
        // uri.
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }

        nowPlaying += item.uri;
      }
      else {
        if (item.uri != null && item.uri.length() > 0) {
          nowPlaying = item.uri;
        }
        else {
          nowPlaying = "";
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Asks the playlist manager to load the saved playlist if it is no older than maxAgeMillis. The
   * manager's PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast is handled in
   * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.LOAD", null, this, Podcast24793_PlaylistManager.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24793_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Dismissing the
   * dialog with back runs onCancelListener instead.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(onCancelListener);
    builder.create().show();
  }

  /**
   * Clears the fetch state, then on the handler's thread replaces the progress dialog with the
   * track-info dialog. The result of an info task arrives here through its listener.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    currentTask = null;
    pendingTrack = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog (3) is removed before the info dialog (2) is shown, so the two
          // never stack.
          removeDialog(3);

          // With no info or the shared empty value, the dialog shows only the item title and the
          // stream details section stays empty.
          if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else {
            final String lineBreak = System.getProperty("line.separator");

            String title = "";
            // A non-empty song title is placed under the item title, separated by two platform
            // line breaks.
            if (trackInfo.getSongTitle().length() > 0) {
              title = item.title + lineBreak + lineBreak + trackInfo.getSongTitle();
            }
            else {
              title = item.title;
            }
            trackInfoTitle = title;

            // Stream details become one line each: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            String shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineBreak +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = shoutcast;
          }
          // Artist, album and year are blanked here, so onPrepareDialog hides those sections for
          // this dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          // showDialog(2) leads to onPrepareDialog, which copies the trackInfo* fields into the
          // views.
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null url that differs from lastBadHtml. onPrepareDialog uses it to decide
   * whether to start a remote info fetch.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Sets the status text.
   */
  private void setStatusText(String text) {
    // The text is stored before the view is updated, so it survives recreation even when the view
    // is not yet available.
    statusText = text;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Records the request, then either runs the ringtone action at once when storage permission is
   * held, or shows a rationale or asks the system. A prompt's answer comes back to
   * onRequestPermissionsResult with the same code.
   */
  private void ensureStoragePermission(final int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // Show an explanation and then request permission
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    // The code comes from the field rather than the parameter. Both hold the same
                    // value unless another request replaced it while the dialog was open.
                    ActivityCompat.requestPermissions(Podcast24793.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingRequestCode);
                    break;

                  default:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
              }
            });
      }
      else {
        // Ask for permission
        ActivityCompat.requestPermissions(Podcast24793.this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            requestCode);
      }
    }
    else {
      // Permission granted - do required activity
      switch (requestCode) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      // The pending values are cleared only after the action has run, so a later request starts
      // clean.
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so only newer devices need
   * the runtime check.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package with request
   * code 50. onActivityResult picks up that code and continues with the storage-permission step,
   * using the pending code and position stored here.
   */
  private void ensureSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                final int SETTINGS = 50;
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                startActivityForResult(intent, SETTINGS);
                break;

              default:
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        });
  }

  /**
   * Setting a sound needs mounted external storage, checked through Environment's state string.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only a phone type of NONE counts as a
   * device without a phone.
   */
  private boolean hasTelephony() {
    TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Runs checks in order (storage mounted, playlist present, item found, not a live stream), then
   * starts SetRingtoneService with the item, the playlist folder and the sound type. Each failed
   * check shows its own toast.
   */
  private void setRingtone(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Marks the row as current, hands the playlist to the service and starts it with the service's
   * own play action. The row is found through the adapter, so without an adapter item or a
   * connected service only the current index changes.
   */
  private void playTrack(final int position) {
    // Set current track
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);

      Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

      if (cacheService != null) {
        int savedProgress = cacheService.getProgress(item.uri);
        // Saved cache progress, when zero or more, goes in as SEEK_TO so the episode resumes where
        // it stopped.
        if (savedProgress >= 0) {
          audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", savedProgress);
        }
      }

      startService(audioIntent);

      // The cached title view is dropped so the next setStatusText looks it up again.
      titleView = null;
      // If the connection was lost, the service is rebound with the same intent, so the connection
      // callback runs again.
      if (audioBound == false) {
        audioBinding = true;
        bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name. Any other type throws
   * IllegalArgumentException, and the callers in this file pass only the three handled types.
   */
  private String ringtoneTypeName(int type) {
    int id;

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(id);
  }

  /**
   * Applies the mode to both the service and the playlist, stores its enum name under
   * "REPEAT_MODE" and shows a toast only when a message is given. The options-menu calls pass null
   * and so stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes the preference synchronously before returning.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Loaded and expanded playlists always start with repeat turned off through this helper.
   */
  private static Playlist.RepeatMode getRepeatModeOff() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Builds an empty template playlist (path, manual source, shuffle mode, repeat off, episode
   * class) and places it in the manager, then asks the manager to expand it from the four track
   * resource arrays and save the result. The refresh spinner stays on until PLAYLIST_EXPANDED or
   * an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24793_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast24793/podcast_playlist_407387_214224_24793";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793_Episode";

    Podcast24793_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast24793_track_files);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast24793_track_titles);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast24793_track_descriptions);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast24793_track_types);

    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
        "Podcast24793_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * Creates the adapter on first use or gives the existing one the current playlist and cache,
   * then restores the scroll position. Autoplay runs only when the service is stopped, or paused
   * on a different list, so playback of this list is never restarted.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24793));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) {
          adapter.setCache(cacheService);
        }
      }
    }

    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
          playTrack(autoPlayTrack);
        }
        // The explicit autoplay index is consumed even when playback was not started, so it cannot
        // fire later.
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Supplies the shuffle mode for built and expanded playlists. The chain below falls back from
   * the playlist to the service to SEQUENTIAL when the starting value is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Scrolls to the row index saved by saveListPosition in the activity's private preferences. It
   * defaults to row 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the first completely visible row, or 0 when none is fully visible. It also saves the
   * playlist's playback state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service holds a playlist that isSamePlaylist reports as this one.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = false;

    if (audioService != null && playlist != null) {
      if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Makes the freshly loaded playlist follow what the service is doing, then gives it to the
   * service. If the service holds an unrelated list, the method returns early and the service
   * keeps its list.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Index realignment happens only when the service's list does not match the activity's
        // current playlist according to matches().
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }

          int trackIndex = servicePlaylist.getCurrentIndex();

          // Match the playlist track to the service's track
          if (trackIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem trackAudioItem = audioService.getCurrentItem();
            if (trackAudioItem != null) {
              trackIndex = loadedPlaylist.indexOf(trackAudioItem);
              if (trackIndex == -1) {
                trackIndex = loadedPlaylist.indexOfUri(trackAudioItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }

          if (loadedPlaylist.isValidIndex(trackIndex)) {
            loadedPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The service's playback state is copied whether or not the index was realigned.
        loadedPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Updates the list and the progress views from audio service broadcasts. Every broadcast is
   * ignored unless the service is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

        // A state change repaints every row, so the play and pause indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position broadcasts move the seek bar and the time label the same way progressRunnable
          // does.
          int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(position));
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
        // Service errors replace the title text and are kept for instance state.
        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }

  /**
   * Keeps the rows in step with the cache service's download state.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && playlist != null) {
          playlist.indexOfUri(fromUri);
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        // The deletion toast appears only when the deleted uri belongs to this playlist.
        if (fromUri != null && fromUri.length() > 0 && playlist != null) {
          if (playlist.indexOfUri(fromUri) != -1) {
            Toast.makeText(Podcast24793.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Only the two cache files this activity selects and merges trigger a new status scan and
        // a repaint.
        if (filename != null && (filename.equals("audio_cache.dat") ||
            filename.equals("Podcast24793_cache.dat"))) {
          refreshTask = new RefreshCacheStatusTask();

          if (refreshTask != null) {
            refreshTask.execute();
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        // Cache errors with a non-empty message are shown in a long toast.
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast24793.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded playlist replaces the current one and
   * is synced with the service, and a missing saved playlist starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean bindNewList = true;

        // Decided before the playlist is replaced: the new list is handed over only when a service
        // exists and holds no playlist or the same one as before. A service playing another list
        // keeps it.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          bindNewList = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatModeOff();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The result is read from the manager's static slot, not from the intent. A null result
        // leaves the current playlist untouched.
        final Playlist loadedPlaylist = Podcast24793_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // The list is refreshed before saving, and the loaded playlist is written back to its
          // file.
          refreshList();
          savePlaylist();

          // audioService is non-null here, because bindNewList stays true only when the service
          // exists.
          if (bindNewList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean bindNewList = true;

        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          bindNewList = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatModeOff();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Podcast24793_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          if (bindNewList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        // The spinner is hidden after an expansion whether or not a playlist was available.
        hideRefreshAction();
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant. Only ERROR_EXPANDING changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background task that refreshes the cache status of the playlist's tracks.
   */
  final class RefreshCacheStatusTask extends AsyncTask<Object, Integer, Boolean> {
    public RefreshCacheStatusTask() {
      super();
    }

    @Override
    protected final Boolean doInBackground(Object[] params) {
      boolean firstResult = false;
      // A local copy is used so the loop keeps a stable reference while the activity stops.
      final AudioCacheService cacheService = Podcast24793.this.cacheService;

      if (playlist != null && cacheService != null) {
        boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
        boolean autoDownload = StorageUtils.isDownloadAllowed();

        // With a service connected, the scan also sets playing, streaming and paused status.
        // Without one, it only checks files.
        if (audioService != null) {
          boolean serviceHasList = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another list, AudioItem.empty() is the item each row is
          // compared against.
          final AudioItem currentItem = serviceHasList ? audioService.getCurrentItem() : AudioItem.empty();
          final int cacheCount = playlist.size();

          for (int i = 0; i < cacheCount; i++) {
            // Cancellation from onStop is checked before each item, so a long list stops early.
            if (isCancelled()) {
              break;
            }

            // Check in cache
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;
            boolean currentTrack = item.isSameAs(currentItem);

            if (cacheService.isCached(uri)) {
              CacheItem ci = cacheService.getItem(uri);

              if (ci.available) {
                boolean isDownloaded = false;

                // A file counts as present only when external storage is available and the entry
                // names a non-empty file that exists at the cache path.
                isDownloaded = externalStorageAvailable && cacheService != null && ci.fileName != null && ci.fileName.length() > 0
                    ? new File(cacheService.getFilePath(ci.fileName)).exists() : false;
                if (isDownloaded == false) {
                  // An entry marked available whose file has gone is marked unavailable.
                  cacheService.setAvailable(uri, false);
                  firstResult = true;
                }
              }
              else {
                CacheItem.CacheStatus state = ci.status;

                // A downloaded but unavailable entry becomes available again if its file exists.
                // Otherwise it is reset to NONE so it can be downloaded again.
                if (state == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean isDownloaded = false;

                  isDownloaded = externalStorageAvailable && cacheService != null && ci.fileName != null && ci.fileName.length() > 0
                      ? new File(cacheService.getFilePath(ci.fileName)).exists() : false;
                  if (isDownloaded) {
                    cacheService.setAvailable(uri, true);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  firstResult = true;
                }
              }

              CacheItem.CacheStatus state = ci.status;

              // With downloads allowed, a queued remote item that is not a live stream starts
              // downloading during the scan.
              if (autoDownload == true && state == CacheItem.CacheStatus.QUEUED) {
                if (item.isRemote()) {
                  if (!item.type.isLiveStream()) {
                    cacheService.startDownload(item.uri, false);
                  }
                }
              }
              else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) {
                // A leftover PLAYING or STREAMING status on a row the service is not playing is
                // changed to STOPPED.
                if (!serviceHasList || !currentTrack) {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  firstResult = true;
                }
              }
            }

            // The row the service is currently on takes its status from the service: STREAMING or
            // PLAYING while playing, depending on isStreaming, or PAUSED.
            if (serviceHasList && currentTrack) {
              if (audioService.isPlaying()) {
                CacheItem.CacheStatus newState = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;

                cacheService.setStatus(uri, newState);
                firstResult = true;
              }
              else if (audioService.isPaused()) {
                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                firstResult = true;
              }
            }
          }
        }
        else {
          // Without a service, the scan runs the same file checks but never touches playback
          // status.
          final int cacheCount = playlist.size();

          for (int i = 0; i < cacheCount; i++) {
            if (isCancelled()) {
              break;
            }

            // Check in cache
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;

            if (cacheService.isCached(uri)) {
              CacheItem ci = cacheService.getItem(uri);

              if (ci.available) {
                boolean isDownloaded = false;

                isDownloaded = externalStorageAvailable && cacheService != null && ci.fileName != null && ci.fileName.length() > 0
                    ? new File(cacheService.getFilePath(ci.fileName)).exists() : false;
                if (isDownloaded == false) {
                  cacheService.setAvailable(uri, false);
                  firstResult = true;
                }
              }
              else {
                CacheItem.CacheStatus state = ci.status;

                if (state == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean isDownloaded = false;

                  isDownloaded = externalStorageAvailable && cacheService != null && ci.fileName != null && ci.fileName.length() > 0
                      ? new File(cacheService.getFilePath(ci.fileName)).exists() : false;
                  if (isDownloaded) {
                    cacheService.setAvailable(uri, true);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  firstResult = true;
                }
              }
            }
          }
        }
      }

      return firstResult;
    }

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // A cancelled task does no UI work. Otherwise the list is repainted only when the scan
      // changed something.
      if (isCancelled()) {
        return;
      }

      if (result.booleanValue()) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Opens the episode screen for the tapped row, passing the playlist through the manager's static
   * slot and the index as TRACK_INDEX. The launch goes through AdLoader.showInterstitial with an
   * IntentLauncher, and negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    Intent episodeIntent = new Intent(this, Podcast24793_Episode.class);
    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    episodeIntent.putExtra("TRACK_INDEX", position);
    Podcast24793_PlaylistManager.setCurrentPlaylist(playlist);

    AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
  }

  @Override
  protected final void onPositionChanged(int progress, int fromTouch) {
    // -1 is skipped, so seekPosition keeps the last real position.
    if (progress != -1) {
      seekPosition = progress;
    }
  }

  @Override
  protected final boolean isHomeActivity() {
    return false;
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Gets latest list of tab classes.
   *
   * @return  latest array of activity class names
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "Podcast";
  }

  /**
   * Gets the localised title of this activity.
   *
   * @return the localised activity title
   */
  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Podcast24793_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Ads are shown only when the static AdGate allows them for this activity.
    return adHelper.isAllowed(this, "none");
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Code 50 is the write-settings screen opened by ensureSettingsPermission. Once settings can be
   * written, the flow continues to the storage-permission step with the saved code and row.
   * Otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    final int SETTINGS = 50;

    if (requestCode == SETTINGS) {
      if (canWriteSettings() == true) {
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          ensureStoragePermission(pendingRequestCode, pendingPosition);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 come from ensureStoragePermission. When the first result is granted, the
   * sound is set for pendingPosition. An empty result array means the request was interrupted, so
   * nothing is set. The pending fields are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
      case 2:
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          switch (requestCode) {
            case 1:
              setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
              break;
            case 2:
              setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
              break;
            case 3:
              setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
              break;
          }
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the player controls. Play, pause and stop go to the service as action intents.
   * Previous and next go to the service only when it plays this list, and otherwise move the local
   * playlist index and repaint.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    final int id = v.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play starts at the playlist's current index, or 0 when there is no playlist.
        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        startService(audioIntent);
        Analytics.logEvent("Podcast", "Play", "Podcast24793");
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(audioIntent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(audioIntent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
      // the new mode. No playlist counts as OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Carries out a context action. The item id is the row index and the group id is the action code
   * set in onCreateItemContextMenu. An id of -1 is not one of these rows and goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int index = item.getItemId();

    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    final int group = item.getGroupId();

    switch (group) {
      case 1: {
        // Groups 1 to 3 set sounds. When settings cannot be written yet, the settings step runs
        // first and storage permission is checked after it.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(1, index);
          }
          else {
            ensureSettingsPermission(1, index);
          }
        }
        break;
      }

      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, index);
          }
          else {
            ensureSettingsPermission(2, index);
          }
        }
        break;
      }

      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, index);
          }
          else {
            ensureSettingsPermission(3, index);
          }
        }
        break;
      }

      case 4: {
        if (shareAllowed) {
          Intent sendIntent = null;

          if (playlist != null) {
            AudioItem ai = null;

            ai = playlist.getItem(index);
            if (ai != null) {
              String message = buildNowPlayingText(ai);
              if (message.length() == 0) {
                // If the share text came out empty, the activity name is used instead.
                message = getString(R.string.listening_to, AppUtils.getActivityName(Podcast24793.this, selectedIndex));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      }

      case 6: {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            // Group 6 stores the item and shows the progress dialog. onPrepareDialog for id 3 then
            // starts the info fetch.
            pendingTrack = trackItem;
            showDialog(3);
          }
        }
        break;
      }

      default: {
        Intent intent = null;
        boolean trackPlay = false;

        switch (group) {
          case 11: {
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                // Create pendingIntent to play later
                int playRequestCode = RequestCodes.next();
                // Live streams and local items are skipped, because only remote non-live items can
                // be downloaded.
                PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, index, trackItem.title, playRequestCode);
                if (playPendingIntent != null) {
                  if (cacheService != null) {
                    // Autoplay goes through the bound cache service when there is one. Otherwise a
                    // DOWNLOAD intent carrying the same play PendingIntent is started.
                    cacheService.startDownloadWithAutoplay(trackItem.uri, false, true, playPendingIntent);
                  }
                  else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);

                    startService(downloadIntent);
                  }
                  trackPlay = true;
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          }

          case 12: {
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                // Without a bound cache service, the download intent is built here and started
                // after the switch.
                if (cacheService == null) {
                  intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                }
                else {
                  cacheService.startDownload(trackItem.uri, false);
                }
              }
            }
            break;
          }

          case 13: {
            if (playlist != null && cacheService != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                cacheService.cancelDownload(trackItem.uri);
              }
            }
            break;
          }

          case 14:
          case 15: {
            // Stream and play both go through playTrack. A cached file, if any, is handled by the
            // service.
            playTrack(index);
            trackPlay = true;
            break;
          }

          case 16: {
            if (audioService != null && playlist != null) {
              boolean serviceHasList = playlist.isSamePlaylist(audioService.getPlaylist());

              // Pause and stop apply only to the current row of the list the service is playing.
              // The intent is sent after the switch.
              if (serviceHasList && playlist.isCurrentIndex(index)) {
                audioService.playerType = 2;
                audioService.setActive(true);

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              }
            }
            break;
          }

          case 17: {
            if (audioService != null && playlist != null) {
              boolean serviceHasList = playlist.isSamePlaylist(audioService.getPlaylist());

              if (serviceHasList && playlist.isCurrentIndex(index)) {
                audioService.playerType = 2;
                audioService.setActive(true);

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              }
            }
            break;
          }

          case 18: {
            if (audioService != null && playlist != null) {
              boolean changed = false;

              boolean serviceHasList = playlist.isSamePlaylist(audioService.getPlaylist());
              // Rewinding the current row seeks the player to 0 and clears saved progress. Other
              // rows only clear saved progress, which needs the cache service.
              if (serviceHasList && playlist.isCurrentIndex(index)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                audioService.seekTo(0);

                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(index), 0);
                }
                changed = true;
              }
              else {
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(index), 0);

                  changed = true;
                }
              }

              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          }

          case 19: {
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                // Without a bound cache service, deletion is requested through a DELETE intent
                // instead.
                if (cacheService == null) {
                  intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                }
                else {
                  cacheService.deleteItem(trackItem.uri);
                }
              }
            }
            break;
          }

          default:
            return super.onContextItemSelected(item);
        }

        // Cases that only build an intent have it started here, in one place.
        if (intent != null) {
          startService(intent);
        }

        // Play analytics are logged only for actions that began playback.
        if (trackPlay) {
          Analytics.logEvent("Podcast", "Play", "Podcast24793");
        }
        break;
      }
    }

    return true;
  }

  /**
   * Sets up the list, restores track-info and refresh state, reads the autoplay extra, and then
   * either requests the playlist from the manager or builds it at once from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Podcast24793_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean wasInside = false;
    if (savedInstanceState != null) {
      // wasInside is true when the info dialog was showing or an info fetch was pending at
      // recreation.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      wasInside = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        wasInside = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      wasInside = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded from its saved file, and a fixed
    // one is built at once from the resource arrays. When the manager is busy, its broadcasts will
    // deliver the playlist.
    if (Podcast24793_PlaylistManager.isLoadingOrExpanding(this) == false) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24793_track_types, R.array.Podcast24793_track_files);
      if (playlistExpandable) {
        // Maximum playlist age is 24 hours
        needRefresh = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. A saved playlist within this age is accepted.
        long maxPlaylistAge = 24 * 60 * 60 * 1000L;

        if ((wasInside || showingTrackInfo)) {
          // When the activity is recreated with the info dialog involved, the load passes a
          // maximum age of 0 instead of 24 hours.
          maxPlaylistAge = 0;
        }
        loadPlaylist(maxPlaylistAge);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24793/podcast_playlist_407387_214224_24793";
        Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast24793_track_files, R.array.Podcast24793_track_titles,
            R.array.Podcast24793_track_descriptions, R.array.Podcast24793_track_types);
        tracks.source = Playlist.PlaylistSource.MANUAL;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793_Episode";
        this.playlist = tracks.build();
        refreshList();
      }
    }
    else {
      // Only a fresh start recomputes expandability. After recreation, the restored values are
      // kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24793_track_types, R.array.Podcast24793_track_files);
        needRefresh = playlistExpandable;
      }

      // An expansion already running keeps the refresh spinner showing.
      if (Podcast24793_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Store initial rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress dialog shown while
   * info is fetched. Both OK and cancel on dialog 2 clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(
            android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            });
        dialogBuilder.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = dialogBuilder.create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog cancels the running info task and clears the
                // pending item, so no result reopens a dialog.
                if (currentTask != null) {
                  currentTask.cancel(true);
                  currentTask = null;
                  pendingTrack = null;

                  removeDialog(3);
                }
              }
            });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Share is forced into the action bar when enabled. Refresh is kept only for expandable
   * playlists, and a spinner requested earlier is shown now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (showShareOption) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(menuInflater, menu);
  }

  @Override
  public void onDestroy() {
    // The info task is cancelled and the service reference dropped, so no late callback acts on a
    // destroyed activity.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrack = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Handles the options menu. Items not handled here fall through to the superclass, and the
   * repeat items act only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        boolean playerHasList = false;
        int currentTrack = -1;

        if (playlist != null && audioService != null) {
          playerHasList = playlist.isSamePlaylist(audioService.getPlaylist());
          currentTrack = playlist.getCurrentIndex();
        }

        handled = true;
        // With no service-held list or no current index, a toast is shown instead of the episode
        // screen.
        if (!playerHasList || currentTrack == -1) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else {
          // Show the current/last played track
          Intent showSelectedTrackIntent = new Intent(this, Podcast24793_Episode.class);
          showSelectedTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          showSelectedTrackIntent.putExtra("TRACK_INDEX", currentTrack);

          Podcast24793_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(showSelectedTrackIntent);
        }
        break;
      }
      case R.id.preferences: {
        handled = true;
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      }

      case R.id.refresh: {
        // The scroll position is saved before expanding, so refreshList can restore it when the
        // new list arrives.
        saveListPosition();
        handled = true;
        expandPlaylist();
        Analytics.logEvent("Podcast", "Refresh", "Podcast24793");
        break;
      }

      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.share: {
        handled = true;

        String message = "";

        // While the service is active, share text comes from its now-playing text, skipping the
        // no_track placeholder, followed by the current item's uri. Otherwise it comes from the
        // playlist's current item.
        if (audioService != null && audioService.isActive()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem ai = audioService.getCurrentItem();
          if (ai != null) {
            if (message.length() > 0) {
              message += " ";
            }
            message += ai.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem ai = playlist.getCurrentItem();
            message = buildNowPlayingText(ai);
          }
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppUtils.getActivityName(Podcast24793.this, selectedIndex));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        break;
      }

      case R.id.shuffle_mode_off: {
        break;
      }

      case R.id.shuffle_mode_on: {
        break;
      }

      case R.id.stop: {
        handled = true;
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The scroll position and playback summary are saved every time the activity leaves the
    // foreground.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * For dialog 2, each section's heading, divider and text are shown only when its field is
   * non-empty. For dialog 3, the info fetch suited to the pending item is started.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          String strTitle = trackInfoTitle;
          if (strTitle == null || strTitle.length() == 0) {
            strTitle = getString(R.string.track_has_no_title);
          }
          title.setText(strTitle);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artist != null) {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (album != null) {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (album != null) {
            album.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (year != null) {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcast != null) {
            shoutcast.setText(trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (description != null) {
            description.setText(trackInfoDescription);
            description.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new description text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (description != null) {
            description.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingTrack;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose uri equals lastBadHtml gets empty info at once, without a network
          // task.
          if (isNewHtml(item.uri)) {
            pendingTrack = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackInfo2 trackInfo) {
                showTrackInfo(item, trackInfo);
              }
            };
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            currentTask = remoteTask;
            remoteTask.execute(item.uri);
          }
          else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        }
        else {
          pendingTrack = item;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo2 trackInfo) {
              showTrackInfo(item, trackInfo);
            }
          };

          // Assets are read through an AssetFileDescriptor, and any other non-live item is read as
          // a stream from its uri.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            currentTask = assetTask;
            try {
              String path = item.uri;
              // Locate the asset
              String parentPath = playlist != null ? playlist.folder : null;
              // The playlist folder is prefixed when present. For example, folder "Podcast24793"
              // and uri "ep1.mp3" open "Podcast24793/ep1.mp3".
              if (parentPath != null && !"".equals(parentPath)) {
                path = parentPath + "/" + path;
              }
              AssetFileDescriptor fd = getAssets().openFd(path);
              assetTask.execute(fd);
            }
            catch (IOException e) {
              // If the asset cannot be opened, the fetch state is cleared and the progress dialog
              // is removed through the handler, after this prepare call returns.
              e.printStackTrace();
              currentTask = null;
              pendingTrack = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          }
          else {
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            currentTask = streamTask;
            streamTask.execute(item.uri);
          }
        }
      }
      else {
        // Without a pending item there is nothing to fetch, so the progress dialog is removed
        // through a post.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * goto_current_track is visible only when the service holds this playlist and it has a current
   * index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean playerHasList = false;
      int currentTrack = -1;

      if (playlist != null && audioService != null) {
        playerHasList = playlist.isSamePlaylist(audioService.getPlaylist());
        currentTrack = playlist.getCurrentIndex();
      }

      item.setVisible(!(!playerHasList || currentTrack == -1));
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable playlists, the manager's saved status decides the next step on return:
    // EXPANDED starts a new expansion, and SAVED reloads with the 24-hour maximum age.
    if (playlistExpandable) {
      AdLoader.reset();
      final PlaylistStatus status = Podcast24793_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }

    }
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
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back, with "LastBad7Html" spelled as it stands. The
   * dialog's scroll offset is captured only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the play mode, binds to the audio service with a START intent, and starts and binds the
   * cache service, or reloads its cache files if it is already bound. Each receiver is registered
   * only while its field is null, so repeated starts do not register twice.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayMode(this);

    if (audioBound == false && audioBinding == false) {
      audioBinding = true;

      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      // The audio service is only bound here, not started. Playback intents in playTrack and
      // onClick start it.
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (cacheBound == false && cacheConnecting == false) {
      cacheConnecting = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // The cache service is started before binding, so it keeps running after onStop unbinds.
      // BIND_IMPORTANT raises its priority while bound.
      bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else {
      if (cacheBound == true) {
        if (cacheService != null) {
          cacheService.selectCache("audio_cache.dat");
          cacheService.loadAndMerge("Podcast24793_cache.dat");
        }
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        // Receivers go to the LocalBroadcastManager, so they receive only broadcasts sent within
        // this app's process.
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Runs teardown in order. It saves an expandable playlist unless the manager is already saving
   * or expanding, cancels the refresh task, unbinds the audio service, detaches the cache from the
   * adapter before asking for a cache save and unbinding, then unregisters the receivers and
   * clears them so onStart registers fresh ones.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Podcast24793_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (refreshTask != null) {
      refreshTask.cancel(true);
      refreshTask = null;
    }

    if (audioBound) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioBinding = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache((CacheSnapshot) null);
    }

    AudioCacheService.requestSaveCache(this, cacheService);

    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheConnecting = false;
      cacheService = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so they are looked up again after restart. Hiding the refresh
    // action also clears any deferred spinner request.
    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }
}
