/*
 * An Android activity that lists a podcast's episodes in a RecyclerView and drives playing,
 * downloading, sharing and setting sounds through two bound services: the audio service, which
 * plays tracks, and the audio cache service, which downloads and tracks files. onStart binds both
 * services and registers four local broadcast receivers, and onStop reverses this after saving the
 * playlist and cache state. The `playlist` field is either built at once from resource arrays or,
 * when expandable, loaded or expanded by the playlist manager service, whose broadcasts replace it
 * and reconcile it with the audio service's playlist. Context menu entries carry the row position
 * as item id and an action code as group id, which onContextItemSelected dispatches. A background
 * CacheSyncTask checks each episode's cache entry against files on disk and the live playback
 * state.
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

public class Podcast24823 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
  /**
   * Static, so one value gates the download entries of the context menu for every instance of this
   * screen; when false, items that are not yet local offer no download actions.
   */
  private static boolean downloadEnabled = true;
  /**
   * Shared gate consulted by shouldShowAds with the key "none"; being static it keeps its state
   * across instances of the activity.
   */
  private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Bound cache service; set in cacheConnection.onServiceConnected and cleared in onStop, so every
   * use checks for null and several actions fall back to sending intents to the service instead.
   */
  private AudioCacheService cacheService;
  /**
   * cacheBound records a completed binding, while cacheStarted records that a start and bind was
   * requested; together they stop onStart from binding twice while a connection is still pending.
   */
  private boolean cacheBound;
  private boolean cacheStarted;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Latest reconciliation task; onStop cancels it so it does not touch the adapter after the
   * screen is hidden.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Set only when the audio binding connects and nulled in onDestroy; binding is asynchronous, so
   * code that runs before the connection sees null here and must cope.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True when the track type and file arrays describe a playlist that the playlist manager must
   * expand; it decides between loading saved JSON and building the list directly, and is kept
   * across recreation.
   */
  private boolean playlistExpandable;
  /**
   * refreshInProgress means the refresh animation should run but the menu item may not exist yet;
   * needRefreshAction decides whether the refresh item stays in the options menu at all.
   */
  private boolean refreshInProgress;
  private boolean needRefreshAction;
  /**
   * Set when a non-configuration instance is retained and reset on pause.
   */
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;

  /**
   * Pending sound request carried across permission dialogs and the system settings screen: the
   * code is 1 for ringtone, 2 for notification and 3 for alarm, the index is the playlist row, and
   * -1 in either means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int pendingItemIndex = -1;

  /**
   * Last status message shown in the track title view; saved in the instance state and shown again
   * in onCreate.
   */
  private String statusText;
  private TextView titleView;
  private SeekBar seekBar;

  private Playlist playlist;

  private TextView currentTimeView;

  /**
   * When true, the next audio connection or list refresh starts track 0; it is cleared as soon as
   * it has been acted on.
   */
  private boolean resumePending;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; it is played once the service
   * and list are ready and then reset to -1 so it fires only once.
   */
  private int autoPlayTrack = -1;

  /**
   * Passed to AppUtils.getAppName to build fallback share text when no track can be described.
   */
  int defaultSourceId = -1;

  /**
   * Track info dialog state: filled by showTrackInfo, rendered by onPrepareDialog for dialog 2 and
   * written to the instance state so the dialog survives recreation.
   */
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose details are being fetched while progress dialog 3 is up; a non-null value after
   * recreation means the fetch was interrupted.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Volatile because it may be read from task threads; isNewHtml compares a live stream's uri
   * against it, and a match skips the network fetch for that stream.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog's description; captured on save and reapplied
   * after the dialog is laid out.
   */
  int trackInfoScrollY;

  /**
   * Last row position reported by the base class; -1 reports are ignored so a valid position is
   * not overwritten.
   */
  private int scrollPosition;

  /**
   * One Toast is reused so quick repeat mode changes replace the message instead of stacking
   * several toasts.
   */
  private Toast toast = null;

  /**
   * Refreshed from the podcast preferences at every onStart.
   */
  private PlayMode streamMode = PlayMode.STREAM;

  private int noTrackPosition = -536870913;
  private int noTrackDuration = -536870913;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSnapshot cacheListing;

  /**
   * serviceBound marks a live audio connection; serviceStartRequested marks a bind already issued,
   * so onStart does not bind again before the first callback; onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;

  /**
   * ringtoneEnabled, notificationEnabled and alarmEnabled gate context menu groups 1, 2 and 3;
   * shareEnabled gates group 4; shareVisible decides whether the share action stays in the options
   * menu.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;

  /**
   * Flipped on each blink tick so the current time view alternates between visible and invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Created on the thread that builds the activity, so runnables posted to it from task callbacks
   * run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Screen rotation recorded at creation; stays -1 when no default display is reported.
   */
  private int displayRotation = -1;

  /**
   * Receives the audio service once bound and reconciles its playlist with this screen's before
   * any autoplay or resume runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder only holds a reference to the service, which can come back null; the null
      // checks below cover that case.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that is the same playlist is adopted as-is so rows show the
        // service's current index and state; a non-empty but different playlist is left untouched,
        // and only an empty or missing one is replaced by ours.
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
            // Player type 2 is the value this activity sends with every play intent, so the
            // service treats this screen's playlist as the active player.
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }
        // Reconciliation needs the audio service to know which track is playing, so it is run
        // again now that the service is known.
        startCacheSync();
        // An explicit autoplay track wins over a plain resume; both flags are cleared so
        // refreshList does not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          resumePending = false;
        }
        else if (resumePending) {
          playTrackAt(0);
          resumePending = false;
        }
      }
      // The "go to current track" item depends on the service, so the options menu is rebuilt.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service, points it at the cache files this screen uses and hands it to the
   * adapter so rows can show download state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The shared cache file is selected first and this podcast's own cache file is then merged
      // into it; later status queries use the result.
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge("Podcast24823_cache.dat");
      // When the service already holds this playlist it is reactivated, matching what the audio
      // connection does.
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(cacheService);
      }
      // Whichever of the two connections arrives last runs the reconciliation with both services
      // available.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The adapter loses its cache so rows stop reading a service that is gone.
      cacheBound = false;
      cacheListing = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache((CacheSnapshot) null);
      }
    }
  };

  /**
   * Each tick toggles the current time view, so the time label blinks with a period of two ticks;
   * nothing happens before the view has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position and updates the seek bar and time label; it reschedules itself
   * every 1000 ms only while the service is playing, so it stops by itself on pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 means no position; the label then reads "0:00" rather than a formatted
        // time.
        if (position != -1) {
          seekBar.setProgress(position);
          showTime(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          showTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * After the base class loads its ads, the banner is placed into the content ad layout of this
   * screen.
   */
  @Override
  public final void loadAds() {
    super.loadAds();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected final boolean isHomeActivity() {
    return false;
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "Podcast";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Podcast24823_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Ads are shown only when the shared gate allows them for the key "none".
    return adGate.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Counterpart of updateRefreshAction: collapses the refresh item's action view and clears the
   * pending flag, so a rebuilt menu does not restart the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  /**
   * The playlist reaches the manager through its static current-playlist slot rather than through
   * the intent, so it must be set before the service is started; the file name is the same JSON
   * file that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.action.SAVE",
        null, this, Podcast24823_PlaylistManager.class);
    saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
        "Podcast24823_playlist.json");
    Podcast24823_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Used for download-then-play: the cache service fires this once the file is ready. Callers pass
   * a fresh request code, since PendingIntents that differ only in extras would otherwise resolve
   * to the same one.
   */
  static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
  }

  /**
   * Builds the service play command for a given track. Besides the index, player type, playlist id
   * and manager prefix, it nests a PendingIntent that starts a LOAD of the saved playlist JSON,
   * and adds the title only when it is non-empty.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast24823_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
    }
    Intent loadIntent = Podcast24823_PlaylistManager.createLoadIntent(context, "Podcast24823_playlist.json");
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return intent;
  }

  /**
   * Builds the share text for one item. Example: title "Episode 1", artist "A", album "B" and a
   * date give "Episode 1 (A, B, <short date>) " followed by the uri; with only an album it is
   * "Episode 1 (B) " plus the uri. An item without a title yields just its uri, and a null item an
   * empty description; the result is always wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String dateString = item.date;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveDate = (dateString != null && dateString.length() > 0);
        Date date = null;
        // The parenthesised part is added only when at least one of artist, album or date is
        // present, and parts are comma-joined in that order.
        if (haveArtist || haveAlbum || haveDate) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveDate) {
              date = DateParser.parse(dateString);
              // Abbreviated month names with the date only and no time, in the device locale.
              title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                  (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
            }
          }
          else if (haveAlbum) {
            title += album;
            if (haveDate) {
              date = DateParser.parse(dateString);
              title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                  (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
            }
          }
          else if (haveDate) {
            date = DateParser.parse(dateString);
            title += DateUtils.formatDateTime(this, date.getTime(),
                (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
          }
          title += ")";
        }
        if (title.length() > 0) {
          title += " ";
        }
        description = title + item.uri;
      }
      else {
        if (item.uri != null && item.uri.length() > 0) {
          description = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Asks the playlist manager to load the saved playlist JSON; maxAge goes along as the manager's
   * MAX_AGE_MILLISECS extra, and onCreate passes zero or one day depending on whether a track info
   * dialog was open.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.action.LOAD",
        null, this, Podcast24823_PlaylistManager.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
        "Podcast24823_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Both buttons share one listener, which tells them apart by the button value it receives;
   * tapping outside or pressing back goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * Applies a repeat mode to the service and to the local playlist, stores its enum name under
   * REPEAT_MODE in the named preferences file, and shows the message only when one is given, so
   * the menu paths pass null and stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously on the UI thread, so the mode is on disk before this method
        // returns.
        edit.commit();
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
   * Opens the episode screen for a tapped row, possibly after an interstitial ad. The playlist is
   * passed through the manager's static slot and only the index goes in the intent; CLEAR_TOP
   * reuses an existing episode screen in the task.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast24823_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast24823_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
   * Remembers the last valid row position reported by the base class; -1 is ignored.
   */
  @Override
  protected final void onPositionChanged(int position, int offset) {
    if (position != -1) {
      scrollPosition = position;
    }
  }

  /**
   * Builds the long-press menu for one row. Group ids select the action in onContextItemSelected
   * and the item id carries the row position. Items that can be downloaded but are not yet local
   * get download, stream and cancel entries; other items get play, pause, stop and delete entries;
   * both get rewind when there is progress to discard.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    boolean isPlayingOD = false;
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (cacheService != null) {
        // This branch is for remote items not yet saved locally; local files and already cached
        // files take the else branch.
        if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
          if (downloadEnabled) {
            String uri = item.uri;
            boolean canDownload = false;
            if (cacheService != null) {
              CacheItem.CacheStatus downloadStatus = cacheService.getStatus(uri);
              // Downloading is offered only when the item is not already queued, downloading,
              // downloaded or playing from the cache.
              canDownload = (downloadStatus != CacheItem.CacheStatus.QUEUED &&
                  downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
                  downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
                  downloadStatus != CacheItem.CacheStatus.PLAYING);
            }
            if (canDownload) {
              // "Download and play" is hidden while the item streams, leaving only a plain
              // download.
              if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }

          String uri = item.uri;
          boolean isDownloading = false;
          if (cacheService != null) {
            CacheItem.CacheStatus downloadStatus = cacheService.getStatus(uri);
            isDownloading = (downloadStatus == CacheItem.CacheStatus.DOWNLOADING);
          }
          if (isDownloading) {
            contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }

          uri = item.uri;
          boolean canStream = false;
          if (cacheService != null) {
            CacheItem.CacheStatus downloadStatus = cacheService.getStatus(uri);
            // Streaming is offered only when the item is not already streaming, downloading,
            // downloaded or playing.
            canStream = (downloadStatus != CacheItem.CacheStatus.STREAMING &&
                downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
                downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
                downloadStatus != CacheItem.CacheStatus.PLAYING);
          }
          if (canStream) {
            contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
          }

          // True only when the service holds this same playlist and this row is its current track.
          isPlayingOD = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position));
          if (isPlayingOD && audioService.isPlaying()) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          // Stop needs an active or paused track; rewind is offered when the service is past
          // position 0, or, for a track that is not current, when the cache stores saved progress
          // for it.
          if (isPlayingOD && (audioService.isPlaying() || audioService.isPaused())) {
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else {
            if (cacheService.getProgress(item.uri) > 0) {
              contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
        }
        else {
          isPlayingOD = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position));
          // For local items the state comes from the playlist's own playbackState, which
          // syncWithServicePlaylist copies from the service.
          AudioService.PlaybackState playbackState = playlist.playbackState;
          // Play is offered unless this row is the current track and already playing.
          if (!isPlayingOD || playbackState != AudioService.PlaybackState.Playing) {
            contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isPlayingOD) {
            if (playbackState == AudioService.PlaybackState.Playing
                || playbackState == AudioService.PlaybackState.Preparing) {
              contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playbackState != AudioService.PlaybackState.Stopped) {
              contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else {
            if (cacheService.getProgress(item.uri) > 0) {
              contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          // Delete appears only when the cache holds a local file for this uri.
          if (item != null && cacheService.hasLocalFile(item.uri)) {
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Sharing is offered for any valid row, even before the cache service has connected.
      if (shareEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Request 50 is the return from the system write settings screen; if permission was granted and
   * a sound request is pending it continues with the storage permission step, otherwise the
   * pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int responseCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingItemIndex != -1) {
          requestRingtonePermission(permissionRequestCode, pendingItemIndex);
        }
      }
      else {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, responseCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the transport buttons. Play hands the playlist to the service and starts its current
   * index; pause and stop send the service's own actions; previous and next go through the service
   * only while it holds this playlist, otherwise they just move the local cursor and redraw the
   * rows.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
          startService(intent);
          Analytics.logEvent("Podcast", "Play", "Podcast24823");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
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
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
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
      }
      else if (id == R.id.indicator_repeat) {
        // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
        // mode counts as OFF, so the first tap selects ONE_TRACK.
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
  }

  /**
   * Dispatches context menu entries built in onCreateItemContextMenu. The item id is the row
   * position, and -1 hands the item to the base class. Group 6 stores the item and opens progress
   * dialog 3, whose preparation starts fetching track info.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem info = playlist.getItem(position);
        if (info != null) {
          pendingItem = info;
          showDialog(3);
        }
      }
      return true;
    }
    boolean isPlaying = false;
    AudioItem audioItem = null;
    switch (groupId) {
      case 1:
        // Groups 1 to 3 first need the write settings permission and then storage permission; the
        // group number is reused as the request code so the later callbacks know which sound type
        // to set.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, position);
          }
          else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, position);
          }
          else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, position);
          }
          else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        // Shares the row's description as plain text; if the description is empty, the app name
        // takes its place.
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String description = describeItem(audioItem);
              if (description.length() == 0) {
                description = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, description);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Download with autoplay: the cache service fires the play PendingIntent when the file is
      // ready. Without a bound cache service the same request is sent as a DOWNLOAD intent
      // carrying the autoplay flag and intent. Live streams are never downloaded.
      case 11:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            PendingIntent autoplayIntent = getPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
            if (autoplayIntent != null) {
              if (cacheService != null) {
                cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoplayIntent);
              }
              else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              Analytics.logEvent("Podcast", "Play", "Podcast24823");
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Plain download with the same live stream exclusion and the same fallback intent when the
      // cache service is not bound.
      case 12:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri, false);
            }
            else {
              Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        if (playlist != null && cacheService != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Stream and play both go through playTrackAt, which resumes from the saved progress when
      // the cache has one.
      case 14:
      case 15:
        playTrackAt(position);
        Analytics.logEvent("Podcast", "Play", "Podcast24823");
        break;
      // Pause and stop act only when this row is the service's current track in the same playlist,
      // so a stale menu on another row does nothing.
      case 16:
        isPlaying = (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
        if (isPlaying) {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        isPlaying = (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
        if (isPlaying) {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Rewinding the current track seeks the service to 0 and clears its saved progress; for any
      // other row only the saved progress is cleared, which needs the cache service. Rows are
      // redrawn only when something was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean rewound = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
            }
            rewound = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
            rewound = true;
          }
          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy, falling back to a DELETE intent when the cache service is not
      // bound.
      case 19:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteItem(audioItem.uri);
            }
            else {
              Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the list, restores the saved dialog and refresh state, and decides where the playlist
   * comes from. When the manager is idle, an expandable playlist is loaded from JSON in the
   * background, while a fixed one is built from resource arrays and shown at once. When the
   * manager is busy, the screen waits for its broadcast and shows the refresh animation if it is
   * expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Podcast24823_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showTrackInfo = false;
    if (savedInstanceState != null) {
      showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a track info fetch was interrupted, which also forces a fresh
      // playlist load below.
      if (pendingItem != null) {
        showTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        showStatusText(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent startedByIntent = getIntent();
    if (startedByIntent != null) {
      // Consumed once the service connects or the list refreshes.
      autoPlayTrack = startedByIntent.getIntExtra("AutoPlayTrack", -1);
      startedByIntent.getBooleanExtra("fromNotification", false);
    }
    resumePending = false;
    if (!Podcast24823_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24823_track_types, R.array.Podcast24823_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Normally a saved playlist up to one day old is accepted; a max age of zero is passed
        // when a track info dialog was open or being fetched.
        long maxAge = ((!showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
        loadPlaylist(maxAge);
      }
      else {
        // A fixed playlist is built directly from the four resource arrays with manual source,
        // sequential shuffle and repeat off, and shown without waiting for the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24823/podcast_playlist_407387_214224_24823";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24823_track_files,
            R.array.Podcast24823_track_titles,
            R.array.Podcast24823_track_descriptions,
            R.array.Podcast24823_track_types);
        resourceExpander.source = Playlist.PlaylistSource.MANUAL;
        resourceExpander.shuffleMode = currentShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823_Episode";
        playlist = resourceExpander.build();
        refreshList();
      }
    }
    else {
      // On a fresh start the flags are recomputed from resources; after recreation the restored
      // values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24823_track_types, R.array.Podcast24823_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast24823_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display defaultDisplay = windowManager.getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
  }

  /**
   * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog and
   * onSaveInstanceState; closing it in either way clears showingTrackInfo. Dialog 3 is the
   * indeterminate fetch progress; cancelling it cancels the task and removes the dialog so the
   * next show builds and prepares it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Only MEDIA_MOUNTED counts as usable; a read-only mount or missing card returns false.
   */
  private static boolean canUseExternalStorage() {
    boolean isWritable = false;
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      isWritable = true;
    }
    else {
      isWritable = false;
    }
    return isWritable;
  }

  /**
   * Before API 23 write settings is an install-time permission, so only newer releases ask the
   * system.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as no
   * phone, which blocks setting a ringtone.
   */
  private boolean hasCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        }
        else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Inflates the options menu, pins the share action when it is meant to be visible, and keeps the
   * refresh item only when a refresh action is needed. A refresh that started before the menu
   * existed begins animating here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        updateRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Cancels any running track info fetch so its callback does not post a dialog for a destroyed
   * activity.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. "Go to current track" needs the service to hold this playlist with a
   * current index other than -1. Share prefers the service's now-playing text plus the current
   * uri, then the playlist's current item, then the app name. Refresh saves the list position
   * before a new expansion replaces the list.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = false;
    int id = item.getItemId();
    switch (id) {
      case R.id.goto_current_track: {
        boolean ok = false;
        int trackIndex = -1;
        if (playlist != null && audioService != null) {
          boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          trackIndex = playlist.getCurrentIndex();
          if (isPlaying && trackIndex != -1) {
            ok = true;
          }
        }
        if (ok) {
          Intent intent = new Intent(this, Podcast24823_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", trackIndex);
          Podcast24823_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        isHandled = true;
        break;
      }
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        isHandled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        Analytics.logEvent("Podcast", "Refresh", "Podcast24823");
        isHandled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          isHandled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          isHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          isHandled = true;
        }
        break;
      case R.id.share: {
        String description = "";
        if (audioService != null && audioService.isActive()) {
          String currentTitle = audioService.getNowPlayingText();
          // The placeholder "no track" text is not treated as a real title.
          boolean haveTitle = (currentTitle != null && currentTitle.length() > 0 &&
              !currentTitle.equals(getString(R.string.no_track)));
          if (haveTitle) {
            description = getString(R.string.listening_to, currentTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (description.length() > 0) {
              description += " ";
            }
            description += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeItem(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        isHandled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        break;
      }
      case R.id.shuffle_mode_on: {
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        isHandled = true;
        break;
      default:
        break;
    }
    return isHandled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position so restoreScrollPosition can return to it after the list is rebuilt.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the track info fields, showing each section's heading, rule and text only
   * when its field is non-empty. For dialog 3 it starts the fetch that fits the item: a live
   * stream lookup, an asset file read or a remote read, and each ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            String title = trackTitle;
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            titleTextView.setText(title);
          }
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }
          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }
          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }
          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }
          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out the new text;
                // scrolling earlier would be clamped to the old content height.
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
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else {
      if (id == 3) {
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          // A live stream is fetched only when its uri differs from lastBadHtml; otherwise the
          // dialog opens at once with empty info.
          if (audioItem.type.isLiveStream()) {
            String uri = audioItem.uri;
            boolean isNew = isNewHtml(uri);
            if (isNew) {
              pendingItem = audioItem;
              TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                public void onTrackInfo(TrackInfo2 trackInfo) {
                  showTrackInfo(audioItem, trackInfo);
                }
              };
              Downloader downloader = new Downloader(metadataListener);
              pendingTask = downloader;
              downloader.execute(uri);
            }
            else {
              showTrackInfo(audioItem, TrackInfo2.empty());
            }
          }
          else {
            pendingItem = audioItem;
            TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
              public void onTrackInfo(TrackInfo2 trackInfo) {
                showTrackInfo(audioItem, trackInfo);
              }
            };
            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
              pendingTask = assetInfoTask;
              try {
                String uri = audioItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist folder when one is set; for example
                // folder "f" and uri "a.mp3" open "f/a.mp3".
                String path = (folder == null || "".equals(folder)) ? uri : folder + "/" + uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                assetInfoTask.execute(fd);
              }
              catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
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
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
              pendingTask = remoteInfoTask;
              remoteInfoTask.execute(audioItem.uri);
            }
          }
        }
        else {
          // With no pending item there is nothing to fetch, so the progress dialog is removed
          // again.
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
  }

  /**
   * Shows "go to current track" only when the service holds this playlist and it has a current
   * index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean canGoToCurrent = false;
    int trackIndex = -1;
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null) {
      if (playlist != null) {
        if (audioService != null) {
          boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          trackIndex = playlist.getCurrentIndex();
          if (isPlaying && trackIndex != -1) {
            canGoToCurrent = true;
          }
        }
      }
      gotoItem.setVisible(canGoToCurrent);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 match the sound types used in requestRingtonePermission; after any
   * result, granted or not, the pending request is cleared.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * When the activity returns from being stopped, an expandable playlist is refreshed according to
   * the manager's saved status: EXPANDED triggers a new expansion, and SAVED reloads the JSON if
   * it is less than a day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast24823_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * True for a non-null uri that differs from the last one recorded in lastBadHtml; a null uri is
   * never new.
   */
  private boolean isNewHtml(String uri) {
    return (uri != null && !uri.equals(lastBadHtml));
  }

  /**
   * A cache file name counts as present only when the cache service is bound, the name is
   * non-empty and the path the service resolves exists on disk.
   */
  private boolean cachedFileExists(String path) {
    AudioCacheService service = cacheService;
    return service != null && path != null && path.length() > 0
        && new File(service.getFilePath(path)).exists();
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
   * Stores the first fully visible row, with 0 when none is fully visible, in this activity's own
   * preferences, together with the playback state name and current track index when a playlist
   * exists.
   */
  private void saveListPosition() {
    int position = 0;
    if (layoutManager != null) {
      position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", position);
          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Writes the dialog and refresh state that onCreate reads back. The description scroll offset is
   * captured only while the info dialog is showing; otherwise the last known value is not
   * rewritten.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          int scrollY = view.getScrollY();
          trackInfoScrollY = scrollY;
          outState.putInt("TrackInfoScrollY", scrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the play mode, binds the audio service with auto-create, and both starts and binds the
   * cache service, so the cache service keeps running after this screen unbinds. When the cache is
   * already bound it is re-pointed at this screen's cache files. Each receiver is registered only
   * if it is not already registered.
   */
  @Override
  public void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayMode(this);

    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheStarted) {
      cacheStarted = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }
    else {
      if (cacheBound && cacheService != null) {
        cacheService.selectCache("audio_cache.dat");
        cacheService.loadAndMerge("Podcast24823_cache.dat");
      }
    }
    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
  }

  /**
   * Releases what onStart acquired. The playlist is saved unless the manager is already saving or
   * expanding, and the cache save is requested before the service reference is dropped. Receivers
   * are unregistered so broadcasts no longer update a hidden screen.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Podcast24823_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache((CacheSnapshot) null);
    }
    AudioCacheService.requestSaveCache(this, cacheService);
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStarted = false;
      cacheService = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // requestCode: 1 = ringtone, 2 = notification, 3 = alarm
  private void requestRingtonePermission(final int requestCode, final int index) {
    // Stored first so the dialog callbacks and onRequestPermissionsResult know which sound and row
    // to act on.
    permissionRequestCode = requestCode;
    pendingItemIndex = index;
    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, an explanation comes first; OK requests the
      // permission with the stored code, and any other choice or a cancel drops the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int result) {
            switch (result) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Podcast24823.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                break;
              default:
                permissionRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
      return;
    }
    // Storage permission is already held, so the sound is set at once and nothing is left pending.
    switch (requestCode) {
      case 1:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Records the pending request and, if the user agrees, opens the system write settings screen
   * for this package with request 50; onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int index) {
    permissionRequestCode = requestCode;
    pendingItemIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int result) {
        switch (result) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
            startActivityForResult(intent, 50);
            break;
          default:
            permissionRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(message, onClickListener, onCancelListener);
  }

  /**
   * Checks that external storage is mounted, that the row exists and is not a live stream, and
   * that a ringtone is only set on a device with a phone; it then asks SetRingtoneService to
   * install the item with its folder and sound type. Each failed check shows its own toast.
   */
  private void setAsSound(int index, int type) {
    if (!canUseExternalStorage()) {
      String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      final AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
      if (selectedItem != null) {
        if (selectedItem.type.isLiveStream()) {
          String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else {
          if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(Podcast24823.this, SetRingtoneService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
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

  /**
   * Makes the index current and plays it through the service, resuming from the cache's saved
   * progress when it is 0 or more. If the audio service is not bound, nothing is played. A fresh
   * bind is issued if the connection was lost in the meantime.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        if (cacheService != null) {
          int seekTo = cacheService.getProgress(item.uri);
          if (seekTo >= 0) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
          }
        }
        startService(intent);
        // Dropping the cached view makes the next status message look up the title view again.
        titleView = null;
        if (!serviceBound) {
          serviceStartRequested = true;
          bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * True whenever the service holds this same playlist, whether or not it is currently playing.
   */
  private boolean isPlaylistPlaying() {
    boolean playing = false;
    if (audioService != null) {
      if (playlist != null) {
        playing = playlist.isSamePlaylist(audioService.getPlaylist());
      }
    }
    return playing;
  }

  /**
   * Task callbacks may arrive off the UI thread, so the work is posted to the handler. Example:
   * item title "Episode" with song title "Song" gives "Episode", two line breaks and "Song"; an
   * empty song title keeps just "Episode". The listener statistics string is filled only for
   * non-empty info, and artist, album and year are blanked so their sections stay hidden.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String trackInfoString = "";
          if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            String songTitle = info.getSongTitle();
            trackTitle = (songTitle.length() > 0 ? item.title + newline + newline + info.getSongTitle() :
                item.title);
            String shoutcast = getString(info.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline);
            shoutcast += newline + getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            shoutcast += newline + getString(R.string.metadata_peak_listeners,
                info.peakListeners);
            shoutcast += newline + getString(R.string.metadata_max_listeners,
                info.maxListeners);
            shoutcast += newline + getString(R.string.metadata_bitrate,
                info.bitrate);
            trackInfoString = shoutcast;
          }
          else {
            trackTitle = item.title;
          }
          trackShoutcast = trackInfoString;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Remembers the text for saving and looks up the title view only when none is cached.
   */
  private void showStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void showTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
   * callers must pass one of the three types.
   */
  private String soundTypeName(int type) {
    String typeName = "";
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  // Starts the refresh animation now, or remembers to start it once the menu item exists.
  private void updateRefreshAction() {
    boolean startWhenReady = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    }
    else {
      startWhenReady = true;
    }
    // A true value here is read by onCreateOptionsMenu, which starts the animation once the
    // refresh item exists.
    refreshInProgress = startWhenReady;
  }

  /**
   * Puts a freshly built playlist with this podcast's path and modes into the manager's static
   * slot, then sends an EXPAND intent carrying the four resource array ids and the JSON file name,
   * with saving after expansion turned on, so a later load can read the result.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Podcast24823_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast24823/podcast_playlist_407387_214224_24823";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823_Episode";
    Podcast24823_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast24823_track_files);
    expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast24823_track_titles);
    expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast24823_track_descriptions);
    expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast24823_track_types);
    expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
        "Podcast24823_playlist.json");
    expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    updateRefreshAction();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist and cache, then
   * restores the saved scroll row. With a connected service a pending autoplay track is started
   * when the service is active, or paused on a different playlist, and is cleared either way; the
   * same rule starts track 0 when a resume is pending.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          cacheService, R.layout.podcast_list_row_podcast24823));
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
    if (playlist != null) {
      if (audioService != null) {
        boolean isPlaying = false;
        if (autoPlayTrack >= 0) {
          isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isActive() ||
              (audioService.isPaused() && !isPlaying)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else {
          if (!resumePending) {
            return;
          }
          isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isActive() ||
              (audioService.isPaused() && !isPlaying)) {
            playTrackAt(0);
          }
        }
        resumePending = false;
      }
    }
  }

  /**
   * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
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
   * Each call starts a new reconciliation task and keeps it in cacheSyncTask for onStop to cancel.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  // Brings the service's playlist state over to a newly loaded playlist.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Runs only with both a service and a new playlist; when the service has no playlist at all
    // the new one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist is the same list as the new one but not the activity's
        // current instance, the service's current item is located in the new list. Example: the
        // service is on index 3, but an episode was added at the top, so index 3 holds another
        // item; indexOf finds it at 4 and that becomes the current index. Matching by uri is the
        // last resort.
        if (!audioServicePlaylist.matches((Object) playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int trackIndex = audioServicePlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              trackIndex = newPlaylist.indexOf(item);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The service's playback state is copied so rows show the right play, pause or stop state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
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
   * Reacts to cache service broadcasts: status changes and cache file loads redraw the rows,
   * deletions of this playlist's items show a toast, and errors show the service's message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateList = false;

      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        updateList = true;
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
        if (fromUri != null && fromUri.length() > 0 && playlist != null
            && playlist.indexOfUri(fromUri) != -1) {
          Toast.makeText(Podcast24823.this, R.string.downloaded_file_deleted,
              Toast.LENGTH_LONG).show();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Only loads of the two cache files this screen uses trigger a new reconciliation.
        if (filename != null &&
            (filename.equals("audio_cache.dat") || filename.equals("Podcast24823_cache.dat"))) {
          startCacheSync();
          updateList = true;
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast24823.this, message, Toast.LENGTH_LONG).show();
        }
      }
      if (updateList) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Every audio broadcast is ignored unless the service holds this screen's playlist, so another
   * podcast playing does not disturb this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
          int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The seek bar and time label follow the position from the broadcast, defaulting to 0
            // when the extra is missing.
            int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            showTime(TimeFormatter.format(position));
          }
        }
        else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        }
        else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
          // Service errors replace the track title text through showStatusText, so the message is
          // also kept for recreation.
          String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
          if (message != null) {
            showStatusText(message);
          }
        }
      }
    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded playlist replaces the current one with
   * repeat off and the current shuffle mode, is reconciled with the service, and is shown. A
   * failed load falls back to expansion, and an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: the service is updated when it has no playlist
        // or still holds the old one, and left alone when it plays a different list.
        boolean updateService = !(audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newPlaylist = Podcast24823_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshList();
          // A freshly loaded playlist is saved again right away.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = !(audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newPlaylist = Podcast24823_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // The animation stops even when no new playlist was available.
        stopRefreshAnimation();
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background reconciliation of cache entries for every playlist item. An available entry whose
   * file is missing, or when external storage is unavailable, is marked unavailable; a DOWNLOADED
   * entry not marked available becomes available if its file exists, otherwise it is reset to
   * NONE. Queued downloads resume when downloading is allowed. With a service, stale PLAYING or
   * STREAMING marks on other tracks become STOPPED, and the current track takes the service's
   * state. Cancellation is checked on every item.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

    public CacheSyncTask() {
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
      AudioCacheService cacheService = Podcast24823.this.cacheService;
      boolean needUpdate = false;
      if (playlist != null && cacheService != null) {
        boolean verifyFiles = StorageUtils.isExternalStorageAvailable();
        boolean autoResume = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, an empty item stands in, so no row here
          // counts as current.
          AudioItem currentItem = (isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentItem);
              if (cacheService.isCached(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.available) {
                  if (!(verifyFiles && cachedFileExists(cacheItem.fileName))) {
                    cacheService.setAvailable(uri, false);
                    needUpdate = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (verifyFiles && cachedFileExists(cacheItem.fileName)) {
                    cacheService.setAvailable(uri, true);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  needUpdate = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                if (autoResume && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.startDownload(item.uri, false);
                  }
                }
                else if ((status == CacheItem.CacheStatus.PLAYING ||
                    status == CacheItem.CacheStatus.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  needUpdate = true;
                }
              }
              if (isPlayingPlaylist && isCurrentTrack) {
                CacheItem.CacheStatus status;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    status = CacheItem.CacheStatus.STREAMING;
                  }
                  else {
                    status = CacheItem.CacheStatus.PLAYING;
                  }
                }
                else {
                  // A current track that is neither playing nor paused keeps its cache status
                  // unchanged.
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  status = CacheItem.CacheStatus.PAUSED;
                }
                cacheService.setStatus(uri, status);
                needUpdate = true;
              }
            }
          }
        }
        else {
          // Without an audio service only the file checks run; entries that are already consistent
          // are skipped without marking an update.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.isCached(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.available) {
                  if (verifyFiles && cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  cacheService.setAvailable(uri, false);
                }
                else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (verifyFiles && cachedFileExists(cacheItem.fileName)) {
                    cacheService.setAvailable(uri, true);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                needUpdate = true;
              }
            }
          }
        }
      }
      return needUpdate;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Rows are redrawn only when some entry changed and the task was not cancelled.
      boolean needUpdate = result.booleanValue();
      if (!isCancelled() && needUpdate) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

}
