/*
 * Runs a podcast episode list screen: it obtains a playlist, shows it in a RecyclerView, and
 * passes play, download, share, track-info and ringtone requests on to background services. In
 * onStart it binds to an audio playback service and an audio cache service, and in onStop it
 * unbinds. Both service references live in fields that handlers null-check, so most actions do
 * nothing until a connection callback has filled them. A playlist manager service loads, expands
 * and saves the playlist; it hands results back through its static current playlist and local
 * broadcasts, which PlaylistManagerReceiver handles. Cache and playback changes arrive as local
 * broadcasts that refresh the list, and CacheSyncTask checks cache records against the files on
 * disk.
 */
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
import android.support.v4.view.MenuItemCompat;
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
 * The screen's controller. It is the click, item, context-menu and adapter listener for its own
 * list, and it keeps the playlist, the service references and the dialog state in the fields
 * below.
 */
public class Podcast24781 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
   /**
    * One day in milliseconds. onCreate and onRestart send it as MAX_AGE_MILLISECS when they ask
    * the playlist manager to load the saved playlist file. onCreate sends 0 instead while a
    * track-info dialog is being shown or restored.
    */
   private static final long ONE_DAY_MILLISEC = DateUtils.DAY_IN_MILLIS;

   /**
    * onStart creates and registers the four local receivers, and onStop unregisters them and sets
    * them back to null. Because of the null checks in onStart, a receiver is registered at most
    * once per start/stop cycle.
    */
   private AudioCacheServiceReceiver audioCacheReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * The most recent cache reconciliation run. Each cache connection, audio connection with a
    * playlist, or cache LOADED broadcast replaces it with a new run, and onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * The view inflated for the track-info dialog (id 2). onCreateDialog creates it.
    * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track-info description. It is saved in onSaveInstanceState,
    * restored in onCreate and applied in onPrepareDialog, and prepareTrackInfo resets it to 0 for
    * each newly fetched item.
    */
   int trackInfoScrollY;
   /**
    * These strings are what the track-info dialog shows. prepareTrackInfo fills them, and they go
    * through the saved instance state so the dialog can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose track info is being fetched. While it is non-null the progress dialog (id 3)
    * has work to do. It is saved as a parcelable, and onCreate treats its presence as a track-info
    * dialog in progress.
    */
   AudioItem pendingAudioItem;
   /**
    * The running track-info task, kept so that cancelling the progress dialog or destroying the
    * activity can cancel it.
    */
   TrackInfoTask pendingTask;
   /**
    * isNewHtml compares stream URIs with this value. It is carried through the saved instance
    * state under the key "LastBad7Html".
    */
   volatile String lastBadHtml;

   /**
    * True while the track-info dialog is meant to be shown. Its OK button and cancel listener
    * clear it, and onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * Passed to AppUtils.getAppName when the share text falls back to the app name. It starts at
    * -1.
    */
   int sourceIndex = -1;

   /**
    * audioCacheBound is set once the cache connection delivers the service. audioCacheStarting is
    * set as soon as the bind is requested, so a second onStart does not bind again while a bind is
    * pending. onStop resets both.
    */
   private boolean audioCacheBound;
   private boolean audioCacheStarting;

   /**
    * Static, so every instance of this screen shares the same ad gate. shouldShowAds asks it with
    * the key "none".
    */
   private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();

   /**
    * Both are taken from the binders in the connection callbacks and stay null until then.
    * onDestroy clears audioService, and onStop clears audioCacheService after unbinding.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. The audio
    * service connection and refreshAdapter each try to play it once both the playlist and the
    * service exist, and whichever acts first resets it to -1.
    */
   private int autoPlayIndex;

   /**
    * Last non-negative track index reported through onPositionChanged.
    */
   private int savedTrackIndex;
   private CacheSnapshot cacheSource;

   /**
    * Static, so it gates the download entries in every instance's context menu. Both download
    * items are hidden when it is false.
    */
   private static boolean downloadEnabled = true;

   /**
    * Records that the refresh spinner should run but the menu item did not exist yet.
    * onCreateOptionsMenu starts the animation once the item exists. The flag is saved as
    * "StartProgressWhenActionReady".
    */
   private boolean refreshSpinning;
   /**
    * Whether the options menu keeps its refresh item. onCreate sets it when the playlist is
    * expandable, and it is saved as "NeedRefreshAction".
    */
   private boolean refreshNeeded;
   /**
    * Whether the playlist is built by the manager's expand step rather than straight from
    * resources. It decides whether onStop saves the playlist and whether onRestart reloads it.
    */
   private boolean playlistExpandable;
   /**
    * Set when the system asks for a retained non-configuration instance, and cleared in onPause.
    */
   private boolean activityRetained;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * Last status or error text. setStatusText mirrors it into the track title view, and it is
    * saved so onCreate can put it back.
    */
   private String statusText;
   /**
    * serviceBound comes from the connection callbacks. serviceBinding is set before bindService so
    * onStart does not issue a second bind while one is pending. onStop clears both after
    * unbinding.
    */
   private boolean serviceBound;

   private boolean serviceBinding;
   private int lastSeekPosition;
   private int lastDurationMs;

   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request
    * still waiting for the write-settings page or the storage permission dialog; -1 means none.
    * These fields carry the request across those round trips, because the callbacks receive only a
    * request code.
    */
   private int pendingRequestCode;
   private int pendingRequestArg;

   /**
    * Refreshed from the podcast preferences on every onStart.
    */
   private PlayMode playerMode;

   /**
    * Feature switches for the context menu. Groups 1 to 3 (ringtone, notification, alarm) act only
    * when their flag is true, and sharing in the menu and the action bar is controlled by the last
    * two.
    */
   private boolean ringtoneEnabled,
           notificationEnabled,
           alarmEnabled,
           shareEnabled,
           shareVisible;

   /**
    * The refresh action item. It is null before the menu is built or after the item has been
    * removed, and in that case startRefreshAnimation falls back to setting refreshSpinning.
    */
   private MenuItem refreshMenuItem;
   /**
    * A single Toast that setRepeatMode reuses, so quick repeated taps replace its text instead of
    * stacking new toasts.
    */
   private Toast toast;

   /**
    * Visibility that the next blink tick will apply to the current-time label; each tick flips it.
    */
   private boolean blinkVisible;
   /**
    * Asks for the first track to be played once the service and the playlist are both ready.
    * onCreate sets it to false, and it is cleared whenever an auto-play check acts on it.
    */
   private boolean autoPlayPending;
   /**
    * Views looked up lazily by id and cached. They are reset to null in onStop, and trackTitleView
    * also in playTrack, so the next use looks them up again.
    */
   private TextView currentTimeView;
   private TextView trackTitleView;
   /**
    * The playlist this screen shows. It comes from resources, from manager broadcasts, or from the
    * audio service when the service already holds the same playlist, and then both share one
    * object.
    */
   private Playlist playlist;

   private SeekBar progressBar;
   /**
    * Created in the constructor, so it posts to the thread that built the activity. Task callbacks
    * use it to run dialog work there.
    */
   private final Handler handler;

   /**
    * Runs the label-blinking runnable below; its start and stop are driven through BlinkTimer.
    */
   private BlinkTimer blinkController;
   /**
    * Display rotation recorded in onCreate; it stays -1 if no display was returned.
    */
   private int displayRotation;

   /**
    * Sets the defaults: no pending permission request, stream play mode, no auto-play, sharing on,
    * and ringtone, notification and alarm features off.
    */
   public Podcast24781() {
      this.pendingRequestCode = -1;
      this.pendingRequestArg = -1;
      this.playerMode = PlayMode.STREAM;
      audioService = null;
      autoPlayIndex = -1;
      localBroadcastManager = null;
      cacheSource = null;
      toast = null;
      playlist = null;

      serviceBound = false;
      serviceBinding = false;
      lastSeekPosition = -1 ^ (1 << 29);
      lastDurationMs = -1 ^ (1 << 29);
      ringtoneEnabled = false;
      notificationEnabled = false;
      alarmEnabled = false;
      shareEnabled = true;
      shareVisible = true;
      handler = new Handler();
      blinkVisible = false;
      displayRotation = -1;
      // toggles the current time label on and off
      blinkController = new BlinkTimer(new Runnable() {
         @Override
         public void run() {
            if (currentTimeView != null) {
               // The label is shown when the flag is true and hidden otherwise, then the flag
               // flips. Ticks therefore alternate: after an invisible tick the flag is true, so
               // the next tick makes the label visible again.
               if (blinkVisible) {
                  currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }
               blinkVisible = !blinkVisible;
            }
         }
      });
   }

   /**
    * Reads the playback position, pushes it to the seek bar and the time label, then re-posts
    * itself on the bar every 1000 ms for as long as the service reports playing. Once playback
    * stops or pauses, the chain ends after one last update.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (progressBar != null) {
               int position = audioService.getPosition();
               // A position of -1 still goes to the bar, but the label shows "0:00" instead of a
               // formatted time.
               if (position != -1) {
                  progressBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  progressBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(Podcast24781.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Collapses the refresh action view if it exists. refreshSpinning is cleared in both cases, so
    * a later onCreateOptionsMenu does not restart the spinner.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   /**
    * Asks the playlist manager to save the playlist as Podcast24781_playlist.json. The playlist
    * goes through the manager's static current-playlist slot rather than the intent, and it is
    * placed there before the service is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.SAVE", null, this, Podcast24781_PlaylistManager.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24781_playlist.json");
      Podcast24781_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Wraps the play intent in a PendingIntent aimed at the audio service. The caller supplies a
    * fresh request code for each one, so pending intents for different tracks are kept apart. The
    * download-and-play action gives it to the cache service.
    */
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
      return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
   }

   /**
    * Builds a PLAY intent with the track index, player type 2, the playlist id when there is a
    * playlist, the manager's action prefix and the title when it is non-empty. It also attaches a
    * pending intent that loads the saved playlist file, created under a new request code from
    * RequestCodes.next() on every call.
    */
   private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
      Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
      serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
      serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      if (playlist != null) serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
      serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24781_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
      Intent playlistIntent = Podcast24781_PlaylistManager.createLoadIntent(context, "Podcast24781_playlist.json");
      PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
      serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
      return serviceIntent;
   }

   /**
    * Builds "title (album, artist, date) uri" and passes it through the listening_to string. Empty
    * parts are left out along with their comma. Example: title "Hope", artist "Ann", no album or
    * date gives "Hope (Ann) " followed by the URI. An entry without a title gives just the URI,
    * and a null entry gives an empty name.
    */
   private String buildTrackDescription(AudioItem entry) {
      String name = "";
      if (entry != null) {
         String title = entry.title;
         if (title != null && title.length() > 0) {
            String album = entry.album;
            String artist = entry.artist;
            String year = entry.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of album, artist or date is
            // present, so a title alone stays bare.
            if (hasAlbum || hasArtist || hasYear) {
               name = title + " (";
               if (hasAlbum) {
                  name += album;
                  if (hasArtist) {
                     name += ", " + artist;
                  }
                  if (hasYear) {
                     Date date = DateParser.parse(year);
                     name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasArtist) {
                  name += artist;
                  if (hasYear) {
                     Date date = DateParser.parse(year);
                     name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasYear) {
                  Date date = DateParser.parse(year);
                  name += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               name += ")";
            } else {
               name = title;
            }
            // The space is added only when a title part was written, so the URI never starts with
            // a stray space.
            if (name.length() > 0) name += " ";
            name += entry.uri;
         } else {
            // Without a title only the URI is used, and an empty or null URI leaves the name
            // empty.
            String uri = entry.uri;
            if (uri != null && uri.length() > 0) {
               name = entry.uri;
            }
         }
      }
      // The name is formatted into the listening_to resource string, so even an empty name
      // produces the resource's own text.
      return getString(R.string.listening_to, name);
   }

   /**
    * Asks the playlist manager to load Podcast24781_playlist.json with the given maximum age. The
    * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which
    * expands the playlist when loading fails.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent playlistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.LOAD", null, this, Podcast24781_PlaylistManager.class);
      playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24781_playlist.json");
      playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(playlistIntent);
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the button argument.
    * Dismissing with back or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Clears the pending fields at once, so a later save or restore no longer asks for a fetch. It
    * then posts the UI work to the handler: it removes progress dialog 3, fills the info fields
    * and shows dialog 2.
    */
   private void prepareTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
      this.pendingTask = null;
      this.pendingAudioItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               String shoutcastInfo;
               removeDialog(3);
               // TrackInfo2.empty() is compared by identity, so only that shared empty instance,
               // or null, takes the plain branch with no stream details.
               if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                  String lineSeparator = System.getProperty("line.separator");

                  if (trackInfo.getSongTitle().length() > 0) {
                     // Example: item title "Sunday Service" with song title "Hymn 12" becomes
                     // "Sunday Service", a blank line, then "Hymn 12".
                     trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                  } else {
                     trackInfoTitle = audioItem.title;
                  }

                  // The stream block has five lines: online/offline status, current and unique
                  // listeners, peak, maximum, and bitrate, joined by the platform line separator.
                  shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                  shoutcastInfo = shoutcastInfo + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                  shoutcastInfo = shoutcastInfo + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                  shoutcastInfo = shoutcastInfo + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                  trackInfoShoutcast = shoutcastInfo + getString(R.string.metadata_bitrate, trackInfo.bitrate);
               } else {
                  trackInfoTitle = audioItem.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are set to empty strings, so onPrepareDialog hides those
               // rows for every freshly fetched item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               // Scroll goes back to the top, so new info does not open at the offset left from an
               // earlier item.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog(2) runs onPrepareDialog case 2, which copies the fields above into the
               // dialog view.
               showDialog(2);

               isNewHtml(audioItem.uri);
            }
         });
      }
   }

   /**
    * Applies the repeat mode to the service and the playlist, each when present. It stores the
    * mode's name under REPEAT_MODE in a private preferences file, then shows the toast text when
    * there is any. Menu callers pass null and get no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      // commit() writes the preference synchronously on this thread before the toast is shown.
      SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         if (toastText != null && toastText.length() > 0) {
            // The toast is created once and only its text changes afterwards; see the field
            // comment.
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
               toast.setText(toastText);
               toast.show();
            }
         }
      }
   }

   /**
    * True for any non-null URI that differs from lastBadHtml. onPrepareDialog uses it to decide
    * whether to fetch stream info.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Looks the label up the first time, or again after the cached view was cleared, and does
    * nothing if the layout has no such view.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
    * the stored fields later. If the storage permission is already granted, the ringtone is set at
    * once and the fields are cleared. Otherwise the system request is made, after a confirmation
    * dialog when a rationale is due.
    */
   private void requestStoragePermission(int requestCode, int requestArg) {
      pendingRequestCode = requestCode;
      pendingRequestArg = requestArg;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
              PackageManager.PERMISSION_GRANTED) {
         // The rationale path asks again only after OK, using pendingRequestCode. Cancel, back or
         // any other button clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showConfirmDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int i) {

                  switch (i) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Podcast24781.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
               }
            });
         } else {
            // The result arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
      } else {
         // Request codes map to ringtone types: 1 is TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3
         // TYPE_ALARM, and any other code does nothing.
         switch (requestCode) {
            case 1:
               startSetRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               startSetRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               startSetRingtone(requestArg, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         // Cleared here because the request has been handled, so onActivityResult will not start
         // it a second time.
         pendingRequestCode = -1;
         pendingRequestArg = -1;
      }
   }

   /**
    * Stores the text for saved state and shows it in the track title view. The view is looked up
    * again whenever the cached reference was cleared.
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

   /**
    * Installs newPlaylist in the audio service, keeping playback on the same episode. When the
    * service holds a different version of the same playlist, the service's current item is located
    * again in the new playlist. The service's playback state is copied across whenever the service
    * has a playlist. It does nothing without a service or a new playlist.
    */
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist audioServicePlaylist = audioService.getPlaylist();
         if (audioServicePlaylist != null) {
            Playlist.RepeatMode.values();
            if (!audioServicePlaylist.matches(playlist)) { // if the two playlists aren't the same in most ways,
               // Returning here also skips setPlaylist below, so the service keeps a playlist that
               // belongs elsewhere.
               if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is kept only while the item at that index in the new playlist
               // is still the service's current item.
               int currentIndex = audioServicePlaylist.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     // Lookup tries item equality first, then the URI. Example: the service is on
                     // index 3 but a new episode was added at the top, so the same item now sits
                     // at 4 and indexOf returns 4.
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }

               // An index that is invalid, such as -1 when the item is gone, leaves the new
               // playlist's own current index unchanged.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }

            // Copied so the list and the context menu, which read playlist.playbackState, match
            // what the service is doing.
            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist); // update audioService playlist
         // Player type 2 is the value this screen uses in every request it sends to the audio
         // service.
         audioService.playerType = 2;
      }
   }

   /**
    * Stores the pending request and shows a confirmation. OK opens the system write-settings page
    * for this package with request code 50, and onActivityResult continues with the storage
    * permission. Cancel, back or any other button clears the pending request.
    */
   private void requestWriteSettingsPermission(int requestCode, int requestArg) {
      pendingRequestCode = requestCode;
      pendingRequestArg = requestArg;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int i) {
            switch (i) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                  // Request code 50 is the one onActivityResult checks for.
                  Podcast24781.this.startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      });
   }

   /**
    * Checks, in order, mounted external storage, a playlist and a valid item, then refuses live
    * streams and ringtones on devices without telephony. Otherwise it starts SetRingtoneService
    * with the item, the playlist folder and the type. Each refusal shows a long toast instead.
    */
   private void startSetRingtone(int trackIndex, int ringtoneType) {

      // Without mounted external storage no other check runs, and the toast names the requested
      // ringtone type.
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem entry = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (entry != null) {
               // A live-stream entry cannot be used for any of the three types, and the toast
               // names the refused type.
               if (entry.type.isLiveStream()) {
                  String typeName = getRingtoneTypeName(ringtoneType);
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
               } else if (!hasTelephony() && ringtoneType == 1) {
                  // 1 is RingtoneManager.TYPE_RINGTONE, so only ringtones are refused on devices
                  // without telephony; notifications and alarms still go ahead.
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // The service reports back through the RINGTONE_SET or ERROR broadcast, which
                  // SetRingtoneReceiver receives.
                  Intent intent = new Intent(Podcast24781.this, SetRingtoneService.class);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", entry);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            } else {
               Toast.makeText(Podcast24781.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String typeName = getRingtoneTypeName(ringtoneType);
         Toast.makeText(Podcast24781.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Makes itemIndex current, then starts playing the adapter's item at that index through the
    * service. It needs an adapter entry and a connected service; without them only the playlist
    * index changes. A saved cache position is sent so playback can resume, and the service is
    * bound if needed.
    */
   private void playTrack(int itemIndex) {
      if (playlist != null) playlist.setCurrentIndex(itemIndex);

      // The item comes from the adapter rather than the playlist, and recyclerView must already
      // exist (onCreate sets it).
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem entry = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
      if (entry != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);

         // The action string and the class come from the service itself, so the intent matches
         // what that service handles.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemIndex);

         if (audioCacheService != null) {
            int location = audioCacheService.getProgress(entry.uri);
            // Only a non-negative saved progress is sent as SEEK_TO.
            if (location >= 0) {
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", location);
            }
         }

         startService(intent);

         // Clearing the cached title view makes the next status update look it up again.
         trackTitleView = null;
         // Binds only when not already bound. serviceBinding is set first so onStart does not bind
         // a second time meanwhile.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Maps a RingtoneManager type to its display string. Any other value throws
    * IllegalArgumentException, and every caller passes one of the three constants.
    */
   private String getRingtoneTypeName(int type) {
      int stringId;
      switch (type) {
         case RingtoneManager.TYPE_ALARM:        stringId = R.string.alarm_sound;          break;
         case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound;   break;
         case RingtoneManager.TYPE_RINGTONE:     stringId = R.string.ringtone;             break;
         default: throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(stringId);
   }

   /**
    * Applied by PlaylistManagerReceiver each time a playlist is loaded or expanded.
    */
   private static Playlist.RepeatMode getDefaultRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Puts a playlist template (path, manual source, shuffle, repeat off, episode class) in the
    * manager's static slot. It then sends EXPAND with the four resource array ids, asking the
    * manager to save afterwards, and starts the refresh spinner. PLAYLIST_EXPANDED, or an ERROR
    * with ERROR_EXPANDING, stops it again.
    */
   private void expandPlaylist() {
      // Built on the application context so the request does not hold a reference to this
      // activity.
      Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast24781_PlaylistManager.class);

      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Podcast24781/podcast_playlist_407387_214224_24781";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781_Episode";
      // Stored before startService, so the template is in the manager's slot before the expand
      // request is sent.
      Podcast24781_PlaylistManager.setCurrentPlaylist(builder.build());

      expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24781_track_files);
      expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24781_track_titles);
      expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24781_track_descriptions);
      expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24781_track_types);
      expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24781_playlist.json");
      expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      // refreshSpinning is left set when the menu item does not exist yet, and onCreateOptionsMenu
      // starts the spinner later.
      startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use and afterwards pushes the current playlist and cache into
    * it, then restores the scroll position. When the playlist and the service are both available,
    * it also carries out a pending auto-play request.
    */
   private void refreshAdapter() {

      // Nothing is done, not even scroll restoring, before onCreate has found the RecyclerView.
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                 playlist, audioCacheService, R.layout.podcast_list_row_podcast24781));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) adapter.setCache(audioCacheService);
         }
      }

      // Restoring here puts the list back where saveScrollPosition left it, for example after a
      // refresh replaced the adapter's contents.
      restoreScrollPosition();

      // Auto-play waits until both exist; the audio connection callback or a later call retries
      // it.
      if (playlist == null || audioService == null) return;

      if (autoPlayIndex >= 0) {
         boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
         // Plays only if the service is stopped, or paused on some other playlist. Example: the
         // service is paused on this playlist, so nothing starts and the user's paused position is
         // kept.
         if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
            playTrack(autoPlayIndex);
         }
         // The index is used up whether or not playback started, so it runs at most once.
         autoPlayIndex = -1;
      } else if (autoPlayPending) {
         // Same condition as above, but for the first track; this branch runs only when no
         // explicit index was given.
         boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
            playTrack(0);
         }
      } else {
         return;
      }
      autoPlayPending = false;
   }

   /**
    * Starts from SEQUENTIAL. The playlist, the service and the final SEQUENTIAL fallback are
    * consulted only when that starting mode is null.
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

   /**
    * Scrolls to the "listIndex" stored by saveScrollPosition in this activity's own preferences,
    * or to 0 when none is stored.
    */
   private void restoreScrollPosition() {
      int startAt = 0;
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
         startAt = settings.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(startAt);
      }
   }

   /**
    * Stores the first fully visible row as "listIndex", plus the playlist's playback state name
    * and current track when there is a playlist. Nothing is written before the layout manager
    * exists.
    */
   private void saveScrollPosition() {
      if (layoutManager != null) {
         int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example one taller than the screen, so 0 is
         // stored instead.
         if (firstPosition == -1) {
            firstPosition = 0;
         }
         SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
         if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstPosition);

               // Stored only when a playlist exists, because both values come from it.
               if (this.playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service is connected, this screen has a playlist, and the service holds
    * the same playlist.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null &&
             playlist != null &&
             playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * From API 23 on the system reports whether this app may change system settings. Earlier
    * versions have no such runtime check, so it returns true.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);

      } else {
         return true;
      }
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager is treated as having telephony; only a phone type of NONE
      // counts as a device without it.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * True only for the MEDIA_MOUNTED state, so read-only or removed storage counts as unavailable.
    */
   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Expands the refresh action view if the item exists. Otherwise it records the request in
    * refreshSpinning for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      boolean needStart = false;
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
      } else {
         needStart = true;
      }
      // After a direct start the flag ends up false, so onCreateOptionsMenu does not start the
      // spinner a second time.
      refreshSpinning = needStart;
   }

   /**
    * Opens the episode screen for the tapped row with CLEAR_TOP. The launch goes through
    * AdLoader.showInterstitial with an IntentLauncher rather than straight to startActivity.
    */
   @Override
   public final void onItemClick(int trackIdx) {
      // Negative indexes are ignored.
      if (trackIdx < 0) return;

      Intent intent = new Intent(this, Podcast24781_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", trackIdx);

      // The episode screen is handed the same playlist object through the manager's static slot
      // instead of in the intent.
      Podcast24781_PlaylistManager.setCurrentPlaylist(playlist);

      IntentLauncher launcher =new IntentLauncher(this, intent);
      AdLoader.showInterstitial(this, launcher);
   }

   /**
    * Keeps the last reported track index, ignoring -1.
    */
   @Override
   protected final void onPositionChanged(int trackIndex, int height) {
      if (trackIndex != -1) savedTrackIndex = trackIndex;
   }

   /**
    * Builds the per-track menu. The item id carries the track index and the group id names the
    * action, and onContextItemSelected reads both back. Remote items not stored locally get cache
    * actions. Local or already-cached items get play, pause, stop and delete. Share is added for
    * any valid index.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
      if (playlist != null && playlist.isValidIndex(itemIndex)) {
         AudioItem entry = playlist.getItem(itemIndex);
         if (entry != null) {
            menu.setHeaderTitle(entry.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Without the cache service only the header and the share item are added.
         if (audioCacheService != null) {
            // This is the branch for remote items with no local copy; everything else goes to the
            // local branch further down.
            if (entry != null && entry.isRemote() && !entry.isLocalFile() && !audioCacheService.hasLocalFile(entry.uri)) {
               if (downloadEnabled) {
                  // Download entries appear unless the item is queued, downloading, downloaded or
                  // playing. Example: status NONE gives both "download and play" and "download".
                  CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(entry.uri) : null;
                  boolean showDownload = audioCacheService != null &&
                                         status != CacheItem.CacheStatus.QUEUED &&
                                         status != CacheItem.CacheStatus.DOWNLOADING &&
                                         status != CacheItem.CacheStatus.DOWNLOADED &&
                                         status != CacheItem.CacheStatus.PLAYING;
                  if (showDownload) {
                     // An item that is streaming keeps plain "download" but not "download and
                     // play", since it is already playing.
                     if (audioCacheService.getStatus(entry.uri) != CacheItem.CacheStatus.STREAMING) {
                        menu.add (11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                  }
               }

               // Cancel appears only during an active download.
               boolean downloading = audioCacheService != null &&
                       audioCacheService.getStatus(entry.uri) == CacheItem.CacheStatus.DOWNLOADING;
               if (downloading) {
                  menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
               }

               // Stream is offered unless the item is streaming, downloading, downloaded or
               // playing. A queued item therefore still gets "stream".
               CacheItem.CacheStatus streamStatus = audioCacheService != null ? audioCacheService.getStatus(entry.uri) : null;
               boolean showStream = audioCacheService != null &&
                                    streamStatus != CacheItem.CacheStatus.STREAMING &&
                                    streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    streamStatus != CacheItem.CacheStatus.PLAYING;
               if (showStream) {
                  menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
               }

               // Pause, stop and rewind for the playing item are offered only when this exact
               // index is current in the service's copy of this playlist.
               boolean playingThis = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex);

               // Pause only while playing. Stop for playing or paused. Rewind only when the
               // service's position is past 0.
               if (playingThis && audioService.isPlaying()) {
                  menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
               }

               if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
                  menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                  }
               } else if (audioCacheService.getProgress(entry.uri) > 0) {
                  // For an item that is not current, rewind resets its saved cache progress,
                  // offered only when that progress is above 0.
                  menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
               }
            } else {
               // Local or cached items decide from playlist.playbackState, which
               // syncPlaylistWithService copies from the service.
               boolean playingThis = audioService != null &&
                                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                     playlist.isCurrentIndex(itemIndex);

               AudioService.PlaybackState state = playlist.playbackState;
               // Play is offered unless this item is current and playing. Example: a paused
               // current item gets Play, Stop and, if past 0, Rewind.
               if (!playingThis || state != AudioService.PlaybackState.Playing) {
                  menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
               }

               // Pause covers Preparing as well as Playing, so a track still loading can be
               // paused.
               if (playingThis) {
                  if (state == AudioService.PlaybackState.Playing ||
                      state == AudioService.PlaybackState.Preparing) {
                     menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                  }

                  if (state != AudioService.PlaybackState.Stopped) {
                     menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                  }

                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                  }
               } else if (audioCacheService.getProgress(entry.uri) > 0) {
                  menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
               }

               // Delete appears only when the cache holds a local file for this URI.
               if (entry != null && audioCacheService.hasLocalFile(entry.uri)) {
                  menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
               }
            }
         }

         // Group 4 is the share action that onContextItemSelected handles.
         if (shareEnabled) menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Class names listed in the activity_000_classes array resource.
    */
   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final boolean shouldShowAds() {
      // Delegates to the shared static ad gate with the key "none".
      return helper.isAllowed(this, "none");
   }

   /**
    * Uses the audio_main layout, which holds the recycler, the ad container and the player views
    * looked up by id.
    */
   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected final String getActivityType() { return "Podcast"; }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Podcast24781_activity_title);
   }

   @Override
   protected final boolean isHomeActivity() {
      return false;
   }

   /**
    * Loads the base class's ads first, then puts a banner into contentAdLayout.
    */
   @Override
   public final void loadAds()
   {
      super.loadAds();
      AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Continues a ringtone request after the write-settings page (request code 50). If writing is
    * now allowed and a request is pending, it moves on to the storage permission step. If writing
    * is still refused, the pending request is cleared. The superclass always gets the result too.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // Both values must be set; a request that was already cleared is not started again.
            if (pendingRequestCode != -1 && pendingRequestArg != -1) {
               requestStoragePermission(pendingRequestCode, pendingRequestArg);
            }
         } else {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      }
      // Runs for every request code, including 50, so results meant for the base class are still
      // delivered.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the player buttons. Play, pause and stop go to the service. Previous and next go to
    * the service only when this playlist is loaded there; otherwise they move the playlist's own
    * index and redraw the list. The repeat indicator cycles through the repeat modes.
    */
   @Override
   public void onClick(View view) {
      if (view == null) return;
      Intent intent;

      switch (view.getId()) {
         // Play installs this playlist in the service first, so the index sent below refers to
         // this playlist.
         case R.id.play:
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist the service is asked for track 0.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            startService(intent);

            Analytics.logEvent("Podcast", "Play", "Podcast24781");
         }
         break;

         case R.id.pause:
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         break;

         case R.id.stop:
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         break;

         case R.id.prev:
         // When another playlist is playing, the buttons only move the current row here and leave
         // the service alone.
         if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();

            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         break;

         case R.id.next:
         if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

         } else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();

            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         break;

         case R.id.indicator_shuffle:
         String message;

         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            message = getString(R.string.audio_shuffle_is_on);
         } else {
            message = getString(R.string.audio_shuffle_is_off);
         }
         break;

         case R.id.indicator_repeat:
         // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing the new mode's message each time. A
         // missing playlist counts as OFF, so the first tap selects ONE_TRACK.
         Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (repeatMode) {
            case OFF:
            message = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
            break;

            case ONE_TRACK:
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
            break;

            case ALL_TRACKS:
            message = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, message);
            break;

            default:
            break;
         }
         break;
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track index set by onCreateItemContextMenu; -1 marks an item this
      // screen did not create.
      int trackIndex = item.getItemId();
      if (trackIndex == -1) return super.onContextItemSelected(item);

      Intent intent;
      // The group id picks the action. Every listed group returns true even when its checks stop
      // it from acting.
      switch (item.getGroupId()) {
         // Group 6 stores the item and opens the progress dialog. onPrepareDialog then starts the
         // fetch for pendingAudioItem.
         case 6:
         if (playlist != null) {
            AudioItem entry = playlist.getItem(trackIndex);
            if (entry != null) {
               pendingAudioItem = entry;
               // pendingAudioItem is set before showDialog because onPrepareDialog reads it during
               // that call.
               showDialog(3);
            }
         }
         break;

         // Groups 1 to 3 act only when their feature flag is on. Write-settings access is obtained
         // first, and the storage permission and the ringtone request follow.
         case 1:
         if (ringtoneEnabled) {
            // With write access granted the request goes straight to the storage step. Otherwise
            // the settings page comes first and onActivityResult resumes from there.
            if (canWriteSettings()) {
               requestStoragePermission(1, trackIndex);
            } else {
               requestWriteSettingsPermission(1, trackIndex);
            }
         }
         break;

         case 2:
         if (notificationEnabled) {
            if (canWriteSettings()) {
               requestStoragePermission(2, trackIndex);
            } else {
               requestWriteSettingsPermission(2, trackIndex);
            }
         }
         break;

         case 3:
         if (alarmEnabled) {
            if (canWriteSettings()) {
               requestStoragePermission(3, trackIndex);
            } else {
               requestWriteSettingsPermission(3, trackIndex);
            }
         }
         break;

         // Shares buildTrackDescription's text as plain text, or an app-name message when that
         // text is empty. Without a playlist or an item it shows an error toast instead.
         case 4:
         if (shareEnabled) {
            String intentText = "";
            Intent shareIntent = null;
            if (playlist != null) {
               AudioItem entry = playlist.getItem(trackIndex);
               if (entry != null) {
                  String trackText = buildTrackDescription(entry);
                  intentText = trackText.length() != 0 ? trackText : getString(R.string.listening_to, AppUtils.getAppName(this, sourceIndex));
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) { startActivity(shareIntent); }
         }
         break;

         // Group 12 downloads without playing. It uses the bound cache service when there is one,
         // and otherwise starts the cache service with a DOWNLOAD intent and AUTOPLAY false.
         case 12: {
            if (playlist == null) break;
            AudioItem entry = playlist.getItem(trackIndex);
            // Local items and live streams are never downloaded.
            if (entry == null || !entry.isRemote() || entry.type.isLiveStream()) break;

            if (audioCacheService == null) {
               intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", entry.uri);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
               startService(intent);
            } else {
               audioCacheService.startDownload(entry.uri, false);
            }
         }
         break;

         // Group 11 downloads and plays. The cache service receives a pending play intent for this
         // track to fire once the download is done, either through a direct call or through a
         // DOWNLOAD intent with AUTOPLAY true.
         case 11: {
            if (playlist == null) break;
            AudioItem entry = playlist.getItem(trackIndex);
            if (entry == null || !entry.isRemote() || entry.type.isLiveStream()) break;

            // A fresh request code keeps this PendingIntent from matching, and being reused for,
            // an earlier one with an equal intent.
            int requestCode = RequestCodes.next();
            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, entry.title, requestCode);
            // A null PendingIntent means no play request can be handed over, so a toast is shown
            // and nothing is downloaded.
            if (pendingIntent == null) {
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               break;
            }

            if (audioCacheService != null) {
               audioCacheService.startDownloadWithAutoplay(entry.uri, false, true, pendingIntent);
            } else {
               intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", entry.uri);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
               startService(intent);
            }

            Analytics.logEvent("Podcast", "Play", "Podcast24781");
         }
         break;

         // Cancelling needs the bound cache service; without it nothing happens.
         case 13: {
            if (playlist != null && audioCacheService != null) {
               AudioItem entry = playlist.getItem(trackIndex);
               if (entry != null) {
                  audioCacheService.cancelDownload(entry.uri);
               }
            }
         }
         break;

         // Stream (14) and play (15) both go through playTrack; the service decides between
         // streaming and a cached copy.
         case 14:
         case 15: {
            playTrack(trackIndex);

            Analytics.logEvent("Podcast", "Play", "Podcast24781");
         }
         break;

         // Pause and stop act only on the current item of this playlist in the service, and mark
         // the service active for this screen first.
         case 16: {
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.playerType = 2;
               audioService.setActive(true);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         break;

         case 17: {
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.playerType = 2;
               audioService.setActive(true);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         break;

         // Group 18 rewinds. For the current item in the service it seeks to 0 and also clears the
         // saved cache progress. For any other item it clears only the saved progress. The list is
         // redrawn when anything changed.
         case 18: {
            if (audioService != null && playlist != null) {
               boolean itemChanged = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  // The saved progress is cleared as well as the seek, because playTrack would
                  // otherwise send the old position as SEEK_TO next time.
                  audioService.seekTo(0);

                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                  }
                  itemChanged = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                  itemChanged = true;
               }

               if (itemChanged) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
         }
         break;

         // Deletes the cached copy through the bound service, or through a DELETE intent when the
         // service is not bound. The DELETED broadcast then shows a toast.
         case 19: {
            if (playlist == null) break;
            AudioItem entry = playlist.getItem(trackIndex);
            if (entry != null) {
               if (audioCacheService != null) {
                  audioCacheService.deleteItem(entry.uri);
               } else {
                  intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", entry.uri);
                  startService(intent);
               }
            }
         }
         break;

         default:
         return super.onContextItemSelected(item);
      }
      // Reached only from handled groups; unknown groups returned super's result earlier.
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The local broadcast manager must exist before onStart registers receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setActivityTitle(R.string.Podcast24781_activity_title);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean tempShow = false;
      // Brings back the dialog and refresh state written by onSaveInstanceState. The keys here
      // must match the ones written there.
      if (savedInstanceState != null) {
         tempShow = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = tempShow;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch that was in progress counts as a visible track-info dialog, which affects the
         // load age chosen below.
         if (pendingAudioItem != null) tempShow = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Only a non-null status is re-applied, so the title view keeps its layout text
         // otherwise.
         if (statusText != null) {
            setStatusText(statusText);
         }
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if (intent != null) {
         // -1 means the launching intent asked for no auto-play.
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // If the manager is still loading or expanding from an earlier instance, no new request is
      // sent, and that request's broadcast will supply the playlist.
      if (!Podcast24781_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24781_track_types, R.array.Podcast24781_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // A maximum age of 0 is used while a track-info dialog is shown or restored; otherwise
            // ONE_DAY_MILLISEC.
            loadPlaylist(!showingTrackInfo && !tempShow ? ONE_DAY_MILLISEC : 0);
         } else {
            // A playlist that is not expandable is built here, synchronously, from the four
            // resource arrays, so refreshAdapter can show it immediately with no manager round
            // trip.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Podcast24781/podcast_playlist_407387_214224_24781";
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast24781_track_files, R.array.Podcast24781_track_titles, R.array.Podcast24781_track_descriptions, R.array.Podcast24781_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781_Episode";
            playlist = resourceBuilder.build();
            refreshAdapter();
         }
      } else {
         // Only a fresh start recomputes expandability; a restore keeps the saved flags.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24781_track_types, R.array.Podcast24781_track_files);
            refreshNeeded = this.playlistExpandable;
         }
         // If an expansion is still running, the spinner is shown until its broadcast arrives.
         if (Podcast24781_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Records the rotation at creation time.
      Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) { displayRotation = display.getRotation(); }
   }

   /**
    * Dialog 3 is the indeterminate "getting track info" progress, and dialog 2 is the track-info
    * view. Both are created once and then reused until removeDialog discards them, which is why
    * every other method dismisses dialog 3 with removeDialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the running fetch and discards the dialog, so the next
                  // showDialog(3) creates a new one and onPrepareDialog fetches again.
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingAudioItem = null;
                     removeDialog(3);
                  }
               }
           });
            dialog = progressDialog;
            break;

         case 2:
            // The inflated view is kept in a field because onPrepareDialog fills it every time the
            // dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                   .setView(trackInfoView)
                                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                         // Clearing the flag makes onPrepareDialog skip filling
                                         // and tells onSaveInstanceState not to read the scroll
                                         // offset.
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

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      MenuItem item;

      // Share is always shown as an action with an icon, or removed from the menu entirely.
      if (shareVisible) {
         item = menu.findItem(R.id.share);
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

      // The refresh item is kept only for expandable playlists, and a spinner that was requested
      // earlier is started now that the item exists.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) { this.startRefreshAnimation(); }
      } else {
         // With the item removed the reference is cleared, so startRefreshAnimation records its
         // request in the flag instead.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }


      // Finishes through the base class's createOptionsMenu with the same inflater and menu.
      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Cancels any track-info fetch and drops the pending item and the service reference; unbinding
    * has already happened in onStop.
    */
   @Override
   public void onDestroy() {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingAudioItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Handles menu items: preferences, share, stop, repeat modes, jump to the current track, and
    * refresh. Items not handled here go to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Intent intent;
      Playlist.RepeatMode repeatMode;

      switch (item.getItemId()) {
         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;

         // The share text comes from the service when it is active, and otherwise from the
         // playlist's current item. When both give nothing, it falls back to an app-name message.
         case R.id.share:
            String shareTitle = "";
            String shareInfo = "";
            if (audioService != null && audioService.isActive()) {
               shareTitle = audioService.getNowPlayingText();
               // A now-playing text equal to the no_track string counts as empty, so it is not
               // shared.
               if (shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track))) {
                  shareInfo = getString(R.string.listening_to, shareTitle);
               }

               AudioItem entry = audioService.getCurrentItem();
               if (entry != null) {
                  if (shareInfo.length() > 0) { shareInfo = shareInfo + " "; }
                  shareInfo = shareInfo + entry.uri;
               }
            } else if (playlist != null) {
               // -1 means nothing is current, and shareInfo stays empty, which leads to the
               // fallback below.
               int currentIndex = playlist.getCurrentIndex();
               if (currentIndex != -1) {
                  AudioItem entry = playlist.getCurrentItem();
                  shareInfo = buildTrackDescription(entry);
               }
            }
            String shareText = shareInfo.length() != 0 ? shareInfo : getString(R.string.listening_to, AppUtils.getAppName(this, sourceIndex));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

         case R.id.shuffle_mode_on: {
         }
            break;

         case R.id.shuffle_mode_off: {
         }
            break;

         // Repeat items need a playlist and set the mode without a toast. Without a playlist they
         // are not handled and fall through to the superclass.
         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         // Opens the episode screen for the current track, but only when this playlist is the one
         // loaded in the service; otherwise a toast says there is no current track.
         case R.id.goto_current_track:
            boolean playingThis = false;
            int currentIndex = -1;
            if (playlist != null && audioService != null) {
               playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
               currentIndex = playlist.getCurrentIndex();
            }

            if (!playingThis || currentIndex == -1) {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
               intent = new Intent(this, Podcast24781_Episode.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.putExtra("TRACK_INDEX", currentIndex);

               Podcast24781_PlaylistManager.setCurrentPlaylist(playlist);

               startActivity(intent);
            }
            handled = true;
            break;

         // The scroll position is saved before expanding, because refreshAdapter restores it once
         // PLAYLIST_EXPANDED arrives.
         case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24781");
            handled = true;
            break;

         default:
            handled = false;
            break;
      }

      // Items that were not handled here go to the superclass.
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list position on every pause, so a restart or a refresh goes back to it.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveScrollPosition();
      activityRetained = false;
   }

   /**
    * Runs on every showDialog. For dialog 3 it starts the fetch that fits the pending item. For
    * dialog 2 it copies the stored info into the view, hiding each section that is empty.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         // Each task reports through a listener that calls prepareTrackInfo, which dismisses this
         // dialog and shows dialog 2.
         case 3: {
            final AudioItem entry = pendingAudioItem;
            if (entry != null) {
               // Live streams use StreamInfoTask. A URI equal to lastBadHtml is not fetched, and
               // empty info is shown straight away.
               if (entry.type.isLiveStream()) {
                  if (isNewHtml(entry.uri)) {
                     pendingAudioItem = entry;
                     TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                           prepareTrackInfo(entry, info);
                        }
                     };
                     StreamInfoTask task = new StreamInfoTask(metadataListener);
                     pendingTask = task;
                     task.execute(entry.uri);

                  } else {
                     prepareTrackInfo(entry, TrackInfo2.empty());
                  }
               } else {
                  pendingAudioItem = entry;
                  TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(TrackInfo2 info) {
                        prepareTrackInfo(entry, info);
                     }
                  };
                  // Bundled assets are opened as a file descriptor, with the playlist folder as a
                  // prefix when there is one. Example: folder "audio" and URI "a.mp3" open
                  // "audio/a.mp3".
                  if (entry.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                     pendingTask = task;
                     try {
                        String from = entry.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                           from = folder + "/" + from;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(from);
                        task.execute(afd);
                     } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and empty
                        // info is shown on the handler's thread.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                                 prepareTrackInfo(entry, TrackInfo2.empty());
                              }
                           });
                        }
                     }
                  } else {
                     // Any other non-stream item is fetched from its URI by RemoteInfoTask.
                     RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                     pendingTask = task;
                     task.execute(entry.uri);
                  }
               }
            } else {
               // Without a pending item, for example after a restore once the fetch had finished,
               // the progress dialog is removed. Posting runs the removal after this prepare call
               // has returned.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() { removeDialog(3); }
                  });
               }
            }
         }
         break;

         case 2: {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
               break;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream details and description each show a heading, a divider
            // and a text only when non-empty; otherwise all three are GONE.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (infoView != null) {
                  infoView.setText(trackInfoArtist);
                  infoView.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (infoView != null) infoView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (infoView != null) {
                  infoView.setText(trackInfoAlbum);
                  infoView.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (infoView != null) infoView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (infoView != null) {
                  infoView.setText(trackInfoYear);
                  infoView.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (infoView != null) infoView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (infoView != null) {
                  infoView.setText(trackInfoShoutcast);
                  infoView.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (infoView != null) infoView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description also brings back its scroll offset. Posting the scroll lets it run
            // after the new text has been laid out.
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (infoView != null) {
                  infoView.setText(trackInfoDescription);
                  infoView.setVisibility(View.VISIBLE);
                  final ScrollView descriptionScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (descriptionScroll != null) {
                     descriptionScroll.post(new Runnable() {
                        @Override
                        public void run() {
                           descriptionScroll.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (infoView != null) infoView.setVisibility(View.GONE);
            }
         }
         break;
         default:
         break;
      }
   }

   /**
    * The "go to current track" item is visible only when this playlist is loaded in the service
    * and has a current index. supportInvalidateOptionsMenu calls after connecting and loading
    * re-run this check.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean showMenu = false;

      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null) {
         boolean playingThis = false;
         int currentIndex = -1;
         if (playlist != null && audioService != null) {
            playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            currentIndex = playlist.getCurrentIndex();
         }

         showMenu = playingThis && currentIndex != -1;

         item.setVisible(showMenu);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 start the ringtone request for the stored track index, but only if the
    * first result is a grant; a denial does nothing. Other codes go to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
         } break;

         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
         } break;

         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
         } break;

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         } break;
      }

      // The pending request is cleared whatever the outcome, so a denial cannot be resumed later
      // by onActivityResult.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   /**
    * On return to the screen, an expandable playlist is refreshed according to the manager's
    * stored status. Other statuses leave the playlist as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      // AdLoader.reset() runs only on this path, for expandable playlists.
      if (playlistExpandable) {
         AdLoader.reset();

         // EXPANDED expands again. SAVED loads the saved file with the one-day maximum age.
         PlaylistStatus status = Podcast24781_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(ONE_DAY_MILLISEC);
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
    * Only marks that the activity is being retained; the superclass supplies the returned object.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      activityRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the dialog, status and refresh state that onCreate reads back, using the same keys.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The pending item is written only when there is one, so onCreate finds no fetch to resume
      // otherwise.
      if (pendingAudioItem != null) outState.putParcelable("GettingTrackInfo", pendingAudioItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The live scroll offset is read only while the info dialog is showing; otherwise the last
      // stored offset is saved.
      if (showingTrackInfo && trackInfoView != null) {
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

      // These three flags let a recreated activity restore the refresh item and its spinner
      // without asking the manager again.
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds to the audio and cache services when not already bound or binding, and registers each
    * of the four local receivers once. The connection callbacks then finish setting up the
    * playlist, the cache and auto-play.
    */
   @Override
   public void onStart() {
      super.onStart();

      // Play mode is read again on each start, so changes made in the preferences screen take
      // effect.
      playerMode = PodcastPreferences.getPlayMode(this);

      // The START action with player type 2 is passed to bindService; BIND_AUTO_CREATE creates the
      // service if it is not running.
      if (!serviceBound && !this.serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it, until it is stopped.
      if (!audioCacheBound && !audioCacheStarting) {
         audioCacheStarting = true;
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         // Bound with BIND_IMPORTANT as well as BIND_AUTO_CREATE.
         startService(intent);
         bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (audioCacheBound && audioCacheService != null) {
         // An already bound service is pointed at the shared cache file and this screen's cache
         // file again, in the same order as the connection callback uses.
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadCache("Podcast24781_cache.dat");
      }

      // The actions in each filter must match the broadcasts handled by the receiver classes at
      // the end of this class.
      if (audioCacheReceiver == null) {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioCacheReceiver = new AudioCacheServiceReceiver();
         if (audioCacheReceiver != null) {
            this.localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
         }
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Podcast24781.AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver ();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.ERROR");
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

      // An expandable playlist is saved on stop unless the manager is already saving or expanding
      // it.
      if (playlistExpandable && !Podcast24781_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // The sync task is cancelled so it does not update the list after the screen has stopped.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Both flags are cleared after unbinding, so the next onStart binds again.
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // The adapter is detached from the cache before the cache service is unbound below.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) playlistAdapter.setCache((CacheSnapshot) null);

      // Asks for the cache to be saved while audioCacheService still holds the bound service,
      // before it is cleared below.
      AudioCacheService.requestSaveCache(this, audioCacheService);

      // audioCacheStarting is reset together with the bound flag, so the next onStart binds again.
      if (audioCacheBound) {
         this.unbindService(this.audioCacheConnection);
         this.audioCacheBound = false;
         this.audioCacheStarting = false;
         this.audioCacheService = null;
      }

      if (audioCacheReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(audioCacheReceiver);
         this.audioCacheReceiver = null;
      }

      if (audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped, so the setters look them up again after the next start.
      trackTitleView = null;
      progressBar = null;

      // Collapses the refresh action and clears the pending-spinner flag.
      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint() {

   }

   /**
    * When connected, it adopts the service's playlist if that is the same playlist as this
    * screen's. If the service has no playlist or an empty one, it gives the service this screen's
    * playlist. A different playlist is left alone. It then starts a cache sync, runs any pending
    * auto-play, and rebuilds the menu.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The service is reached through the binder's serviceRef rather than through methods on
         // the binder itself.
         audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
         serviceBound = true;

         // Before the playlist has loaded, all of this is skipped, and refreshAdapter later
         // handles auto-play.
         if (playlist != null && audioService != null) {
            Playlist sessionPlaylist = audioService.getPlaylist();
            if (sessionPlaylist != null && sessionPlaylist.size() != 0) {
               // Taking the service's instance means index and state changes made by the service
               // show up directly in this screen's list.
               if (playlist.isSamePlaylist(sessionPlaylist)) {
                  playlist = sessionPlaylist;
                  audioService.playerType = 2;
                  audioService.setActive(true);

                  PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (playlistAdapter != null) { playlistAdapter.setPlaylist(sessionPlaylist); }
               }
            } else {
               // The service receives this playlist only when it has none or an empty one; its own
               // non-empty playlist is never replaced here.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(true);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
               cacheSyncTask.execute();
            }

            // An explicit auto-play index takes priority over autoPlayPending, and both are
            // cleared once used.
            if (autoPlayIndex >= 0) {
               playTrack(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         // Rebuilds the menu so onPrepareOptionsMenu can re-check "go to current track" with the
         // connected service.
         supportInvalidateOptionsMenu();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Only the bound flag is cleared; the service reference is kept until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * When connected, it selects the shared cache file, loads this screen's own cache file, and
    * hands the service to the adapter before starting a sync. On disconnect it detaches the
    * adapter from the cache.
    */
   private ServiceConnection audioCacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
         audioCacheBound = true;

         // The shared cache file is selected before this screen's own file is loaded.
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadCache("Podcast24781_cache.dat");

         // Marks the audio service active again if it is playing this playlist.
         if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            audioService.setActive(true);
         }

         // Once the adapter has the cache, rows can show download and progress state.
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setCache(audioCacheService);
         }

         // A sync runs on every connection, so statuses from an earlier session are checked
         // against the disk.
         cacheSyncTask = new CacheSyncTask();
         if (cacheSyncTask != null) {
            cacheSyncTask.execute();
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // cacheSource is cleared together with the adapter's cache. audioCacheStarting is not
         // reset here.
         audioCacheBound = false;
         cacheSource = null;

         PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setCache((CacheSnapshot) null);
         }
      }
   };

   /**
    * Runs in the background and checks each playlist item's cache record against the disk and the
    * audio service. It returns a Boolean that says whether anything changed, and onPostExecute
    * redraws the list only in that case.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
      public CacheSyncTask() {}

      @Override
      protected final Object doInBackground(Object[] params) {
         // Takes a local copy of the service field at the start, so later checks in this run see
         // the same service.
         AudioCacheService audioCacheService = Podcast24781.this.audioCacheService;

         boolean changed = false;

         // With no playlist or no cache service, it reports no change.
         if (playlist == null || audioCacheService == null) {
            return changed;
         }

         // When external storage is unavailable, file checks are skipped and every file counts as
         // missing.
         boolean cacheAllowed = StorageUtils.isExternalStorageAvailable();
         boolean downloadAllowed = StorageUtils.isDownloadAllowed();

         // With the audio service present the loop also fixes playing and streaming statuses.
         // Without it, the second loop below only checks files.
         if (audioService != null) {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

            AudioItem oldPlaying = null;
            // When another playlist is playing a placeholder item is used, and isCurrent only
            // matters together with playingThis below.
            if (playingThis) {
               oldPlaying = audioService.getCurrentItem();
            } else {
               oldPlaying = AudioItem.empty();
            }

            boolean isCurrent;
            boolean cacheExists;
            // The loop checks isCancelled before each item, so cancelling stops it between items.
            for (int index = 0, playlistSize = playlist.size(); index < playlistSize; index++) {
               if (this.isCancelled()) break;
               AudioItem entry = playlist.getItem(index);
               if (entry == null) continue;

               String uri = entry.uri;
               isCurrent = entry.isSameAs(oldPlaying);

               // Only URIs that have a cache record are checked against the disk.
               if (audioCacheService.isCached(uri)) {
                  CacheItem cacheItem = audioCacheService.getItem(uri);
                  // An item marked available whose file is gone is marked unavailable. Example:
                  // the user deleted the file from storage, so the next sync hides the local copy.
                  if (cacheItem.available) {
                     cacheExists = false;
                     if (cacheAllowed && audioCacheService != null) {
                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                           File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                           cacheExists = file.exists();
                        }
                     }
                     if (!cacheExists) {
                        audioCacheService.setAvailable(uri, false);
                        changed = true;
                     }
                  } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                     // A downloaded item not marked available gets back its availability if the
                     // file is there; otherwise its status is reset to NONE.
                     boolean fileExists = false;
                     if (cacheAllowed && audioCacheService != null) {
                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                           File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                           if (file.exists()) fileExists = true;
                        }
                     }
                     if (fileExists) {
                        audioCacheService.setAvailable(uri, true);
                     } else {
                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                     }
                     changed = true;
                  }

                  CacheItem.CacheStatus cacheStatus = cacheItem.status;

                  // A queued download is restarted when downloads are allowed, but only for a
                  // remote item that is not a live stream.
                  if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) { // restart queued download
                     if (entry.isRemote() && !entry.type.isLiveStream()) {
                        audioCacheService.startDownload(entry.uri, false);
                     }
                  } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                     // A PLAYING or STREAMING status left on any item that is not the current one
                     // in the service is turned into STOPPED.
                     if (!playingThis || !isCurrent) {
                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                        changed = true;
                     }
                  }
               }

               // The current item's status follows the service: STREAMING or PLAYING while
               // playing, PAUSED while paused. A stopped service leaves the status as it is.
               if (playingThis && isCurrent) {
                  if (audioService.isPlaying()) {
                     if (audioService.isStreaming()) {
                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                     } else {
                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                     }
                     changed = true;
                  } else if (audioService.isPaused()) {
                     audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                     changed = true;
                  }
               }
            }
         } else {
            // Without the audio service only the disk checks are done, and no playing status is
            // touched.
            for (int index = 0, playlistSize = playlist.size(); index < playlistSize; index++) {
               if (this.isCancelled()) { break; }
               AudioItem entry = playlist.getItem(index);
               if (entry == null) { continue; }

               String uri = entry.uri;
               if (audioCacheService.isCached(uri)) {
                  CacheItem cacheItem = audioCacheService.getItem(uri);

                  boolean cacheExists;
                  if (cacheItem.available) {
                     cacheExists = false;

                     if (cacheAllowed && audioCacheService != null) {
                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                           File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                           cacheExists = file.exists();
                        }
                     }
                     // An available item whose file exists changes nothing, so it skips the
                     // changed flag.
                     if (cacheExists) {
                        continue;
                     }
                     audioCacheService.setAvailable(uri, false);
                  } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                     cacheExists = false;

                     if (cacheAllowed && audioCacheService != null) {
                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                           File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                           cacheExists = file.exists();
                        }
                     }

                     if (cacheExists) {
                        audioCacheService.setAvailable(uri, true);
                     } else {
                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                     }
                  } else {
                     // Items that are neither available nor downloaded are left alone and do not
                     // count as a change.
                     continue;
                  }
                  changed = true;
               }
            }
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Object result) {
         // doInBackground always returns a Boolean, so this cast holds. A cancelled task never
         // updates the list.
         boolean changed = ((Boolean) result).booleanValue();
         if (!this.isCancelled() && changed) {
            if (recyclerView != null) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Handles cache broadcasts. STATUS_CHANGE redraws the list. DELETED shows a toast only for a
    * URI in this playlist. LOADED for either of this screen's cache files starts a sync and a
    * redraw. ERROR shows a non-empty message as a toast.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Each action handler returns at once, so at most one of them runs per broadcast.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
         }

         // Completed or already cached downloads only trigger a lookup of the URI in the playlist;
         // the list is redrawn through other broadcasts.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
             "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

            String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0) {
               if (playlist != null) playlist.indexOfUri(fileUri);
            }

            return;
         }

         // Deletions of URIs outside this playlist produce no toast.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
            String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0) {
               if (playlist != null && playlist.indexOfUri(fileUri) != -1) {
                  Toast.makeText(Podcast24781.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
               }
            }
            return;
         }

         // Only the two cache files this screen selects and loads start a sync; any other file
         // name is ignored.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
            String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
            if (message != null && (message.equals("audio_cache.dat") || message.equals("Podcast24781_cache.dat"))) {
               cacheSyncTask = new CacheSyncTask();
               if (cacheSyncTask != null) { cacheSyncTask.execute(); }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            return;
         }

         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            return;
         }

         // An empty or missing error message shows nothing.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
               Toast.makeText(Podcast24781.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            return;
         }
      }
   }

   /**
    * Handles playback broadcasts only while this playlist is loaded in the service. STATE_CHANGED
    * redraws the list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the
    * message as the status text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts about another playlist's playback are dropped before the action is looked
         // at.
         if (!isPlayingThisPlaylist()) return;

         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }

            return;
         }

         // Position updates need the seek bar; without it they are ignored, time label included. A
         // missing position counts as 0.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
               progressBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }

            return;
         }

         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            return;
         }

         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            return;
         }

         // A null error message is not shown, so the current status text stays.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setStatusText(errorMessage);
            }
         }
      }
   }

   /**
    * Handles playlist manager results. LOADED and EXPANDED take the manager's playlist, apply the
    * default repeat and shuffle modes, sync it with the service and refresh the list. NOT_LOADED
    * starts an expansion, and ERROR stops the spinner when expanding failed.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // LOADED also saves the playlist back, and EXPANDED does not.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist field is replaced, because it compares the service's
            // playlist with the old one. A service with no playlist also counts.
            boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The playlist arrives through the manager's static slot; a null slot leaves
            // everything unchanged.
            Playlist managerPlaylist = Podcast24781_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null) {
               playlist = managerPlaylist;
               Podcast24781.this.playlist.repeatMode = repeatMode;
               Podcast24781.this.playlist.shuffleMode = shuffleMode;

               // The sync runs before the adapter refresh, so refreshAdapter's auto-play check
               // sees the service's updated playlist and state.
               syncPlaylistWithService(playlist);
               refreshAdapter();
               // Saving here rewrites the loaded playlist along with the repeat and shuffle modes
               // just applied.
               savePlaylist();

               if (playingThis) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            return;
         }

         // A failed load falls back to building the playlist again through the expand step.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         // Same steps as LOADED without the save, which the expand request already asked for. The
         // spinner stops even when no playlist came back.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist managerPlaylist = Podcast24781_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null) {
               playlist = managerPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylistWithService(playlist);
               refreshAdapter();

               if (playingThis) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }

            // The spinner stops on every PLAYLIST_EXPANDED broadcast.
            stopRefreshAnimation();

            return;
         }

         if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            return;
         }

         // The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING changes anything
         // here.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
               // name.
               PlaylistStatus problem = PlaylistStatus.valueOf(status);
               switch (problem) {
                  case ERROR_EXPANDING:
                  stopRefreshAnimation();
                  break;

                  default:
                  break;
               }
            }
            return;
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Both ringtone results are received and handled by returning at once, with no change to
         // the screen.
         if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            return;
         }

         if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            return;
         }
      }
   }
}
