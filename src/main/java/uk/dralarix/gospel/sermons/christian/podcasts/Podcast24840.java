/*
 * Shows one podcast's episode list and drives playback, downloads and per-episode actions by
 * talking to a bound audio service, a bound audio cache service and a playlist manager service.
 * The playlist is built straight from resource arrays or, when those mark it expandable, loaded
 * from and saved to a JSON file by the manager, which answers through local broadcasts; playlists
 * arriving that way are relinked to whatever the audio service holds and pushed into the
 * RecyclerView adapter. Services are bound and receivers registered in onStart and released in
 * onStop, and a background task reconciles cache entries with files on disk and with player state
 * after each bind or cache load. Track info, ringtone and permission flows keep their in-flight
 * state in fields so they survive dialogs, the system settings screen and activity recreation.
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

public class Podcast24840 extends AndromoActivity
    implements
    View.OnClickListener,
    EpisodeListeners.ItemClickListener,
    EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
    PlaylistAdapter.AdapterCacheListener {
  /**
   * Static, so shared by every instance of this screen; when false, the context menu offers no
   * download entries.
   */
  private static boolean downloadMenuEnabled = true;
  static private AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
  /**
   * Last text put in the track title view; saved and restored across recreation so a player error
   * or status survives rotation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBound is set by the connection callback and cacheBindRequested as soon as bindService is
   * called, so onStart does not bind twice while a bind is still pending; onStop resets both.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheStatusTask cacheStatusTask;
  /**
   * Inflated in onCreateDialog and reused by onPrepareDialog to fill the info dialog and by
   * onSaveInstanceState to read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, captured on save and reapplied after the dialog has
   * been laid out.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Episode whose info is being fetched; while non-null it is saved with the instance state and,
   * on restore, marks the info flow as still in progress.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose info fetch failed; the download error callback writes it,
   * hence volatile, and it is used to skip refetching that same URL.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist the manager must load or expand; it gates
   * saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once the service and playlist are both ready; cleared after use.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress is requested before the refresh menu item exists;
   * onCreateOptionsMenu starts the progress once it finds the item.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it from whether the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSnapshot cacheSnapshot;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int accentColor;
  /**
   * Passed to AppUtils.getAppName to build the share fallback text.
   */
  int playerIndex = -1;
  /**
   * Ringtone, notification or alarm request code (1, 2 or 3) and the episode index carried through
   * the permission flows; -1 in both means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * One Toast reused by setRepeatMode so repeated taps update a single toast instead of creating
   * new ones.
   */
  private Toast toast = null;
  private int defaultColor = 0xDFFFFFFF;
  private int defaultTint = 0xDFFFFFFF;
  /**
   * Same pairing as the cache flags: audioBound is set by the callback, audioBindRequested as soon
   * as a bind is issued from onStart or playTrack.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean contextShareEnabled = true;
  private boolean showShareAction = true;
  private boolean blinkOn = false;
  /**
   * Created when the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread; task callbacks use it to get back there.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation read at the end of onCreate.
   */
  private int lastRotation = -1;
  /**
   * Episode index from the launching intent's AutoPlayTrack extra; it is played once the service
   * and playlist are both ready and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect, if the service already holds a non-empty playlist that is the same playlist as
   * this one, the activity adopts the service's instance so the list shows its live index and
   * state; if the service holds nothing, it is given this playlist. A different non-empty playlist
   * in the service is left alone. Either way a pending autoplay then runs, a specific track taking
   * precedence over track 0.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioBound = true;

      if (playlist != null && audioService != null) {
        Playlist oldPlayList = audioService.getPlaylist();
        if (oldPlayList != null  &&  oldPlayList.size() != 0) {
          if (playlist.isSamePlaylist(oldPlayList)) {
            playlist = oldPlayList;
            // Player type 2 is the value this activity uses everywhere, both in this field and in
            // every PLAYER_TYPE extra it sends.
            audioService.playerType = 2;
            audioService.setActive(true);

            // Update the adapter to reflect the change in the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(oldPlayList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // Reconciliation needs the service to tell which item is current, so it is rerun now that
        // the service has arrived.
        startCacheStatusTask();

        // Both autoplay markers are cleared once used, so a launch request plays only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Menu visibility depends on the service, for example the go-to-current-track item in
      // onPrepareOptionsMenu, so the menu is rebuilt now.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      audioBound = false;
    }
  };

  /**
   * On connect it selects the shared cache, merges this podcast's own cache file into it,
   * re-activates the player if it is on this playlist, gives the adapter the cache so rows can
   * show download state, and reruns reconciliation; on disconnect the adapter loses the cache and
   * shows no cache state.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // Same select-then-merge order onStart uses when already bound; a LOADED broadcast for
      // either file name triggers another reconciliation.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24840_cache.dat");

      // Refresh player state so that it matches playlist state
      if (audioService != null  &&  playlist != null
          &&  playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      // Update the adapter to reflect the change in the cache data.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }

      startCacheStatusTask();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheSnapshot = null;

      // Update the adapter to reflect the change in the cache data.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache((CacheSnapshot) null);
      }
    }
  };

  // Toggles the visibility of the current time text.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }

        // Flipped after each tick so visibility alternates; because blinkOn starts false, the
        // first tick hides the text.
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and time text, then reposts itself on the seek
   * bar one second later while the service is playing; once playback stops the chain ends until
   * something posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int secs = audioService.getPosition();
        if (secs != -1) {
          seekBar.setProgress(secs);
          setCurrentTimeText(TimeFormatter.format(secs));
        } else {
          // A position of -1 goes to setProgress unchanged, which ProgressBar clamps to its
          // minimum, while the text reads 0:00.
          seekBar.setProgress(secs);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          // Repeat every 1 second
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Collapses the refresh action view that startRefreshProgress expanded and clears any deferred
   * request.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressPending = false;
  }

  /**
   * Asks the manager service to write the playlist to the JSON file; the playlist itself travels
   * through the static holder, so setCurrentPlaylist has to run before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.action.SAVE",
        null,
        this,
        Podcast24840_PlaylistManager.class);
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
        "Podcast24840_playlist.json");
    Podcast24840_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Wraps the play intent in a service PendingIntent with no flags; callers pass a fresh request
   * code so separate downloads get separate PendingIntents, since PendingIntent matching ignores
   * extras.
   */
  static PendingIntent createPlayPendingIntent(
      Context context,
      Playlist episodePlaylist,
      int episodeIndex,
      String trackTitle,
      int requestCode) {
    Intent intent = buildPlayIntent(context, episodePlaylist, episodeIndex, trackTitle);
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds a PLAY intent for the audio service naming the episode index, player type 2, the
   * playlist id when there is a playlist, and the manager's action prefix, plus a title when one
   * is given. It also carries a PendingIntent that starts a LOAD of this podcast's saved playlist
   * file, which the receiving service can fire to load that playlist.
   */
  private static Intent buildPlayIntent(
      Context context,
      Playlist episodePlaylist,
      int episodeIndex,
      String trackTitle) {
    Intent intent = new Intent(
        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", episodeIndex);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

    if (episodePlaylist != null) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", episodePlaylist.id);
    }

    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast24840_PlaylistManager.getActionPrefix());
    if (trackTitle != null  &&  !trackTitle.isEmpty()) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
    }

    // This inner PendingIntent takes its own code from RequestCodes.next so it is not matched with
    // an earlier one carrying different extras.
    Intent loadIntent = Podcast24840_PlaylistManager.createLoadIntent(context, "Podcast24840_playlist.json");
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

    return intent;
  }

  /**
   * Builds the share text: the title, then an optional parenthesised album, artist and formatted
   * date, then the URI; with no title only the URI is used, and with neither an empty string,
   * before wrapping in the listening_to string. For title "T", album "A", artist "B" and no date
   * the text is "T (A, B) " followed by the URI.
   */
  private String describeTrack(AudioItem track) {
    String nowPlaying = "";
    if (track != null) {
      nowPlaying = track.title;
      if (nowPlaying == null  ||  nowPlaying.length() <= 0) {
        nowPlaying = track.uri;
        if (nowPlaying == null  ||  nowPlaying.length() <= 0) {
          nowPlaying = "";
        } else {
          nowPlaying = track.uri;
        }
      } else {
        String album = track.album;
        String artist = track.artist;
        String year = track.date;
        boolean haveAlbum = album != null  &&  album.length() > 0;
        boolean haveArtist = artist != null  &&  artist.length() > 0;
        boolean haveYear = year != null  &&  year.length() > 0;
        if (haveAlbum  ||  haveArtist  ||  haveYear) {
          nowPlaying += " (";
          if (haveAlbum) {
            nowPlaying += album;
            if (haveArtist) {
              nowPlaying += ", " + artist;
            }

            if (haveYear) {
              Date date = DateParser.parse(year);
              nowPlaying += ", "
                  + DateUtils.formatDateTime(
                  Podcast24840.this,
                  date.getTime(),
                  DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
            }
          } else if (haveArtist) {
            nowPlaying += artist;
            if (haveYear) {
              Date date = DateParser.parse(year);
              nowPlaying += ", "
                  + DateUtils.formatDateTime(
                  Podcast24840.this,
                  date.getTime(),
                  DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
            }
          } else if (haveYear) {
            Date date = DateParser.parse(year);
            nowPlaying += DateUtils.formatDateTime(
                Podcast24840.this,
                date.getTime(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
          }

          nowPlaying += ")";
        }

        // The title made this non-empty, so a space always separates the text from the URI.
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += track.uri;
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Asks the manager to load the saved JSON playlist, passing the largest age in milliseconds it
   * may accept; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
   * the receiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent(
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.action.LOAD",
        null,
        this,
        Podcast24840_PlaylistManager.class);
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
        "Podcast24840_playlist.json");
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Both buttons share one listener, so each listener switches on the button id; dismissing with
   * back or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(
      String messageText,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(messageText)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Called from the info tasks' callbacks; it clears the in-flight markers at once and posts the
   * dialog swap to the main-thread handler so the dialog work runs on the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
              setTrackInfo(item, info);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(TRACK_INFO_DIALOG);
              isNewBadHtml(item.uri);
            }
          });
    }
  }

  /**
   * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in shared
   * preferences with a synchronous commit, and shows the message in the reused toast when one is
   * given; the options menu passes null and shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences sharedPreferences = getSharedPreferences(
        "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (messageText != null  &&  messageText.length() > 0) {
      if (messageText != null  &&  messageText.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
          toast.setText(messageText);
          toast.show();
        }
      }
    }
  }

  /**
   * Fills the fields onPrepareDialog reads. With real stream info the song title is appended to
   * the episode title after a blank line and a five-line stream summary is built; otherwise only
   * the episode title is used. Artist, album and year are always cleared here, so those dialog
   * sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcastMetadata;
    // Compared by reference with TrackInfo2.empty(), the value passed for a stream whose last
    // fetch failed; a null info comes from the asset error path.
    if (info != null  &&  info != TrackInfo2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        // Example: episode "E" with song "S" gives "E", two line separators, then "S".
        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // online is an int, and any non-zero value counts as online.
      shoutcastMetadata = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      shoutcastMetadata += lineSeparator;
      shoutcastMetadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
      shoutcastMetadata += lineSeparator;
      shoutcastMetadata += getString(R.string.metadata_peak_listeners, info.peakListeners);
      shoutcastMetadata += lineSeparator;
      shoutcastMetadata += getString(R.string.metadata_max_listeners, info.maxListeners);
      shoutcastMetadata += lineSeparator;
      shoutcastMetadata += getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastMetadata = "";
    }

    trackInfoShoutcast = shoutcastMetadata;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * True for a non-null URL that differs from the last failing one; a null URL counts as not new.
   */
  private boolean isNewBadHtml(String urlString) {
    return urlString != null  &&  !urlString.equals(lastBadHtml);
  }

  /**
   * Reads the service field once so a concurrent clear from onStop cannot change it mid-check;
   * false with no service or an empty file name.
   */
  private boolean cacheFileExists(String filename) {
    AudioCacheService service = audioCacheService;
    return service != null
        &&  filename != null
        &&  filename.length() > 0
        &&  new File(service.getFilePath(filename)).exists();
  }

  /**
   * Stores the type and index first, because the rationale dialog and onRequestPermissionsResult
   * finish later and read them back. The type is one of the request codes 1 to 3, which doubles as
   * the permission request code so the result callback can tell which sound to set.
   */
  private void setRingtoneWithPermission(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      // Permission already granted: the sound is set now and the pending pair cleared.
      switch (pendingRingtoneType) {
        case RINGTONE_PERMISSION_REQUEST:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case NOTIFICATION_PERMISSION_REQUEST:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case ALARM_PERMISSION_REQUEST:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    } else {
      // Explain why the permission is needed before asking for it again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored type is the request code, so the result maps back to the same
                    // sound type.
                    ActivityCompat.requestPermissions(
                        Podcast24840.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRingtoneType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    }
  }

  /**
   * Caches the title view lookup; playTrack and onStop reset the cache so the next call looks the
   * view up again.
   */
  private void setStatusText(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  /**
   * Hands a freshly loaded or expanded playlist to the audio service while keeping the service's
   * place in it. If the service holds a playlist that does not match the current one, it must at
   * least be the same playlist as the new one, or nothing is handed over. The current index is
   * then carried over, corrected by looking up the service's current item, and the service's
   * playback state is copied.
   */
  private void relinkPlaylist(Playlist newPlaylist) {
    if (audioService == null  ||  newPlaylist == null) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepare();
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }

        // Example: the service was on index 3; after a refresh inserts one episode at the top that
        // item sits at 4, so the check at 3 fails, indexOf finds 4, and 4 becomes current.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1  ||  !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
          // If the selected track doesn't match the player item, use the
          // player item instead.
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            index = newPlaylist.indexOf(item);
            if (index == -1) {
              // Falls back to matching by URI when the item itself is not found.
              index = newPlaylist.indexOfUri(item.uri);
            }
          } else {
            // With no current item in the service there is no index to carry over.
            index = -1;
          }
        }

        // An index of -1 or out of range leaves the new playlist's own current index as it was.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }

      // Copied whether or not the index was carried, so the list shows the service's play state.
      newPlaylist.playbackState = audioService.getState();
    }

    // Also reached when the service has no playlist at all.
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 2;
  }

  /**
   * Asks the user before opening the system screen where this app can be granted WRITE_SETTINGS;
   * the result comes back through onActivityResult with code 50, which resumes the flow if the
   * permission was granted.
   */
  private void requestWriteSettingsPermission(final int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI points that screen at this app's own entry.
                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                Podcast24840.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index names an item,
   * the item is not a live stream and, for ringtones only, that the device has telephony; the
   * first failed check shows a toast and stops. The item, the playlist folder and the
   * RingtoneManager type then go to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts
   * SetRingtoneReceiver listens for.
   */
  private void setAsSound(int trackIndex, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    }

    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Moves the playlist cursor first, so both the adapter and the service see the new index, then
   * reads the item through the adapter. Only with an item and a connected service does it hand
   * over the playlist and send a PLAY intent, carrying the cache service's saved position for that
   * URI in milliseconds so playback resumes where it stopped.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }

    if (item != null  &&  audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24840.this, audioService.getClass());
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
      if (audioCacheService != null) {
        // A negative saved position adds no SEEK_TO extra, so playback starts from the beginning.
        int seekToMillis = audioCacheService.getProgress(item.uri);
        if (seekToMillis >= 0) {
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToMillis);
        }
      }

      startService(intent);

      // Since we're playing a new track, allow for the possibility of showing the title.
      trackTitleView = null;
      // Attach service if not already bound.
      if (!audioBound) {
        // Marks a bind as requested so onStart issues no second bind before the callback arrives;
        // the play intent doubles as the bind intent.
        audioBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String soundTypeName(int type) {
    int id = -1;
    if (type == RingtoneManager.TYPE_RINGTONE) {
      id = R.string.ringtone;
    } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
      id = R.string.notification_sound;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      id = R.string.alarm_sound;
    } else {
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(id);
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Each call starts a fresh reconciliation task and keeps only the newest reference, which onStop
   * cancels.
   */
  private void startCacheStatusTask() {
    cacheStatusTask = new CacheStatusTask();
    if (cacheStatusTask != null) {
      cacheStatusTask.execute();
    }
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A template playlist with
   * this podcast's path, manual source, the shuffle mode, repeat off and the episode item class
   * goes through the static holder, and the intent names the four arrays and asks for a save
   * afterwards. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Podcast24840_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast24840/podcast_playlist_407387_214224_24840";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840_Episode";
    Podcast24840_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast24840_track_files);
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast24840_track_titles);
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast24840_track_descriptions);
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast24840_track_types);
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
        "Podcast24840_playlist.json");
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist and, when bound,
   * the cache, then restores the saved scroll position. A pending autoplay starts only when the
   * service is stopped, or paused on another playlist, so it does not interrupt this playlist's
   * own playback; the request is cleared either way.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              audioCacheService,
              R.layout.podcast_list_row_podcast24840));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCache(audioCacheService);
        }
      }
    }

    restoreScrollPosition();

    // If audioService is null, we'll wait for the ServiceConnection to auto-start it.
    if (playlist != null  &&  audioService != null) {
      if (autoPlayTrack >= 0) {
        // Example: autoPlayTrack 2 with the service paused on this same playlist plays nothing,
        // and the 2 is dropped.
        boolean playingSomething = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            ||  (audioService.isPaused()
                &&  !playingSomething)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean playingSomething = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            ||  (audioService.isPaused()
                 &&  !playingSomething)) {
          playTrack(0);
        }
      } else {
        return;
      }

      autoPlayPending = false;
    }
  }

  /**
   * Yields SEQUENTIAL: the branch that consults the playlist or the service runs only when the
   * starting value is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Reads the first fully visible row saved by saveScrollPosition in this activity's own
   * preferences, defaulting to the top row.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the playlist's playback state name and current index beside the scroll index.
   */
  private void saveScrollPosition() {
    if (layoutManager == null) {
      return;
    }

    int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    // NO_POSITION, as with an empty list or no row fully visible, is stored as 0.
    if (listPosition == RecyclerView.NO_POSITION) {
      listPosition = 0;
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", listPosition);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True only when the service is bound and holds the same playlist as this activity.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    boolean canWriteSettings;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    } else {
      // Don't need WRITE_SETTINGS permission if we're below version 23.
      canWriteSettings = true;
    }

    return canWriteSettings;
  }

  /**
   * Counts a device as a phone unless it reports PHONE_TYPE_NONE, as devices without a voice radio
   * do; a missing TelephonyManager also counts as a phone.
   */
  private boolean isPhoneDevice() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh action view now if the menu item exists, else defers through
   * progressPending; that flag is saved so the spinner comes back after recreation.
   */
  private void startRefreshProgress() {
    progressPending = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      progressPending = true;
    }
  }

  /**
   * Opens the episode screen for a tapped row through AdLoader.showInterstitial;
   * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing episode screen, and the playlist
   * goes through the static holder.
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    Intent intent = new Intent(this, Podcast24840_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast24840_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  @Override
  protected final void applyThemeColors(int color, int index) {
    // -1 means no colour was given, so the previous accent stays.
    if (color != -1) {
      this.accentColor = color;
    }
  }

  /**
   * Builds the long-press menu for one row. Group ids name the action and the item id carries the
   * row position, which onContextItemSelected decodes: 11 download and play, 12 download, 13
   * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without
   * a bound cache service only share can be offered.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null  ||  !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (audioCacheService != null) {
      // Remote items not yet cached get download and stream choices; local or cached items, and
      // rows whose item is null, fall to the play branch below.
      if (item != null
          &&  item.isRemote()
          &&  !item.isLocalFile()
          &&  !audioCacheService.isCached(item.uri)) {
        if (downloadMenuEnabled) {
          CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
          // Downloading is offered unless the item is queued, downloading, downloaded or playing;
          // download-and-play is also withheld while it streams.
          boolean mayDownload
              = status != CacheItem.CacheStatus.QUEUED
                &&  status != CacheItem.CacheStatus.DOWNLOADING
                &&  status != CacheItem.CacheStatus.DOWNLOADED
                &&  status != CacheItem.CacheStatus.PLAYING;

          if (mayDownload) {
            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
              menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            }

            menu.add(12, position, 0, R.string.audio_context_menu_download);
          }
        }

        if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
        // Streaming is offered unless the item is already streaming, downloading, downloaded or
        // playing.
        boolean mayStream
            = status != CacheItem.CacheStatus.STREAMING
              &&  status != CacheItem.CacheStatus.DOWNLOADING
              &&  status != CacheItem.CacheStatus.DOWNLOADED
              &&  status != CacheItem.CacheStatus.PLAYING;

        if (mayStream) {
          menu.add(14, position, 0, R.string.audio_context_menu_stream);
        }

        // Pause, stop and rewind in this branch consult the live service state.
        boolean isPlayingSomething = audioService != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isPlayingItem = isPlayingSomething  &&  playlist.isCurrentIndex(position);
        if (isPlayingItem  &&  audioService.isPlaying()) {
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }

        // Rewind needs a position past 0 for the current item, or a saved position for any other
        // item.
        if (isPlayingItem  &&  (audioService.isPlaying()  ||  audioService.isPaused())) {
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          if (audioService != null  &&  audioService.getPosition() > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        } else if (audioCacheService.getProgress(item.uri) > 0) {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      } else {
        boolean isPlayingSomething = audioService != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isPlayingItem = isPlayingSomething  &&  playlist.isCurrentIndex(position);
        // This branch reads the playlist's copied playback state rather than asking the service.
        AudioService.PlaybackState state = playlist.playbackState;
        // Play is offered unless this very row is the one playing.
        if (!isPlayingItem  ||  state != AudioService.PlaybackState.Playing) {
          menu.add(15, position, 0, R.string.audio_context_menu_play);
        }

        if (isPlayingItem) {
          if (state == AudioService.PlaybackState.Playing
              ||  state == AudioService.PlaybackState.Preparing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }

          if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          }

          if (audioService != null  &&  audioService.getPosition() > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        } else if (item != null  &&  audioCacheService.getProgress(item.uri) > 0) {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }

        if (item != null  &&  audioCacheService.isCached(item.uri)) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
    }

    // Share comes last and is added even when the cache service is not bound.
    if (contextShareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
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
    return getString(R.string.Podcast24840_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return adGate.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    // Loads the banner into the content ad layout after the base class's own ads.
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the WRITE_SETTINGS screen: if the permission is now granted and a request is still
    // pending, the storage-permission step runs; otherwise the pending pair is dropped.
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1
            &&  pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View clickedView) {
    if (clickedView != null) {
      int id = clickedView.getId();
      // Play hands the playlist to the service and asks it to play the current index, or 0 without
      // a playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24840.this, audioService.getClass());
          intent.putExtra(
              "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
              (playlist != null)  ?  playlist.getCurrentIndex() : 0);
          intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
          startService(intent);

          Analytics.logEvent("Podcast", "Play", "Podcast24840");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24840.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Podcast24840.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go through the service while it plays this playlist; otherwise only
        // the local cursor moves and the list redraws.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast24840.this, audioService.getClass());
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
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Podcast24840.this, audioService.getClass());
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
      } else if (id == R.id.indicator_shuffle) {
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, one track, all tracks, then back to OFF, with a toast for each step; a
        // missing playlist counts as OFF.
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int menuItemId = item.getItemId();
    // An item id of -1 names no row, so the base class handles it.
    if (menuItemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    switch (groupId) {
      case 6:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(menuItemId);
          if (trackItem != null) {
            // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            pendingTrackInfoItem = trackItem;
            showDialog(TRACK_INFO_PROGRESS_DIALOG);
          }
        }

        break;

      case 1:
        // WRITE_SETTINGS is checked first and storage permission second; either step may detour
        // through a dialog and resume later.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, menuItemId);
          } else {
            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, menuItemId);
          }
        }
        break;

      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, menuItemId);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, menuItemId);
          }
        }
        break;

      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, menuItemId);
          } else {
            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, menuItemId);
          }
        }
        break;

      case 4:
        if (contextShareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(menuItemId);
            if (track != null) {
              String whatText = describeTrack(track);
              if (whatText.length() == 0) {
                whatText = getString(R.string.listening_to, AppUtils.getAppName(this, playerIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, whatText);
            } else {
              Toast.makeText(
                  this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case 11:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(menuItemId);
          if (trackItem != null  &&  trackItem.isRemote()  &&  !trackItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            // The PendingIntent plays this row and is handed to the cache service as the autoplay
            // action; without a bound cache service the same request goes to it by intent.
            PendingIntent autoPlayIntent = createPlayPendingIntent(
                this,
                playlist,
                menuItemId,
                trackItem.title,
                requestCode);
            if (autoPlayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownloadWithAutoplay(trackItem.uri, false, true, autoPlayIntent);
              } else {
                Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
              }

              Analytics.logEvent("Podcast", "Play", "Podcast24840");
            } else {
              Toast.makeText(
                  this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }

        break;

      case 12:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(menuItemId);
          if (trackItem != null  &&  trackItem.isRemote()  &&  !trackItem.type.isLiveStream()) {
            // Without a bound cache service the download is requested by intent with autoplay off.
            if (audioCacheService == null) {
              Intent intent = new Intent(
                  "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.startDownload(trackItem.uri, false);
            }
          }
        }

        break;

      case 13:
        if (playlist != null  &&  audioCacheService != null) {
          AudioItem trackItem = playlist.getItem(menuItemId);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }

        break;

      case 14:
      // Stream and play both go through playTrack.
      case 15:
        playTrack(menuItemId);

        Analytics.logEvent("Podcast", "Play", "Podcast24840");
        break;

      case 16:
        // Pause and stop act only on the row the service is on within this playlist.
        if (audioService != null  &&  playlist != null
            &&  playlist.isSamePlaylist(audioService.getPlaylist())
            &&  playlist.isCurrentIndex(menuItemId)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24840.this, audioService.getClass());
          startService(intent);
        }

        break;

      case 17:
        if (audioService != null  &&  playlist != null
            &&  playlist.isSamePlaylist(audioService.getPlaylist())
            &&  playlist.isCurrentIndex(menuItemId)) {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent intent = new Intent(audioService.getStopAction(), null, Podcast24840.this, audioService.getClass());
          startService(intent);
        }

        break;

      case 18:
        if (audioService != null  &&  playlist != null) {
          boolean needRefresh = false;
          // Rewind on the current row seeks the player to 0 and clears the saved position; on any
          // other row it only clears the saved position, which needs the cache service.
          boolean playingSelectedTrack
              = playlist.isSamePlaylist(audioService.getPlaylist())
                &&  playlist.isCurrentIndex(menuItemId);
          if (playingSelectedTrack) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
            }

            needRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
            needRefresh = true;
          }

          if (needRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

        break;

      case 19:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(menuItemId);
          if (trackItem != null) {
            // Delete goes by intent when the cache service is not bound.
            if (audioCacheService == null) {
              Intent intent = new Intent(
                  "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
              startService(intent);
            } else {
              audioCacheService.deleteItem(trackItem.uri);
            }
          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every handled group consumes the event.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Receivers are registered with this local manager in onStart and removed in onStop.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Podcast24840_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean activityShowingTrackInfo;
    // Restores the track info state; an item still pending means the info flow was in progress,
    // which also counts as showing for the load age chosen below.
    if (savedInstanceState != null) {
      activityShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = activityShowingTrackInfo;
      // Key spelled exactly as onSaveInstanceState writes it.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        activityShowingTrackInfo = true;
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

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      activityShowingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded from its saved file and arrives
    // by broadcast, while a plain playlist is built here from the resource arrays and shown at
    // once; when the manager is busy only the flags are set, and the spinner shows during an
    // expand.
    if (!Podcast24840_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Podcast24840_track_types,
          R.array.Podcast24840_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Accepts a saved playlist up to one day old (86,400,000 ms), or passes 0 while the track
        // info dialog is up or being fetched.
        loadPlaylist((!showingTrackInfo  &&  !activityShowingTrackInfo)  ?  DateUtils.DAY_IN_MILLIS  :  0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24840/podcast_playlist_407387_214224_24840";
        Playlist.PlaylistExpander loaded = expander.fromResources(
            this,
            R.array.Podcast24840_track_files,
            R.array.Podcast24840_track_titles,
            R.array.Podcast24840_track_descriptions,
            R.array.Podcast24840_track_types);
        loaded.source = Playlist.PlaylistSource.MANUAL;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840_Episode";
        playlist = loaded.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Podcast24840_track_types,
            R.array.Podcast24840_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Podcast24840_PlaylistManager.isExpanding(this)) {
        // Show the refresh progress if we're expanding the playlist.
        startRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  /**
   * Ids 2 and 3 are managed-dialog ids, a set separate from the permission request codes that
   * share those numbers.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Kept in trackInfoView so onPrepareDialog can refill it each time the dialog is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog dialog
            = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
            .create();

        return dialog;

      case TRACK_INFO_PROGRESS_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops a running fetch, forgets the pending item and removes the dialog so the
        // next show builds it afresh.
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
              }
            });

        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // With the share action enabled the share item is pinned to the action bar with its icon;
    // otherwise it is removed.
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set; a spinner deferred before the
    // menu existed starts now.
    refreshMenuItem = null;
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // Start progress if pending.
      if (progressPending) {
        startRefreshProgress();
      }
    } else {
      menu.removeItem(R.id.refresh);
    }

    // Finishes through the base class's createOptionsMenu with the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Stops a running track info fetch and drops references; services and receivers were already
   * released in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Each item either acts and sets handled, or leaves an intent that is started below; the base
   * class sees the item only when neither happened.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent = null;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:
        // Go to current track opens the episode screen only while the service is on this playlist
        // with a current index; otherwise a toast says there is none.
        if (playlist != null  &&  audioService != null) {
          boolean playingSomething = playlist.isSamePlaylist(audioService.getPlaylist());
          int track = playlist.getCurrentIndex();
          if (playingSomething  &&  track != -1) {
            intent = new Intent(this, Podcast24840_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", track);
            Podcast24840_PlaylistManager.setCurrentPlaylist(playlist);
          }
        }

        if (intent == null) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }

        break;

      case R.id.shuffle_mode_on: {
        break;
      }

      case R.id.shuffle_mode_off: {
        break;
      }

      // Saves the scroll position before refreshing so the list returns to the same row when the
      // expanded playlist arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();

        Analytics.logEvent("Podcast", "Refresh", "Podcast24840");
        handled = true;
        break;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      // Share prefers the service's now-playing text plus the current item's URI; without an
      // active service it describes the playlist's current item, and it falls back to the app
      // name.
      case R.id.share: {
        String whatText = "";
        if (audioService != null  &&  audioService.isActive()) {
          String currentTrackText = audioService.getNowPlayingText();
          boolean gotTrackInfo
              = (currentTrackText != null)
                &&  (currentTrackText.length() > 0)
                &&  !currentTrackText.equals(getString(R.string.no_track));

          // A now-playing text equal to the no_track string counts as no text.
          if (gotTrackInfo) {
            whatText = getString(R.string.listening_to, currentTrackText);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (whatText.length() > 0) {
              whatText += " ";
            }

            whatText += currentItem.uri;
          }
        } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
          whatText = describeTrack(playlist.getCurrentItem());
        }

        if (whatText.length() == 0) {
          whatText = getString(R.string.listening_to, AppUtils.getAppName(Podcast24840.this, playerIndex));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, whatText);
        break;
      }

      default:
        break;
    }

    if (handled) {
    } else if (intent != null) {
      startActivity(intent);
      handled = true;
    }

    return handled  ||  super.onOptionsItemSelected(item);
  }

  /**
   * Saving on every pause keeps the scroll position when the user leaves the screen.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the fetch
   * that will fill them.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG: {
        // Nothing to fill when the dialog is not meant to be visible or was never inflated.
        if (!showingTrackInfo  ||  trackInfoView == null) {
          break;
        }

        View infoSection = null;
        View infoLine = null;
        TextView textView = null;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String titleText
              =  (trackInfoTitle != null  &&  trackInfoTitle.length() > 0)
                  ?  trackInfoTitle
                  :  getString(R.string.track_has_no_title);

          textView.setText(titleText);
        }

        // Each section below shows its heading, divider and text only when its field is non-empty,
        // and hides all three otherwise.
        infoSection = trackInfoView.findViewById(R.id.artist_heading);
        infoLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
          if (infoSection != null) {
            infoSection.setVisibility(View.VISIBLE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (infoSection != null) {
            infoSection.setVisibility(View.GONE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        infoSection = trackInfoView.findViewById(R.id.album_heading);
        infoLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
          if (infoSection != null) {
            infoSection.setVisibility(View.VISIBLE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (infoSection != null) {
            infoSection.setVisibility(View.GONE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        infoSection = trackInfoView.findViewById(R.id.year_heading);
        infoLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
          if (infoSection != null) {
            infoSection.setVisibility(View.VISIBLE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (infoSection != null) {
            infoSection.setVisibility(View.GONE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        infoSection = trackInfoView.findViewById(R.id.shoutcast_heading);
        infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
          if (infoSection != null) {
            infoSection.setVisibility(View.VISIBLE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (infoSection != null) {
            infoSection.setVisibility(View.GONE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        infoSection = trackInfoView.findViewById(R.id.description_heading);
        infoLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
          if (infoSection != null) {
            infoSection.setVisibility(View.VISIBLE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Posted so the scroll runs after layout; trackInfoScrollY is the restored value, or 0
            // for a newly fetched track.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                      }
                    });
            }
          }
        } else {
          if (infoSection != null) {
            infoSection.setVisibility(View.GONE);
          }

          if (infoLine != null) {
            infoLine.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        break;
      }

      case TRACK_INFO_PROGRESS_DIALOG: {
        final AudioItem item = pendingTrackInfoItem;
        if (item == null) {
          // With no item to fetch, the dismissal is posted rather than done inside this callback.
          if (handler != null) {
            handler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                  }
                });
          }
        } else if (item.type.isLiveStream()) {
          // Live streams fetch stream info unless this URL failed last time, in which case the
          // dialog opens at once without stream info.
          if (isNewBadHtml(item.uri)) {
            pendingTrackInfoItem = item;

            Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
              @Override
              public void onError(String urlString, int errorCode) {
                // Records the failing URL so the next request for it skips the fetch.
                lastBadHtml = urlString;
              }

              @Override
              public void onTrackInfo(TrackInfo2 info) {
                showTrackInfo(item, info);
              }
            };
            Downloader downloader = new Downloader(callback);
            trackInfoTask = downloader;
            downloader.execute(item.uri);
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
              showTrackInfo(item, info);
            }
          };
          // Bundled assets are opened from the playlist's folder: folder "F" and URI "a.mp3" open
          // "F/a.mp3", and with no folder the URI alone is used.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              String trackId = item.uri;
              String albumPath = playlist != null ? playlist.folder : null;
              String archiveUrl = albumPath != null  &&  !"".equals(albumPath)  ?  albumPath + "/" + trackId  :  trackId;
              assetTask.execute(getAssets().openFd(archiveUrl));
            } catch (IOException e) {
              // If the asset cannot be opened, the info dialog still shows, with the episode title
              // and description only.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        setTrackInfo(item, null);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                      }
                    });
              }
            }
          } else {
            // Any other item is treated as remote and fetched by its URL.
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            trackInfoTask = remoteTask;
            remoteTask.execute(item.uri);
          }
        }

        break;
      }

      default:
        break;
    }
  }

  /**
   * Shows go-to-current-track only while the service is on this playlist with a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null) {
      boolean enabled = false;
      if (playlist != null  &&  audioService != null) {
        boolean playingSomething = playlist.isSamePlaylist(audioService.getPlaylist());
        int track = playlist.getCurrentIndex();
        if (playingSomething  &&  track != -1) {
          enabled = true;
        }
      }

      gotoItem.setVisible(enabled);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Maps request codes 1 to 3 back to a sound type and sets it if the first result is granted; an
   * empty result counts as denied. The pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults) {
    boolean granted = grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED;
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST:
        if (granted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case NOTIFICATION_PERMISSION_REQUEST:
        if (granted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case ALARM_PERMISSION_REQUEST:
        if (granted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Back from a stopped state, an expandable playlist is refreshed according to the manager's
   * stored status: an expanded one is expanded again, a saved one reloaded with a one-day maximum
   * age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();

      PlaylistStatus status = Podcast24840_PlaylistManager.readStatus(this);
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
   * Flags a configuration change in progress; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info and refresh state that onCreate reads back; the scroll offset is captured
   * only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo  &&  trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Read again on each start so changes made on the preferences screen apply.
    playMode = PodcastPreferences.getPlayMode(this);

    // Bind to the audio service if not already bound.
    if (!audioBound  &&  !audioBindRequested) {
      // The START intent with player type 2 binds and, through BIND_AUTO_CREATE, creates the audio
      // service if needed.
      audioBindRequested = true;
      Intent intent = new Intent(
          "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound  &&  !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent(
          "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
          null,
          getApplicationContext(),
          AudioCacheService.class);
      // The cache service is started as well as bound, so unbinding in onStop does not by itself
      // end it; BIND_IMPORTANT raises its priority while bound.
      startService(intent);

      bindService(
          intent,
          audioCacheServiceConnection,
          Context.BIND_AUTO_CREATE
              | Context.BIND_IMPORTANT
      );
    } else if (cacheBound  &&  audioCacheService != null) {
      // When already bound, the cache files are selected and merged again in the same order as on
      // connect.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24840_cache.dat");
    }

    // Each receiver is created and registered once per start; onStop unregisters it and nulls the
    // field so the next start registers a new one.
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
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

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable  &&  !Podcast24840_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (audioBound) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    // The adapter drops its cache before the cache service is unbound, so rows stop reading from
    // it first.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache((CacheSnapshot) null);
    }

    // Runs before the field is nulled, so the save request receives the bound service.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    if (cacheBound) {
      unbindService(audioCacheServiceConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // View references are dropped so later lookups search the layout again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts; neither outcome
   * changes this screen.
   */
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
   * Applies playlists the manager service reports back after a load or an expand, and reacts to
   * its errors.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Check whether the service is playing this playlist (or none) before the playlist instance changes.
        boolean playingSomething =
            audioService != null
                &&  (audioService.getPlaylist() == null
                    ||  audioService.getPlaylist().isSamePlaylist(playlist));
        // Each arriving playlist gets repeat off and the activity's shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Podcast24840_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Relinks before the list refresh so the adapter shows the service's current index and
          // state, then saves the result.
          relinkPlaylist(playlist);
          refreshList();
          savePlaylist();

          // Computed before the swap, so a service holding the old instance, or nothing, receives
          // the new one.
          if (playingSomething) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved playlist, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Check whether the service is playing this playlist (or none) before the playlist instance changes.
        boolean playingSomething =
            audioService != null
                &&  (audioService.getPlaylist() == null
                    ||  audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Podcast24840_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          relinkPlaylist(playlist);
          // Not saved here, since the expand request already asked the manager to save afterwards.
          refreshList();

          if (playingSomething) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshProgress();
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Do nothing.
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String descriptionText
            = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
        if (descriptionText != null) {
          // valueOf throws IllegalArgumentException for a string that is not one of the constant
          // names.
          PlaylistStatus status = PlaylistStatus.valueOf(descriptionText);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Keeps the list in step with the cache service's broadcasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Update the adapter.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
          ||  "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uriString
            = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (uriString != null  &&  uriString.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(uriString);
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String uriString
            = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (uriString != null  &&  uriString.length() > 0) {
          // Only deletions of this playlist's episodes are announced.
          if (playlist != null  &&  playlist.indexOfUri(uriString) != -1) {
            Toast.makeText(
                Podcast24840.this,
                R.string.downloaded_file_deleted,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        // Only the two cache files this screen selects trigger a new reconciliation and redraw.
        if (filename != null
            && (filename.equals("audio_cache.dat")
                || filename.equals("Podcast24840_cache.dat"))) {
          startCacheStatusTask();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Do nothing
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage
            = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if (errorMessage != null  &&  errorMessage.length() > 0) {
          Toast.makeText(
              Podcast24840.this,
              errorMessage,
              Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Reacts to player broadcasts only while the service is on this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
      if (!isPlayingThisPlaylist) {
        return;
      }

      if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

        // Update the adapter.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position arrives in milliseconds; a missing extra reads as 0.
          int secs = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          seekBar.setProgress(secs);
          setCurrentTimeText(TimeFormatter.format(secs));
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

        if (error != null) {
          // Player errors replace the title text, which is saved across recreation.
          setStatusText(error);
        }
      }
    }
  }

  // Brings the cache entries of the playlist in line with the files on disk and the player state.
  final class CacheStatusTask extends AsyncTask {
    /**
     * Runs off the main thread and reads the playlist and the audio service directly and the cache
     * service once, at the start. It returns whether any cache entry changed, boxed as a Boolean
     * for onPostExecute. Each loop checks isCancelled so onStop can end it early.
     */
    @Override
    protected Object doInBackground(Object... args) {
      AudioCacheService audioCacheService = Podcast24840.this.audioCacheService;
      boolean changed = false;
      if (playlist != null  &&  audioCacheService != null) {
        // Without external storage every cached file is treated as missing.
        boolean usingExternalStorage = StorageUtils.isExternalStorageAvailable();
        boolean autoDownload = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean playingSomething =
              playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service is on another playlist, items are compared with an empty item instead
          // of the service's current one.
          AudioItem currentTrack
              = playingSomething
              ?  audioService.getCurrentItem()
              :  AudioItem.empty();

          int total = playlist.size();
          for (int i = 0; i < total  &&  !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String itemId = item.uri;
            boolean itemIsCurrent = item.isSameAs(currentTrack);
            if (audioCacheService.isCached(itemId)) {
              CacheItem cacheItem = audioCacheService.getItem(itemId);
              // An entry marked available whose file is gone is marked unavailable.
              if (cacheItem.available) {
                boolean cacheFileExists = usingExternalStorage  &&  cacheFileExists(cacheItem.fileName);
                if (!cacheFileExists) {
                  audioCacheService.setAvailable(itemId, false);
                  changed = true;
                }
              } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                // A downloaded entry not marked available becomes available again if its file
                // exists, else its status resets to NONE.
                boolean cacheFileExists = usingExternalStorage  &&  cacheFileExists(cacheItem.fileName);
                if (cacheFileExists) {
                  audioCacheService.setAvailable(itemId, true);
                } else {
                  audioCacheService.setStatus(itemId, CacheItem.CacheStatus.NONE);
                }

                changed = true;
              }

              CacheItem.CacheStatus itemStatus = cacheItem.status;
              // Queued entries start downloading here only when StorageUtils allows downloads and
              // the item is remote and not a live stream.
              if (autoDownload
                  &&  itemStatus == CacheItem.CacheStatus.QUEUED) {
                if (item.isRemote()  &&  !item.type.isLiveStream()) {
                  audioCacheService.startDownload(item.uri, false);
                }
              } else if ((itemStatus == CacheItem.CacheStatus.PLAYING
                  ||  itemStatus == CacheItem.CacheStatus.STREAMING)
                  &&  (!playingSomething  ||  !itemIsCurrent)) {
                // An entry still marked playing or streaming that the player is not on is set to
                // STOPPED.
                audioCacheService.setStatus(itemId, CacheItem.CacheStatus.STOPPED);
                changed = true;
              }
            }

            // The current item's entry mirrors the player: STREAMING or PLAYING while playing,
            // PAUSED while paused; any other player state leaves the entry as it is.
            if (playingSomething  &&  itemIsCurrent) {
              CacheItem.CacheStatus status;
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  status = CacheItem.CacheStatus.STREAMING;
                } else {
                  status = CacheItem.CacheStatus.PLAYING;
                }
              } else if (audioService.isPaused()) {
                status = CacheItem.CacheStatus.PAUSED;
              } else {
                continue;
              }

              audioCacheService.setStatus(itemId, status);
              changed = true;
            }
          }
        } else {
          // Without the audio service only the file checks run, and player-related statuses are
          // left alone.
          int total = playlist.size();
          for (int i = 0; i < total  &&  !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String itemId = item.uri;
            if (audioCacheService.isCached(itemId)) {
              CacheItem cacheItem = audioCacheService.getItem(itemId);
              if (cacheItem.available) {
                boolean cacheFileExists = usingExternalStorage  &&  cacheFileExists(cacheItem.fileName);
                if (cacheFileExists) {
                  continue;
                }

                audioCacheService.setAvailable(itemId, false);
              } else {
                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                  continue;
                }

                boolean cacheFileExists = usingExternalStorage  &&  cacheFileExists(cacheItem.fileName);
                if (cacheFileExists) {
                  audioCacheService.setAvailable(itemId, true);
                } else {
                  audioCacheService.setStatus(itemId, CacheItem.CacheStatus.NONE);
                }
              }

              changed = true;
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      // A cancelled run skips the redraw, and so does a run that changed nothing.
      Boolean changed = (Boolean) result;
      if (!isCancelled()  &&  changed  &&  recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Storage permission request codes, also used as the pending sound type;
   * onRequestPermissionsResult maps them back to RingtoneManager types.
   */
  private static final int RINGTONE_PERMISSION_REQUEST = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int ALARM_PERMISSION_REQUEST = 3;
  /**
   * Managed-dialog ids, separate from the permission request codes above even where the numbers
   * match.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
  /**
   * Request code for returning from the system WRITE_SETTINGS screen.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
}
