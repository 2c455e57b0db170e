/*
 * Runs a podcast episode list screen. It shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and turns row taps, context menu choices and
 * options menu items into intents or direct calls on those services. The playlist is built
 * straight from resource arrays, or, when those arrays make it expandable, comes from a playlist
 * manager service that loads, expands and saves it and reports back by local broadcast. onStart
 * binds both services and registers four local receivers, and onStop saves, unbinds and
 * unregisters, so the service fields are usable only between a connection arriving and onStop. A
 * background CacheSyncTask reconciles each item's cache state with the files on storage and with
 * the player, and the track info dialog is filled by async info tasks through prepareTrack.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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

@SuppressWarnings("ConstantConditions")
public class Podcast24845 extends AndromoActivity implements View.OnClickListener,
    EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {


  /**
   * Assigned in onCreate before any service is bound. The service connections, receivers and
   * playTrack all read its adapter, which refreshList creates the first time it runs with a view
   * present.
   */
  protected RecyclerView recyclerView;
  /**
   * Used by saveScrollPosition and restoreScrollPosition to persist and restore the first fully
   * visible row under the "listIndex" preference.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Last text passed to setStatusText. It is saved under "StatusText" and reapplied in onCreate so
   * an error message survives recreation.
   */
  private String statusText;
  /**
   * Taken from the binder in audioConnection and cleared in onDestroy. It stays null until the
   * connection arrives, so every use is guarded by a null check or by isPlayingThisPlaylist.
   */
  private AudioService audioService;
  /**
   * Options menu item whose action view is expanded while a playlist refresh runs. It is null
   * before the menu exists or when the refresh item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress made while refreshMenuItem was still null.
   * onCreateOptionsMenu replays it once the item exists, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;

  /**
   * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
   * and it is saved in instance state.
   */
  private boolean needRefreshAction;

  /**
   * True when the resource arrays describe a playlist that the manager service must expand. It
   * decides between loading and building in onCreate, re-expanding or reloading in onRestart, and
   * saving in onStop.
   */
  private boolean playlistExpandable;
  private boolean retainedInstance;
  /**
   * When set and no explicit autoPlayTrack is pending, track 0 is played once both the playlist
   * and the audio service are ready. Both refreshList and audioConnection clear it after acting.
   */
  private boolean autoPlayPending;
  /**
   * Set when the audio connection arrives and cleared on unbind or disconnect. Together with
   * audioServiceStarted it keeps onStart from binding twice.
   */
  private boolean audioServiceBound = false;
  /**
   * Set as soon as a bind is requested, before the connection arrives, so a second onStart or
   * playTrack does not issue another bind meanwhile. onStop resets it with the bound flag.
   */
  private boolean audioServiceStarted = false;
  /**
   * Same pair of flags for the cache service. The started flag also guards the startService call
   * in onStart.
   */
  private boolean audioCacheBound;
  private boolean audioCacheStarted;
  /**
   * True while the track info dialog is open. Its OK and cancel handlers clear it, it is saved
   * across recreation, and onCreate loads the playlist with a zero max age while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Text shown in the track info dialog's sections. prepareTrack fills these fields,
   * onPrepareDialog hides any section whose value is null or empty, and all of them are saved in
   * instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the view while
   * the dialog shows, and onPrepareDialog scrolls back to it after filling the description.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched. The context menu sets it before showing dialog 3.
   * prepareTrack, the progress dialog's cancel handler and a failed asset open clear it. It is
   * saved so a recreated activity fetches again.
   */
  AudioItem pendingTrackItem;
  /**
   * The info task in flight, kept so the progress dialog's cancel handler and onDestroy can cancel
   * it. It is nulled when the task delivers its result through prepareTrack.
   */
  TrackInfoTask currentTask;
  /**
   * Volatile because info task callbacks may read it off the main thread. isNewBadHtml compares a
   * stream uri against it, and a stream whose uri equals it gets no info fetch.
   */
  volatile String lastBadHtml;
  /**
   * Passed to AppUtils.getAppName to build the fallback share text when there is nothing to
   * describe.
   */
  int selectedId = -1;
  /**
   * Context menu group and item index waiting for a permission step. A value of -1 means none is
   * waiting. Both values are reset together after every grant, refusal or cancel.
   */
  private int pendingPermissionGroup = -1;
  private int pendingPermissionRequest = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayMode playerMode = PlayMode.STREAM;
  /**
   * Playlist shown in the list. It is replaced by the manager's playlist on load or expand, or by
   * the service's own instance when both describe the same playlist.
   */
  private Playlist playlist;
  private CacheSnapshot cacheSnapshot;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Most recently started cache sync. onStop cancels it, and each service connection or LOADED
   * broadcast replaces it with a new task.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Last position reported through onPositionChanged. A value of -1 never overwrites it.
   */
  private int lastPosition;
  /**
   * Created on first use and then reused by setRepeatMode, so repeated taps update one toast
   * instead of making a new one each time.
   */
  private Toast trackToast = null;
  private int seekPositionX = -536870913;
  private int seekPositionY = -536870913;
  /**
   * While these flags are false, context menu groups 1, 2 and 3 in onContextItemSelected do
   * nothing.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Gates the share entry (group 4) in the item context menu and its handler. shareMenuEnabled
   * gates the share item in the options menu.
   */
  private boolean shareContextEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility the blink runnable applies on its next run. It flips after every run.
   */
  private boolean blinkVisible = false;
  /**
   * Looked up lazily by setStatusText. playTrack and onStop null it so the next call finds the
   * view again.
   */
  private TextView trackTitleView;
  /**
   * Created on the thread that builds the activity, the main thread. Info task callbacks post
   * dialog changes through it so they run there.
   */
  private final Handler handler = new Handler();
  private View trackInfoView;
  /**
   * Static, so it is shared by every instance. It gates the download entries in the item context
   * menu.
   */
  private static boolean downloadEnabled = true;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index read from the "AutoPlayTrack" launch extra, or -1 for none. It is played once when
   * the list and service are ready and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Shared by every instance of this screen. shouldShowAds asks it whether ads may show.
   */
  private static final AndromoActivity.AdGate adGate;

  static {
    adGate = new AndromoActivity.AdGate();
  }

  /**
   * Set from the binder in cacheConnection and nulled in onStop after unbinding. Cache-dependent
   * menu entries and actions check it for null.
   */
  private AudioCacheService audioCacheService;

  /**
   * Ends the refresh indicator started by showRefreshAction and drops any deferred request, so a
   * later onCreateOptionsMenu does not expand the item again. It runs after an expansion finishes
   * or fails and in onStop.
   */
  private void clearProgressAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * setCurrentPlaylist runs before startService so the playlist is already in place when the SAVE
   * request naming the JSON file is sent. The manager answers with a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist() {
    Intent save_intent = new Intent(
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.action.SAVE",
        null, this, Podcast24845_PlaylistManager.class
    );
    save_intent
        .putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24845_playlist.json");
    Podcast24845_PlaylistManager.setCurrentPlaylist(playlist);
    startService(save_intent);
  }

  /**
   * Wraps buildPlayIntent in a service PendingIntent. With flags 0, the platform hands back an
   * existing PendingIntent that has the same intent and request code along with its old extras, so
   * callers pass a fresh code from RequestCodes.next() for each track.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                               String title, int requestCode) {
    Intent play_intent = buildPlayIntent(context, playlist, trackIndex, title);
    return PendingIntent.getService(context, requestCode, play_intent, 0);
  }

  /**
   * Builds a PLAY request for AudioService carrying the track index, player type 2, the playlist
   * id when there is a playlist, the manager's action prefix, and the title only when it is
   * non-empty. A nested PendingIntent holds a LOAD request for the playlist file, with its own
   * request code.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                        String title) {
    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
        context, AudioService.class);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast24845_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
    }
    Intent loadIntent = Podcast24845_PlaylistManager
        .createLoadIntent(context, "Podcast24845_playlist.json");
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }

  /**
   * Builds share text from an item's metadata. Example: title "Grace", no album, artist "Smith",
   * year present gives "Grace (Smith, <abbreviated date>) " followed by the uri. With no title the
   * uri alone is used. A null item, or one with no title and no uri, leaves an empty string. The
   * result always passes through the listening_to template.
   */
  private String formatNowPlaying(AudioItem item) {
    String fmt = "";
    if (item != null) {
      String title = item.title;
      // With no title the uri stands alone, and album, artist and year are ignored.
      if (title == null || title.length() <= 0) {
        String root = item.uri;
        if (root != null && root.length() > 0) {
          fmt = item.uri;
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.date;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        fmt = title;
        // The parentheses appear only when at least one of album, artist or year is non-empty.
        // Their parts are joined with ", " in that order.
        if (hasAlbum || hasArtist || hasYear) {
          fmt = title + " (";
          if (hasAlbum) {
            fmt += album;
            if (hasArtist) {
              fmt += ", " + artist;
            }
            if (hasYear) {
              // The date string goes through DateParser and is shown as an abbreviated date
              // without the time.
              fmt += ", " + DateUtils
                  .formatDateTime(this, DateParser.parse(year).getTime(),
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasArtist) {
            fmt += artist;
            if (hasYear) {
              fmt += ", " + DateUtils
                  .formatDateTime(this, DateParser.parse(year).getTime(),
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasYear) {
            fmt += DateUtils
                .formatDateTime(this, DateParser.parse(year).getTime(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          fmt += ")";
        }
        // The title is non-empty on this branch, so a single space always separates the text from
        // the uri.
        if (fmt.length() > 0) {
          fmt += " ";
        }
        fmt += item.uri;
      }
    }
    return getString(R.string.listening_to, fmt);
  }

  /**
   * Sends a LOAD request for the playlist JSON along with a maximum age in milliseconds. onCreate
   * passes one day, or 0 while track info is pending, and onRestart passes one day. The answer
   * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
   * playlist instead.
   */
  private void loadPlaylist(long maxAge) {
    Intent load_by_id_intent = new Intent(
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.action.LOAD", null,
        this, Podcast24845_PlaylistManager.class
    );
    load_by_id_intent
        .putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24845_playlist.json");
    load_by_id_intent
        .putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
    startService(load_by_id_intent);
  }

  /**
   * Shows a two-button dialog. The click listener gets the pressed button in which, and the cancel
   * listener covers back or outside dismissal, so callers reset pending state in both.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk,
                                 DialogInterface.OnCancelListener onCancel) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk)
        .setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
  }

  /**
   * Runs when an info task finishes. It clears the task and pending item at once, then on the main
   * thread removes progress dialog 3 and fills the fields before showing dialog 2. Because
   * removeDialog drops the cached dialog, the next showDialog(3) creates and prepares it again.
   */
  private void prepareTrack(final AudioItem item, final TrackInfo2 trackInfo) {
    currentTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // Both null and TrackInfo2.empty() take the plain branch, which shows only the
          // item's own title.
          if (null != trackInfo && trackInfo != TrackInfo2.empty()) {
            // Stream status is built one value per line: online or offline, current and unique
            // listeners, peak, maximum, then bitrate with no trailing separator. The title gets
            // the song title after a blank line when that song title is non-empty.
            String newline = System.getProperty("line.separator");
            trackInfoTitle =
                trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
            String status =
                getString(trackInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline;
            status +=
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners) + newline;
            status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
            status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
            status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = status;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blanked here, so onPrepareDialog hides those
          // sections. Only the title, the stream status and the description can show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A newly shown item starts at the top of the scroll view, unlike a restored dialog.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the playlist when present, and stores its enum name under
   * REPEAT_MODE in a private preferences file with a synchronous commit. A toast shows only for a
   * non-empty message, so the options menu passes null to change the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
    if (message != null && message.length() > 0) {
      if (trackToast == null) {
        trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (trackToast != null) {
        trackToast.setText(message);
        trackToast.show();
      }
    }
  }

  /**
   * Returns false for a null uri. Otherwise it returns true unless the uri equals lastBadHtml
   * exactly, and only then is a stream info fetch started.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Records what is waiting, then checks storage write permission, where 0 is PERMISSION_GRANTED.
   * Without it, the request uses the group as its request code, so onRequestPermissionsResult can
   * tell the groups apart, optionally after an explanation dialog. With it, the ringtone is set at
   * once and the pending state is cleared.
   */
  private void requestStoragePermission(final int group, final int request) {
    pendingPermissionGroup = group;
    pendingPermissionRequest = request;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != 0) {
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored group is reused as the request code because the dialog callback
                    // runs later than this method's arguments were in hand.
                    ActivityCompat.requestPermissions(Podcast24845.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingPermissionGroup);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionGroup = -1;
                    pendingPermissionRequest = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionRequest = -1;
              }
            }
        );
      } else {
        ActivityCompat
            .requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                group);
      }
    } else {
      // Groups map to the ringtone types understood by ringtoneTypeName: 1 is ringtone, 2 is
      // notification sound, and group 3 maps to type 4, alarm sound. Any other group does nothing.
      switch (group) {
        case 1:
          setRingtoneOfType(request, 1);
          break;
        case 2:
          setRingtoneOfType(request, 2);
          break;
        case 3:
          setRingtoneOfType(request, 4);
          break;
        default:
          break;
      }
      pendingPermissionGroup = -1;
      pendingPermissionRequest = -1;
    }
  }

  /**
   * The view is looked up lazily and cached. The text is stored first, so it is still saved when
   * the view is missing.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  // Hands the freshly loaded playlist to the audio service, keeping its current track in step.
  private static void syncServicePlaylist(Podcast24845 activity, Playlist loadedList) {
    // Runs only when the service exists and a list was loaded. If the service already has a
    // playlist, that playlist's current track and playback state are carried over to the loaded
    // list where they apply.
    if (activity.audioService != null && loadedList != null) {
      Playlist current = activity.audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        if (!current.matches((Object) activity.playlist)) {
          // The service holds a different playlist, so it is left unchanged and the method returns
          // before setPlaylist.
          if (!current.isSamePlaylist(loadedList)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The service's index is kept only if the loaded list has the same item at that
          // position. Otherwise the playing item is searched for by identity, then by uri. With
          // nothing playing, the index becomes -1 and no index is set.
          if (index == -1
              || !AudioItem.areSame(loadedList.getItem(index), activity.audioService.getCurrentItem())) {
            AudioItem nowPlaying = activity.audioService.getCurrentItem();
            if (nowPlaying != null) {
              index = loadedList.indexOf(nowPlaying);
              if (index == -1) {
                index = loadedList.indexOfUri(nowPlaying.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index the loaded list cannot hold, such as -1 or one past the end, leaves the
          // list's own current index as it was.
          if (loadedList.isValidIndex(index)) {
            loadedList.setCurrentIndex(index);
          }
        }
        // Playback state is copied from the service whenever the service had a playlist, whether
        // or not the two playlists matched.
        loadedList.playbackState = activity.audioService.getState();
      }
      activity.audioService.setPlaylist(loadedList);
      activity.audioService.playerType = 2;
    }
  }

  /**
   * Asks for system write-settings access first. OK opens the platform settings screen for this
   * package with request code 50, and onActivityResult then continues to the storage permission
   * step. Cancel or refusal clears the pending state.
   */
  private void requestWriteSettingsPermission(final int group, final int request) {
    pendingPermissionGroup = group;
    pendingPermissionRequest = request;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionGroup = -1;
                pendingPermissionRequest = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionGroup = -1;
            pendingPermissionRequest = -1;
          }
        }
    );
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid index, item not a live
   * stream, and a cellular radio when type is 1, the ringtone. The first failing check shows a
   * toast and returns. Only when all pass does SetRingtoneService get the item, the playlist
   * folder and the type.
   */
  private void setRingtoneOfType(final int listID, final int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(listID) ? playlist.getItem(listID) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(
                type)), Toast.LENGTH_LONG).show();
            return;
          } else if (!hasCellularRadio() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                item);
            intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                type);
            startService(intent);
            return;
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
  }

  /**
   * Moves the playlist to the track, hands the playlist to the service and starts a PLAY request.
   * Saved progress from the cache is added as SEEK_TO when it is 0 or more, so 0 seeks to the
   * start and -1 adds nothing. Nothing is sent when the adapter has no item at that index or the
   * service is not connected.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        play_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null) {
          int progress = audioCacheService.getProgress(item.uri);
          if (progress >= 0) {
            play_intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
          }
        }
        startService(play_intent);
        // Forces setStatusText to look the title view up again next time.
        trackTitleView = null;
        // The same play intent is used to bind when no connection exists yet, and
        // audioServiceStarted stops onStart from binding again before it arrives.
        if (!audioServiceBound) {
          audioServiceStarted = true;
          bindService(play_intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Maps the types passed to setRingtoneOfType to display names. Type 3 and any unknown value
   * throw IllegalArgumentException, so callers pass 1, 2 or 4 only.
   */
  private String ringtoneTypeName(int type) {
    switch (type) {
      case 1:
        return getString(R.string.ringtone);
      case 2:
        return getString(R.string.notification_sound);
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case 4:
        return getString(R.string.alarm_sound);
    }
  }

  /**
   * Builds a playlist from the expander settings with repeat off and the current shuffle mode, and
   * sets it as the manager's current playlist. It then sends EXPAND with the four resource array
   * ids, the JSON file name and a save-after-expanding flag. Progress shows until
   * PLAYLIST_EXPANDED or ERROR arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Podcast24845_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast24845/podcast_playlist_407387_214224_24845";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845_Episode";
    Playlist playlist = expander.build();
    Podcast24845_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast24845_track_files);
    intent
        .putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast24845_track_titles);
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast24845_track_descriptions);
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast24845_track_types);
    intent
        .putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24845_playlist.json");
    intent.putExtra(
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use, or updates its playlist and cache, then restores the saved
   * scroll row. If a track is pending it plays only when the service is stopped, or paused on
   * another playlist. Example: autoPlayTrack 3 with the service paused on this playlist plays
   * nothing, yet the 3 is still cleared.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
          R.layout.podcast_list_row_podcast24845));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCache(audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    boolean play = false;
    // The auto-play step is skipped until both the playlist and the service exist. audioConnection
    // handles the same pending values when the service connects later.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          play = true;
        }
        if (play) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          play = true;
        }
        if (play) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Returns SEQUENTIAL, because mode is given that value before the null test. Every playlist
   * built or loaded here therefore gets sequential order.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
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

  /**
   * Reads "listIndex" from this activity's private preferences, defaulting to row 0, and scrolls
   * to it when the layout manager exists.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int scroll = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scroll);
      }
    }
  }

  /**
   * When no row is fully visible the position is -1, which is stored as 0. The player state name
   * and current track index are saved alongside, and commit writes synchronously so the values are
   * on disk before onPause returns.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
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
   * True only when the service is connected, a playlist exists, and the service holds the same
   * playlist. Transport controls and service broadcasts are routed by this test.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below API 23 writing system settings needs no runtime grant, so the check passes without
   * asking Settings.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE blocks
   * setting a ringtone.
   */
  private boolean hasCellularRadio() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * If the menu item does not exist yet, the request is stored and replayed by
   * onCreateOptionsMenu. Otherwise the action view is expanded at once.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    // On connect, a non-empty service playlist that matches ours replaces our instance so both
    // share one current index and state. An empty or missing one is replaced by ours. A cache sync
    // then starts, any pending auto-play track is played without the stopped or paused test that
    // refreshList uses, and the menu is rebuilt so goto_current_track shows correctly.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioServiceBound = true;
      if (playlist != null && audioService != null) {
        Playlist current = audioService.getPlaylist();
        if (current != null && current.size() != 0) {
          if (playlist.isSamePlaylist(current)) {
            // The service's instance is adopted rather than pushed, so track progress the service
            // already holds is not replaced by a copy.
            playlist = current;
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(current);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      supportInvalidateOptionsMenu();
    }

    // Called by the platform only when the service's process ends unexpectedly, not on unbind.
    // Just the flag is reset, and audioService keeps its reference.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Selects the shared cache file, then merges the per-podcast file into it, in that order,
    // before handing the cache to the adapter and starting a sync. The service is marked active
    // only when it is playing this playlist.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      audioCacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24845_cache.dat");
      if (audioService != null && playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          audioService.setActive(true);
        }
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The adapter is detached from the cache so rows stop reading from a service that has gone.
      audioCacheBound = false;
      cacheSnapshot = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache((CacheSnapshot) null);
      }
    }
  };
  // Toggles the current time label on and off.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  // Updates the seek bar once a second while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Each run reschedules itself one second later only while the service is playing, so the
      // loop ends by itself on pause or stop. A position of -1 shows "0:00".
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast24845_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast24845_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionGroup != -1 && pendingPermissionRequest != -1) {
          requestStoragePermission(pendingPermissionGroup, pendingPermissionRequest);
        }
      } else {
        pendingPermissionGroup = -1;
        pendingPermissionRequest = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      Intent intent;
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            intent
                .putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            startService(intent);
            Analytics.logEvent("Podcast", "Play", "Podcast24845");
            break;
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            break;
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
          }
          break;
        case R.id.prev:
          if (isPlayingThisPlaylist()) {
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
          break;
        case R.id.next:
          if (isPlayingThisPlaylist()) {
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
          break;
        case R.id.indicator_shuffle:
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
              break;
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            default:
              break;
          }
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id != -1) {
      int group = item.getGroupId();
      Intent intent = null;
      boolean played = false;
      switch (group) {
        case 1:
          // Setting a sound needs two steps in order: write-settings access first, then storage
          // permission.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(1, id);
            } else {
              requestWriteSettingsPermission(1, id);
            }
          }
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, id);
            } else {
              requestWriteSettingsPermission(2, id);
            }
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, id);
            } else {
              requestWriteSettingsPermission(3, id);
            }
          }
          break;
        case 4:
          if (shareContextEnabled) {
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(id);
              if (selectedItem != null) {
                String fmt = formatNowPlaying(selectedItem);
                // An empty text falls back to the app name, built from selectedId, inside the same
                // listening_to template.
                if (fmt.length() == 0) {
                  fmt = getString(R.string.listening_to,
                      AppUtils.getAppName(this, selectedId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", fmt);
              } else {
                Toast
                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
              // The item is stored before showDialog(3) because onPrepareDialog reads it to start
              // the info fetch.
              pendingTrackItem = selectedItem;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
              // A fresh request code keeps this play PendingIntent separate from those made for
              // other tracks.
              int requestCode = RequestCodes.next();
              PendingIntent play_intent =
                  createPlayPendingIntent(this, playlist, id, selectedItem.title, requestCode);
              if (play_intent != null) {
                // A connected cache service starts the download directly. Otherwise a DOWNLOAD
                // intent carries the uri, the autoplay flag and the PendingIntent that plays the
                // track once it is downloaded.
                if (audioCacheService != null) {
                  audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, play_intent);
                } else {
                  intent = new Intent(
                      "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                      selectedItem.uri);
                  intent
                      .putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                  intent.putExtra(
                      "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                      play_intent);
                  startService(intent);
                }
                played = true;
                break;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
                break;
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
              // Same split as above, but with autoplay off and no play intent.
              if (audioCacheService == null) {
                intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                    selectedItem.uri);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                audioCacheService.startDownload(selectedItem.uri, false);
              }
            }
          }
          break;
        case 13:
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem selectedItem = playlist.getItem(id);
              if (selectedItem != null) {
                audioCacheService.cancelDownload(selectedItem.uri);
              }
            }
          }
          break;
        // Stream and play both go through playTrack, which picks up saved progress from the cache.
        case 14:
        case 15:
          playTrack(id);
          played = true;
          break;
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service holds, and they reactivate the service first.
        case 16:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(id)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              }
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(id)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              }
            }
          }
          break;
        case 18:
          if (audioService != null) {
            if (playlist != null) {
              // For the current track the player seeks to 0 and the saved progress is zeroed too.
              // For any other track only the saved progress is zeroed, which needs the cache
              // service. The list is redrawn only if one of these happened.
              boolean applyProgress = false;
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(id), 0);
                }
                applyProgress = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(id), 0);
                applyProgress = true;
              }
              if (applyProgress) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
              if (audioCacheService == null) {
                intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                    selectedItem.uri);
                startService(intent);
              } else {
                audioCacheService.deleteItem(selectedItem.uri);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      if (played) {
        Analytics.logEvent("Podcast", "Play", "Podcast24845");
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    boolean showing = false;
    setActivityTitle(R.string.Podcast24845_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean refresh_needed = false;
    if (savedInstanceState != null) {
      showing = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showing;
      // The key spelling must match onSaveInstanceState exactly, or the value comes back null.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        refresh_needed = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    if (!Podcast24845_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24845_track_types,
          R.array.Podcast24845_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A non-short-circuit OR of two booleans. A zero max age is passed whenever an info dialog
        // is showing or pending.
        showing = showingTrackInfo | refresh_needed;
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
        loadPlaylist(!showing ? 24 * 60 * 60 * 1000 : 0);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24845/podcast_playlist_407387_214224_24845";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Podcast24845_track_files, R.array.Podcast24845_track_titles,
            R.array.Podcast24845_track_descriptions, R.array.Podcast24845_track_types);
        resourceExpander.source = Playlist.PlaylistSource.MANUAL;
        resourceExpander.shuffleMode = currentShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845_Episode";
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // On a fresh start while the manager is busy, expandability is still worked out so the
      // refresh item appears. After recreation the saved values are kept instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24845_track_types,
            R.array.Podcast24845_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast24845_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // "window" is the WINDOW_SERVICE name.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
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
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent = null;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        if (playlist != null) {
          if (audioService != null) {
            boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();
            // The episode screen opens only when the service holds this playlist and it has a
            // current track. A missing playlist, a missing service or an index of -1 ends in the
            // toast below.
            if (matchingPlaylist && currentTrack != -1) {
              intent = new Intent(this, Podcast24845_Episode.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.putExtra("TRACK_INDEX", currentTrack);
              Podcast24845_PlaylistManager.setCurrentPlaylist(playlist);
              break;
            }
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll row is saved before expanding so refreshList can return to it once the new
        // list arrives.
        saveScrollPosition();
        expandPlaylist();
        handled = true;
        Analytics.logEvent("Podcast", "Refresh", "Podcast24845");
        break;
      case R.id.share:
        String playing_text;
        String title;
        String fmt = "";
        // An active service supplies its now-playing text, skipped when it is empty or equals the
        // no_track string, followed by the uri of its current item. Without an active service the
        // playlist's current item is formatted. An empty result falls back to the app name.
        if (audioService != null && audioService.isActive()) {
          title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            fmt = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (fmt.length() > 0) {
              fmt += " ";
            }
            fmt += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          fmt = formatNowPlaying(playlist.getCurrentItem());
        }
        if (fmt.length() == 0) {
          playing_text = getString(R.string.listening_to,
              AppUtils.getAppName(this, selectedId));
        } else {
          playing_text = fmt;
        }
        Intent newIntent = new Intent("android.intent.action.SEND");
        newIntent.setType("text/plain");
        newIntent.putExtra("android.intent.extra.TEXT", playing_text);
        startActivity(newIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        handled = true;
        break;
      case R.id.shuffle_mode_on: {
        break;
      }
      case R.id.shuffle_mode_off: {
        break;
      }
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
      default:
        break;
    }
    if (intent != null) {
      startActivity(intent);
      handled = true;
    }
    if (handled || super.onOptionsItemSelected(item)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            final ScrollView scrollView;
            View heading;
            View line;
            TextView text;
            // An empty or null title shows the track_has_no_title text instead of a blank line.
            final TextView titleView =
                (TextView) trackInfoView.findViewById(R.id.title_text);
            if (null != titleView) {
              titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle :
                  getString(R.string.track_has_no_title));
            }
            boolean hasArtist = false;
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              hasArtist = true;
            }
            if (hasArtist) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }
            boolean hasAlbum = false;
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              hasAlbum = true;
            }
            if (hasAlbum) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }
            boolean hasYear = false;
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              hasYear = true;
            }
            if (hasYear) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }
            boolean hasShoutcast = false;
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              hasShoutcast = true;
            }
            if (hasShoutcast) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }
            boolean hasDescription = false;
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              hasDescription = true;
            }
            if (hasDescription) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                // Scrolling is posted so it runs after the new description has been laid out. An
                // immediate scrollTo could be clamped to the old content height.
                scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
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
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case 3:
        // Captured in a final local for the listeners, because the field is cleared by
        // prepareTrack and by cancel.
        final AudioItem capturedItem = pendingTrackItem;
        if (capturedItem != null) {
          // A live stream whose uri equals lastBadHtml skips the network fetch and shows the
          // dialog at once with TrackInfo2.empty(). A non-matching uri starts a StreamInfoTask.
          if (capturedItem.type.isLiveStream()) {
            if (isNewBadHtml(capturedItem.uri)) {
              pendingTrackItem = capturedItem;
              TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackInfo2 metadata) {
                  prepareTrack(capturedItem, metadata);
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask(streamListener);
              currentTask = streamTask;
              streamTask.execute(capturedItem.uri);
            } else {
              prepareTrack(capturedItem, TrackInfo2.empty());
            }
          } else {
            pendingTrackItem = capturedItem;
            // For non-stream items the fetched info is not used: prepareTrack gets null, so only
            // the title and description appear.
            TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackInfo2 info) {
                prepareTrack(capturedItem, null);
              }
            };
            if (capturedItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(trackListener);
              currentTask = assetTask;
              try {
                String uri = capturedItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // The asset path is the playlist folder joined with "/" when the folder is
                // non-empty. Example: folder "talks" and uri "a.mp3" give "talks/a.mp3", while a
                // null or empty folder leaves "a.mp3".
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetTask.execute(getAssets().openFd(assetPath));
              } catch (IOException e) {
                e.printStackTrace();
                currentTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
              currentTask = remoteTask;
              remoteTask.execute(capturedItem.uri);
            }
          }
        } else if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Podcast24845.this, R.string.no_track, Toast.LENGTH_LONG)
                  .show();
            }
          });
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
    if (gotoCurrentTrack != null) {
      boolean currentlyPlaying = false;
      if (playlist != null && audioService != null) {
        boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        if (matchingPlaylist && currentTrack != -1) {
          currentlyPlaying = true;
        }
      }
      gotoCurrentTrack.setVisible(currentlyPlaying);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] strings, int[] results) {
    switch (requestCode) {
      case 1:
        if (results.length > 0 && results[0] == 0) {
          setRingtoneOfType(pendingPermissionRequest, 1);
        }
        break;
      case 2:
        if (results.length > 0 && results[0] == 0) {
          setRingtoneOfType(pendingPermissionRequest, 2);
        }
        break;
      case 3:
        if (results.length > 0 && results[0] == 0) {
          setRingtoneOfType(pendingPermissionRequest, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, strings, results);
        break;
    }
    pendingPermissionGroup = -1;
    pendingPermissionRequest = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast24845_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View sv = trackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
          trackInfoScrollY = sv.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayMode(this);
    // The started flag blocks a second bind while the first connection has not yet arrived.
    if (!audioServiceBound && !audioServiceStarted) {
      audioServiceStarted = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheBound && !audioCacheStarted) {
      audioCacheStarted = true;
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
          null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCacheService != null) {
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast24845_cache.dat");
    }
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter(
          "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
      filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.ERROR");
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
    if (playlistExpandable &&
        !Podcast24845_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceStarted = false;
    }
    // The adapter is detached from the cache before unbinding, so rows redrawn afterwards do not
    // read from a released service.
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache((CacheSnapshot) null);
    }
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (audioCacheBound) {
      unbindService(cacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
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
    trackTitleView = null;
    seekBar = null;
    clearProgressAction();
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
    return getString(R.string.Podcast24845_activity_title);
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
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected final boolean isHomeActivity() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected final void onPositionChanged(int location, int trackIndex) {
    if (location != -1) {
      lastPosition = location;
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int mode) {
    if (playlist != null) {
      if (playlist.isValidIndex(mode)) {
        AudioItem item = playlist.getItem(mode);
        if (item != null) {
          menu.setHeaderTitle(item.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
          // Cache actions apply to remote items that are not local files and have no local copy
          // yet. The else branch covers all other items, including any item once it has been
          // downloaded.
          boolean canCache = item != null && item.isRemote() && !item.isLocalFile();
          boolean hasLocalFile = canCache && audioCacheService.hasLocalFile(item.uri);
          if (canCache && !hasLocalFile) {
            if (downloadEnabled) {
              String uri = item.uri;
              CacheItem.CacheStatus downloadStatus;
              boolean canDownload = audioCacheService != null
                  && (downloadStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                  && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                  && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                  && downloadStatus != CacheItem.CacheStatus.PLAYING;
              // Download entries are offered only when the item is not queued, downloading,
              // downloaded or playing. Download-and-play is also left out while it streams.
              if (canDownload) {
                if (audioCacheService.getStatus(item.uri)
                    != CacheItem.CacheStatus.STREAMING) {
                  menu.add(11, mode, 0,
                      R.string.audio_context_menu_download_and_play);
                }
                menu.add(12, mode, 0, R.string.audio_context_menu_download);
              }
            }
            String uri = item.uri;
            boolean cancellable = audioCacheService != null
                && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
            if (cancellable) {
              menu.add(13, mode, 0,
                          R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheStatus streamStatus;
            boolean canStream = audioCacheService != null
                && (streamStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                && streamStatus != CacheItem.CacheStatus.PLAYING;
            if (canStream) {
              menu.add(14, mode, 0, R.string.audio_context_menu_stream);
            }
            // Here "current" requires the service to hold this playlist and the row to be its
            // current index, and pause needs the service to be playing right now.
            boolean isCurrentTrack = audioService != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(mode);
            if (isCurrentTrack && audioService.isPlaying()) {
              menu.add(16, mode, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
              menu.add(17, mode, 0, R.string.audio_context_menu_stop);
              if (audioService != null && audioService.getPosition() > 0) {
                menu.add(18, mode, 0, R.string.audio_context_menu_rewind);
              }
            } else if (audioCacheService.getProgress(item.uri) > 0) {
              menu.add(18, mode, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            boolean isCurrent;
            AudioService.PlaybackState playbackState;
            isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(mode);
            // This branch reads the playlist's stored playbackState rather than asking the
            // service. Pause is offered for Playing or Preparing, and stop for any state but
            // Stopped.
            playbackState = playlist.playbackState;
            if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
              menu.add(15, mode, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentTrack) {
              if (playbackState == AudioService.PlaybackState.Playing ||
                  playbackState == AudioService.PlaybackState.Preparing) {
                menu.add(16, mode, 0,
                            R.string.audio_context_menu_pause);
              }
              if (playbackState != AudioService.PlaybackState.Stopped) {
                menu.add(17, mode, 0,
                            R.string.audio_context_menu_stop);
              }
              if (audioService != null && audioService.getPosition() > 0) {
                menu.add(18, mode, 0,
                            R.string.audio_context_menu_rewind);
              }
            } else if (audioCacheService.getProgress(item.uri) > 0) {
              menu.add(18, mode, 0,
                          R.string.audio_context_menu_rewind);
            }
            if (item != null && audioCacheService.hasLocalFile(item.uri)) {
              menu.add(19, mode, 0, R.string.audio_context_menu_delete);
            }
          }
        }
        if (shareContextEnabled) {
          menu.add(4, mode, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files and the player.
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    public CacheSyncTask() {
    }

    @Override
    protected Boolean doInBackground(Void... args) {
      AudioCacheService audioCacheService = Podcast24845.this.audioCacheService;
      boolean changed = false;
      boolean sdCardPresent;
      boolean downloadsPermitted;
      if (playlist != null && audioCacheService != null) {
        sdCardPresent = StorageUtils.isExternalStorageAvailable();
        downloadsPermitted = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() is the comparison item for
          // isSameAs.
          AudioItem current = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(current);
              if (audioCacheService.isCached(uri)) {
                boolean itemExists;
                CacheItem ci = audioCacheService.getItem(uri);
                // An entry marked available whose file cannot be confirmed, because storage is
                // absent, the file name is empty or the file is missing, is marked unavailable.
                if (ci.available) {
                  itemExists = false;
                  if (sdCardPresent) {
                    if (audioCacheService != null) {
                      if (ci.fileName != null &&
                          ci.fileName.length() > 0) {
                        String path = audioCacheService.getFilePath(ci.fileName);
                        if (new File(path).exists()) {
                          itemExists = true;
                        }
                      }
                    }
                  }
                  if (!itemExists) {
                    audioCacheService.setAvailable(uri, false);
                    changed = true;
                  }
                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                  itemExists = false;
                  if (sdCardPresent) {
                    if (audioCacheService != null) {
                      if (ci.fileName != null &&
                          ci.fileName.length() > 0) {
                        String path = audioCacheService.getFilePath(ci.fileName);
                        if (new File(path).exists()) {
                          itemExists = true;
                        }
                      }
                    }
                  }
                  if (itemExists) {
                    audioCacheService.setAvailable(uri, true);
                  } else {
                    audioCacheService.setStatus(uri,
                        CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = ci.status;
                // Queued items restart downloading only while downloads are allowed, and only when
                // they are remote and not live streams.
                if (downloadsPermitted && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.startDownload(item.uri, false);
                  }
                } else {
                  // PLAYING or STREAMING left on an item the player is not playing from this
                  // playlist is downgraded to STOPPED.
                  if (status == CacheItem.CacheStatus.PLAYING ||
                      status == CacheItem.CacheStatus.STREAMING) {
                    if (!isPlaylist || !isCurrentItem) {
                      audioCacheService.setStatus(uri,
                          CacheItem.CacheStatus.STOPPED);
                      changed = true;
                    }
                  }
                }
              }
              // The current item's state follows the player: STREAMING or PLAYING while playing,
              // and PAUSED when paused. A stopped player leaves the state as the steps above set
              // it.
              if (isPlaylist) {
                if (isCurrentItem) {
                  if (audioService.isPlaying()) {
                    if (audioService.isStreaming()) {
                      audioCacheService.setStatus(uri,
                          CacheItem.CacheStatus.STREAMING);
                    } else {
                      audioCacheService.setStatus(uri,
                          CacheItem.CacheStatus.PLAYING);
                    }
                    changed = true;
                  } else if (audioService.isPaused()) {
                    audioCacheService.setStatus(uri,
                        CacheItem.CacheStatus.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
          return changed;
        }
        // With no service connected, only the available and DOWNLOADED file checks run. Play
        // states and queued downloads are left as they are.
        int size = playlist.size();
        for (int i = 0; i < size && !isCancelled(); i++) {
          AudioItem item = playlist.getItem(i);
          if (item != null) {
            String uri = item.uri;
            if (audioCacheService.isCached(uri)) {
              CacheItem ci = audioCacheService.getItem(uri);
              if (ci.available) {
                boolean itemExists = false;
                if (sdCardPresent) {
                  if (audioCacheService != null) {
                    if (ci.fileName != null &&
                        ci.fileName.length() > 0) {
                      String path = audioCacheService.getFilePath(ci.fileName);
                      if (new File(path).exists()) {
                        itemExists = true;
                      }
                    }
                  }
                }
                if (itemExists) {
                  continue;
                }
                audioCacheService.setAvailable(uri, false);
                changed = true;
              } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                boolean itemExists = false;
                if (sdCardPresent) {
                  if (audioCacheService != null) {
                    if (ci.fileName != null &&
                        ci.fileName.length() > 0) {
                      String path = audioCacheService.getFilePath(ci.fileName);
                      if (new File(path).exists()) {
                        itemExists = true;
                      }
                    }
                  }
                }
                if (itemExists) {
                  audioCacheService.setAvailable(uri, true);
                } else {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                }
                changed = true;
              }
            }
          }
        }
        return changed;
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean didUpdate) {
      if (!isCancelled() && didUpdate.booleanValue() &&
          recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET"
          .equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR"
          .equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the
     * current shuffle mode, sync it into the service, and refresh the list. wasPlaying is worked
     * out before the swap: the service has no playlist, or holds the old one. Only LOADED saves
     * again, since the expand request already asked for a save. NOT_LOADED starts an expansion.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        boolean wasPlaying =
            audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loadedList = Podcast24845_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Podcast24845.this, playlist);
          refreshList();
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean wasPlaying;
        wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loadedList = Podcast24845_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Podcast24845.this, playlist);
          refreshList();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        clearProgressAction();
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString =
            intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does not
          // define. Only ERROR_EXPANDING ends the refresh indicator.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              clearProgressAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is dropped unless the service is playing this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time label when the bar exists,
     * and ERROR shows its message in the status line.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(progress));
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast only for uris in this playlist. LOADED
     * of either cache file starts a new sync and redraws. ERROR toasts any non-empty message.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(uri);
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (playlist != null && playlist.indexOfUri(uri) != -1) {
            Toast.makeText(Podcast24845.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        if (filename != null) {
          // These two names are the files that cacheConnection and onStart select and merge. A
          // LOADED broadcast for any other cache file is ignored.
          boolean matches =
              filename.equals("audio_cache.dat") ||
                  filename.equals("Podcast24845_cache.dat");
          if (matches) {
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
              cacheSyncTask.execute();
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        if (msg != null && msg.length() > 0) {
          Toast.makeText(Podcast24845.this, msg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
