package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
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
 * The activity is its own click, item-click, context-menu and adapter listener, so the playlist
 * rows call straight back into onItemClick and onCreateItemContextMenu, and the transport buttons
 * arrive through onClick.
 */
public class Podcast24699 extends AndromoActivity
    implements View.OnClickListener,
    EpisodeListeners.ItemClickListener,
    EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
    PlaylistAdapter.AdapterCacheListener {

  /**
   * Context menu items are added with one of these group IDs and with the playlist position as the
   * item ID; onContextItemSelected switches on the group to choose the action.
   */
  private static final int SHARE_MENU_GROUP = 4;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it and then
   * continues the ringtone flow with the stored pendingGroup and pendingItem.
   */
  private static final int REQUEST_FOR_WRITE_SETTINGS = 50;

  /**
   * These three groups also serve as runtime-permission request codes: requestStoragePermission
   * passes the group to requestPermissions, and onRequestPermissionsResult maps the code back to a
   * RingtoneManager sound type.
   */
  private static final int RINGTONE_MENU_GROUP = 1;
  private static final int NOTIFICATION_MENU_GROUP = 2;
  private static final int ALARM_MENU_GROUP = 3;

  private static final int DOWNLOAD_SUBMENU_GROUP = 11;
  private static final int DOWNLOAD_NOCACHE_MENU_GROUP = 12;
  private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
  private static final int STREAM_MENU_GROUP = 14;
  private static final int PLAY_MENU_GROUP = 15;
  private static final int PAUSE_MENU_GROUP = 16;
  private static final int STOP_MENU_GROUP = 17;
  private static final int REWIND_MENU_GROUP = 18;
  private static final int DELETE_MENU_GROUP = 19;
  private static final int INFO_MENU_GROUP = 6;
  /**
   * IDs for the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int PROGRESS_DIALOG_ID = 3;
  /**
   * Extra key under which the episode index is passed to Podcast24699_Episode, both from a row
   * click and from the go-to-current-track menu item.
   */
  static final String TRACK_INDEX_KEY = "TRACK_INDEX";
  /**
   * Static switch that onCreateItemContextMenu checks before offering the two download entries for
   * remote episodes.
   */
  private static boolean downloadMenuEnabled = true;
  /**
   * Shared across instances; shouldShowAds asks it whether ads may be shown.
   */
  private static AndromoActivity.AdGate startupHelper = new AndromoActivity.AdGate();
  private String mStatusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * audioCacheBinding is set as soon as bindService is called and audioCacheBound once the
   * connection arrives, so onStart does not issue a second bind while the first is still pending;
   * onStop clears both.
   */
  private boolean audioCacheBound;
  private boolean audioCacheBinding;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver mAudioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager; // Broadcast Manager reference
  /**
   * Holds the most recent sync task only; each new sync replaces the reference, and onStop cancels
   * whichever task it holds at that moment.
   */
  private CacheSyncTask mCacheSyncTask;

  /**
   * Track info dialog state: the inflated view is reused by onPrepareDialog, and the strings and
   * scroll offset are written to the saved-instance bundle so the dialog can be refilled after
   * recreation.
   */
  private View infoDialogView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The episode whose info is being fetched and the task fetching it; showTrackInfo, cancelling
   * the progress dialog and onDestroy all clear them, and pendingTrack is saved in the bundle so a
   * fetch in progress survives recreation.
   */
  AudioItem pendingTrack;
  TrackInfoTask pendingTask;
  /**
   * URI of the last live stream whose info lookup reported an error; isNewHtml compares against it
   * so the same stream is not queried again, and it is saved under the "LastBad7Html" bundle key.
   */
  volatile String lastBadHtml;
  /**
   * True when the track-type and track-file arrays allow the playlist to be expanded; it decides
   * whether onCreate loads from the saved file, whether onRestart reloads and whether onStop
   * saves.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first service connection or list refresh plays track 0 and clears the flag;
   * onCreate starts it as false.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * refreshSpinning means the refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts it once the item is found. needRefresh decides whether the refresh
   * item is kept in the menu at all.
   */
  private boolean refreshSpinning;
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSnapshot pendingMetadata;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * Last real playback position reported through onPositionChanged; the -1 "no position" value is
   * ignored.
   */
  private int resumePosition;
  /**
   * Passed to AppUtils.getActivityName to build the fallback share text when no track description
   * is available.
   */
  int currentIndex = -1;
  /**
   * The context-menu group and playlist position of a ringtone, notification or alarm request
   * waiting on a permission; -1 in both means nothing is pending.
   */
  private int pendingGroup = -1;
  private int pendingItem = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayMode playerMode = PlayMode.STREAM;
  /**
   * One Toast is kept and reused, so each new repeat-mode message replaces the text of the
   * previous one instead of queueing behind it.
   */
  private Toast toast = null;
  private int lastPlayPosition = -536870913;
  private int lastTrackPosition = -536870913;
  /**
   * serviceBound is set by the connection callback; serviceStarting marks a bind already in flight
   * so onStart and playTrack do not bind twice. onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;
  /**
   * Flipped on every blinkTimer tick; the time label is shown when it was true and hidden when it
   * was false.
   */
  private boolean titleBlinkOn = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; played once
   * both the service and the playlist are available, then reset to -1 so it plays once.
   */
  private int autoPlayTrack = -1;

  // Defines callbacks for service binding, passed to bindService()
  private ServiceConnection audioConnection = new ServiceConnection() {

    // Adopts the bound AudioService and reconciles playlists: an empty service gets this
    // activity's playlist; a service already on the same playlist has its instance adopted here,
    // so the list and the service share one current index and playback state; a service on a
    // different playlist is left alone.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder localBinder) {
      // The binder is a ServiceBinder whose serviceRef yields the service instance.
      audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setActive(true);
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A cache sync runs after binding so per-episode cache statuses match the track the
        // service is now playing.
        mCacheSyncTask = new CacheSyncTask();
        if (mCacheSyncTask != null) {
          mCacheSyncTask.execute();
        }

        // An explicit autoplay track takes precedence over the generic autoplay-first-track flag;
        // both are cleared here so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The go-to-current-track item's visibility depends on audioService, so the options menu is
      // rebuilt once the service arrives.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Adopts the cache service, points it at the shared cache file and merges this podcast's own
    // cache file into it, then hands it to the list adapter so rows can show download state;
    // onStart repeats the same two cache calls when the service is already bound.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder localBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
      audioCacheBound = true;

      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24699_cache.dat");

      // If the audio service is playing this same playlist, it is marked active again now that
      // cache state is available.
      if (audioService != null && playlist != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (playlist.isSamePlaylist(currentPlaylist)) {
          audioService.setActive(true);
        }
      }
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }
      mCacheSyncTask = new CacheSyncTask();
      if (mCacheSyncTask != null) {
        mCacheSyncTask.execute();
      }
    }

    // Without the cache service the adapter loses its cache reference and pendingMetadata is
    // dropped, so rows stop showing stale download state.
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      audioCacheBound = false;
      pendingMetadata = null;
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache((CacheSnapshot) null);
      }
    }
  };

  /**
   * Blinks the elapsed-time label by alternating its visibility on each timer tick; nothing
   * happens until the label has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable() {
        @Override
        public final void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
          }
        }
      });

  // Updates the seek bar and elapsed time once a second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // A position of -1 means the service has no position; the bar is still set to that value and
      // the label reads "0:00". The runnable reposts itself only while the service is playing, so
      // it stops by itself on pause or stop.
      if (audioService != null) {
        if (progressBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            progressBar.setProgress(position);
            showCurrentTime(TimeFormatter.format(position));
          } else {
            progressBar.setProgress(position);
            showCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Wraps the play intent in a service PendingIntent; callers pass a fresh request code so pending
   * intents for different episodes are kept apart rather than matched to an earlier one whose
   * extras differ.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int episodeIndex, String trackTitle, int requestCode) {
    Intent intent = createPlayIntent(context, playlist, episodeIndex, trackTitle);
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds the PLAY intent the service receives when a download finishes with autoplay: track
   * index, player type 2, the playlist ID when known, the playlist manager's action prefix, an
   * optional title, and a PendingIntent that starts the manager loading
   * Podcast24699_playlist.json.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int episodeIndex, String trackTitle) {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", episodeIndex);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      String id = playlist.id;
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", id);
    }
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24699_PlaylistManager.getActionPrefix());
    if (trackTitle != null && !trackTitle.isEmpty()) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
    }
    Intent loadPlaylistIntent = Podcast24699_PlaylistManager.createLoadIntent(context, "Podcast24699_playlist.json");
    // RequestCodes.next supplies a new code for each call, so each play intent carries its own
    // load PendingIntent.
    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
    return intent;
  }

  /**
   * Builds the share text. With a title it forms "title (album, artist, date)", keeping only the
   * non-empty parts and dropping the parentheses when all three are empty, then appends a space
   * and the URI; without a title it uses the URI alone. For example title "Grace", artist "Ann",
   * no album or year gives "Grace (Ann) " followed by the URI. The result is always wrapped in the
   * listening_to string.
   */
  private String describeTrack(AudioItem track) {
    String description = "";
    if (track != null) {
      String title = track.title;
      String message;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.date;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          message = title + " (";
          if (hasAlbum) {
            message += album;
            if (hasArtist) {
              message += ", " + artist;
            }
            if (hasYear) {
              // The track's date text is parsed by DateParser and rendered as an abbreviated month
              // and date in the device's locale format.
              Date date = DateParser.parse(year);
              message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasArtist) {
            message += artist;
            if (hasYear) {
              Date date = DateParser.parse(year);
              message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasYear) {
            Date date = DateParser.parse(year);
            message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
          }
          message += ")";
        } else {
          message = title;
        }
        description = message.length() > 0 ? message + " " : message;
        description += track.uri;
      } else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          description = track.uri;
        }
      }
    }
    description = getString(R.string.listening_to, description);
    return description;
  }

  /**
   * True only when the service is bound and currently holds a playlist that isSamePlaylist
   * considers equal to this activity's.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Asks the playlist manager to load the saved playlist file with the given maximum age; the
   * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
   * PlaylistManagerReceiver fall back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.action.LOAD", null, this, Podcast24699_PlaylistManager.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24699_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Both buttons share one listener, which tells OK from Cancel by the button constant it
   * receives; the cancel listener covers back-press and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Rebuilds the playlist from the bundled resource arrays through the playlist manager. A
   * template playlist with path, manual source, shuffle mode, repeat off and the episode item
   * class is published with setCurrentPlaylist before the EXPAND intent is sent; the intent names
   * the file, title, description and type arrays and asks for a save afterwards. The result
   * arrives as PLAYLIST_EXPANDED, which also stops the spinner started here.
   */
  private void expandPlaylist() {
    Context context = getApplicationContext();

    String episodeVariant = "podcast_playlist_407387_214224_24699";
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.action.EXPAND", null, context, Podcast24699_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast24699/" + episodeVariant;
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699_Episode";
    Playlist playlist = expander.build();
    Podcast24699_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24699_track_files);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24699_track_titles);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24699_track_descriptions);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24699_track_types);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24699_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * The manager saves whatever is published as its current playlist, so the playlist is set there
   * before the SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.action.SAVE", null, this, Podcast24699_PlaylistManager.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24699_playlist.json");
    Podcast24699_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on first use or updates the existing one with the current playlist and
   * cache, then restores the saved scroll row. Pending autoplay runs only when both the service
   * and the playlist exist, and only if the service is stopped or is paused on some other
   * playlist, so a track already playing is not interrupted; the autoplay track is reset whether
   * or not it played.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    PlaylistAdapter adapter;
    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24699);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCache(audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final Playlist currentPlaylist = audioService.getPlaylist();
        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no explicit track and no pending autoplay there is nothing to start, so the method
        // ends here with the flags untouched.
        if (!autoPlayPending) {
          return;
        }
        final Playlist currentPlaylist = audioService.getPlaylist();
        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Scrolls to the row saved under "listIndex" in the activity's private preferences, defaulting
   * to row 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences mainSettings = getPreferences(Context.MODE_PRIVATE); // this = activity
    if (mainSettings != null) {
      int index = mainSettings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, plus the playlist's playback state name and current index.
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
   * stored as 0. commit writes synchronously, so the values are on disk before onPause returns.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      index = index == -1 ? 0 : index;
      SharedPreferences mainSettings = getPreferences(Context.MODE_PRIVATE); // this = activity
      if (mainSettings != null) {
        SharedPreferences.Editor editor = mainSettings.edit();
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
   * A missing TelephonyManager counts as having a phone, so only a definite PHONE_TYPE_NONE blocks
   * setting a ringtone.
   */
  private boolean hasCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * If the refresh menu item exists its action view is expanded now and no deferral is needed;
   * otherwise refreshSpinning is set so onCreateOptionsMenu starts the spinner when it creates the
   * item.
   */
  private void showRefreshAction() {
    boolean refreshing;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshing = false;
    } else {
      refreshing = true;
    }
    refreshSpinning = refreshing;
  }

  private void stopRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Applies the repeat mode to the service and to the playlist, persists it as "REPEAT_MODE" in a
   * shared preferences file, and shows the message when one is given; the options menu passes null
   * so those changes are silent, while the repeat button passes text.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // show message
    if (message != null && message.length() > 0) {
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
  }

  /**
   * False for null and for the stream that last failed, which makes onPrepareDialog skip the
   * network lookup and show the track without stream info.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * The text is kept in mStatusText so onSaveInstanceState can restore it; the title view is
   * looked up lazily because onStop and playTrack drop the cached reference.
   */
  private void showStatusText(String message) {
    mStatusText = message;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(message);
    }
  }

  private void showCurrentTime(String timestamp) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timestamp);
    }
  }

  /**
   * Second step of the ringtone flow, entered once writing system settings is allowed. The group
   * and track are stored first because the grant arrives later in onRequestPermissionsResult.
   * Without the storage permission it either explains and asks after OK, or asks directly, using
   * the group as the request code; with it, the sound is set at once and the pending values are
   * cleared. A group outside the three sound groups sets nothing.
   */
  private void requestStoragePermission(int group, int trackIndex) {
    pendingGroup = group;
    pendingItem = trackIndex;
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingGroup is the request code, so onRequestPermissionsResult can tell
                    // which kind of sound to set.
                    ActivityCompat.requestPermissions(Podcast24699.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingGroup = -1;
                    pendingItem = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItem = -1;
              }
            }
        );

      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
      }
    } else {
      int soundType;
      switch (group) {
        case RINGTONE_MENU_GROUP: {
          soundType = RingtoneManager.TYPE_RINGTONE;
          setAsSound(trackIndex, soundType);
          break;
        }
        case NOTIFICATION_MENU_GROUP: {
          soundType = RingtoneManager.TYPE_NOTIFICATION;
          setAsSound(trackIndex, soundType);
          break;
        }
        case ALARM_MENU_GROUP: {
          soundType = RingtoneManager.TYPE_ALARM;
          setAsSound(trackIndex, soundType);
          break;
        }
      }
      pendingGroup = -1;
      pendingItem = -1;
    }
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
    return getString(R.string.Podcast24699_activity_title);
  }

  /**
   * Ads are allowed only when the shared startup gate approves for this activity.
   */
  @Override
  protected final boolean shouldShowAds() {
    return startupHelper.isAllowed(this, "none");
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
   * Return from the system write-settings screen. The result code is not consulted;
   * canWriteSettings decides. If writing is now allowed and a request is pending, the flow moves
   * on to the storage permission step, otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_FOR_WRITE_SETTINGS) {
      boolean allowed = canWriteSettings();
      if (allowed) {
        if (pendingGroup != -1 && pendingItem != -1) {
          requestStoragePermission(pendingGroup, pendingItem);
        }
      } else {
        pendingGroup = -1;
        pendingItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport controls. Play hands this playlist to the service and starts it at the playlist's
   * current index, or 0 with no playlist. Previous and next go to the service only when it is
   * playing this playlist; otherwise they just move the local current index and redraw the list.
   * The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message
   * for each step.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      Intent intent;
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // playlist.getCurrentIndex may return -1 when no track is current; that value is sent to
          // the service as is.
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
          startService(intent);

          Analytics.logEvent("Podcast", "Play", "Podcast24699");
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        final boolean playingThisPlaylist = isPlayingThisPlaylist();
        if (playingThisPlaylist) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        final boolean playingThisPlaylist = isPlayingThisPlaylist();
        if (playingThisPlaylist) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      } else if (viewId == R.id.indicator_repeat) {
        String message;
        // With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
          case OFF: {
            message = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
            break;
          }
          case ONE_TRACK: {
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
            break;
          }
          case ALL_TRACKS: {
            message = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, message);
            break;
          }
        }
      }
    }
  }

  /**
   * Dispatches a context-menu choice. The item ID is the playlist position given in
   * onCreateItemContextMenu, so -1 marks an item not built there and goes to the base class.
   * Groups outside the known set also fall through to super; every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    final int group = item.getGroupId();
    if (group != INFO_MENU_GROUP) {
      AudioItem trackInfo;
      Intent intent;
      switch (group) {
        case RINGTONE_MENU_GROUP: {
          // The ringtone, notification and alarm flags start false, so these branches act only
          // after those flags are enabled. Writing system settings is checked first; if it is
          // missing the user is sent to the settings screen, and the storage permission is
          // requested afterwards from onActivityResult.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(RINGTONE_MENU_GROUP, position);
            } else {
              requestWriteSettingsPermission(RINGTONE_MENU_GROUP, position);
            }
          }
          break;
        }
        case NOTIFICATION_MENU_GROUP: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(NOTIFICATION_MENU_GROUP, position);
            } else {
              requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, position);
            }
          }
          break;
        }
        case ALARM_MENU_GROUP: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(ALARM_MENU_GROUP, position);
            } else {
              requestWriteSettingsPermission(ALARM_MENU_GROUP, position);
            }
          }
          break;
        }
        // Shares the selected episode as plain text via ACTION_SEND; describeTrack supplies the
        // text, with the activity name as a fallback.
        case SHARE_MENU_GROUP: {
          if (shareEnabled) {
            intent = null;
            String message;
            if (playlist != null) {
              trackInfo = playlist.getItem(position);
              if (trackInfo != null) {
                message = describeTrack(trackInfo);
                if (message.length() == 0) {
                  String name = AppUtils.getActivityName(this, currentIndex);
                  message = getString(R.string.listening_to, name);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        // Download-and-play: a play PendingIntent for this position travels with the download so
        // playback can start when it completes. With the cache service bound the call is direct;
        // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service. Live streams and
        // items that are not downloadable are ignored.
        case DOWNLOAD_SUBMENU_GROUP: {
          if (playlist != null) {
            trackInfo = playlist.getItem(position);
            if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
              // A fresh request code keeps this episode's PendingIntent apart from ones created
              // earlier for other episodes.
              int requestCode = RequestCodes.next();
              String trackTitle = trackInfo.title;
              PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, trackTitle, requestCode);
              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.startDownloadWithAutoplay(trackInfo.uri, false, true, pendingIntent);
                } else {
                  Context context = getApplicationContext();
                  Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                  downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackInfo.uri);
                  downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                Analytics.logEvent("Podcast", "Play", "Podcast24699");
              } else {
                String message = getString(R.string.error_unable_to_start_audio_service);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        // Plain download with no autoplay, by a direct call or a DOWNLOAD intent with AUTOPLAY
        // false.
        case DOWNLOAD_NOCACHE_MENU_GROUP: {
          if (playlist != null) {
            trackInfo = playlist.getItem(position);
            if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(trackInfo.uri, false);
              } else {
                Context context = getApplicationContext();
                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackInfo.uri);
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;
        }
        case CANCEL_DOWNLOAD_MENU_GROUP: {
          if (playlist != null && audioCacheService != null) {
            trackInfo = playlist.getItem(position);
            if (trackInfo != null) {
              audioCacheService.cancelDownload(trackInfo.uri);
            }
          }
          break;
        }
        // Streaming and playing share playTrack; whether the file comes from cache or network is
        // decided beyond this activity.
        case STREAM_MENU_GROUP:
        case PLAY_MENU_GROUP: {
          playTrack(position);
          Analytics.logEvent("Podcast", "Play", "Podcast24699");
          break;
        }
        // Pause and stop act only when this row is the current track of the playlist the service
        // holds; the service is re-marked as player type 2 and active before the intent is sent.
        case PAUSE_MENU_GROUP: {
          if (audioService != null) {
            boolean isCurrent = (playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position));
            if (isCurrent) {
              audioService.playerType = 2;
              audioService.setActive(true);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case STOP_MENU_GROUP: {
          if (audioService != null) {
            boolean isCurrent = (playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position));
            if (isCurrent) {
              audioService.playerType = 2;
              audioService.setActive(true);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        // Rewind: for the current track the service seeks to 0 and the saved progress is reset;
        // for any other track only the saved progress in the cache service is reset, which needs
        // that service bound. The list is redrawn only when something was reset.
        case REWIND_MENU_GROUP: {
          if (audioService != null && playlist != null) {
            boolean restarted = false;
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position));
            if (isCurrent) {
              audioService.playerType = 2;
              audioService.setActive(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String uri = playlist.getUri(position);
                audioCacheService.setProgress(uri, 0);
              }
              restarted = true;
            } else if (audioCacheService != null) {
              String uri = playlist.getUri(position);
              audioCacheService.setProgress(uri, 0);
              restarted = true;
            }
            if (restarted) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes the downloaded copy, calling the cache service directly when bound or starting
        // it with a DELETE intent otherwise.
        case DELETE_MENU_GROUP: {
          if (playlist != null) {
            trackInfo = playlist.getItem(position);
            if (trackInfo != null) {
              if (audioCacheService == null) {
                Context context = getApplicationContext();
                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackInfo.uri);
                startService(deleteIntent);
              } else {
                audioCacheService.deleteItem(trackInfo.uri);
              }
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
    } else {
      // set pending track and fetch its info
      if (playlist != null) {
        // Only the track is stored here; showing the progress dialog triggers onPrepareDialog,
        // which starts the actual info fetch for pendingTrack.
        AudioItem pendingTrack = playlist.getItem(position);
        if (pendingTrack != null) {
          this.pendingTrack = pendingTrack;
          showDialog(PROGRESS_DIALOG_ID);
        }
      }
    }
    return true;
  }

  /**
   * Sets up the list, restores saved UI state and decides where the playlist comes from. If the
   * playlist manager is idle, an expandable playlist is loaded from its saved file and the result
   * comes back by broadcast; otherwise the playlist is built synchronously from the resource
   * arrays and shown at once. If the manager is already busy, the activity waits for its
   * broadcast, recomputing the expandable flags only on a fresh start and showing the spinner if
   * an expansion is running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Podcast24699_activity_title);
    // Obtain a reference to the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Setting this option will give a small performance boost to the app when changes in content do
    // not change the child layout size in the RecyclerView
    recyclerView.setHasFixedSize(true);

    // Vertical list layout
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // A fetch still in progress also counts as restoring track info, which later changes the
      // maximum playlist age passed to the load.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      mStatusText = savedInstanceState.getString("StatusText");
      if (mStatusText != null) {
        showStatusText(mStatusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // autoPlayTrack is taken from the launching intent and stays -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Podcast24699_PlaylistManager.isLoadingOrExpanding(this)) {
      final boolean hasAssets = Playlist.isExpandable(this, R.array.Podcast24699_track_types, R.array.Podcast24699_track_files);
      playlistExpandable = hasAssets;
      if (hasAssets) {
        needRefresh = true;
        // Example: a fresh launch passes one day as the maximum age, while recreation with the
        // info dialog open or a fetch in progress passes 0.
        boolean freshPlaylist = (!showingTrackInfo && !restoringTrackInfo);
        long maxAgeMilliSecs = freshPlaylist ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylist(maxAgeMilliSecs);
      } else {
        final String episodeVariant = "podcast_playlist_407387_214224_24699";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24699/" + episodeVariant;
        // Without expandable assets the playlist is built directly from the four resource arrays
        // with manual source, the current shuffle mode, repeat off and the episode item class, so
        // no manager round trip is needed.
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24699_track_files, R.array.Podcast24699_track_titles,
            R.array.Podcast24699_track_descriptions, R.array.Podcast24699_track_types);
        resourceExpander.source = Playlist.PlaylistSource.MANUAL;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699_Episode";
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        final boolean hasAssets = Playlist.isExpandable(this, R.array.Podcast24699_track_types, R.array.Podcast24699_track_files);
        playlistExpandable = hasAssets;
        needRefresh = playlistExpandable;
      }
      if (Podcast24699_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  /**
   * The info dialog's view is inflated once and kept in infoDialogView so onPrepareDialog can fill
   * it each time; OK and cancel both clear showingTrackInfo so it is not reshown after recreation.
   * Cancelling the progress dialog cancels the running fetch and removes the dialog, so the next
   * showDialog creates it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG_ID: {
        LayoutInflater inflater = LayoutInflater.from(this);
        infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(infoDialogView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case PROGRESS_DIALOG_ID: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrack = null;
              removeDialog(PROGRESS_DIALOG_ID);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Share is pinned to the action bar with its icon, or removed when hidden. The refresh item is
   * kept only when needRefresh is set, and a spinner requested before the menu existed starts now.
   * The menu is finished by the base class's createOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        // show the share button on the action bar
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Go-to-current-track opens the episode screen only when the service holds this playlist and has
   * a current index, otherwise a toast is shown. The repeat items change the mode silently and
   * need a playlist to count as handled. Refresh saves the scroll row and re-expands the playlist.
   * Share prefers what the service is playing and falls back to the playlist's current item, then
   * to the activity name. Anything left unhandled goes to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    final int id = item.getItemId();
    switch (id) {
      case R.id.goto_current_track: {
        Intent intent = null;
        if ((playlist != null) && ((audioService != null))) {
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentTrackIndex = playlist.getCurrentIndex();
          if (playingThisPlaylist && currentTrackIndex != -1) {
            intent = new Intent(this, Podcast24699_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(TRACK_INDEX_KEY, currentTrackIndex);
            // The playlist is published through the manager so the episode screen works on the
            // same instance.
            Podcast24699_PlaylistManager.setCurrentPlaylist(playlist);
          }
        }
        if (intent != null) {
          startActivity(intent);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      // The shuffle items leave handled false, so they fall through to the base class.
      case R.id.shuffle_mode_off: {
        break;
      }
      case R.id.shuffle_mode_on: {
        break;
      }
      case R.id.preferences: {
        Intent intent = new Intent(Podcast24699.this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        saveScrollPosition();
        expandPlaylist();

        String action = "Refresh";

        Analytics.logEvent("Podcast", action, "Podcast24699");
        handled = true;
        break;
      }
      case R.id.share: {
        String message = "";
        // The service's now-playing text is used unless it is empty or the no_track placeholder,
        // and the current item's URI is appended after a space; for example "Ep 3" gives the
        // listening_to text for "Ep 3", then a space and the URI.
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          message = describeTrack(currentItem);
        }

        // When neither the service nor the playlist gave any text, the activity name stands in.
        if (message.length() == 0) {
          String name = AppUtils.getActivityName(this, currentIndex);
          message = getString(R.string.listening_to, name);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);

        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The scroll row is saved on every pause; retainedInstance is cleared here and set again only if
   * the activity is retained for a configuration change.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainedInstance = false;
  }

  /**
   * Fills or starts the managed dialogs each time they are shown. For the info dialog each of the
   * five sections shows heading, divider and text when its string is non-empty and hides all three
   * otherwise. For the progress dialog it starts the fetch that suits the pending track: a
   * live-stream lookup, an asset read or a remote read.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG_ID) {
      if (showingTrackInfo && infoDialogView != null) {
        TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View heading = infoDialogView.findViewById(R.id.artist_heading);
        View line = infoDialogView.findViewById(R.id.artist_line);
        TextView textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = infoDialogView.findViewById(R.id.album_heading);
        line = infoDialogView.findViewById(R.id.album_line);
        textView = (TextView) infoDialogView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = infoDialogView.findViewById(R.id.year_heading);
        line = infoDialogView.findViewById(R.id.year_line);
        textView = (TextView) infoDialogView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = infoDialogView.findViewById(R.id.shoutcast_heading);
        line = infoDialogView.findViewById(R.id.shoutcast_line);
        textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = infoDialogView.findViewById(R.id.description_heading);
        line = infoDialogView.findViewById(R.id.description_line);
        textView = (TextView) infoDialogView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog has laid out its text; scrolling
              // earlier would be clamped to the content that is not measured yet.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == PROGRESS_DIALOG_ID) {
      final AudioItem pendingTrack = this.pendingTrack;
      String uri;
      TrackInfoTask.Listener callback;
      if (pendingTrack != null) {
        uri = pendingTrack.uri;
        // A live stream is queried only if it is not the stream that failed last; otherwise the
        // track is shown at once with empty stream info.
        if (pendingTrack.type.isLiveStream()) {
          if (isNewHtml(uri)) {
            this.pendingTrack = pendingTrack;
            callback = new Downloader.DownloadListener2() {
              @Override
              public void onTrackInfo(TrackInfo2 info) {
                showTrackInfo(pendingTrack, info);
              }

              @Override
              public void onError(String uri, int errorCode) {
                // Recorded so isNewHtml skips this stream on the next request. onTrackInfo then
                // gets null, which shows the track without stream info.
                lastBadHtml = uri;
              }
            };
            Downloader task = new Downloader(callback);
            pendingTask = task;
            task.execute(uri);
          } else {
            TrackInfo2 info = TrackInfo2.empty();
            showTrackInfo(pendingTrack, info);
          }
        } else {
          this.pendingTrack = pendingTrack;
          callback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
              showTrackInfo(pendingTrack, info);
            }
          };
          // bundled asset file
          if (pendingTrack.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            pendingTask = assetTask;
            try {
              String path = pendingTrack.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              this.pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(pendingTrack, TrackInfo2.empty());
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
            pendingTask = remoteInfoTask;
            remoteInfoTask.execute(pendingTrack.uri);
          }
        }
      } else {
        // With no pending track there is nothing to fetch, so the progress dialog is removed in a
        // posted runnable, after this prepare call has returned.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(PROGRESS_DIALOG_ID);
            }
          });
        }
      }
    }
  }

  /**
   * The go-to-current-track item is visible only when the service holds this playlist and a track
   * is current.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean show = false;
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      if (playlist != null && audioService != null) {
        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        show = playingThisPlaylist && currentTrackIndex != -1;
      }
      item.setVisible(show);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the context-menu group, so a grant sets the matching sound for
   * pendingItem; for example code 2 granted sets a notification sound. The pending values are
   * cleared on every result, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    int soundType = -1;
    switch (requestCode) {
      case RINGTONE_MENU_GROUP: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          soundType = RingtoneManager.TYPE_RINGTONE;
          setAsSound(pendingItem, soundType);
        }
        break;
      }
      case NOTIFICATION_MENU_GROUP: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          soundType = RingtoneManager.TYPE_NOTIFICATION;
          setAsSound(pendingItem, soundType);
        }
        break;
      }
      case ALARM_MENU_GROUP: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          soundType = RingtoneManager.TYPE_ALARM;
          setAsSound(pendingItem, soundType);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingGroup = -1;
    pendingItem = -1;
  }

  /**
   * On return to the screen, an expandable playlist is refreshed according to the manager's stored
   * status: an expanded one is expanded again, a saved one is reloaded with a one-day maximum age,
   * and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast24699_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

  /**
   * Marks that this instance is being kept for a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from the
   * live view only while the dialog is showing; otherwise the last stored offset is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && infoDialogView != null) {
      View scrollview = infoDialogView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", mStatusText);

  }

  /**
   * Binds the audio service with a START intent, guarded so only one bind is in flight. The cache
   * service is both started and bound, so it keeps running after onStop unbinds it unless it stops
   * itself; if it is still bound, the two cache files are selected and merged again instead. Each
   * receiver is registered only when its field is null, and onStop unregisters and nulls them, so
   * a start-stop cycle never registers twice.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayMode(this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheBound && !audioCacheBinding) {
      audioCacheBinding = true;
      Context context = getApplicationContext();
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, context, AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCacheService != null) {
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24699_cache.dat");
    }

    if (mAudioCacheReceiver == null) {
      IntentFilter statusFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      mAudioCacheReceiver = new AudioCacheServiceReceiver();
      if (mAudioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(mAudioCacheReceiver, statusFilter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter statusFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter statusFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, statusFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter statusFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.PLAYLIST_LOADED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.PLAYLIST_SAVED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      statusFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.ERROR");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, statusFilter);
      }
    }
  }

  /**
   * Tears down what onStart set up. The playlist is saved unless the manager is already saving or
   * expanding it, the sync task is cancelled, the audio service is unbound, and the adapter drops
   * its cache before the cache service is asked to save and is then unbound. Receivers are
   * unregistered and cached views dropped, so later callbacks look them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Podcast24699_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (mCacheSyncTask != null) {
      mCacheSyncTask.cancel(true);
      mCacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache((CacheSnapshot) null);
    }

    // The save request is made while audioCacheService is still set, because the reference is
    // nulled just below.
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (audioCacheBound) {
      unbindService(cacheConnection);
      audioCacheBound = false;
      audioCacheBinding = false;
      audioCacheService = null;
    }

    if (mAudioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(mAudioCacheReceiver);
      mAudioCacheReceiver = null;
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
    titleView = null;
    progressBar = null;
    stopRefreshing();
  }

  @Override
  protected void onUserLeaveHint() {
    // intentionally does not call super
  }

  /**
   * Opens the episode screen for the clicked row; negative indexes are ignored. The playlist is
   * published through the manager for that screen, and the launch runs after the interstitial
   * through IntentLauncher.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }

    Intent intent = new Intent(this, Podcast24699_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(TRACK_INDEX_KEY, index);
    Podcast24699_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
   * Callback from the base class; -1 positions are skipped so resumePosition keeps the last real
   * value.
   */
  @Override
  protected final void onPositionChanged(int position, int duration) {
    if (position != -1) {
      resumePosition = position;
    }
  }

  /**
   * Builds the per-episode menu, each entry carrying its group and this position. With the cache
   * service bound, a remote downloadable episode without a local copy gets download, cancel,
   * stream, pause, stop and rewind entries by cache status and playback state, while any other
   * episode gets play, pause, stop, rewind and delete entries by the playlist's playback state.
   * Without the cache service only share can be added. Invalid positions get no menu at all.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (audioCacheService != null) {
      if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
        // remote file that is not available locally
        if (downloadMenuEnabled) {
          String uri = item.uri;
          boolean canDownload = false;
          CacheItem.CacheStatus status = null;
          if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
            // Example: an episode that is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING gets no
            // download entries; one with status NONE gets both, and download-and-play is dropped
            // while the status is STREAMING.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING ||
                status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
              canDownload = false;
            } else {
              canDownload = true;
            }
          }
          if (canDownload) {
            status = audioCacheService.getStatus(item.uri);
            boolean canDownloadAndPlay = (status != CacheItem.CacheStatus.STREAMING);
            if (canDownloadAndPlay) {
              menu.add(DOWNLOAD_SUBMENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add(DOWNLOAD_NOCACHE_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
          }
        }

        String uri = item.uri;
        boolean isDownloading = false;
        if (audioCacheService != null) {
          CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
          if (status == CacheItem.CacheStatus.DOWNLOADING) {
            isDownloading = true;
          }
        }
        if (isDownloading) {
          menu.add(CANCEL_DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
        }
        boolean canStream = false;
        if (audioCacheService != null) {
          String itemUri = item.uri;
          CacheItem.CacheStatus status = audioCacheService.getStatus(itemUri);
          // Stream is offered only when the episode is not already streaming, downloading,
          // downloaded or playing.
          canStream = (status != CacheItem.CacheStatus.STREAMING &&
              status != CacheItem.CacheStatus.DOWNLOADING &&
              status != CacheItem.CacheStatus.DOWNLOADED &&
              status != CacheItem.CacheStatus.PLAYING);
        }
        if (canStream) {
          menu.add(STREAM_MENU_GROUP, position, 0, R.string.audio_context_menu_stream);
        }
        boolean isPlaylistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isCurrentTrack = (isPlaylistPlaying && playlist.isCurrentIndex(position));
        if (isCurrentTrack && audioService.isPlaying()) {
          menu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop needs the current track to be playing or paused, and rewind is added when the
        // service position is past 0; a non-current track gets rewind only if the cache service
        // holds saved progress for it.
        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
          boolean hasProgress = (audioService != null && audioService.getPosition() > 0);
          if (hasProgress) {
            menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
          }
        } else if (audioCacheService.getProgress(item.uri) > 0) {
          menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
        }
      } else {
        boolean isPlaylistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isCurrentTrack = (isPlaylistPlaying && playlist.isCurrentIndex(position));
        AudioService.PlaybackState state = playlist.playbackState;
        // Play is offered unless this row is the current track and the playlist state is Playing.
        if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
          menu.add(PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
        }
        if (isCurrentTrack) {
          if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
          }
          if (state != AudioService.PlaybackState.Stopped) {
            menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
          }
          boolean hasProgress = (audioService != null && audioService.getPosition() > 0);
          if (hasProgress) {
            menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
          }
        } else if (audioCacheService.getProgress(item.uri) > 0) {
          menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
        }
        // Delete appears only when the cache service reports a local file for this URI.
        if (item != null && audioCacheService.hasLocalFile(item.uri)) {
          menu.add(DELETE_MENU_GROUP, position, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    if (shareEnabled) {
      menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Plays one episode. The playlist's current index is set first so the list highlights it even if
   * the service is missing. The service gets this playlist and a PLAY intent with the position,
   * plus the saved progress as SEEK_TO when it is 0 or more. If the service was not bound yet, the
   * same intent is used to bind it. The cached title view is dropped so the next status update
   * looks it up again.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
      if (audioCacheService != null) {
        int progress = audioCacheService.getProgress(item.uri);
        if (progress >= 0) {
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      titleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Ends a track-info fetch and shows the result on the main-thread handler. Empty or missing info
   * shows just the item title. Otherwise the title gains the current song, for example "Live" and
   * "Song A" give "Live", a blank line, then "Song A", and the stream block lists online status,
   * listeners, peak, maximum and bitrate. Artist, album and year are cleared, the description
   * comes from the item, and the scroll offset restarts at 0.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    pendingTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(PROGRESS_DIALOG_ID);

          String shoutcastInfo;
          // TrackInfo2.empty() is compared by identity, so only that exact instance, or null,
          // counts as no info.
          if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
          } else {
            String separator = System.getProperty("line.separator");
            String description = "";
            if (info.getSongTitle().length() > 0) {
              description = item.title + separator + separator + info.getSongTitle();
            }
            trackInfoTitle = (description.length() > 0) ? description : item.title;
            StringBuilder sb = new StringBuilder();
            if (info.online != 0) {
              sb.append(getString(R.string.metadata_status_online));
            } else {
              sb.append(getString(R.string.metadata_status_offline));
            }
            sb.append(separator);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastInfo = sb.toString();
          }
          trackInfoShoutcast = shoutcastInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Podcast24699.this.showDialog(TRACK_INFO_DIALOG_ID);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // Keeps the service's playlist position in step with a freshly loaded playlist
  private void syncWithService(Playlist newPlaylist) {
    // When the service holds another copy of this same playlist, the new playlist's current index
    // is aligned with what the service is playing: the service's index is kept if the new playlist
    // has the same item there, otherwise the current item is searched for, first as an item and
    // then by URI. The service's playback state is copied whenever it has a playlist. A service on
    // an unrelated playlist is left alone.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Yields SEQUENTIAL as written; every playlist built or loaded in this activity takes its
   * shuffle mode from here.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * First step of the ringtone flow on devices that gate writing system settings: stores the
   * pending request, then on OK opens this app's write-settings screen, whose return is handled in
   * onActivityResult; Cancel, back or an outside tap drops the pending request.
   */
  private void requestWriteSettingsPermission(final int group, int trackIndex) {
    this.pendingGroup = group;
    this.pendingItem = trackIndex;
    final String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                startActivityForResult(intent, REQUEST_FOR_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingGroup = -1;
                pendingItem = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingGroup = -1;
            pendingItem = -1;
          }
        }
    );
  }

  /**
   * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean can;
    // Can only write settings on SDK 23 and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    } else {
      // No runtime check needed on earlier SDK versions
      can = true;
    }
    return can;
  }

  /**
   * Hands the episode to SetRingtoneService after checks in this order: external storage mounted,
   * a playlist, a valid index, not a live stream, and a phone for ringtones. Each failed check
   * shows a specific toast instead.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            boolean hasPhone = hasCellularPhone();
            if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
              String message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getSoundTypeName(soundType);
      String message = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the ringtone, notification and alarm constants and throws for any other value;
   * every caller passes one of those three.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE: {
        nameId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        nameId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        nameId = R.string.alarm_sound;
        break;
      }
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameId);
  }

  /**
   * Reacts to cache service broadcasts. Status changes redraw the list. A deletion shows a toast
   * only when the URI belongs to this playlist. A load of either of this activity's cache files
   * starts a new sync and redraws. Errors with a non-empty message are shown as a toast.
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
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0 && playlist != null) {
          playlist.indexOfUri(from);
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (from != null && from.length() > 0 && playlist != null) {
          int index = playlist.indexOfUri(from);
          if (index != -1) {
            Toast.makeText(Podcast24699.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24699_cache.dat"))) {
          mCacheSyncTask = new CacheSyncTask();
          if (mCacheSyncTask != null) {
            mCacheSyncTask.execute();
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast24699.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Reacts to playlist manager broadcasts. A loaded or expanded playlist replaces the current one
   * with repeat off and the current shuffle mode, is lined up with the service and shown, and is
   * handed to the service if the service had no playlist or the old one. A loaded playlist is also
   * saved again. Not loaded falls back to expansion, and the spinner stops after an expansion or
   * an expansion error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isPlayingOldPlaylist = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          // This check must run before playlist is replaced, because it compares the service
          // against the old playlist.
          isPlayingOldPlaylist = (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist));
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast24699_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshList();
          savePlaylist(); // make sure playlist is saved in its new state

          if (isPlayingOldPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingOldPlaylist = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          isPlayingOldPlaylist = (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist));
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast24699_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshList();

          if (isPlayingOldPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
        stopRefreshing();
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must be the name of a PlaylistStatus constant, or valueOf throws
          // IllegalArgumentException.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              stopRefreshing();
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Playback broadcasts are ignored unless the service is playing this playlist. State changes
   * redraw the rows, position changes move the seek bar and the elapsed-time label, and errors are
   * shown in the status line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean forPlaylist = isPlayingThisPlaylist();
      if (!forPlaylist) {
        return;
      }
      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressBar != null) {
          // A missing position extra reads as 0, which moves the bar to the start.
          int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          progressBar.setProgress(position);
          String timestamp = TimeFormatter.format(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView) Podcast24699.this.findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(timestamp);
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if (message != null) {
          showStatusText(message);
        }
      }
    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reconciles cache entries with the files on disk for every episode of the playlist, checking
   * for cancellation before each one. An available entry whose file is missing is marked
   * unavailable; an unavailable DOWNLOADED entry becomes available if its file exists or falls
   * back to NONE if not. With the service bound it also starts QUEUED downloads when allowed,
   * stops stale PLAYING or STREAMING marks, and stamps the current track's status. It returns
   * whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] parms) {
      boolean dataChanged = false;
      final AudioCacheService audioCacheService = Podcast24699.this.audioCacheService;

      if (playlist != null && audioCacheService != null) {
        final boolean cacheAllowed = StorageUtils.isExternalStorageAvailable();
        final boolean autoDownload = StorageUtils.isDownloadAllowed();

        if (audioService != null) {
          final boolean isMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service is on another playlist, the empty item serves as a sentinel that
          // matches none of this playlist's items, so no row counts as the current track.
          final AudioItem pendingItem = isMatchingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int len = playlist.size();
          for (int i = 0; i < len; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isPendingTrack = item.isSameAs(pendingItem);
              // correct cache entries whose files are missing
              if (audioCacheService.isCached(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (cacheItem.available) {
                  boolean fileExists = false;
                  // When external storage is unavailable fileExists stays false, so every
                  // available entry is marked unavailable until storage returns.
                  if (cacheAllowed) {
                    if (audioCacheService != null) {
                      if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                        String filepath = audioCacheService.getFilePath(cacheItem.fileName);
                        File file = new File(filepath);
                        if (file.exists()) {
                          fileExists = true;
                        }
                      }
                    }
                  }

                  if (!fileExists) {
                    // cache file not found even tho we expect it to be there, so mark it unavailable
                    audioCacheService.setAvailable(uri, false);
                    dataChanged = true;
                  }
                } else {
                  if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                    boolean fileExists = false;
                    if (cacheAllowed) {
                      if (audioCacheService != null) {
                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                          String filepath = audioCacheService.getFilePath(cacheItem.fileName);
                          File file = new File(filepath);
                          if (file.exists()) {
                            fileExists = true;
                          }
                        }
                      }
                    }
                    if (fileExists) {
                      audioCacheService.setAvailable(uri, true);
                    } else {
                      // the cache file isn't there so mark it as not downloaded
                      audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                    }
                    dataChanged = true;
                  }
                }
                CacheItem.CacheStatus status = cacheItem.status;

                // QUEUED entries start downloading here only when downloads are allowed; live
                // streams and non-downloadable items stay queued.
                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audioCacheService.startDownload(item.uri, false);
                  }
                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                  // if this is the currently streaming uri but its not the current track
                  // of the current playlist then fix the cache status
                  boolean ok = isMatchingPlaylist && isPendingTrack;
                  if (ok) {
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                    dataChanged = true;
                  }
                }
              }

              if (isMatchingPlaylist && isPendingTrack) {
                CacheItem.CacheStatus status = null;
                // Example: the current track playing from the network becomes STREAMING, playing
                // otherwise becomes PLAYING, paused becomes PAUSED, and a stopped service leaves
                // the status as it was.
                if (audioService.isPlaying()) {
                  status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                } else if (audioService.isPaused()) {
                  status = CacheItem.CacheStatus.PAUSED;
                }
                if (status != null) {
                  audioCacheService.setStatus(uri, status);
                  dataChanged = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run, because playback status cannot be
          // judged.
          int len = playlist.size();
          for (int i = 0; i < len; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              // correct cache entries whose files are missing
              if (audioCacheService.isCached(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (cacheItem.available) {
                  boolean fileExists = false;
                  if (cacheAllowed) {
                    if (audioCacheService != null) {
                      if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                        String filepath = audioCacheService.getFilePath(cacheItem.fileName);
                        File file = new File(filepath);
                        if (file.exists()) {
                          fileExists = true;
                        }
                      }
                    }
                  }
                  if (!fileExists) {
                    // cache file not found even tho we expect it to be there, so mark it unavailable
                    audioCacheService.setAvailable(uri, false);
                    dataChanged = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean fileExists = false;
                  if (cacheAllowed) {
                    if (audioCacheService != null) {
                      if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                        String filepath = audioCacheService.getFilePath(cacheItem.fileName);
                        File file = new File(filepath);
                        if (file.exists()) {
                          fileExists = true;
                        }
                      }
                    }
                  }

                  if (fileExists) {
                    audioCacheService.setAvailable(uri, true);
                  } else {
                    // the cache file isn't there so mark it as not downloaded
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  dataChanged = true;
                }
              }
            }
          }
        }
      }
      return dataChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The list is redrawn only when the task was not cancelled and reported a change.
      Boolean dataChanged = (Boolean) result;
      if (!isCancelled() && dataChanged) {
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
